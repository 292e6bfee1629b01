package com.cynovik.sdk.core.util;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;

/**
 * Where downloaded content lives under the app's files dir.
 */
public final class LfyResource {

    private LfyResource() {
    }

    /** For example "category/bus.png" gives files/map/category/bus.png. */
    public static File getMapResourceFor(String name) {
        return new File(filesDir(), "map/" + name);
    }

    /** The guides/&lt;id&gt;/&lt;language code&gt; folder holding that locale's guide.plist. */
    public static File getGuideFolder(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
        return new File(filesDir(), "guides/" + item.getId() + "/" + locale.getLocaleCode());
    }

    public static File getGuideAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
        return new File(getGuideFolder(item, locale), "intro.mp3");
    }

    private static File filesDir() {
        return LfyMaster.getInstance().getContext().getFilesDir();
    }
}
