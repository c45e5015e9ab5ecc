/*
 * Tests the account features through the page-facing "Android" interface: sign-in and sign-out,
 * the profile and credentials, scores and achievements, the Play Games button, and coins. The
 * signIn helper is the only route to a signed-in state, and FilesTest reuses it. It opens the
 * login dialog, types the name into the first text field and confirms. The other helpers read
 * whatever AlertDialog Robolectric recorded last, so each one must run right after the call that
 * shows that dialog.
 */
package com.bravimex.webapp.core;

import static android.R.id.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppHarness {

    /**
     * The cast throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        // The static import makes message the platform id of an alert's message TextView.
        return ((TextView) dialog().findViewById(message)).getText().toString();
    }

    static void signIn(WebAppInterface android, String name) {
        android.showApeLogin();
        // Fills the first EditText found depth-first in the dialog's view tree, and throws
        // NullPointerException if there is none.
        editText(dialog().getWindow().getDecorView()).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the positive button, so callers see the signed-in
        // state at once.
        idle(50);
    }

    /**
     * Searches depth-first in pre-order, with v itself first, and returns null when the tree holds
     * no EditText.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Ends every adapter item with ';'. Rows "10" and "20 bob" give "10;20 bob;", and an empty
     * list gives "".
     */
    private static String items() {
        ListAdapter a = dialog().getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) sb.append(a.getItem(i)).append(';');
        return sb.toString();
    }

    @Test
    public void signInProfileCredsSignOut() throws Exception {
        start(launcherIntent());
        assertFalse(android.isApeAppsLoggedIn());
        signIn(android, "bob");
        assertTrue(called("wacApeAppsLoginStatusChange(true)"));
        assertTrue(android.isApeAppsLoggedIn());
        assertEquals("bob", new JSONObject(android.getApeAppsProfile()).getString("username"));
        JSONObject creds = new JSONObject(android.getApeAppsCreds());
        // The reply must carry the three session ids from getApeAppsCreds in order, then '1001'.
        android.postMessage("xfercred", "");
        assertTrue(called("androidCredXferForChat('" + creds.getString("sidA") + "','" + creds.getString("sidB") + "','"
                + creds.getString("sidC") + "','1001')"));
        android.signOutOfApeApps();
        assertTrue(called("wacApeAppsLoginStatusChange(false)"));
        assertFalse(android.isApeAppsLoggedIn());
        assertNull(android.getApeAppsCreds());
    }

    @Test
    public void scoresAchievementsAndPlayGamesButton() {
        start(launcherIntent());
        android.submitHighScore("board", "10");
        android.submitAchievement("first", 50);
        signIn(android, "bob");
        android.submitHighScore("board", "20");
        android.submitAchievement("second", 100);
        android.viewHighScores("board");
        // The score sent before sign-in is listed bare and the one sent after it carries the user
        // name.
        assertEquals("10;20 bob;", items());
        android.viewAchievements();
        assertEquals("first: 50%;second: 100%;", items());
        android.aleartAppIsRunning();
        // The button is expected to show after the check and to hide once doPlayGamesSignIn runs.
        android.checkForPlayGamesButtion();
        assertTrue(called("setPlayGamesButtonVisible(true)"));
        android.doPlayGamesSignIn();
        assertTrue(called("setPlayGamesButtonVisible(false)"));
    }

    @Test
    public void coinsZeroSpendFailsPurchaseUnpaid() throws Exception {
        start(launcherIntent());
        signIn(android, "bob");
        android.refreshCoinBalance(1);
        // The coin calls finish on background work, so awaitCall is needed here. The first
        // callback number echoes the id passed in: 1 here and 2 for the spend.
        awaitCall("apeCoinCallbackXfer(1,true,0)");
        android.spendApeCoins(5, "hint", 2);
        // Spending 5 against a balance of 0 must report false and leave the balance at 0.
        awaitCall("apeCoinCallbackXfer(2,false,0)");
        assertEquals(0, android.getApeCoinBalance());
        assertTrue(android.shouldShowApeCoins());
        android.presentApeCoinPurchaseFlow();
        assertEquals("The purchase could not be completed.", dialogMessage());
    }
}
