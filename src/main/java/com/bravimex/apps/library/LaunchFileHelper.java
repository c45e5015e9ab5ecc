/*
 * Turns the launching intent into a FileInformationHolder: the data of a VIEW intent or the stream
 * of a SEND intent is matched against the app's SCHEME, a file path or a content URI. Content URIs
 * are copied into the cache directory under their display name, so callers get a File in both file
 * cases, and the extension comes from that name. Any other action or scheme leaves the holder at
 * its defaults, with both flags false.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

// Reads what the app was opened with: a file (VIEW or SEND) or a URL in the app's own scheme.
public class LaunchFileHelper {

    public static final String SCHEME = "wacapp";

    public static class FileInformationHolder {
        /**
         * These defaults are what callers see for a null intent or an unhandled scheme; ext stays
         * empty when the name has no dot.
         */
        public boolean hasFile = false;
        public String ext = "";
        public Uri incomingUri;
        public File file;
        public boolean hasProtocol = false;
        public String uri = "";
        public String fullUri = "";
    }

    public static FileInformationHolder getFileFromIntent(Activity activity, Intent intent) {
        FileInformationHolder fih = new FileInformationHolder();
        if (intent == null)
            return fih;

        Uri data = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            data = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
            data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (data == null || data.getScheme() == null)
            return fih;

        String scheme = data.getScheme();
        if (scheme.equals(SCHEME)) {
            fih.hasProtocol = true;
            fih.uri = data.getHost() == null ? "" : data.getHost();
            fih.fullUri = data.toString().substring((SCHEME + "://").length());
        } else if (scheme.equals("file") || scheme.equals("content")) {
            String name;
            if (scheme.equals("file")) {
                fih.file = new File(data.getPath());
                name = fih.file.getName();
            } else {
                name = getDisplayName(activity, data);
                fih.file = copyToCache(activity, data, name);
            }
            fih.hasFile = true;
            fih.incomingUri = data;
            // Takes the text after the last dot, lowercased: "Scan.Final.PDF" gives "pdf".
            int dot = name.lastIndexOf('.');
            if (dot >= 0)
                fih.ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        return fih;
    }

    private static String getDisplayName(Activity activity, Uri uri) {
        String name = null;
        // Asks the provider for DISPLAY_NAME; the cursor may be null or empty, hence the fallback
        // to the URI's last path segment and then to "file".
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        }
        if (name == null)
            name = uri.getLastPathSegment();
        // getName strips any directory part, so "a/b.txt" becomes "b.txt" and the copy lands
        // directly in the cache directory.
        return name == null ? "file" : new File(name).getName();
    }

    private static File copyToCache(Activity activity, Uri uri, String name) {
        // Any cached file with the same name is overwritten.
        File out = new File(activity.getCacheDir(), name);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                os.write(buffer, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }
}
