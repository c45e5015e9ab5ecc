/*
 * Checks local and cloud file storage through the page interface. It covers the save callbacks,
 * opening, listing by modification time, deleting, and whether paths that climb out of the app's
 * files folder or into a sibling folder are stopped. The cloud tests sign in through
 * AccountTest.signIn and wait for the page callbacks of background work with awaitCall.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class FilesTest extends AppHarness {

    /**
     * Decodes the file with the platform default charset.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * Counts the recorded calls that contain part, so a callback sent twice can be detected.
     */
    private static long count(String part) {
        return calls().stream().filter(c -> c.contains(part)).count();
    }

    @Test
    public void localFiles() throws Exception {
        start(launcherIntent());
        File dir = activity.getFilesDir();
        android.saveFile("a.txt", "hello", true);
        android.saveFileWithCallbackid("b.txt", "bee", true, 7, null);
        android.saveFileBytes("c.bin", new byte[]{1, 2, 3});
        // saveFile reports -1, the callback-id variant reports its id, and saveFileBytes reports
        // 0.
        assertTrue(called("onSaveDone(-1)") && called("onSaveDone(7)") && called("onSaveDone(0)"));
        assertEquals("hello", read(new File(dir, "a.txt")));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "c.bin").toPath()));

        android.openFile("a.txt", null);
        assertTrue(called("onOpenFileReady()"));
        // The opened text comes back with a trailing newline: "hello" reads as "hello\n".
        assertEquals("hello\n", android.getOpenedFile());

        // The times are set at least 100 s ahead so these three files are newer than any other,
        // and the listing must start newest first.
        long t = System.currentTimeMillis() + 100000;
        new File(dir, "a.txt").setLastModified(t);
        new File(dir, "b.txt").setLastModified(t + 1000);
        new File(dir, "c.bin").setLastModified(t + 2000);
        assertTrue(android.getFileListing(null).startsWith("c.bin|b.txt|a.txt"));
        android.deleteFile("b.txt", null);
        assertFalse(new File(dir, "b.txt").exists());

        int before = dir.list().length;
        // A parent-relative name and an empty name still get their callbacks but must write
        // nothing, so the folder's entry count does not change.
        android.saveFileWithCallbackid("../x.txt", "out", true, 9, null);
        assertTrue(called("onSaveDone(9)"));
        assertFalse(new File(dir.getParentFile(), "x.txt").exists());
        android.saveFileWithCallbackid("", "empty", true, 11, null);
        assertTrue(called("onSaveDone(11)"));
        assertEquals(before, dir.list().length);
    }

    @Test
    public void cloudFilesOpenNewerCopy() throws Exception {
        start(launcherIntent());
        File doc = new File(activity.getFilesDir(), "doc.txt");
        AccountTest.signIn(android, "bob");
        // Passing false while signed in stores the file in the cloud, and the save finishes on
        // background work.
        android.saveFileWithCallbackid("doc.txt", "cloud", false, 3, null);
        awaitCall("onSaveDone(3)");
        android.getFileListing("bob");
        assertEquals("javascript:handleCompleteFileListingBack('doc.txt');", awaitCall("handleCompleteFileListingBack"));

        android.saveFile("doc.txt", "local", true);
        android.openFile("doc.txt", null);
        awaitCall("onOpenFileReady");
        // A newer local copy is opened over the cloud one.
        assertEquals("local\n", android.getOpenedFile());

        android.signOutOfApeApps();
        android.deleteFile("doc.txt", null);
        AccountTest.signIn(android, "bob");
        // After a local delete, signing in again restores the cloud copy to disk without a
        // trailing newline.
        assertEquals("cloud", read(doc));
        android.saveFile("doc.txt", "unsynced", true);
        RecordingWebView.calls.clear();
        android.openFile("doc.txt", null);
        awaitCall("onOpenFileReady");
        // The local edit saved after sign-in does not win, and opening still gives the cloud text.
        assertEquals("cloud", android.getOpenedFile());
    }

    @Test
    public void siblingFolderIsOutside() throws Exception {
        start(launcherIntent());
        // The sibling's path is the files path plus "2", so it shares the files folder's path as a
        // string prefix. Every operation on it must still be refused.
        File sibling = new File(activity.getFilesDir().getPath() + "2");
        sibling.mkdirs();
        File kept = new File(sibling, "kept.txt");
        Files.write(kept.toPath(), "secret".getBytes());
        String up = "../" + sibling.getName() + "/";
        android.saveFileBytes(up + "kept.txt", new byte[]{1});
        android.saveFile(up + "new.txt", "x", true);
        android.openFile(up + "kept.txt", null);
        // Opening the outside file yields an empty string, not its contents.
        assertEquals("", android.getOpenedFile());
        android.deleteFile(up + "kept.txt", null);
        assertEquals("secret", read(kept));
        assertFalse(new File(sibling, "new.txt").exists());
    }

    @Test
    public void cloudBranchesStayInFolder() throws Exception {
        start(launcherIntent());
        File dir = activity.getFilesDir();
        // While signed out, a save for the account still reports its callback but writes no local
        // file.
        android.saveFileWithCallbackid("acct.txt", "a", false, 4, "bob");
        assertTrue(called("onSaveDone(4)"));
        assertFalse(new File(dir, "acct.txt").exists());

        AccountTest.signIn(android, "bob");
        android.saveFileWithCallbackid("acct.txt", "a", false, 5, "bob");
        android.saveFileWithCallbackid("mine.txt", "m", true, 6, null);
        android.saveFileWithCallbackid("../up.txt", "u", false, 8, null);
        awaitCall("onSaveDone(8)");
        // The parent-relative cloud save must report exactly once.
        assertEquals(1, count("onSaveDone(8)"));
        assertTrue(called("onSaveDone(5)") && called("onSaveDone(6)"));
        assertFalse(new File(dir, "acct.txt").exists());
        assertFalse(new File(dir.getParentFile(), "up.txt").exists());
        android.getFileListing("bob");
        // The cloud listing keeps the name "../up.txt" as given.
        assertEquals("javascript:handleCompleteFileListingBack('acct.txt|../up.txt');", awaitCall("handleCompleteFileListingBack"));

        android.signOutOfApeApps();
        AccountTest.signIn(android, "bob");
        // Signing in again, which restores cloud files as shown above, must not write that entry
        // outside the files folder.
        assertFalse(new File(dir.getParentFile(), "up.txt").exists());
    }
}
