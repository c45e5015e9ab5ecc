package com.bravimex.webapp.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts WebAppActivity as Android does and reaches the object the page knows as "Android". */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ActivityController<WebAppActivity> controller;
    protected WebAppActivity activity;
    protected WebAppInterface android;

    /** FileProvider caches its roots in a static map that outlives each test's application. */
    @Before
    public void freshFileProviderRoots() throws Exception {
        // sCache is private, so this breaks if FileProvider renames it. Clearing it keeps roots
        // built for a previous test's application from being reused.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WebAppActivity.class.getName());
    }

    protected void start(Intent intent) {
        // Cleared first so calls() only shows what this launch does.
        RecordingWebView.calls.clear();
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        // Lets work posted during startup run before the interface is looked up.
        idle(200);
        android = (WebAppInterface) shadowOf(activity.getMainWebview()).getJavascriptInterface("Android");
    }

    /** Installs an app's activity cls, labelled label, that handles filter. */
    protected static void install(String cls, String label, IntentFilter filter) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The package is everything before the last dot: "com.example.Gallery" gives
        // "com.example".
        ComponentName c = new ComponentName(cls.substring(0, cls.lastIndexOf('.')), cls);
        shadowOf(pm).addActivityIfNotPresent(c).nonLocalizedLabel = label;
        // startActivity resolves implicit intents only to activities in the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(c, filter);
    }

    protected static void idle(long ms) {
        // Advances the paused main looper's clock and runs tasks that fall due. No real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** URLs loaded and scripts evaluated in the WebView, in order. */
    protected static List<String> calls() {
        // A copy, so callers can iterate while other threads add calls.
        return new ArrayList<>(RecordingWebView.calls);
    }

    protected static boolean called(String part) {
        for (String c : calls()) if (c.contains(part)) return true;
        return false;
    }

    /** Lets background work and the main looper run until the page is called with part (5 s at most). */
    protected static String awaitCall(String part) throws InterruptedException {
        // 250 rounds of 20 ms looper time plus a 20 ms real sleep that lets background threads
        // progress.
        for (int i = 0; i < 250; i++) {
            idle(20);
            for (String c : calls()) if (c.contains(part)) return c;
            Thread.sleep(20);
        }
        // Always fails here. The return is never reached.
        assertTrue("page never called with " + part + " in " + calls(), false);
        return null;
    }

    /** Lets background work and the main looper run until done holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms looper time plus a 20 ms sleep, about 10 s.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { idle(20); Thread.sleep(20); }
        assertTrue(what, done.getAsBoolean());
    }

    protected static View find(View v, String text) {
        // contentEquals also matches styled text that is not a String.
        return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
    }

    /** The first view in v's tree, v included, that matches. */
    protected static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the button or row of the latest dialog that shows text. */
    protected static void clickInDialog(String text) {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
}
