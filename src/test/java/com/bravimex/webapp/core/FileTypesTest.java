/*
 * Checks the MIME type and file name of exports. The file extension picks the type regardless of
 * case, so "Report.PDF" gives application/pdf, and an unknown extension gives
 * application/octet-stream. Text and blob exports are titled "file" plus the extension for their
 * MIME type. An unknown type gives plain "file".
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class FileTypesTest extends AppHarness {

    /**
     * Each export starts an activity for a result, and this returns the next unconsumed intent.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void exportsGetTypeAndNameFromTheRules() {
        start(launcherIntent());
        android.exportFileBytes("Report.PDF", new byte[]{1});
        assertEquals("application/pdf", next().getType());
        android.exportFileBytes("data.xyz", new byte[]{1});
        assertEquals("application/octet-stream", next().getType());

        android.onTextExport("k", "a,b", "text/csv");
        assertEquals("file.csv", next().getStringExtra(Intent.EXTRA_TITLE));
        android.onBlobExport("k", "data:image/jpeg;base64,AQID", "image/jpeg");
        assertEquals("file.jpg", next().getStringExtra(Intent.EXTRA_TITLE));
        android.onTextExport("k", "x", "application/x-unknown");
        assertEquals("file", next().getStringExtra(Intent.EXTRA_TITLE));
    }
}
