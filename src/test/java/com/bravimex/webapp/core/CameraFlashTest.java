/*
 * Checks the camera permission request, torch control and the page's camera and microphone
 * requests, on a faked back camera with flash. grantLastRequest answers the newest permission
 * request as the system would. pageAsks sends a one-resource request from the page and shows that
 * nothing is granted until the matching platform permission is answered.
 */
package com.bravimex.webapp.core;

import static android.webkit.PermissionRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.*;
import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;

public class CameraFlashTest extends AppHarness {

    /**
     * Grants the requested permissions in the shadow app, then reports the result. A new int array
     * is all zeros, and 0 is PERMISSION_GRANTED. The first permission name is returned.
     */
    private String grantLastRequest() {
        ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(p.requestedPermissions);
        activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[p.requestedPermissions.length]);
        return p.requestedPermissions[0];
    }

    private List<String> pageAsks(String resource, String permission) {
        List<String> granted = new ArrayList<>();
        // The request object records what the app grants, so the caller can see which resources
        // the page got.
        shadowOf(activity.getMainWebview()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return null; }
            public String[] getResources() { return new String[] {resource}; }
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() { }
        });
        // Nothing may be granted before the platform permission is answered.
        assertTrue(granted.isEmpty());
        assertEquals(permission, grantLastRequest());
        return granted;
    }

    @Test
    public void cameraPermissionTorchAndPageRequests() {
        // Camera "0" with FLASH_INFO_AVAILABLE, plus the flash system feature, lets
        // isFlashSupported return true and lets torch mode be read per camera id.
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        start(launcherIntent());

        // The first check returns false and asks for CAMERA. Granting it makes the app call
        // gotCameraPermission on the page.
        assertFalse(android.checkCameraPermission());
        assertEquals("android.permission.CAMERA", grantLastRequest());
        assertTrue(called("javascript:gotCameraPermission();"));
        assertTrue(android.checkCameraPermission());

        assertTrue(android.isFlashSupported());
        android.setFlash(true);
        assertTrue(android.isFlashOn() && shadowOf(cameras).getTorchMode("0"));
        android.setFlash(false);
        assertFalse(android.isFlashOn() || shadowOf(cameras).getTorchMode("0"));

        assertEquals(List.of(RESOURCE_VIDEO_CAPTURE), pageAsks(RESOURCE_VIDEO_CAPTURE, "android.permission.CAMERA"));
        assertEquals(List.of(RESOURCE_AUDIO_CAPTURE), pageAsks(RESOURCE_AUDIO_CAPTURE, "android.permission.RECORD_AUDIO"));
    }
}
