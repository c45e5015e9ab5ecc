/*
 * Covers features that go through Google Play services, location and in-app review, in an
 * environment where those services fail. The tests check the request the app makes and that it
 * fails quietly: nothing reaches the page, no activity starts and nothing hangs. Evidence comes
 * from Robolectric's log and captured stderr rather than page callbacks.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class PlayServicesTest extends AppHarness {
    /**
     * True if any entry under the tag contains both fragments.
     */
    private static boolean logged(String tag, String part, String also) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag)) if (l.msg.contains(part) && l.msg.contains(also)) return true;
        return false;
    }

    @Test
    public void locationAsksPermissionThenGoesToPlayServices() throws Exception {
        start(launcherIntent());
        android.getCurrentLocation();
        PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Location asks for coarse and fine permission together, with request code 153.
        assertEquals(153, ask.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, ask.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
        // The grant is applied to the shadow application first and then reported to the activity,
        // where 0 means granted.
        activity.onRequestPermissionsResult(153, ask.requestedPermissions, new int[]{0, 0});
        android.listenForLocation();
        // Resuming while listening must not ask for permission again, which the assertSame below
        // confirms.
        controller.pause().resume();
        // The request reaching Play services shows only in the GoogleApiManager log, which reports
        // SERVICE_INVALID here.
        waitFor("Play services asked", () -> logged("GoogleApiManager", ".location.", "statusCode=SERVICE_INVALID"));
        // Lets the looper run any retry before the checks.
        idle(300);
        android.stopLocationListening();
        // A second stop is expected to pass without error.
        android.stopLocationListening();
        assertSame(ask, shadowOf(activity).getLastRequestedPermission());
        // No location data and no retry reached the page.
        assertFalse(called("LocationData") || called("tryLocationOneMoreTime"));
    }

    @Test
    public void rateWindowEndsInTheStoresFailureWithoutHanging() throws Exception {
        start(launcherIntent());
        // Counted first, so the end can show that no page call was added.
        int before = calls().size();
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The review failure shows only on stderr. The finally block restores stderr whether or
        // not the wait succeeds.
        System.setErr(new PrintStream(seen, true));
        try {
            android.presentGplayRateWindow();
            waitFor("review failed", () -> seen.toString().contains("ReviewException: -1"));
        } finally {
            System.setErr(err);
        }
        assertTrue(logged("PlayCore", "requestInAppReview", activity.getPackageName()));
        // The failure opens no store page and sends nothing to the page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(before, calls().size());
    }
}
