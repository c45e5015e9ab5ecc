package com.bravimex.apps.library;

import android.graphics.drawable.Drawable;

// One row of a NativeListDialog: icon, title, description, sub-line and a tag handed back on tap.
public class NativeListItem {
    /**
     * NativeListDialog.makeRow reads these package-private fields directly; the tag is reached
     * only through getTag.
     */
    final Drawable icon;
    final int iconRes;
    final String title;
    final String description;
    final String subLine;
    private final String tag;

    // The third, sixth and seventh arguments are null at every call site and are not used.
    public NativeListItem(Drawable icon, String title, String titleExtra, String description, String subLine, String extra1, String extra2, String tag) {
        this.icon = icon;
        this.iconRes = 0;
        this.title = title;
        this.description = description;
        this.subLine = subLine;
        this.tag = tag;
    }

    /**
     * icon is left null so the dialog falls back to iconRes; an iconRes of 0 shows no icon.
     */
    public NativeListItem(int iconRes, String title, String titleExtra, String description, String subLine, String extra1, String extra2, String tag) {
        this.icon = null;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.subLine = subLine;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
