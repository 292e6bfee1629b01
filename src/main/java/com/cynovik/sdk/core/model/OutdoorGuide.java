package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListParser;

import java.io.File;
import java.io.IOException;

/**
 * An outdoor tour or game read from guide.plist in its guides/&lt;id&gt;/&lt;language code&gt;
 * folder.
 */
public class OutdoorGuide extends Guide {
    private final File mGuideFolder;

    public OutdoorGuide(File guideFolder) throws IOException {
        super((PListDict) PListParser.parse(new File(guideFolder, "guide.plist")));
        mGuideFolder = guideFolder;
    }

    @Override
    protected File getGuideRoot() {
        return mGuideFolder;
    }
}
