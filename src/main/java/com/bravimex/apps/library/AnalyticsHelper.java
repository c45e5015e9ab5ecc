/*
 * Sends usage analytics for the app to the Google Analytics collect endpoint as form-encoded
 * POSTs. The constructor resolves the store's package name and loads or creates a per-install
 * client id in shared preferences; each public tracking call builds a parameter list around that
 * id and hands it to a new background sender task. Screen, event and transaction hits can go to
 * the app's own tracker, a fixed global tracker or the commerce tracker, and getQuery flattens
 * each list into the request body.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AnalyticsHelper {

    /**
     * Public tracker ids: the global one receives screen, event and install hits, and the commerce
     * one receives a second copy of each product transaction.
     */
    public static final String GLOBAL_TRACKER = "UA-45551194-16";
    public static final String COMMERCE_TRACKER = "UA-45551194-17";
    private Context context;
    /**
     * Tracker id used by every default call; the custom methods take a tracker id instead.
     */
    private String analyticsId;
    private String appName;
    private String appVersion;
    private String thisPackageName;
    /**
     * Ends up as the installer's package name or a mapped store package, and is sent as "aiid"
     * only when it contains a dot.
     */
    private String platformStoreCode;

    // For all the prefs work
    private String uuid;
    private SharedPreferences prefs;

    public AnalyticsHelper(Context context, String analyticsId, String appName, String appVersion, String platformStoreCode) {
        this.context = context;
        this.analyticsId = analyticsId;
        this.appName = appName;
        this.appVersion = appVersion;
        this.thisPackageName = this.context.getPackageName();

        // Prefer the installer package name; fall back to the given store code
        String installerPackage = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
        this.platformStoreCode = installerPackage;
        // An installer name without a dot counts as absent. Example: a null installer with code
        // "2" picks the second fixed package; with an unknown code the field keeps the installer
        // value, which may be null.
        if(installerPackage == null || !installerPackage.contains(".")) {
            if ("1".equals(platformStoreCode)) {
                this.platformStoreCode = "com.bravimex.market";
            }
            if ("2".equals(platformStoreCode)) {
                this.platformStoreCode = "com.android.vending";
            }
            if ("3".equals(platformStoreCode)) {
                this.platformStoreCode = "com.amazon.venezia";
            }
        }

        // Uuid
        this.prefs = context.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);
        // The default "0" marks a missing id, so only the first construction on a device generates
        // and saves a UUID, and every later instance reuses it as "cid".
        this.uuid = this.prefs.getString("ah_uuid", "0");
        if(this.uuid.contentEquals("0")) {
            // No uuid set yet, set it.
            this.uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString("ah_uuid", this.uuid);
            edit.apply();
        }
    }

    public void trackInstall(String edition) {
        // The flag lives in the same preferences as the id, so install events go out once per
        // install. The flag is written as soon as the hits are queued, whether or not the
        // background sends succeed.
        if (prefs.getInt("installFlag", 0) == 0) {
            trackEventItem(this.analyticsId, "Installation", "Edition", edition);
            trackEventItem(AnalyticsHelper.GLOBAL_TRACKER, "Installation", "Edition", edition);

            // Mark it as installed so to prevent it reporting again
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("installFlag", 1);
            edit.apply();

            // If there is this pack names we can run a package check
            if (thisPackageName != null && thisPackageName.trim().length() > 0) {
                trackEventItem(analyticsId, "Package Check", "Android", thisPackageName);
                trackEventItem(GLOBAL_TRACKER, "Android Package Check", this.appName, thisPackageName);
            }
        }
    }

    // Handler for screen
    private void trackScreenView(String tracker, String name) {
        Display display;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        Point point;
        point = new Point();
        int width, height; // screen width/height
        display.getSize(point);
        width = point.x;
        height = point.y;
        // Example: a 1080 by 1920 display size gives "1080x1920".
        String resolution = Integer.toString(width) + "x" + Integer.toString(height);


        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("v", "1"));
        params.add(new Pair("tid", tracker));
        params.add(new Pair("cid", this.uuid));
        params.add(new Pair("t", "appview"));
        params.add(new Pair("an", this.appName));
        params.add(new Pair("av", this.appVersion));
        params.add(new Pair("cd", name));
        params.add(new Pair("sr", resolution));

        // Try to add platform store code
        if (this.platformStoreCode != null && this.platformStoreCode.contains(".")) {
            params.add(new Pair("aiid", this.platformStoreCode));
        }

        // Each hit gets its own task, since an AsyncTask instance can be executed only once.
        new AnalyticsDataSender().execute(params);
    }

    // Handler for events
    private void trackEventItem(String tracker, String category, String action, String label) {
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("v", "1"));
        params.add(new Pair("tid", tracker));
        params.add(new Pair("cid", this.uuid));
        params.add(new Pair("t", "event"));
        params.add(new Pair("an", this.appName));
        params.add(new Pair("av", this.appVersion));
        params.add(new Pair("ec", category));
        params.add(new Pair("ea", action));
        params.add(new Pair("el", label));
        new AnalyticsDataSender().execute(params);
    }

    // Commerce transaction
    private void trackCommerceTransaction(String tracker, Double total, String orderId, String store) {

        // Subtract 30%
        total = total * 0.7;
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("v", "1"));
        params.add(new Pair("tid", tracker));
        params.add(new Pair("cid", this.uuid));
        params.add(new Pair("t", "transaction"));
        params.add(new Pair("an", this.appName));
        params.add(new Pair("av", this.appVersion));
        params.add(new Pair("ti", orderId));
        params.add(new Pair("ta", store));
        params.add(new Pair("tr", Double.toString(total)));
        // Shipping and tax are always sent as zero, and the currency is fixed.
        params.add(new Pair("ts", "0.00"));
        params.add(new Pair("tt", "0.00"));
        params.add(new Pair("c", "USD"));

        new AnalyticsDataSender().execute(params);
    }

    // Commerce item
    private void trackCommerceItem(String tracker, Double total, String orderId, String productName, String category) {

        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("v", "1"));
        params.add(new Pair("tid", tracker));
        params.add(new Pair("cid", this.uuid));
        params.add(new Pair("t", "transaction"));
        params.add(new Pair("an", this.appName));
        params.add(new Pair("av", this.appVersion));
        params.add(new Pair("ti", orderId));
        params.add(new Pair("in", productName));
        params.add(new Pair("ip", Double.toString(total)));
        params.add(new Pair("iq", "1"));
        params.add(new Pair("ic", category));
        // Each item is reported as quantity one, with "iap" as its variation.
        params.add(new Pair("iv", "iap"));
        params.add(new Pair("c", "USD"));

        new AnalyticsDataSender().execute(params);
    }


    public void trackScreen(String name, boolean sendGlobal) {
        trackScreenView(this.analyticsId, name);
        if (sendGlobal) {
            // The global copy replaces the given screen name with the app name, so the global
            // tracker counts screens per app.
            trackScreenView(AnalyticsHelper.GLOBAL_TRACKER, this.appName); // Global uses the app name as the screen name.
        }
    }

    public void trackCustomScreen(String tracker, String screenName) {
        trackScreenView(tracker, screenName);
    }

    public void trackEvent(String category, String action, String label, boolean sendGlobal) {
        trackEventItem(this.analyticsId, category, action, label);
        if (sendGlobal) {
            trackEventItem(AnalyticsHelper.GLOBAL_TRACKER, category, action, label);
        }
    }

    /**
     * Goes only to the given tracker, never to the global one.
     */
    public void trackCustomEvent(String tracker, String category, String action, String label) {
        trackEventItem(tracker, category, action, label);
    }

    public void trackProductImpression(String productId, String category) {
        // The product id goes in as the label and the action is fixed, so impressions group by
        // category.
        trackEventItem(this.analyticsId, category, "Product Impression", productId);
    }

    public void trackProductTransaction(String productId, String category, Double total) {
        // A random UUID after 't', so no two purchases share an id.
        String transactionId = 't' + UUID.randomUUID().toString();
        this.trackCommerceTransaction(this.analyticsId, total, transactionId, category);
        this.trackCommerceTransaction(AnalyticsHelper.COMMERCE_TRACKER, total, transactionId, category);

    }

    /**
     * Runs a single hit off the main thread; only the first list passed to execute is sent.
     */
    private class AnalyticsDataSender extends AsyncTask<List<Pair>, Void, String> {
        @Override
        protected String doInBackground(List<Pair>... params) {
            try {
                URL url = new URL("https://www.google-analytics.com/collect");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is built inside the try, so a null key or value that makes encoding
                // throw ends the send here and the task returns null.
                String query = getQuery(params[0]);
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // The response is opened only after the body is written and its streams are
                // closed.
                conn.connect();

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the response is kept as the task's result.
                String result = br.readLine();
                br.close();
                conn.disconnect();
                return result;
            } catch (Exception ex) {
                // Any network or encoding failure is logged and swallowed, so tracking never
                // throws to callers.
                ex.printStackTrace();
                return null;
            }
        }
    }

    private String getQuery(List<Pair> params) throws UnsupportedEncodingException
    {
        // Builds an application/x-www-form-urlencoded body in list order. Example: ("v","1") and
        // ("cd","Main Menu") become "v=1&cd=Main+Menu".
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params)
        {
            // The first pair gets no leading "&", so an empty list yields an empty body.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String)pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String)pair.second, "UTF-8"));
        }

        return result.toString();
    }
}
