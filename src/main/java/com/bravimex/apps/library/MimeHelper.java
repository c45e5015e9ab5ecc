package com.bravimex.apps.library;

import java.io.File;

// The mime type of a file name, from its extension; unknown gives "application/octet-stream".
public class MimeHelper {

    public static String getMime(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? "*/*" : ExtToMime.getMime(name.substring(dot + 1));
        return mime.equals("*/*") ? "application/octet-stream" : mime;
    }
}
