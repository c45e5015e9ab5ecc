/*
 * Checks the image calls of the page interface using data URLs built from blank bitmaps. The first
 * test saves to the media store and shares the result, hands an image to an outside editor and
 * reads the edited file back, then sets the wallpaper. The second checks the toast shown when no
 * editor is installed. url builds each input, saveAndShare and editAndGrant run the shared steps,
 * and width decodes bytes so each step is told apart by bitmap size (4, 6, 5 and 3 pixels).
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URLDecoder;
import java.nio.file.Files;

public class SaveShareEditTest extends AppHarness {
    /**
     * Media-store Uri the saved picture is expected to get; an output stream is registered on it
     * so the written bytes can be decoded.
     */
    private static final Uri PICTURE = Uri.parse(Media.EXTERNAL_CONTENT_URI + "/1");

    @Before
    public void backgroundWorkInLine() {
        // Runs AsyncTask work synchronously on the calling thread, so saving finishes inside the
        // idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String url(String type, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // type doubles as the compress format name and the MIME subtype, so only values such as
        // "png" and "jpeg" fit both; PNG ignores the quality of 90.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.valueOf(type.toUpperCase()), 90, out);
        return "data:image/" + type + ";base64," + Base64.encodeToString(out.toByteArray(), 0);
    }

    private static int width(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
    }

    private ContentValues saveAndShare(String dataUrl, int width) {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(PICTURE, stored);
        android.saveScreenFromData(dataUrl, true);
        idle(10);
        // The share goes out as a chooser wrapping the SEND intent, so the inner intent is read
        // from EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PICTURE, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(width, width(stored.toByteArray()));
        // Only the first insert is read, so each test calls this once.
        return shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    }

    private ShadowActivity.IntentForResult editAndGrant() {
        android.editImageFromData(url("png", 4));
        ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        // Drops starts queued before the grant, so the intent returned below comes from the
        // permission result.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getApplication()).grantPermissions(p.requestedPermissions);
        // new int[1] holds a single 0, which is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[1]);
        idle(10);
        // Null when nothing was started for a result, as in the no-editor test.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void savesSharesEditsAndSetsWallpaper() throws Exception {
        ComponentName editor = new ComponentName("app.editor", "app.editor.Edit");
        IntentFilter edit = new IntentFilter(Intent.ACTION_EDIT);
        edit.addCategory(Intent.CATEGORY_DEFAULT);
        edit.addDataType("image/*");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(editor);
        pm.addIntentFilterForActivity(editor, edit);
        start(launcherIntent());
        assertTrue(android.supportsPhotoEditor());
        assertEquals("Pictures", saveAndShare(url("png", 4), 4).get(Media.RELATIVE_PATH));

        ShadowActivity.IntentForResult editing = editAndGrant();
        assertEquals(206, editing.requestCode);
        // Writes the editor's output by hand: substring(22) strips "data:image/png;base64," (11 +
        // 3 + 8 characters), and the decoded 6-pixel PNG is written where the app reads the edited
        // file back.
        Files.write(new File(activity.getExternalCacheDir(), "tmp_edit.png").toPath(), Base64.decode(url("png", 6).substring(22), 0));
        shadowOf(activity).receiveResult(editing.intent, Activity.RESULT_OK, new Intent().setData(editing.intent.getData()));
        assertTrue(called("wacInformEditDone();"));
        // The edited data comes back URL-encoded after the same 22-character prefix, so it is
        // URL-decoded, then Base64-decoded, then measured.
        assertEquals(6, width(Base64.decode(URLDecoder.decode(android.getEditedImageData().substring(22), "UTF-8"), 0)));

        android.setWallpaper(url("png", 5));
        idle(10);
        assertEquals(5, shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        android.showWallpaperPicker();
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAnEditorGooglePhotosIsSuggestedAndJpegIsSavedAsJpg() {
        start(launcherIntent());
        assertFalse(android.supportsPhotoEditor());
        assertNull(editAndGrant());
        assertTrue(ShadowToast.showedCustomToast("No Image Editor Found!  Try Installing Google Photos.", R.id.wac_custom_toast_text));

        assertTrue(saveAndShare(url("jpeg", 3), 3).getAsString(Media.DISPLAY_NAME).endsWith(".jpg"));
    }
}
