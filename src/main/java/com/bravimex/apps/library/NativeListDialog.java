/*
 * Shows a themed, scrollable list of NativeListItem rows in an alert dialog. newInstance stores
 * the title, dismiss text, theme flag and button colour in the fragment's arguments. The item list
 * and listener are plain fields, set through setList and setOnDialogOptionSelectedListener before
 * the dialog is shown. onCreateDialog builds one row per item with makeRow, and a tap on a row
 * reports that item and dismisses.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

// A dialog listing NativeListItems; a tap hands the item to the listener and closes the dialog.
public class NativeListDialog extends DialogFragment {

    public interface OnDialogOptionSelectedListener {
        void onDialogOptionSelected(NativeListItem item);
    }

    /**
     * Starts empty, so a dialog shown without setList lists nothing; setList keeps the caller's
     * list rather than copying it.
     */
    private ArrayList<NativeListItem> list = new ArrayList<>();
    private OnDialogOptionSelectedListener listener;

    // The last argument is false at every call site and is not used.
    public static NativeListDialog newInstance(String title, String dismissText, boolean dark, String colorHex, boolean unused) {
        NativeListDialog dialog = new NativeListDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("dismiss", dismissText);
        args.putBoolean("dark", dark);
        // Must be a string that Color.parseColor accepts, such as "#3f51b5"; it is parsed in
        // onCreateDialog, which throws otherwise.
        args.putString("color", colorHex);
        dialog.setArguments(args);
        return dialog;
    }

    public void setList(ArrayList<NativeListItem> list) {
        this.list = list;
    }

    public void setOnDialogOptionSelectedListener(OnDialogOptionSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // dark picks the AppCompat dark alert theme, otherwise the light one.
        int theme = args.getBoolean("dark") ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), theme);
        // The builder's themed context is used for every view, so their default text colours
        // follow the chosen theme.
        Context context = builder.getContext();

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (NativeListItem item : list) {
            rows.addView(makeRow(context, item));
        }
        // Wrapped in a ScrollView so a long list scrolls instead of overflowing the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);

        final AlertDialog dialog = builder.setTitle(args.getString("title"))
                .setView(scroll)
                .setNegativeButton(args.getString("dismiss"), null)
                .create();
        final int color = Color.parseColor(args.getString("color"));
        // getButton returns null until the dialog is shown, so the colour is applied in the show
        // listener.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color));
        return dialog;
    }

    private View makeRow(Context context, final NativeListItem item) {
        int pad = dp(context, 16);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // At density 3.0, 16 dp gives 48 px at the sides and 24 px at top and bottom.
        row.setPadding(pad, pad / 2, pad, pad / 2);

        // A Drawable wins over a resource id; a null icon with iconRes 0 means no icon and no
        // space reserved for one.
        if (item.icon != null || item.iconRes != 0) {
            ImageView icon = new ImageView(context);
            if (item.icon != null)
                icon.setImageDrawable(item.icon);
            else
                icon.setImageResource(item.iconRes);
            int size = dp(context, 40);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = pad;
            row.addView(icon, lp);
        }

        LinearLayout lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(item.title);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        lines.addView(title);
        // description and subLine each get a line only when non-null.
        for (String text : new String[]{item.description, item.subLine}) {
            if (text != null) {
                TextView line = new TextView(context);
                line.setText(text);
                lines.addView(line);
            }
        }
        row.addView(lines);

        row.setOnClickListener(v -> {
            if (listener != null)
                listener.onDialogOptionSelected(item);
            dismiss();
        });
        return row;
    }

    /**
     * Rounds rather than truncating: 40 dp at density 1.5 is 60 px, and at 1.33 it is 53.2, which
     * rounds to 53.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
