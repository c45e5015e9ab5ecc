// Stand-in for the app store's promotion service: the app's own settings, a plain rate prompt on the 5th open, no newer version, no nag.
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class ApeAppsPromotion {
    private final String appName;
    private final String apeMarketId;
    private final String platform;
    private final String packageName;
    private String appVersion = "";

    public ApeAppsPromotion(Context context) {
        appName = context.getString(R.string.app_name);
        apeMarketId = context.getString(R.string.ape_market_id);
        platform = context.getString(R.string.current_platform);
        packageName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getApeMarketId() {
        return apeMarketId;
    }

    public String getApeAppsApiKey() {
        return "0";
    }

    public String getPlatform() {
        return platform;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMarketName() {
        if (platform.contentEquals("2")) return "Google Play";
        if (platform.contentEquals("3")) return "Amazon Appstore";
        return "Web";
    }

    public String getShareURL() {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public String getFeaturePrefix() {
        return "";
    }

    public void presentRateIfTime(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("promotion", 0);
        int opens = prefs.getInt("opens", 0) + 1;
        prefs.edit().putInt("opens", opens).apply();
        if (opens != 5) return;

        new AlertDialog.Builder(activity)
                .setMessage("Rate this app?")
                .setPositiveButton("Rate", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))))
                .setNegativeButton("Not now", null)
                .show();
    }

    public boolean updateReady() {
        return false;
    }

    public void presentUpdate(Activity activity) {
    }

    public void checkNagForGplaySwitch(Activity activity) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
