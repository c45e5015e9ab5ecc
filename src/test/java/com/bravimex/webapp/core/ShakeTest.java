/*
 * Feeds accelerometer readings through the sensor manager shadow to check that the page's shake
 * callback fires only after setSensorActivation, and only for a strong reading.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class ShakeTest extends AppHarness {
    private final ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private void move(float x, float y) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 9.8f}).build());
    }

    @Test
    public void onlyAHardShakeWhileActiveCallsThePage() {
        sensors.addSensor(accelerometer);
        start(launcherIntent());
        // A strong reading before activation must not reach the page; its magnitude is about 37.4
        // (√(30²+20²+9.8²)), against about 10.05 for the gentle (2, 1) reading below.
        move(30, 20);
        move(0, 0);
        android.setSensorActivation(true, 3);
        move(2, 1);
        assertFalse(called("sakeEventCallback"));
        move(30, 20);
        assertTrue(called("javascript:sakeEventCallback();"));
    }
}
