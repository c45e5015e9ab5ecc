/*
 * Shows an alert dialog with 16 colour swatches in rows of four, each labelled with its hex code
 * in a contrasting text colour. A tap passes that hex string to the listener, if one was set, and
 * dismisses; Cancel closes without calling it.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

// A grid of colour swatches; the tapped one goes to the listener as #rrggbb.
public class ColorPickerDialogFragment extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(String hex);
    }

    private static final String[] COLORS = {
            "#f44336", "#e91e63", "#9c27b0", "#3f51b5",
            "#2196f3", "#009688", "#4caf50", "#8bc34a",
            "#ffeb3b", "#ff9800", "#795548", "#607d8b",
            "#000000", "#616161", "#bdbdbd", "#ffffff"
    };

    /**
     * A plain field, not part of the fragment's arguments, so it must be set on the instance that
     * is shown.
     */
    private OnColorSelectedListener listener;

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // 56 dp in pixels, for example 112 px at density 2.0; used for both the width and the
        // height of each swatch.
        int size = Math.round(56 * context.getResources().getDisplayMetrics().density);

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            // Opens a new row at indices 0, 4, 8 and 12, giving four rows; index 0 always opens
            // one, so row is set before the first addView.
            if (i % 4 == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            // Captured per swatch so each click handler reports its own colour.
            final String hex = COLORS[i];
            int color = Color.parseColor(hex);
            TextView swatch = new TextView(context);
            swatch.setText(hex);
            swatch.setTextSize(10);
            swatch.setGravity(Gravity.CENTER);
            swatch.setBackgroundColor(color);
            // Compares the channel sum with 382, about half of 765: #ffeb3b sums 255+235+59=549
            // and gets black text, #3f51b5 sums 63+81+181=325 and gets white.
            swatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 382 ? Color.BLACK : Color.WHITE);
            swatch.setOnClickListener(v -> {
                if (listener != null)
                    listener.onColorSelected(hex);
                dismiss();
            });
            row.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }

        return new AlertDialog.Builder(context)
                .setTitle("Pick a Colour")
                .setView(grid)
                .setNegativeButton("Cancel", null)
                .create();
    }
}
