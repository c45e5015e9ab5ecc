/*
 * Checks the analytics hits the app sends, by catching each POST to the collect URL inside the JVM
 * and matching its form fields. The @Before method installs a URL stream handler factory once per
 * JVM. That handler records the body of every collect request into the static hits list and sends
 * every other https URL to the default handler. hit() then polls that list for a hit with this
 * install's client id and the wanted field values. The tests cover the install, screen, impression
 * and transaction hits, single install reporting, and the log and event calls.
 */
package com.bravimex.webapp.core;

import static com.bravimex.apps.library.AnalyticsHelper.COMMERCE_TRACKER;
import static com.bravimex.apps.library.AnalyticsHelper.GLOBAL_TRACKER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTest extends AppHarness {
    /**
     * The sender's thread adds to this list while the test thread reads it, so the list is
     * synchronized and hit() iterates over a copy.
     */
    private static final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
     * call, so the factory is installed only on the first test.
     */
    private static boolean catching;

    @Before
    public void catchHitsAtTheCollectEndpoint() throws Exception {
        if (catching) return;
        catching = true;
        // This URL is created before the factory is set, so it keeps the default https handler.
        // Building other URLs against it reuses that handler instead of going back into the
        // factory.
        URL plain = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws java.io.IOException {
                if (!u.toString().equals("https://www.google-analytics.com/collect")) return new URL(plain, u.toString()).openConnection();
                return new HttpURLConnection(u) {
                    final ByteArrayOutputStream body = new ByteArrayOutputStream();
                    public OutputStream getOutputStream() { return body; }
                    // A hit is recorded only when the sender asks for the response. By then the
                    // body is fully written, and the response it gets back is empty.
                    public InputStream getInputStream() { hits.add(body.toString()); return new ByteArrayInputStream(new byte[0]); }
                    public void connect() { }
                    public void disconnect() { }
                    public boolean usingProxy() { return false; }
                };
            }
        });
    }

    /** Waits for a hit of this install with the given fields (name, value, ...). */
    private Map<String, String> hit(String... fields) throws Exception {
        // Hits are kept across tests, so matching on this install's client id skips hits left by
        // earlier launches.
        String cid = activity.getSharedPreferences("ah_prefs", 0).getString("ah_uuid", "?");
        // Polls up to 250 rounds of 20 ms looper time plus 20 ms of real sleep, which is about 5 s
        // of wall time.
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            idle(20);
            for (String h : new ArrayList<>(hits)) {
                Map<String, String> m = new HashMap<>();
                // Splits each pair at its first '=' and URL-decodes the value. "t=event&ec=Game"
                // becomes {t=event, ec=Game}.
                for (String kv : h.split("&")) m.put(kv.split("=")[0], URLDecoder.decode(kv.split("=", 2)[1], "UTF-8"));
                boolean match = cid.equals(m.get("cid"));
                // fields holds name and value pairs, and every pair must match exactly.
                for (int f = 0; f < fields.length; f += 2) match &= fields[f + 1].equals(m.get(fields[f]));
                if (match) return m;
            }
        }
        throw new AssertionError("no hit with " + String.join(",", fields) + " in " + hits);
    }

    @Test
    public void installScreenImpressionAndTransactionHitsCarryTheirFields() throws Exception {
        start(launcherIntent());
        String app = activity.getString(R.string.app_name);
        Map<String, String> install = hit("t", "event", "tid", GLOBAL_TRACKER, "ec", "Installation", "ea", "Edition", "el", "Google Play");
        // Protocol version, app name and app version must read, for example, "1 <app name> 1.6.1".
        assertEquals("1 " + app + " 1.6.1", install.get("v") + " " + install.get("an") + " " + install.get("av"));
        hit("t", "event", "ec", "Android Package Check", "ea", app, "el", activity.getPackageName());
        // The screen size must be two positive integers joined by x, such as "1080x1920".
        assertTrue(hit("t", "appview", "cd", "Web App Core v4.0 for Android", "aiid", "com.android.vending").get("sr").matches("[1-9]\\d*x[1-9]\\d*"));
        hit("t", "appview", "cd", app);

        android.goPremium();
        hit("t", "event", "ec", "Google Play", "ea", "Product Impression", "el", app + " Premium Upgrade");

        // Reads the activity's private PremiumHelper by reflection so a test purchase with order
        // id GPA.1 can be completed.
        Field ph = WebAppActivity.class.getDeclaredField("ph");
        ph.setAccessible(true);
        ((PremiumHelper) ph.get(activity)).completeTestPurchase("GPA.1");
        Map<String, String> sale = hit("t", "transaction", "tid", GLOBAL_TRACKER, "ta", "GPA.1", "c", "USD");
        // The revenue field must equal 1.99 * 0.7 to within 1e-9.
        assertEquals(1.99 * 0.7, Double.parseDouble(sale.get("tr")), 1e-9);
        // The transaction id is "t" followed by 36 hex digits and hyphens, the layout of a UUID
        // string.
        assertTrue(sale.get("ti").matches("t[0-9a-f-]{36}"));
        // The same sale must also reach the commerce tracker, with the same id and revenue as the
        // global one.
        hit("t", "transaction", "tid", COMMERCE_TRACKER, "ti", sale.get("ti"), "tr", sale.get("tr"));
    }

    @Test
    public void installIsReportedOnlyOnce() throws Exception {
        start(launcherIntent());
        hit("t", "appview", "cd", activity.getString(R.string.app_name));
        // Clearing the list after the first launch's screen view means the check below sees only
        // hits from the second launch.
        hits.clear();
        start(launcherIntent());
        hit("t", "appview", "cd", activity.getString(R.string.app_name));
        for (String h : hits) assertFalse(h, h.contains("ec=Installation"));
    }

    @Test
    public void logLogErrorAndTrackEvent() throws Exception {
        start(launcherIntent());
        android.log("hello");
        android.logError("boom", "12", "app.js");
        android.trackEvent("Game", "Level", "3", false);
        // The app-name tag's first log entry is expected to be the interface log with its
        // "interface:" prefix.
        assertEquals("interface:hello", ShadowLog.getLogsForTag(activity.getString(R.string.app_name)).get(0).msg);
        List<ShadowLog.LogItem> stats = ShadowLog.getLogsForTag("ApeMarketStatLogger");
        assertEquals("error in version 1.6.1 at app.js:12: boom", stats.get(stats.size() - 1).msg);
        hit("t", "event", "tid", GLOBAL_TRACKER, "ec", "Game", "ea", "Level", "el", "3");
    }
}
