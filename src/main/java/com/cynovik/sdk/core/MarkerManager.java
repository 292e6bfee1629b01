/*
 * Loads the marker categories lazily on the first getCategory call and keeps them in an id-keyed
 * map for the object's lifetime. The method is synchronized, so concurrent first calls read the
 * file only once.
 */
package com.cynovik.sdk.core;

import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The map's marker categories, read from map/categories.json on first use with the default
 * locale's titles.
 */
public class MarkerManager {
    /**
     * Null until the first lookup and never reassigned afterwards, so a load that failed keeps
     * whatever entries were parsed before the error.
     */
    private Map<Integer, MarkerCategory> mCategories;

    /** Null when no category has that id. */
    public synchronized MarkerCategory getCategory(int id) {
        if (mCategories == null) {
            mCategories = new HashMap<>();
            String locale = LfyMaster.getInstance().getDefaultLocale();
            try {
                byte[] json = Files.readAllBytes(LfyResource.getMapResourceFor("categories.json").toPath());
                JSONArray array = new JSONArray(new String(json, StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    MarkerCategory category = new MarkerCategory(locale, array.getJSONObject(i));
                    // A later entry with the same id replaces the earlier one.
                    mCategories.put(category.getId(), category);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return mCategories.get(id);
    }
}
