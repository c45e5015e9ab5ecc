/*
 * Exercises the splash screen and ad calls of the page interface against the activity's views. The
 * first test sets a data-URL splash image and restores the default, then shows and clears the
 * splash; clearing must count an open and bring up the banner. The second test toggles the banner,
 * pops interstitials twice and uses up the rewarded video.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

public class SplashAdsTest extends AppHarness {

    @Test
    public void splashThenClearShowsBanner() {
        start(launcherIntent());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3-pixel-wide bitmap tells the decoded image apart from the bundled splash drawable.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        android.setSplashImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        ImageView image = activity.findViewById(R.id.ivSplashScreenImage);
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Null falls back to R.drawable.splash.
        android.setSplashImage(null);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());

        android.showSplash("Working");
        View splash = activity.findViewById(R.id.rlSplashScreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("Working", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        android.clearSplash();
        assertEquals(View.GONE, splash.getVisibility());
        // Clearing the splash raised the "opens" count in the "promotion" prefs from 0 to 1.
        assertEquals(1, activity.getSharedPreferences("promotion", 0).getInt("opens", 0));
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
    }

    @Test
    public void bannerInterstitialRewarded() {
        start(launcherIntent());
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        android.showBanner();
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        android.removeBanner();
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());

        assertFalse(android.getIsKidGloves());
        // The first call shows a dialog; the second is handed to the page as
        // showApeMarketInterstitial().
        android.popInterstitial(false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        android.popInterstitial(false);
        assertTrue(called("showApeMarketInterstitial()"));

        assertTrue(android.isRewardedReady());
        android.showRewardedVideo();
        assertTrue(called("wacRewardDone(true)"));
        // One rewarded video is ready at start, and showing it uses it up.
        assertFalse(android.isRewardedReady());
    }
}
