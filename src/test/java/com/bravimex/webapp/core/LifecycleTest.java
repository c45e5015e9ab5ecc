/*
 * Covers lifecycle effects the page can see: pause and resume events, rebuilding the WebView after
 * its render process dies, and the three page calls that end the activity. controller drives the
 * lifecycle, and called checks the javascript: URLs the WebView recorded.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

public class LifecycleTest extends AppHarness {

    @Test
    public void pauseAndResumeReachThePageOnceItRuns() {
        start(launcherIntent());
        // After aleartAppIsRunning, onPause reaches the page but onResume does not. onResume
        // arrives only once setTheme has been called.
        android.aleartAppIsRunning();
        controller.pause().resume();
        assertTrue(called("javascript:onPause()"));
        assertFalse(called("javascript:onResume()"));
        android.setTheme("#336699");
        controller.pause().resume();
        assertTrue(called("javascript:onResume()"));
    }

    @Test
    public void renderProcessCrashRebuildsAndReloadsTheApp() {
        start(launcherIntent());
        WebView old = activity.getMainWebview();
        // Returning true tells the WebView that the crash was handled. The app is then expected to
        // have swapped in a new WebView.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        WebView wv = activity.getMainWebview();
        ViewGroup holder = activity.findViewById(R.id.wvHolder);
        assertNotSame(old, wv);
        // The holder contains only the new WebView, so the dead one was removed rather than left
        // beside it.
        assertEquals(1, holder.getChildCount());
        assertSame(wv, holder.getChildAt(0));
        // The replacement reloads the bundled start page, and the splash text reads
        // "Reloading...".
        assertEquals("file:///android_asset/html5/index.html", shadowOf(wv).getLastLoadedUrl());
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        // A new WebAppInterface is registered under "Android", and it reports that it came from
        // crash recovery.
        WebAppInterface rebuilt = (WebAppInterface) shadowOf(wv).getJavascriptInterface("Android");
        assertNotSame(android, rebuilt);
        assertTrue(rebuilt.getDidRecoverFromCrash());
    }

    @Test
    public void doFinishQuitAndExitWithResultEndTheActivity() {
        start(launcherIntent());
        android.doFinish();
        assertTrue(activity.isFinishing());
        // Each check restarts the activity, because the previous one is finishing.
        start(launcherIntent());
        android.quitApplication();
        assertTrue(activity.isFinishing());
        start(launcherIntent());
        android.exitWithResult("done");
        assertTrue(activity.isFinishing());
        // exitWithResult sets RESULT_OK and puts the text in EXTRA_TEXT before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("done", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
