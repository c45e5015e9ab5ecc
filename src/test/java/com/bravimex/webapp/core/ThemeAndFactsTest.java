/*
 * Checks three groups of page-interface calls. setTheme must store the colour and repaint the
 * banner and system bars. The fact getters must return values from resources, the manifest and the
 * faked device. saveVar and returnVar must keep a value by name.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

public class ThemeAndFactsTest extends AppHarness {
    /**
     * Fetched at construction, so device facts can be faked before the activity starts.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void setThemeSavesAndRecolours() {
        start(launcherIntent());
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        // The banner is shown first, so there is a child to be recoloured.
        android.showBanner();
        android.setTheme("#336699");
        assertEquals("#336699", activity.getSharedPreferences("prefs", 0).getString("app_theme", null));
        // Each channel is about 0.8 of #336699: 0x33=51 to 0x28=40, 0x66=102 to 0x51=81, 0x99=153
        // to 0x7a=122.
        int darker = Color.parseColor("#28517a");
        assertEquals(darker, color(ads));
        assertEquals(darker, activity.getWindow().getStatusBarColor());
        assertEquals(darker, activity.getWindow().getNavigationBarColor());
        // The banner's child keeps the exact colour, while its container and the bars get the
        // darker one.
        assertEquals(Color.parseColor("#336699"), color(ads.getChildAt(0)));
        assertFalse(android.getSystemDark() || android.supportsTransparency());
        assertEquals("0", android.getAppThemeStyle());
    }

    @Test
    public void factsComeFromResourcesManifestAndDevice() {
        // Model and memory are faked before start, so the activity reads these values.
        ShadowBuild.setModel("Tablet 9");
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 6 << 30 bytes is 6 GiB, which getRAMGB reports as 6.
        mem.totalMem = 6L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        start(launcherIntent());
        // Compared as one ordered list, so a failure shows every value at once.
        assertEquals(Arrays.asList("2", "Web App Host", "Web App Host", "1.6.1", "0", "1001", "", "Tablet 9", "en", "4.0", "0"),
                Arrays.asList(android.getPlatform(), android.getAppName(), android.getPackageString("app_name"),
                        android.getAppVersion(), android.getWebAppId(), android.getApeMarketId(), android.getFeaturePrefix(),
                        android.getDeviceName(), android.getLanguageCode(), android.getWacVersion(), android.getExternalParameter()));
        assertEquals(Arrays.asList(8, 8, 6), Arrays.asList(android.getReleaseCode(), android.getHostVersion(), android.getRAMGB()));
        assertTrue(android.getShareUrl().endsWith("id=com.bravimex.webapp.core"));
        assertFalse(android.getIsTv() || android.getIsTvDevice() || android.getDidRecoverFromCrash());
        assertFalse(android.getHidesMenu() || android.getUsesToolbar() || android.getAllowInlineMenu());
        assertTrue(android.checkForWAC() && android.fileDialogsSupported(false) && android.checkIfPackaged());
    }

    @Test
    public void savedVariables() {
        start(launcherIntent());
        android.saveVar("level", "7");
        assertEquals("7", android.returnVar("level"));
        // A name never saved reads back as null.
        assertNull(android.returnVar("never_saved"));
    }
}
