/*
 * Drives the page's file bridge end to end under Robolectric. Each import or export call starts a
 * picker activity for a result, and answer feeds a chosen Uri back; the test then checks the bytes
 * on disk and the JavaScript calls the page received. Import ids, request codes and the queue of
 * started pickers carry over from one step to the next, so the steps must run in the order
 * written. The second test covers sharing a saved file through a send chooser, and the WebView
 * file chooser with both a completed and a cancelled pick.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

public class ImportExportTest extends AppHarness {

    /**
     * Pops the latest activity started for result and answers it with RESULT_OK and the given Uri
     * as data, which is how a picker's choice reaches the activity. It must follow the call that
     * started the picker, and it returns the request so callers can check its code or intent.
     */
    private ShadowActivity.IntentForResult answer(Uri uri) {
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return r;
    }

    /**
     * Every test file sits in the activity's cache directory.
     */
    private File file(String name) {
        return new File(activity.getCacheDir(), name);
    }

    @Test
    public void importAndExports() throws Exception {
        start(launcherIntent());
        File doc = file("doc.txt");
        Files.write(doc.toPath(), "hi".getBytes());
        android.importFile(".txt", false);
        // The import picker is expected to use request code 42. The file is handed back through
        // the app's FileProvider authority, so it arrives as a content Uri rather than a file
        // path.
        assertEquals(42, answer(FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), doc)).requestCode);
        // The id is read from the notifyImportReady call by stripping every non-digit, so a call
        // such as notifyImportReady(3) gives 3.
        int id = Integer.parseInt(awaitCall("notifyImportReady(").replaceAll("\\D", ""));
        assertEquals("doc.txt", android.getImportName(id));
        // Text reads gain a trailing newline. Binary reads list the decimal byte values, 104 and
        // 105 for "h" and "i".
        assertEquals("hi\n", android.getImportContent(id));
        assertEquals("104,105", android.getImportContentBinary(id));
        // Saving import data writes to the same picked document, replacing "hi" with "new".
        android.saveImportFileData("new", id);
        assertTrue(called("notifySaveImportDataDone(" + id + ")"));
        assertEquals("new", FilesTest.read(doc));

        android.exportFile("out.txt", "exported");
        ShadowActivity.IntentForResult r = answer(Uri.fromFile(file("out.txt")));
        assertEquals(43, r.requestCode);
        assertEquals("exported", FilesTest.read(file("out.txt")));
        // The save-as id follows on from the import id, as id + 1.
        assertTrue(called("notifySaveAsDone(" + (id + 1) + ",'out.txt')"));

        // Text and blob exports each start a picker. The blob arrives as a data URL and is decoded
        // before writing, so the file holds the three bytes the assertion lists rather than the
        // base64 text.
        android.onTextExport("k", "text!", "text/plain");
        answer(Uri.fromFile(file("t.txt")));
        assertEquals("text!", FilesTest.read(file("t.txt")));
        android.onBlobExport("k", "data:image/png;base64,AQID", "image/png");
        answer(Uri.fromFile(file("b.png")));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file("b.png").toPath()));

        // A file with no extension is imported with the filter "txt", which has no leading dot,
        // and is reported as "notes.txt". The filter's extension is added to the name, and this
        // import is looked up by id 0.
        Files.write(file("notes").toPath(), "plain".getBytes());
        android.importFile("txt", false);
        answer(Uri.fromFile(file("notes")));
        awaitCall("notifyImportReady(0)");
        assertEquals("notes.txt", android.getImportName(0));
    }

    @Test
    public void sendFileAndFileChooser() throws Exception {
        start(launcherIntent());
        // Registers an activity that accepts text/plain ACTION_SEND, so the send intent has
        // something to resolve to.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName share = new ComponentName("com.example.share", "com.example.share.Send");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(share, filter);
        android.saveFile("s.txt", "sent", true);
        android.sendFile("s.txt");
        // sendFile starts a chooser, and the real ACTION_SEND intent is the chooser's
        // EXTRA_INTENT. Its EXTRA_STREAM Uri must be readable through the content resolver.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("sent", new String(activity.getContentResolver().openInputStream(stream).readAllBytes()));

        // Each slot records what one chooser callback received. Slot 1 starts as an empty array,
        // so finding null there later proves that callback ran and passed null.
        Uri[][] picked = {null, {}};
        // Single-file open mode that accepts ".txt". createIntent returns null, and the assertion
        // below shows the app starts ACTION_OPEN_DOCUMENT.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{".txt"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        shadowOf(activity.getMainWebview()).getWebChromeClient()
                .onShowFileChooser(activity.getMainWebview(), uris -> picked[0] = uris, params);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(stream).intent.getAction());
        assertArrayEquals(new Uri[]{stream}, picked[0]);
        shadowOf(activity.getMainWebview()).getWebChromeClient()
                .onShowFileChooser(activity.getMainWebview(), uris -> picked[1] = uris, params);
        // A cancelled pick with no data must still reach the callback, with null rather than an
        // empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[1]);
    }
}
