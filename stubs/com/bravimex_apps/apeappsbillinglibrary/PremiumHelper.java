// Stand-in for the store's billing library and licence server: unpaid and every purchase refused unless a test completes one, licence always refused.
package com.bravimex_apps.apeappsbillinglibrary;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public class PremiumHelper {

    public interface OnPremiumUpgradedListener {
        void onPremiumUpgraded(String orderId);
    }

    public interface OnApeCoinsPurchasedListener {
        void onApeCoinsPurchased(int coinAmount);
    }

    private final Activity activity;
    private OnPremiumUpgradedListener premiumListener;
    private boolean purchased;

    public PremiumHelper(Activity activity, String platform, String payPalId, String gplaySubId, String gplayPremiumSku, String amazonPremiumSku, String marketId, String appName) {
        this.activity = activity;
    }

    public void setOnPremiumUpgradedListener(OnPremiumUpgradedListener listener) {
        premiumListener = listener;
    }

    public void setOnApeCoinsPurchasedListener(OnApeCoinsPurchasedListener listener) {
    }

    public void addGplayApecoinSku(String sku, int coins) {
    }

    public void addAmazonApecoinSku(String sku, int coins) {
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public boolean getIsPremium() {
        return purchased;
    }

    public void removeAds(String price, String marketId, String sidA, String sidB, String sidC) {
        showMessage("The purchase could not be completed.");
    }

    public void presentApeCoinPurchaseFlow(String userId, String userToken) {
        showMessage("The purchase could not be completed.");
    }

    public void handleLicenseKeyFile(File licenseFile, String marketId, String appName) {
        showMessage("License could not be verified.");
    }

    public void showLicenseKeyActivationWindow(String marketId, String appName) {
        showMessage("License could not be verified.");
    }

    // For tests only: completes a premium purchase as the store would report it.
    public void completeTestPurchase(String orderId) {
        purchased = true;
        premiumListener.onPremiumUpgraded(orderId);
    }

    private void showMessage(String message) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show());
    }
}
