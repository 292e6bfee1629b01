/*
 * Builds an indoor guide by parsing guide.plist once and handing the same dict to the Guide
 * superclass and to the private constructor. That constructor reads the mandatory floor, the
 * optional regions and the way-finding flag. All parts are fixed after construction.
 */
package com.cynovik.sdk.core.model.indoor;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListParser;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An indoor guide read from guide.plist in its folder: one floor and its regions.
 */
public class IndoorGuide extends Guide {
    private final File mRoot;
    private final IndoorFloor mFloor;
    private final List<IndoorRegion> mRegions = new ArrayList<>();
    private final boolean mWayFinding;

    public IndoorGuide(File guideFolder) throws IOException {
        this(guideFolder, (PListDict) PListParser.parse(new File(guideFolder, "guide.plist")));
    }

    private IndoorGuide(File root, PListDict plist) throws IOException {
        super(plist);
        mRoot = root;
        PListDict floor = (PListDict) plist.getConfigurationObject("floor");
        // A guide without a floor is rejected with an IOException, the same failure type as an
        // unreadable plist, so callers can handle both the same way.
        if (floor == null) {
            throw new IOException("guide.plist has no floor: " + root);
        }
        mFloor = new IndoorFloor(root, floor);
        PListArray regions = (PListArray) plist.getConfigurationObject("regions");
        // A missing regions array yields an empty list, and regions keep plist order.
        for (int i = 0; regions != null && i < regions.size(); i++) {
            mRegions.add(new IndoorRegion(root, (PListDict) regions.get(i)));
        }
        // Way finding is off unless the plist sets it to "true".
        mWayFinding = PListUtils.getBooleanWithDefault(plist, "way_finding", false);
    }

    @Override
    protected File getGuideRoot() {
        return mRoot;
    }

    public IndoorFloor getFloor() {
        return mFloor;
    }

    public List<IndoorRegion> getRegions() {
        return mRegions;
    }

    public boolean hasWayFinding() {
        return mWayFinding;
    }
}
