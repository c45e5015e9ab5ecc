/*
 * Covers printing and scanning. SystemPrinting replaces the platform print service and records job
 * names, and LoadingWebView makes data loads finish so the print path can go on. For raw printing
 * and scanning, startWithLauncher runs a LauncherShareServer on the shared launcher port and waits
 * until the app reports raw printing. Without it, raw jobs fall back to the page's printContent.
 * Choices in the app's dialogs are made with clickInDialog.
 */
package com.bravimex.webapp.core;

import static com.bravimex.apps.library.LauncherShareServer.SCANNED_IMAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.LauncherShareServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Both shadows apply to every test in this class.
 */
@Config(shadows = {PrintScanTest.SystemPrinting.class, PrintScanTest.LoadingWebView.class})
public class PrintScanTest extends AppHarness {
    private LauncherShareServer launcher;

    /** The system print service (Robolectric has none): keeps each job's name. */
    @Implements(PrintManager.class)
    public static class SystemPrinting {
        /**
         * The list is static and outlives a single test, so the test that reads it clears it
         * first.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    /** The WebView engine: a page loaded from data finishes loading, as on a device. */
    @Implements(WebView.class)
    public static class LoadingWebView extends RecordingWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
        }
    }

    @After
    public void stop() throws Exception {
        // Stops the launcher server so its port is free for the next test.
        if (launcher != null) launcher.stop();
    }

    private void startWithLauncher() throws Exception {
        launcher = new LauncherShareServer();
        launcher.start(AALSharedResHelper.LAUNCHER_PORT);
        start(launcherIntent());
        // The launcher is found asynchronously, so the test polls until supportsRawPrinting turns
        // true.
        waitFor("launcher found", android::supportsRawPrinting);
    }

    @Test
    public void systemPrintJobsAndRawFallbackWithoutLauncher() {
        SystemPrinting.jobs.clear();
        start(launcherIntent());
        // printCalled and printDocument each produce one system job, under the same fixed name.
        android.printCalled();
        android.printDocument("<p>Hi</p>");
        idle(10);
        assertEquals(List.of("Web App Host Document", "Web App Host Document"), SystemPrinting.jobs);
        // With no launcher there is no raw printing and no printer config.
        assertFalse(android.supportsRawPrinting());
        assertNull(android.getEncodedPrinterConfig());
        // The raw job falls back to the page's printContent, with title and message quotes
        // escaped.
        android.printRaw("RAW", false, "Bob's", "it's");
        idle(10);
        assertTrue(called("javascript:printContent('Bob\\'s','it\\'s')"));
    }

    @Test
    public void rawPrintReachesTheLaunchersPrinter() throws Exception {
        startWithLauncher();
        // The page receives the launcher's printer config as base64 without line breaks.
        assertEquals(Base64.encodeToString(LauncherShareServer.PRINTER_CONFIG.getBytes(), Base64.NO_WRAP), android.getEncodedPrinterConfig());
        android.printRaw("RECEIPT 1", false, "T", "M");
        // The raw data reaches the launcher unchanged, one job per call.
        waitFor("printed", () -> launcher.getPrintedJobs().equals(List.of("RECEIPT 1")));
    }

    @Test
    public void withSystemOptionThePageChoosesThePrinter() throws Exception {
        startWithLauncher();
        // With true, the app first asks which printer to use. "Android System" routes to
        // printContent, and the launcher's printer name sends the data to the launcher.
        android.printRaw("A", true, "T", "M");
        idle(10);
        clickInDialog("Android System");
        assertTrue(called("javascript:printContent('T','M')"));
        android.printRaw("B", true, "T", "M");
        idle(10);
        clickInDialog(LauncherShareServer.PRINTER_NAME);
        waitFor("printed", () -> launcher.getPrintedJobs().equals(List.of("B")));
    }

    @Test
    public void scannerInImageSourcesScansIntoThePage() throws Exception {
        startWithLauncher();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        android.pickImage();
        idle(10);
        clickInDialog("Photo Scanner");
        // A wait overlay is visible while the scan runs and hidden once the image reaches the
        // page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlScanningWaitHolder).getVisibility());
        awaitCall("wacImageBackParseFirst('" + SCANNED_IMAGE + "');");
        assertEquals(View.GONE, activity.findViewById(R.id.rlScanningWaitHolder).getVisibility());
    }

    @Test
    public void scannerWithFeederAndFlatbedAsksTheSource() throws Exception {
        startWithLauncher();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        android.pickImage();
        idle(10);
        clickInDialog("Document Scanner");
        // Choosing the document scanner opens a second dialog, and nothing reaches the page until
        // its positive button is pressed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(called("wacImageBackParseFirst"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCall("wacImageBackParseFirst('" + SCANNED_IMAGE + "');");
    }
}
