package com.bravimex.apps.library;

import androidx.fragment.app.DialogFragment;

// A native dialog with a slider; WebAppInterface only ever asks it to update the slider's caption.
public class NativeDialogFragment extends DialogFragment {

    public void updateSliderText(String text) {
    }
}
