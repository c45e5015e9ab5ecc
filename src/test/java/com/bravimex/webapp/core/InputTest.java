/*
 * Checks how hardware keys and game controllers become JavaScript calls on the page. plugIn
 * registers a fake input device with Robolectric's InputManager before the activity starts, and
 * press and stick then dispatch synthetic events from that device id. pageKeys filters the
 * recorded javascript: URLs down to the key-related ones, in order. The second test switches the
 * UI mode to television to show that D-pad center acts as gamepad button 'a' and that the soft
 * keyboard is shown only on TV.
 */
package com.bravimex.webapp.core;

import static android.view.InputDevice.SOURCE_DPAD;
import static android.view.InputDevice.SOURCE_GAMEPAD;
import static android.view.InputDevice.SOURCE_JOYSTICK;
import static android.view.InputDevice.SOURCE_KEYBOARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputTest extends AppHarness {

    /**
     * Adds a device with the given id, source bits and keyboard type to the shadow InputManager,
     * so events carrying that id resolve to it. Both tests plug in before calling start.
     */
    private static void plugIn(int id, int sources, int keyboardType) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(id).setSources(sources).setKeyboardType(keyboardType).build());
    }

    private void press(int code, int deviceId, int source) {
        // A down followed by an up for the same key, which the page sees as a
        // gamepadDown/gamepadUp pair.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, source));
        }
    }

    private void stick(int deviceId, float x) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, x);
        // A one-pointer ACTION_MOVE from a joystick source with only AXIS_X set. In the test, x =
        // -1 followed by 0 yields gamepadDown('left') and then gamepadUp('left').
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{
                new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, deviceId, 0, SOURCE_JOYSTICK, 0));
    }

    private static List<String> pageKeys() {
        List<String> keys = new ArrayList<>();
        // "javascript:" is 11 characters long, so substring(11) leaves just the call, e.g.
        // "onMenuPress()".
        for (String c : calls()) if (c.matches("javascript:(interfaceBackPress|onMenuPress|gamepad).*")) keys.add(c.substring(11));
        return keys;
    }

    private boolean keyboardShown() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void backMenuPadButtonsAndStickReachThePage() {
        plugIn(7, SOURCE_GAMEPAD | SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
        start(launcherIntent());
        // Back and menu come from device 0 with a keyboard source and map to interfaceBackPress
        // and onMenuPress, not to gamepad calls.
        press(KeyEvent.KEYCODE_BACK, 0, SOURCE_KEYBOARD);
        press(KeyEvent.KEYCODE_MENU, 0, SOURCE_KEYBOARD);
        press(KeyEvent.KEYCODE_BUTTON_A, 7, SOURCE_GAMEPAD);
        stick(7, -1f);
        stick(7, 0f);
        assertEquals(Arrays.asList("interfaceBackPress()", "onMenuPress()", "gamepadDown('a','7')", "gamepadUp('a','7')",
                "gamepadDown('left','7')", "gamepadUp('left','7')"), pageKeys());
        // Outside television mode, showKeyboardOnTv leaves the soft keyboard hidden.
        android.showKeyboardOnTv();
        assertFalse(keyboardShown());
    }

    @Test
    public void tvRemoteKeysAndKeyboardOnTv() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // A non-alphabetic device with D-pad and keyboard sources, as a TV remote reports itself.
        plugIn(9, SOURCE_DPAD | SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        start(launcherIntent());
        // DPAD_CENTER reaches the page as button 'a', tagged with the remote's device id 9.
        press(KeyEvent.KEYCODE_DPAD_CENTER, 9, SOURCE_DPAD | SOURCE_KEYBOARD);
        assertEquals(Arrays.asList("gamepadDown('a','9')", "gamepadUp('a','9')"), pageKeys());
        android.showKeyboardOnTv();
        assertTrue(keyboardShown());
    }
}
