/*
 * Thin static wrappers that forward to the ExifInterface stream constructor and to the activity's
 * permission-rationale and permission-request methods, giving callers such as ImagePicker one
 * place to reach these calls.
 */
package com.bravimex.webapp.core;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class ApiModelHelper {
    public static ExifInterface createExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static boolean shouldShowRationale(WebAppActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(WebAppActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
