/*
 * Checks via Robolectric's shadow vibrator that vibratePhone(300) vibrates once for 300 ms, that
 * stopVibration cancels it, and that vibratePhone(0) starts a repeating pattern.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

public class VibrationTest extends AppHarness {

    @Test
    public void vibratesForATimeOrUntilStopped() {
        start(launcherIntent());
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        android.vibratePhone(300);
        assertEquals(300, vibrator.getMilliseconds());
        android.stopVibration();
        assertTrue(vibrator.isCancelled());

        android.vibratePhone(0);
        // Repeat index 0 loops the pattern from its start, so a time of 0 vibrates until stopped.
        assertArrayEquals(new long[] {0, 100, 0}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
    }
}
