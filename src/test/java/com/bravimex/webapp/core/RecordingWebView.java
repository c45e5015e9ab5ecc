/*
 * Robolectric shadow for WebView that logs each URL passed to loadUrl and each script passed to
 * evaluateJavascript into one shared list, in call order, then passes the call on to the stock
 * shadow.
 */
package com.bravimex.webapp.core;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL loaded and script evaluated, in order (ShadowWebView keeps only the last). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static, so every WebView in the run writes to this one list; nothing here clears it.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        calls.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        calls.add(script);
        super.evaluateJavascript(script, callback);
    }
}
