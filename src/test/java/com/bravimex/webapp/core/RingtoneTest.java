/*
 * Drives the page's setRingtone call from start to finish. Storage permissions and the
 * write-settings app-op are granted first, and the dialog the call raises is confirmed. The test
 * then checks that the bundled mp3 was copied into app storage and became the default ringtone
 * with the same bytes. It also checks that the ringtone's media row names the app as artist.
 */
package com.bravimex.webapp.core;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class RingtoneTest extends AppHarness {

    @Test
    public void chosenSoundIsCopiedAddedAndSetAsRingtone() throws Exception {
        start(launcherIntent());
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Changing the system ringtone needs WRITE_SETTINGS, which is an app-op rather than a
        // runtime permission, so it is allowed through AppOpsManager for this uid and package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        android.setRingtone("tone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted work run before the copied file, the ringtone setting and the media row are
        // read.
        idle(50);

        String app = activity.getString(R.string.app_name);
        // The copy lands under the external files dir in a folder named after the app, e.g.
        // <files>/<app_name>/tone.mp3.
        byte[] copy = Files.readAllBytes(new File(activity.getExternalFilesDir(null), app + "/tone.mp3").toPath());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = activity.getAssets().open("html5/app/audio/mp3/tone.mp3");
             InputStream set = activity.getContentResolver().openInputStream(ringtone);
             Cursor row = activity.getContentResolver().query(ringtone, null, null, null, null)) {
            byte[] sound = asset.readAllBytes();
            assertArrayEquals(sound, copy);
            assertArrayEquals(sound, set.readAllBytes());
            assertTrue(row.moveToFirst());
            assertEquals(app, row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)));
        }
    }
}
