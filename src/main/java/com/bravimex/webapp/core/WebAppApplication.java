/*
 * Runs once per process before any activity: it initialises the global ImageLoader and creates the
 * shared ApeAppsPromotion and AnalyticsHelper that activities fetch through the getters.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WebAppApplication extends Application {

    private ApeAppsPromotion aap;
    private AnalyticsHelper ah;

    @Override
    public void onCreate() {
        super.onCreate();

        // ImageLoader has to be initialised before any use, so it is set up first.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        aap = new ApeAppsPromotion(this);
        // Created after aap because its app name, version and platform come from it.
        ah = new AnalyticsHelper(this, AnalyticsHelper.GLOBAL_TRACKER, aap.getAppName(), aap.getAppVersion(), aap.getPlatform());
    }

    public ApeAppsPromotion getApeAppsPromotion() {
        return aap;
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return ah;
    }
}
