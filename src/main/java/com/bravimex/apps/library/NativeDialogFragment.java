package com.bravimex.apps.library;

import androidx.fragment.app.DialogFragment;

// A native dialog whose slider caption the page can change.
public class NativeDialogFragment extends DialogFragment {
    private String sliderText;

    public void updateSliderText(String text) {
        sliderText = text;
    }
}
