// Stand-in for the ad network's banner: a plain "Ad" view put into the container, blended to the colour.
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BannerAdHelper {
    private final Activity activity;
    private TextView banner;

    public BannerAdHelper(Activity activity, String platform, String marketId, String admobApp, String admobId, boolean kidGloves, ConsentHelper consentHelper) {
        this.activity = activity;
    }

    public void setAnalyticsHelper(AnalyticsHelper ah) {
    }

    public void setFacebookId(String facebookId) {
    }

    public void showBannerAndBlend(RelativeLayout container, String color) {
        banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        container.removeAllViews();
        container.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        updateBlend(color);
    }

    public void updateBlend(String color) {
        if (banner != null) {
            banner.setBackgroundColor(Color.parseColor(color));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
