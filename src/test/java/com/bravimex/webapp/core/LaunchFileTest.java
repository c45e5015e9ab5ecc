/*
 * Verifies how a file or parameter handed to the app at launch reaches the page. The launch forms
 * covered are ACTION_VIEW with a file Uri, ACTION_SEND with a shared content Uri, a custom-scheme
 * Uri and a shortcut extra. Each start launches a fresh activity, so every assertion reads the
 * state of the most recent launch. The last case shows that a key file with the ".AMK" extension
 * is not exposed as a launch file.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class LaunchFileTest extends AppHarness {
    /**
     * Files go to the application's files directory, which all launches within a test share.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private File file(String name, String content) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    private static Intent view(Uri uri) {
        // Turns the launcher intent into a view request for the given data.
        return launcherIntent().setAction(Intent.ACTION_VIEW).setData(uri);
    }

    @Test
    public void launchFileAndParameterReachThePage() throws Exception {
        File f = file("notes.txt", "hi");
        start(view(Uri.fromFile(f)));
        assertTrue(android.doesLaunchFileExist());
        assertEquals("notes.txt", android.getLaunchFileName());
        // As with imports, text reads gain a trailing newline and binary reads list decimal byte
        // values.
        assertEquals("hi\n", android.openLaunchFile());
        assertEquals("104,105", android.openLaunchFileBinary());
        android.saveLaunchFile("bye");
        assertEquals("bye", new String(Files.readAllBytes(f.toPath())));
        android.clearOutLaunchFile();
        assertFalse(android.doesLaunchFileExist());
        // After clearing, the name reads as an empty string rather than null.
        assertEquals("", android.getLaunchFileName());

        start(view(Uri.parse("wacapp://open/doc?id=5")));
        assertEquals("open/doc?id=5", android.getExternalParameter());
        start(launcherIntent().putExtra("wac_shortcut_intent", "rec-7"));
        assertEquals("rec-7", android.getExternalParameter());
    }

    @Test
    public void sharedContentAndLicenceKeys() throws Exception {
        // Sent through the FileProvider authority, so the stream is a content Uri rather than a
        // file path.
        Uri shared = FileProvider.getUriForFile(app, app.getString(R.string.wac_file_provider), file("shared.csv", "a,b"));
        start(launcherIntent().setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared));
        assertEquals("shared.csv", android.getLaunchFileName());
        assertEquals("a,b\n", android.openLaunchFile());

        start(view(Uri.fromFile(file("key.AMK", "k"))));
        // The key file is not offered to the page as a launch file, even with an uppercase
        // extension.
        assertFalse(android.doesLaunchFileExist());
    }
}
