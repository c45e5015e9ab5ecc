// Stand-in for the game-score server and Play Games sign-in: keeps scores and achievements in memory and lists them in a plain dialog.
package com.bravimex.apps.hslib;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApeAppsHighScores {

    public interface onPlayGamesStatusChangeListener {
        void onPlayGamesStatusChanged(Boolean isSignedIn);
    }

    private final Activity activity;
    private final Map<String, List<String>> scores = new HashMap<>();
    private final Map<String, Integer> achievements = new LinkedHashMap<>();
    private onPlayGamesStatusChangeListener listener;
    private boolean gplaySignedIn = false;
    private String sidA, sidB, sidC, marketId;
    private String accountId;

    public ApeAppsHighScores(Activity activity, String platform, String appVersion, String scoresId, String playGameId, boolean isTvDevice) {
        this.activity = activity;
    }

    public void setPlayGamesListener(onPlayGamesStatusChangeListener listener) {
        this.listener = listener;
    }

    public void setLoginCreds(String sidA, String sidB, String sidC, String marketId) {
        this.sidA = sidA;
        this.sidB = sidB;
        this.sidC = sidC;
        this.marketId = marketId;
    }

    public void setApeAppsAccountIdLogged(String accountId) {
        this.accountId = accountId;
    }

    public void submitScore(String leaderboardId, String value, String valueText) {
        List<String> board = scores.get(leaderboardId);
        if (board == null) {
            board = new ArrayList<>();
            scores.put(leaderboardId, board);
        }
        board.add(valueText == null ? value : value + " " + valueText);
    }

    public void submitAccountScore(String leaderboardId, String value, String valueText) {
        submitScore(leaderboardId, value, valueText);
    }

    public void submitAchievement(String achievementId, int steps) {
        achievements.put(achievementId, steps);
    }

    public void submitAccountAchievement(String achievementId, int steps, String banner) {
        submitAchievement(achievementId, steps);
    }

    public void viewHighScores(String leaderboardId) {
        List<String> board = scores.get(leaderboardId);
        showList(leaderboardId, board == null ? new ArrayList<>() : board);
    }

    public void viewAchievements() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Integer> e : achievements.entrySet()) {
            lines.add(e.getKey() + ": " + e.getValue() + "%");
        }
        showList("Achievements", lines);
    }

    private void showList(String title, List<String> lines) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(lines.toArray(new String[0]), null)
                .setPositiveButton("OK", null)
                .show());
    }

    public boolean getGplaySignIn() {
        return gplaySignedIn;
    }

    public void gplaySignIn() {
        gplaySignedIn = true;
        if (listener != null) listener.onPlayGamesStatusChanged(true);
    }

    public void activityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
