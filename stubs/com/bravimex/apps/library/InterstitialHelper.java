// Stand-in for the ad network's interstitial: ready after onCreate, shows a plain full-screen "Ad" dialog, ready again once it is closed.
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialHelper {
    private final Activity activity;
    private boolean ready = false;

    public InterstitialHelper(Activity activity, String platform, String admobId, String pubName, String marketId) {
        this.activity = activity;
    }

    public void onCreate() {
        ready = true;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isInterstitialReady() {
        return ready;
    }

    public void showInterstitial() {
        ready = false;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> ready = true);
        dialog.show();
    }

    public void showTvInterstitial() {
        showInterstitial();
    }

    public void tryLoadAdmobAgain() {
        ready = true;
    }
}
