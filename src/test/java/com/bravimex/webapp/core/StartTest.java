/*
 * Checks the plain launcher start: the activity gets its no-title theme, the web view holder and
 * the page interface exist, index.html from the assets is loaded, and the application and activity
 * share one analytics helper.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void launcherStartsTheWebAppWithTheAndroidInterface() {
        start(launcherIntent());

        assertEquals(R.style.Theme_Wac_NoTitlebar, (int) shadowOf(activity).callGetThemeResId());
        assertNotNull(activity.findViewById(R.id.wvHolder));
        assertNotNull(android);
        assertEquals("file:///android_asset/html5/index.html", shadowOf(activity.getMainWebview()).getLastLoadedUrl());
        assertTrue(((WebAppApplication) activity.getApplication()).getAnalyticsHelper() == activity.getAh());
    }
}
