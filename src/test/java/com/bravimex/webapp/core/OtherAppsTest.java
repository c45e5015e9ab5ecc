/*
 * Checks the page's view of other installed apps: listing launchable apps, launching one for a
 * result, starting an uninstall and watching install broadcasts. A fake app with a launcher
 * activity is registered with the shadow PackageManager. Each bridge call is followed by the
 * JavaScript callback or started intent it should produce. Data handed to the page can be read
 * only once.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;

import org.json.*;
import org.junit.Test;
import org.robolectric.shadows.*;

public class OtherAppsTest extends AppHarness {

    @Test
    public void listsLaunchesUninstallsAndWatchesApps() throws Exception {
        start(launcherIntent());
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName("app.notes", "app.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);

        // The list is built asynchronously, and wacPackagedDataReturnReady tells the page it can
        // read it.
        android.prepareInstalledApps(false, true);
        awaitCall("javascript:wacPackagedDataReturnReady();");
        JSONObject app = new JSONArray(android.returnInstalledAppsString()).getJSONObject(0);
        // The list is handed out once, so a second read returns null. Activity result data behaves
        // the same way below.
        assertNull(android.returnInstalledAppsString());
        assertEquals("app.notes", app.getString("package"));
        // The icon is a PNG data URL, and regIcon holds the same value for this app.
        assertTrue(app.getString("icon").startsWith("data:image/png;base64,iVBOR"));
        assertEquals(app.getString("icon"), app.getString("regIcon"));
        assertTrue(android.isPackageInstalled("app.notes"));
        assertFalse(android.isPackageInstalled("app.absent"));

        // The launch goes out for a result, with the second argument as EXTRA_TEXT. The answer's
        // EXTRA_TEXT is kept for the page, which is told through onActivityResultDataReady.
        android.launchApplication("app.notes", "note");
        ShadowActivity.IntentForResult launch = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("note", launch.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(launch.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "answer"));
        assertTrue(called("javascript:onActivityResultDataReady();"));
        assertEquals("answer", android.getActivityResultData());
        assertNull(android.getActivityResultData());

        android.uninstallApplication("app.notes");
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:app.notes", delete.getDataString());

        android.registerInstallationWatchers();
        // The label is changed after registering the watchers, which shows it is read when the
        // broadcast arrives. Its apostrophe is escaped in the JS call.
        pm.getInternalMutablePackageInfo("app.notes").applicationInfo.nonLocalizedLabel = "Ann's Notes";
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:app.notes")));
        awaitCall("javascript:wacInstallActionHappened('install','Ann\\'s Notes','app.notes');");
        // A package the manager does not know is reported with the label "unknown".
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:app.gone")));
        awaitCall("javascript:wacInstallActionHappened('uninstall','unknown','app.gone');");
    }
}
