/*
 * Sets up the app-wide singletons when the process starts, before any activity is created: the
 * LfyMaster SDK, game settings, the guide catalog and the museum configuration, in that order.
 */
package com.cynovik.guide;

import android.app.Application;

import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.museum.ConfigActivity;
import com.cynovik.sdk.core.LfyMaster;

public class GuideApp extends Application {

    /** The brand flag of this build. */
    public static boolean isLauschtour() {
        return BuildConfig.IS_LAUSCHTOUR;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LfyMaster.init(this);
        Settings.init(this);
        CatalogManager.getInstance().init(this);
        ConfigActivity.loadData(this);
    }
}
