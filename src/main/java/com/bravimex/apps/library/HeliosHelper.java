/*
 * Builds intents aimed at COMPANION_PACKAGE: companionIntent forms the action from the package
 * name plus a suffix, pins the intent to that package and adds the theme extra. The launch methods
 * start it for a result, each with its own fixed request code. nagForHelios instead shows a dialog
 * linking to the app's store listing, and isHeliosInstalled lets callers choose between launching
 * and nagging.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

// Talks to the companion file manager, another app on the device, and offers it when it is missing.
public class HeliosHelper {

    public static final String COMPANION_PACKAGE = "com.companion.filemanager";

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity can resolve to.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isHeliosInstalled(Context context) {
        try {
            // Throws NameNotFoundException when the package is absent, which is the false case.
            context.getPackageManager().getPackageInfo(COMPANION_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchFolderPicker(Activity activity, String theme) {
        Intent intent = companionIntent("PICK_FOLDER", theme);
        // Request codes 9411, 9412 and 9413 each tag one launch method, so the activity's
        // onActivityResult can tell the results apart.
        activity.startActivityForResult(intent, 9412);
    }

    public static void launchFilePicker(Activity activity, String theme, ArrayList<String> types) {
        Intent intent = companionIntent("PICK_FILE", theme);
        intent.putStringArrayListExtra("types", types);
        activity.startActivityForResult(intent, 9413);
    }

    // The fourth argument is null at the only call site and is not used.
    public static void launchSaveAsDialog(Activity activity, String name, String theme, String unused, File file, String authority) {
        Intent intent = companionIntent("SAVE_AS", theme);
        intent.putExtra("name", name);
        // FileProvider needs authority to name a provider declared in the manifest whose paths
        // cover file, or it throws IllegalArgumentException.
        intent.setData(FileProvider.getUriForFile(activity, authority, file));
        // Lets the companion read the content URI without holding its own storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, 9411);
    }

    public static void nagForHelios(Activity activity, String platform, String appName, String feature, AnalyticsHelper ah) {
        // Tracks the offer before the dialog shows, whatever the user then chooses.
        ah.trackEvent("Companion File Manager", "Offered", feature, false);
        // Building and showing the dialog is posted to the UI thread, so this can be called from
        // any thread.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("File Manager Needed")
                .setMessage(feature + " in " + appName + " needs the companion file manager. Would you like to get it?")
                .setPositiveButton("Get it", (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + COMPANION_PACKAGE))))
                .setNegativeButton("Not now", null)
                .show());
    }

    private static Intent companionIntent(String action, String theme) {
        // Setting the package makes the intent explicit to the companion, so no other app can
        // receive it.
        Intent intent = new Intent(COMPANION_PACKAGE + "." + action);
        intent.setPackage(COMPANION_PACKAGE);
        intent.putExtra("theme", theme);
        return intent;
    }
}
