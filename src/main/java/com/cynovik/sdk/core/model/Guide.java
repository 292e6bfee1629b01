/*
 * Abstract base that reads a guide's settings from a property-list dictionary, all in its
 * constructor: titles, audio file name, locale code, display flags, tour map and route. The map
 * comes from a custom_map dictionary (image URL, pixel size and two corner coordinates) or, when
 * that is absent, from an OSM file name. Subclasses supply getGuideRoot, and the audio and map
 * getters resolve their stored relative names against it on every call. The route is a
 * space-separated list of points, each turned into a Coordinate, with an optional colour.
 */
package com.cynovik.sdk.core.model;

import android.graphics.Color;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public abstract class Guide {
    private static final String TAG = Guide.class.getSimpleName();

    private static final String PLIST_KEY_TITLE = "title";
    private static final String PLIST_KEY_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_AUDIO = "audio";
    private static final String PLIST_KEY_LOCALE_CODE = "language_code";
    private static final String PLIST_KEY_PLAY_INTRO_AUDIO_IN_TOUR = "play_intro_audio_in_tour";

    private static final String PLIST_KEY_OSM_FILE = "osm_file";
    private static final String PLIST_KEY_CUSTOM_MAP = "custom_map";
    private static final String PLIST_KEY_SHOW_MAP_MARKER = "show_map_marker";
    private static final String PLIST_KEY_TOUR_MAP_URL = "map_url";
    private static final String PLIST_KEY_TOUR_MAP_SIZE = "map_resolution";
    private static final String PLIST_KEY_TOUR_MAP_TOPLEFT = "map_top_left_coordinate";
    private static final String PLIST_KEY_TOUR_MAP_BOTTOMRIGHT = "map_bottom_right_coordinate";
    private static final String PLIST_KEY_TOUR_ROUTE = "route";

    private String mTitle;
    private String mSubtitle;
    private String mAudio;
    private String mLocaleCode;
    /**
     * Relative name, assigned in both constructor branches. getTourMapUrl turns it into an
     * absolute path.
     */
    private final String mTourMapUrl;
    /**
     * Becomes true whenever custom_map is missing, even if osm_file is missing too.
     */
    private boolean mIsOSM = false;
    private boolean mShowMapMarker;

    private Coordinate[] mTourPath;
    /**
     * Stays blue when there is no route, no route_color, or a colour string that cannot be parsed.
     */
    private int mPathColor = Color.BLUE;

    /**
     * Filled only from a custom map. In the OSM case they remain 0 unless the setters are called.
     */
    private int mTourMapWidth;
    private int mTourMapHeight;
    private Coordinate mTourMapTopLeftPosition;
    private Coordinate mTourMapBottomRightPosition;

    private String mGameOverTitle;
    private String mGameOverSubtitle;

    private boolean mPlayIntroAudioInTour;

    public Guide(PListDict plist) {
        mTitle = PListUtils.getStringOrNull(plist, PLIST_KEY_TITLE);
        mSubtitle = PListUtils.getStringOrNull(plist, PLIST_KEY_SUBTITLE);
        mAudio = PListUtils.getStringOrNull(plist, PLIST_KEY_AUDIO);
        mLocaleCode = PListUtils.getStringOrNull(plist, PLIST_KEY_LOCALE_CODE);
        // Both show_map_marker and play_intro_audio_in_tour default to true when absent.
        mShowMapMarker = PListUtils.getBooleanWithDefault(plist, PLIST_KEY_SHOW_MAP_MARKER, true);
        mPlayIntroAudioInTour = PListUtils.getBooleanWithDefault(plist, PLIST_KEY_PLAY_INTRO_AUDIO_IN_TOUR, true);
        // A custom_map entry that is not a dictionary makes this cast throw ClassCastException.
        PListDict map = (PListDict) plist.getConfigurationObject(PLIST_KEY_CUSTOM_MAP);
        if (map != null) {
            // With the "/android-" prefix, map_url "tour.png" is stored as "/android-tour.png".
            mTourMapUrl = "/android-" + map.getConfiguration(PLIST_KEY_TOUR_MAP_URL).getValue();
            // getConfiguration can return null, as the OSM branch checks. So each of the four
            // custom-map keys must be present, or a NullPointerException follows.
            initMapSize(map.getConfiguration(PLIST_KEY_TOUR_MAP_SIZE).getValue());
            mTourMapTopLeftPosition = getPoint(map.getConfiguration(PLIST_KEY_TOUR_MAP_TOPLEFT).getValue());
            mTourMapBottomRightPosition = getPoint(map.getConfiguration(PLIST_KEY_TOUR_MAP_BOTTOMRIGHT).getValue());
        } else {
            PListString string = plist.getConfiguration(PLIST_KEY_OSM_FILE);
            mTourMapUrl = string != null ? string.getValue() : null;
            mIsOSM = true;
        }

        PListString path = plist.getConfiguration(PLIST_KEY_TOUR_ROUTE);
        if (path != null && StringUtils.isNotBlank(path.getValue())) {
            // Splitting on single spaces means consecutive or leading spaces yield empty tokens,
            // which are still handed to Coordinate.
            String[] points = path.getValue().split(" ");
            mTourPath = new Coordinate[points.length];
            for (int i = 0; i < mTourPath.length; i++) {
                mTourPath[i] = new Coordinate(points[i]);
            }
            // route_color is only read when a route exists.
            if (mTourPath.length != 0 && plist.containsKey("route_color")) {
                try {
                    // Color.parseColor accepts values such as "#FF0000". Its exception on bad
                    // input is caught so that the default blue stays.
                    mPathColor = Color.parseColor(PListUtils.getStringOrNull(plist, "route_color"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        mGameOverTitle = PListUtils.getStringOrNull(plist, "game_over_title");
        mGameOverSubtitle = PListUtils.getStringOrNull(plist, "game_over_subtitle");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public File getAudio() {
        // Null when no audio name was given; otherwise a File under the subclass's root, built
        // fresh on each call.
        return StringUtils.isNotEmpty(mAudio) ? new File(getGuideRoot(), mAudio) : null;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    public String getTourMapUrl() {
        // Null for an empty name, as in the OSM case without osm_file.
        return StringUtils.isNotEmpty(mTourMapUrl) ? new File(getGuideRoot(), mTourMapUrl).getAbsolutePath() : null;
    }

    public boolean isOSM() {
        return mIsOSM;
    }

    /**
     * Directory that the audio and map names are resolved against; subclasses decide where it
     * lies.
     */
    protected abstract File getGuideRoot();

    public int getTourMapWidth() {
        return mTourMapWidth;
    }

    public void setTourMapWidth(int tourMapWidth) {
        mTourMapWidth = tourMapWidth;
    }

    public int getTourMapHeight() {
        return mTourMapHeight;
    }

    public void setTourMapHeight(int tourMapHeight) {
        mTourMapHeight = tourMapHeight;
    }

    public Coordinate getTourMapTopLeftPosition() {
        return mTourMapTopLeftPosition;
    }

    public Coordinate getTourMapBottomRightPosition() {
        return mTourMapBottomRightPosition;
    }

    public boolean isShowMapMarker() {
        return mShowMapMarker;
    }

    public boolean isPlayIntroAudioInTour() {
        return mPlayIntroAudioInTour;
    }

    /**
     * "1024, 768" loses its spaces to become "1024,768", giving width 1024 and height 768. A value
     * with fewer than two comma-separated parts throws ArrayIndexOutOfBoundsException.
     */
    private void initMapSize(String str) {
        str = str.replace(" ", "");
        String[] xy = str.split(",");
        mTourMapWidth = Integer.parseInt(xy[0]);
        mTourMapHeight = Integer.parseInt(xy[1]);
    }

    /**
     * Same format as initMapSize but with decimals: "48.1, 11.5" yields new Coordinate(48.1,
     * 11.5).
     */
    private static Coordinate getPoint(String str) {
        str = str.replace(" ", "");
        String[] xy = str.split(",");
        return new Coordinate(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
    }

    public Coordinate[] getTourPath() {
        // Null when the dictionary had no route or only a blank one.
        return mTourPath;
    }

    public int getPathColor() {
        return mPathColor;
    }

    public String getGameOverTitle() {
        return mGameOverTitle;
    }

    public String getGameOverSubtitle() {
        return mGameOverSubtitle;
    }
}
