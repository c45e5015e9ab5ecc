/*
 * Checks that createShortcut sends the launcher's INSTALL_SHORTCUT broadcast with the given name,
 * an icon resource, and a launch intent that carries the JSON record under wac_shortcut_intent.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ShortcutTest extends AppHarness {

    @Test
    public void shortcutBroadcastCarriesTheRecord() {
        start(launcherIntent());
        android.createShortcut("My list", "{\"id\":7}", "none.png");
        Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("My list", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Asserted present even though "none.png" is given as the icon name.
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("{\"id\":7}", launch.getStringExtra("wac_shortcut_intent"));
    }
}
