/*
 * Covers the premium upgrade. Without a store, both the purchase and licence activation fail with
 * a dialog. A test purchase through the PremiumHelper then removes the banner, logs the sale and
 * keeps that state across pause and resume. A key file opened at launch is refused with the same
 * licence dialog.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class PremiumTest extends AppHarness {

    @Test
    public void unpaidRefusedAndTestPurchaseRemovesAds() throws Exception {
        start(launcherIntent());
        android.goPremium();
        // AccountTest.dialogMessage reads the text of the latest dialog.
        assertEquals("The purchase could not be completed.", AccountTest.dialogMessage());
        assertFalse(android.getIsPremium());
        assertTrue(android.checkIfUpgradeAvailable());
        android.showLicenseActivation();
        assertEquals("License could not be verified.", AccountTest.dialogMessage());

        android.showBanner();
        // The helper is held in a private field, so reflection is used to reach
        // completeTestPurchase.
        Field f = WebAppActivity.class.getDeclaredField("ph");
        f.setAccessible(true);
        ((PremiumHelper) f.get(activity)).completeTestPurchase("order-1");
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        // Buying hides the ad container and empties it.
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        assertTrue(called("finalizePremiumAndRemoveBannerAds()"));
        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        // The sale is logged with its price under the stat logger tag.
        assertTrue(ShadowLog.getLogsForTag("ApeMarketStatLogger").stream().anyMatch(l -> l.msg.equals("sale 1.99")));
        assertTrue(android.getIsPremium());
        assertFalse(android.checkIfUpgradeAvailable());
        // After pause and resume the container is still hidden and empty, so no banner is loaded
        // again.
        controller.pause().resume();
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void amkFileIsRefused() throws Exception {
        File key = new File(RuntimeEnvironment.getApplication().getCacheDir(), "key.amk");
        Files.write(key.toPath(), "KEY".getBytes());
        // The key file opens through ACTION_VIEW like any launch file. It is checked as a licence,
        // fails, and is not kept for the page.
        start(launcherIntent().setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(key)));
        assertEquals("License could not be verified.", AccountTest.dialogMessage());
        assertFalse(android.getIsPremium());
        assertFalse(android.doesLaunchFileExist());
    }
}
