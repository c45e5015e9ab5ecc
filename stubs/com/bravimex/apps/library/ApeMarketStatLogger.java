// Stand-in for the app store's statistics service: logs each call.
package com.bravimex.apps.library;

import android.content.Context;
import android.util.Log;

public class ApeMarketStatLogger {
    private static final String TAG = "ApeMarketStatLogger";

    public ApeMarketStatLogger(Context context, String marketId, String platform, boolean isTvDevice, String sizeClass) {
        Log.d(TAG, "app " + marketId + " on platform " + platform + " (" + sizeClass + ")");
    }

    public void logStat(String appVersion) {
        Log.d(TAG, "opened, version " + appVersion);
    }

    public void logSale(String price) {
        Log.d(TAG, "sale " + price);
    }

    public void logError(String appVersion, String line, String message, String fileName) {
        Log.d(TAG, "error in version " + appVersion + " at " + fileName + ":" + line + ": " + message);
    }
}
