/*
 * Looks up a fixed table of extension and mime-type pairs in both directions, and the first
 * matching row wins.
 */
package com.bravimex.apps.library;

import java.util.Locale;

// Maps file extensions to mime types and back.
public class ExtToMime {

    private static final String[][] TYPES = {
            {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
            {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"svg", "image/svg+xml"},
            {"mp3", "audio/mpeg"}, {"wav", "audio/wav"}, {"ogg", "audio/ogg"}, {"mid", "audio/midi"},
            {"midi", "audio/midi"}, {"m4a", "audio/mp4"},
            {"txt", "text/plain"}, {"html", "text/html"}, {"htm", "text/html"}, {"css", "text/css"},
            {"js", "text/javascript"}, {"json", "application/json"}, {"xml", "text/xml"}, {"csv", "text/csv"},
            {"pdf", "application/pdf"}, {"zip", "application/zip"}, {"mp4", "video/mp4"}
    };

    // Takes an accept type (".png", "png" or "image/png"); unknown or empty gives "*/*".
    public static String getMime(String ext) {
        // Trims and lowercases first, so " .PNG" becomes ".png", then "png", and maps to
        // image/png. The argument must not be null.
        String e = ext.trim().toLowerCase(Locale.ROOT);
        // Anything containing a slash is taken as a full mime type and returned lowercased, even
        // if the table doesn't list it.
        if (e.contains("/"))
            return e;
        if (e.startsWith("."))
            e = e.substring(1);
        for (String[] type : TYPES) {
            if (type[0].equals(e))
                return type[1];
        }
        return "*/*";
    }

    public static String getFilenameFromMime(String mime) {
        // Exact, case-sensitive match on the mime column; when a type is listed twice the first
        // extension wins, so image/jpeg gives "file.jpg" and text/html gives "file.html".
        for (String[] type : TYPES) {
            if (type[1].equals(mime))
                return "file." + type[0];
        }
        return "file";
    }
}
