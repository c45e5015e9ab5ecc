/*
 * Tests the flows that open dialogs, pickers, toasts and other apps. These are moving the
 * workspace through a companion app, picking an image from a gallery or camera, picking a color, a
 * custom toast with image and action, and alerts. Fake apps are added with AppHarness.install,
 * choices are made with clickInDialog, and answers go back through receiveResult. Helpers build
 * PNG test images and measure the width of the image the app prepares for the page.
 */
package com.bravimex.webapp.core;

import static android.R.id.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

public class DialogsTest extends AppHarness {

    /**
     * Taps the chooser row for source. The app must then start that app's activity for result with
     * request code 140, whose class name ends with source, such as com.example.Gallery.
     */
    private ShadowActivity.IntentForResult pickFrom(String source) {
        idle(10);
        clickInDialog(source);
        idle(10);
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(140, r.requestCode);
        assertTrue(r.intent.getComponent().getClassName().endsWith(source));
        return r;
    }

    private static void picture(OutputStream out, int width) throws Exception {
        // Writes a width-by-300 ARGB PNG and closes the stream. The close is needed for
        // content-resolver streams to be committed.
        Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private int preparedWidth() throws Exception {
        String data = android.getPreparedFinalImageData();
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        // Drops the 23-character "data:image/jpeg;base64," prefix, then URL-decodes and
        // Base64-decodes the data before reading the JPEG's width.
        byte[] jpeg = Base64.decode(URLDecoder.decode(data.substring(23), "UTF-8"), 0);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    @Test
    public void moveWorkspaceOffersOrUsesCompanion() {
        start(launcherIntent());
        android.moveWorkspace();
        idle(10);
        // With no companion app installed, the dialog offers a store link for it.
        clickInDialog("Get it");
        idle(10);
        assertEquals("market://details?id=com.companion.filemanager", shadowOf(activity).getNextStartedActivity().getDataString());

        install("com.companion.filemanager.Picker", "Files", new IntentFilter("com.companion.filemanager.PICK_FOLDER"));
        android.moveWorkspace();
        // Once an app handles the PICK_FOLDER action, moveWorkspace starts it straight away,
        // limited to the companion package and with request code 9412.
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9412, r.requestCode);
        assertEquals("com.companion.filemanager", r.intent.getPackage());
        File work = new File(activity.getFilesDir(), "work");
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(work)));
        assertTrue(called("workspaceChangeCallback(true)"));
        // Choosing a folder must create it and report success to the page.
        assertTrue(work.isDirectory());
    }

    @Test
    public void pickImageFromGalleryOrCamera() throws Exception {
        start(launcherIntent());
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addDataScheme("content");
        install("com.example.Gallery", "Gallery", pick);
        install("com.example.Camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        android.pickImage();
        // pickImage asks for CAMERA first, and the chooser appears only after that result is
        // delivered.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult r = pickFrom("Gallery");
        File photo = new File(activity.getFilesDir(), "photo.png");
        picture(new FileOutputStream(photo), 500);
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(called("wacImageBack()"));
        // A 500-wide gallery image keeps its width in the prepared data.
        assertEquals(500, preparedWidth());

        android.pickImage();
        r = pickFrom("Camera");
        // The camera writes to the EXTRA_OUTPUT URI the app supplied, so the result carries no
        // data.
        picture(activity.getContentResolver().openOutputStream(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 420);
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(420, preparedWidth());

        android.pickImage();
        // A cancelled pick and a URI to a missing file both give the same error toast.
        shadowOf(activity).receiveResult(pickFrom("Gallery").intent, Activity.RESULT_CANCELED, null);
        assertEquals("Error capturing image, please try again", text(ShadowToast.getLatestToast().getView(), R.id.wac_custom_toast_text));
        // Resetting the toasts ensures the next check reads a toast made by the second failure.
        ShadowToast.reset();
        android.pickImage();
        shadowOf(activity).receiveResult(pickFrom("Gallery").intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "deleted.png"))));
        assertEquals("Error capturing image, please try again", text(ShadowToast.getLatestToast().getView(), R.id.wac_custom_toast_text));
    }

    @Test
    public void pickColorReachesThePage() {
        start(launcherIntent());
        android.pickColor("#000000");
        idle(10);
        // The palette row or button is found by its label, the color's hex string.
        clickInDialog("#4caf50");
        idle(10);
        assertTrue(called("colorSelected('#4caf50')"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void toastWithTextImageAndAction() throws Exception {
        start(launcherIntent());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4-by-300 PNG is enough for the toast image to load as a bitmap drawable.
        picture(png, 4);
        android.showToast("Saved", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "Undo");
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Saved", text(toast, R.id.wac_custom_toast_text));
        assertTrue(((ImageView) toast.findViewById(R.id.wac_custom_toast_image)).getDrawable() instanceof BitmapDrawable);
        TextView action = toast.findViewById(R.id.wac_custom_toast_action);
        // The action label is shown in upper case.
        assertEquals("UNDO", action.getText().toString());
        action.performClick();
        assertTrue(called("onToastActionPressed()"));
    }

    @Test
    public void alertsAndNullMessage() {
        start(launcherIntent());
        android.showAlert("One<br />Two");
        // "<br />" in the message becomes a line break.
        assertEquals("One\nTwo", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message));
        android.showAlertWithTitle("Body", "Heads up");
        assertEquals("Heads up", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        int shown = ShadowDialog.getShownDialogs().size();
        // A null message shows no dialog, so the count of shown dialogs stays the same.
        android.showAlert(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
