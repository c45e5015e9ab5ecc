/*
 * Checks three hand-offs from the page: nativeShare opens a chooser around a text intent, copyText
 * fills the clipboard, and navigateExternal starts a VIEW intent for the link.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;

import org.junit.Test;

public class ShareTest extends AppHarness {

    @Test
    public void sharesCopiesAndOpensTheBrowser() {
        start(launcherIntent());
        android.nativeShare("look");
        // Queued work is run before the chooser is read; the clipboard and the VIEW intent are
        // checked with no idle.
        idle(10);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("look", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        android.copyText("copied");
        assertEquals("copied", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        android.navigateExternal("https://example.org/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
    }
}
