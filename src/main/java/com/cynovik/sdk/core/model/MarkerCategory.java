/*
 * Map-marker category parsed from a JSON object: a numeric id, a localized title, an icon file, an
 * optional parent id, flags and a display mode. The parent is not stored; it is fetched from
 * LfyMaster's marker manager on each getParent call, and isPOI follows that chain upward. Equality
 * and hashing use only the id, while sorting puts show-on-top categories first and then orders by
 * title, ignoring case.
 */
package com.cynovik.sdk.core.model;

import android.net.Uri;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerCategory implements Serializable, Comparable, IconCategory<MarkerCategory> {

    private static final long serialVersionUID = -5556079162418392502L;
    private int mId;
    private String mUniqueName;
    private String mTitle;
    private String mImage;
    // Uri is not serializable; getIconUri builds it again from mImage after deserialization.
    private transient Uri mImageUri;
    private int mParentId;
    private boolean mShowOnTop;
    private boolean mIsPOI;
    private DisplayType mDisplayType;

    /**
     * id, image and title are required, and their strict getters throw JSONException when they are
     * absent. unique_name falls back to the id as text.
     */
    public MarkerCategory(String locale, JSONObject data) throws JSONException {
        mId = data.getInt("id");
        mUniqueName = data.optString("unique_name", String.valueOf(mId));
        mImage = data.getString("image");

        if (StringUtils.isNotBlank(mImage)) {
            mImageUri = Uri.fromFile(LfyResource.getMapResourceFor("category/" + mImage));
        }

        JSONObject categoryData = data.getJSONObject("title");
        // A single-entry title map is used whatever its key, so {"en":"Food"} yields "Food" even
        // for locale "de". With several entries the locale's entry wins, and otherwise the first
        // key the iterator yields is used.
        if (categoryData.length() == 1) {
            mTitle = categoryData.getString(categoryData.keys().next());
        } else if (categoryData.has(locale)) {
            mTitle = categoryData.getString(locale);
        } else {
            mTitle = categoryData.getString(categoryData.keys().next());
        }

        // A parent id of 0 marks a top-level category.
        mParentId = data.has("parent") ? data.getInt("parent") : 0;
        // show_on_top and is_poi count only for top-level categories; child categories always get
        // false here.
        mShowOnTop = mParentId == 0 && data.has("show_on_top") && data.getBoolean("show_on_top");
        mIsPOI = mParentId == 0 && data.has("is_poi") && data.getBoolean("is_poi");

        // A missing display_type means BOTH. valueOf is case-sensitive, so a value such as "map"
        // or "NONE" throws and also falls back to BOTH.
        String displayTypeString = data.optString("display_type", DisplayType.BOTH.name());
        try {
            mDisplayType = DisplayType.valueOf(displayTypeString);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mDisplayType = DisplayType.BOTH;
        }
    }

    @Override
    public int getId() {
        return mId;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public MarkerCategory getParent() {
        // Each call asks the marker manager again rather than caching the parent.
        if (mParentId == 0) {
            return null;
        } else return LfyMaster.getInstance().getMarkerManager().getCategory(mParentId);
    }

    @Override
    public Uri getIconUri() {
        if (mImageUri == null && StringUtils.isNotBlank(mImage)) {
            mImageUri = Uri.fromFile(LfyResource.getMapResourceFor("category/" + mImage));
        }
        return mImageUri;
    }

    @Override
    public boolean shouldShowOnTop() {
        return mShowOnTop;
    }

    public boolean isPOI() {
        if (mParentId == 0) {
            return mIsPOI;
        } else {
            // A child takes its POI flag from its parent, recursively, so the top-level ancestor
            // decides.
            return getParent().isPOI();
        }
    }

    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the id.
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarkerCategory && mId == ((MarkerCategory) o).mId;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof MarkerCategory) {
            if (mShowOnTop == ((MarkerCategory) o).mShowOnTop) {
                return StringUtil.compareIgnoreCase(mTitle, ((MarkerCategory) o).mTitle);
            } else {
                return mShowOnTop ? -1 : 1;
            }
        }
        return 1;
    }

    /**
     * BOTH shows a category on both the map and the list; LIST and MAP show it in only one of
     * them.
     */
    public enum DisplayType {
        BOTH, LIST, MAP;

        public boolean showOnMap() {
            return this == BOTH || this == MAP;
        }

        public boolean showOnList() {
            return this == BOTH || this == LIST;
        }
    }

}
