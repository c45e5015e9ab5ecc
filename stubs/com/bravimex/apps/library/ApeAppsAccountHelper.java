// Stand-in for the account sign-in service and its cloud: signs in a typed user name, keeps cloud files in memory, never premium, no coins.
package com.bravimex.apps.library;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ApeAppsAccountHelper {

    public interface onLoginStatusChange {
        void onLoginStatusChanged(boolean isLoggedIn);
    }

    public interface CloudCallback {
        void onCloudResult(CloudResult result);
    }

    public interface CoinCallback {
        void onCoinResult(boolean success, int coins);
    }

    public interface CoinPurchasesCallback {
        void onCoinPurchases(String result);
    }

    public static class CloudResult {
        private final boolean success;
        private final String rawResult;
        private final String content;
        private final long fileTime;

        CloudResult(boolean success, String rawResult, String content, long fileTime) {
            this.success = success;
            this.rawResult = rawResult;
            this.content = content;
            this.fileTime = fileTime;
        }

        public boolean cloudSuccess() {
            return success;
        }

        public String getRawResult() {
            return rawResult;
        }

        public String getResultFileContent() {
            return content;
        }

        public long getResultFileTime() {
            return fileTime;
        }

        public String[] getResultAsStringArray() {
            return rawResult.isEmpty() ? new String[0] : rawResult.split("\\|");
        }
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Map<String, CloudResult>> cloud = new HashMap<>();
    private onLoginStatusChange listener;
    private String username, sidA, sidB, sidC;
    private int coinBalance = 0;

    public ApeAppsAccountHelper(Activity activity, String appName, String marketId, String apiKey, boolean isTvDevice, boolean themeDark) {
        this.activity = activity;
    }

    public void setOnLoginStatusListener(onLoginStatusChange listener) {
        this.listener = listener;
    }

    public void presentLoginDialog() {
        activity.runOnUiThread(() -> {
            EditText name = new EditText(activity);
            name.setHint("User name");
            new AlertDialog.Builder(activity)
                    .setTitle("Sign in")
                    .setView(name)
                    .setPositiveButton("Sign in", (dialog, which) -> signIn(name.getText().toString().trim()))
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    private void signIn(String name) {
        if (name.isEmpty()) return;
        username = name;
        sidA = UUID.randomUUID().toString();
        sidB = UUID.randomUUID().toString();
        sidC = UUID.randomUUID().toString();
        if (listener != null) listener.onLoginStatusChanged(true);
    }

    public void logOut() {
        username = sidA = sidB = sidC = null;
        if (listener != null) listener.onLoginStatusChanged(false);
    }

    public boolean getIsAccountLoggedIn() {
        return username != null;
    }

    public boolean getIsAccountPremium() {
        return false;
    }

    public String getAccountUsername() {
        return username;
    }

    public String getSidA() {
        return sidA;
    }

    public String getSidB() {
        return sidB;
    }

    public String getSidC() {
        return sidC;
    }

    public String getProfileDataJson() {
        if (username == null) return null;
        return "{\"username\":" + JSONObject.quote(username) + ",\"premium\":false,\"coins\":" + coinBalance + "}";
    }

    public String getLoginCredentialsDataJson() {
        if (username == null) return null;
        return "{\"username\":" + JSONObject.quote(username) + ",\"sidA\":\"" + sidA + "\",\"sidB\":\"" + sidB + "\",\"sidC\":\"" + sidC + "\"}";
    }

    private Map<String, CloudResult> folder(String activeAccountId) {
        String key = activeAccountId == null ? username : activeAccountId;
        Map<String, CloudResult> files = cloud.get(key);
        if (files == null) {
            files = new LinkedHashMap<>();
            cloud.put(key, files);
        }
        return files;
    }

    public void saveFileToCloud(String fileName, String content, CloudCallback callback, String activeAccountId) {
        CloudResult saved = new CloudResult(true, fileName, content, System.currentTimeMillis());
        folder(activeAccountId).put(fileName, saved);
        main.post(() -> callback.onCloudResult(saved));
    }

    public void openFileFromCloud(String fileName, CloudCallback callback, String activeAccountId) {
        CloudResult file = folder(activeAccountId).get(fileName);
        CloudResult result = file != null ? file : new CloudResult(false, fileName, null, 0);
        main.post(() -> callback.onCloudResult(result));
    }

    public void getCloudFileListing(CloudCallback callback, String activeAccountId) {
        CloudResult listing = new CloudResult(true, String.join("|", folder(activeAccountId).keySet()), null, 0);
        main.post(() -> callback.onCloudResult(listing));
    }

    public void deleteFileFromCloud(String fileName, CloudCallback callback, String activeAccountId) {
        folder(activeAccountId).remove(fileName);
        if (callback != null) main.post(() -> callback.onCloudResult(new CloudResult(true, fileName, null, 0)));
    }

    public void syncCloudListing(File appFolder) {
        for (CloudResult file : folder(null).values()) {
            File local = new File(appFolder, file.getRawResult());
            if (local.exists() || !local.getParentFile().equals(appFolder)) continue;
            try (FileOutputStream out = new FileOutputStream(local)) {
                out.write(file.getResultFileContent().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getApeCoinBalance() {
        return coinBalance;
    }

    public void refreshCoinBalance(CoinCallback callback) {
        boolean success = getIsAccountLoggedIn();
        main.post(() -> callback.onCoinResult(success, coinBalance));
    }

    public void queryCoinPurchases(CoinPurchasesCallback callback) {
        main.post(() -> callback.onCoinPurchases("[]"));
    }

    public void sendApeCoins(String recipientId, CoinCallback callback) {
        main.post(() -> callback.onCoinResult(false, coinBalance));
    }

    public void spendApeCoins(int amount, String purpose, CoinCallback callback) {
        boolean success = getIsAccountLoggedIn() && amount <= coinBalance;
        if (success) coinBalance -= amount;
        main.post(() -> callback.onCoinResult(success, coinBalance));
    }
}
