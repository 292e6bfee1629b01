package com.cynovik.guide.manager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import com.cynovik.guide.util.Log;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListParser;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The guides of catalog.plist in the app's files dir, read once after init.
 */
public class CatalogManager {
    private static final String TAG = CatalogManager.class.getSimpleName();
    private static final CatalogManager sInstance = new CatalogManager();

    private Context mContext;
    private List<LfyCatalogItem> mItems;

    public static CatalogManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mItems = null;
    }

    /** Empty when the catalog is missing or unreadable. */
    public synchronized List<LfyCatalogItem> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<>();
            try {
                PListDict catalog = (PListDict) PListParser.parse(new File(mContext.getFilesDir(), "catalog.plist"));
                PListArray guides = (PListArray) catalog.getConfigurationObject("guides");
                for (int i = 0; guides != null && i < guides.size(); i++) {
                    mItems.add(new LfyCatalogItem((PListDict) guides.get(i)));
                }
            } catch (IOException | ClassCastException e) {
                Log.w(TAG, "Cannot read the catalog: " + e);
            }
        }
        return mItems;
    }

    /** Null when no guide has that id. */
    public LfyCatalogItem getItem(int id) {
        for (LfyCatalogItem item : getItems()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /** An indoor game asks to be started until it was started or found locked. */
    public boolean shouldStartGame(LfyCatalogItem item) {
        return !prefs().getBoolean("game_started_" + item.getId(), false);
    }

    public void gameStartedOrLocked(LfyCatalogItem item) {
        prefs().edit().putBoolean("game_started_" + item.getId(), true).apply();
    }

    /**
     * Each language the catalog's guides offer, in first-seen order: its code and its name in
     * that language, e.g. ("de", "Deutsch").
     */
    public List<Pair<String, String>> getAppLanguages() {
        Set<String> codes = new LinkedHashSet<>();
        for (LfyCatalogItem item : getItems()) {
            for (LfyCatalogItem.LocaleResource locale : item.getLocales()) {
                codes.add(locale.getLocaleCode());
            }
        }
        List<Pair<String, String>> languages = new ArrayList<>();
        for (String code : codes) {
            Locale locale = new Locale(code);
            languages.add(new Pair<>(code, StringUtils.capitalize(locale.getDisplayLanguage(locale))));
        }
        return languages;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("catalog_manager", Context.MODE_PRIVATE);
    }
}
