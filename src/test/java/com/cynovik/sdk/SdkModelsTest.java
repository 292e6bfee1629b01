/*
 * Robolectric tests for SDK model classes built from files under app storage and from server
 * replies. They cover an outdoor guide read from its folder, game instances read from JSON and
 * plist replies, marker categories loaded by the SDK's marker manager, and the plist parser
 * itself. Each test writes its input with the shared TestContent helpers, then checks parsed
 * values, defaults and the exceptions for bad input.
 */
package com.cynovik.sdk;

import static com.cynovik.TestContent.plist;
import static com.cynovik.TestContent.write;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.net.Uri;

import com.cynovik.plist.util.*;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.model.*;

import java.io.*;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkModelsTest {
    /**
     * Builds one key with a string value, in the form the plist helper wraps.
     */
    private static String s(String key, String value) {
        return "<key>" + key + "</key><string>" + value + "</string>";
    }

    @Test
    public void customMapGuideReadFromItsFolder() throws Exception {
        // write returns the written file, so its parent is the guide folder that OutdoorGuide
        // reads.
        File dir = write("guides/5/de/guide.plist", plist(s("title", "Altstadt") + s("subtitle", "Rundgang")
                + s("audio", "intro.mp3") + "<key>custom_map</key><dict>" + s("map_url", "map.png")
                + s("map_resolution", "1024, 768") + s("map_top_left_coordinate", "64.15, -21.94")
                + s("map_bottom_right_coordinate", "64.1,-21.9") + "</dict>" + s("route", "64.12,-21.93 64.13,-21.92")
                + s("route_color", "#FF0000") + "<key>show_map_marker</key><false/>"
                + s("game_over_title", "Geschafft") + s("game_over_subtitle", "Gut gemacht"))).getParentFile();
        Guide g = new OutdoorGuide(dir);
        assertEquals("Altstadt", g.getTitle());
        assertEquals("Rundgang", g.getSubtitle());
        assertEquals(new File(dir, "intro.mp3"), g.getAudio());
        assertFalse(g.isOSM());
        // map.png is looked up as android-map.png in the guide folder and returned as an absolute
        // path.
        assertEquals(new File(dir, "android-map.png").getAbsolutePath(), g.getTourMapUrl());
        assertEquals(1024, g.getTourMapWidth());
        assertEquals(768, g.getTourMapHeight());
        // Coordinates parse with or without a space after the comma; X holds the first number and
        // Y the second.
        assertEquals(64.15, g.getTourMapTopLeftPosition().getX(), 0);
        assertEquals(-21.9, g.getTourMapBottomRightPosition().getY(), 0);
        // The route holds space-separated pairs, so "64.12,-21.93 64.13,-21.92" gives two points.
        assertEquals(2, g.getTourPath().length);
        assertEquals(-21.92, g.getTourPath()[1].getY(), 0);
        // "#FF0000" parses to Color.RED.
        assertEquals(Color.RED, g.getPathColor());
        assertFalse(g.isShowMapMarker());
        // No key sets this, so true is the default.
        assertTrue(g.isPlayIntroAudioInTour());
        assertEquals("Geschafft", g.getGameOverTitle());
        assertEquals("Gut gemacht", g.getGameOverSubtitle());
    }

    @Test
    public void osmGuideKeepsDefaultsAndBlueForAnUnparseableColour() throws Exception {
        File dir = write("guides/6/en/guide.plist", plist(s("title", "Park") + s("osm_file", "park.osm")
                + s("route", "1,2") + s("route_color", "greenish"))).getParentFile();
        Guide g = new OutdoorGuide(dir);
        // With no audio key, the audio file is null.
        assertNull(g.getAudio());
        assertTrue(g.isOSM());
        // The OSM file's path keeps its own name, without the android- prefix used for custom
        // maps.
        assertEquals(new File(dir, "park.osm").getAbsolutePath(), g.getTourMapUrl());
        // "greenish" cannot be parsed, so the path colour falls back to Color.BLUE.
        assertEquals(Color.BLUE, g.getPathColor());
        assertTrue(g.isShowMapMarker());
        assertTrue(g.isPlayIntroAudioInTour());
        assertNull(g.getGameOverTitle());
    }

    @Test
    public void gameInstanceFromJsonAndPlistReplies() throws Exception {
        // Missing game_revision and welcome_message default to 0 and an empty string.
        GameInstance json = new GameInstance("AB12", new JSONObject("{status_code:'success',game_id:'g7',game_instance_id:12,is_test:true}"));
        assertEquals("AB12", json.invitationCode);
        assertEquals("g7", json.gameId);
        assertEquals(12, json.gameInstanceId);
        assertEquals(0, json.gameRevision);
        assertEquals("", json.welcomeMessage);
        assertTrue(json.isTest);
        // Both a missing status and a non-success status reject the invitation code.
        for (String reply : new String[] {"{}", "{status_code:'FAILED'}"}) {
            assertThrows(InvalidInvitationCodeException.class, () -> new GameInstance("AB12", new JSONObject(reply)));
        }
        // "Success" in mixed case passes, as do "success" and "SUCCESS" elsewhere, so the status
        // check ignores case.
        PListDict ok = parse(plist(s("status_code", "Success") + "<key>game_instance_id</key><integer>9</integer>"
                + "<key>game_revision</key><integer>2</integer>" + s("welcome_message", "Hi")));
        GameInstance p = new GameInstance("CD34", ok);
        assertEquals(9, p.gameInstanceId);
        assertEquals(2, p.gameRevision);
        assertEquals("Hi", p.welcomeMessage);
        assertFalse(p.isTest);
        // Here the status passes, but with no game_instance_id the constructor fails with
        // NumberFormatException rather than an invitation error.
        assertThrows(NumberFormatException.class, () -> new GameInstance("CD34", parse(plist(s("status_code", "SUCCESS")))));
        // Without status_code, the plist reply counts as an invalid invitation code.
        assertThrows(InvalidInvitationCodeException.class, () -> new GameInstance("CD34", parse(plist(s("game_id", "g")))));
    }

    private static PListDict parse(String text) throws Exception {
        // Parses from in-memory UTF-8 bytes instead of a file.
        return (PListDict) PListParser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void markerCategoriesFromTheMapResources() throws Exception {
        // Four categories: food at the top level, cafe as a child of food with only a French
        // title, train with an unknown display type, and category 4 with only an English title.
        write("map/categories.json", "[{id:1,unique_name:'food',image:'food.png',title:{de:'Essen',en:'Food'},is_poi:true,show_on_top:true},"
                + "{id:2,image:'',title:{fr:'Cafe'},parent:1,is_poi:false,show_on_top:true,display_type:'LIST'},"
                + "{id:3,image:'x.png',title:{de:'Bahn',fr:'Train'},display_type:'weird'},{id:4,image:'y.png',title:{en:'apple'}}]");
        // The manager reads map/categories.json from the files directory, where the test has just
        // written it.
        MarkerManager markers = LfyMaster.getInstance().getMarkerManager();
        MarkerCategory food = markers.getCategory(1), cafe = markers.getCategory(2), train = markers.getCategory(3);
        // The title prefers English, then German, then any title left: food gives Food, train
        // gives Bahn over Train, and cafe gives Cafe.
        assertEquals("Food", food.getTitle());
        assertEquals("Cafe", cafe.getTitle());
        assertEquals("Bahn", train.getTitle());
        assertEquals("food", food.getUniqueName());
        // With no unique_name, the id is used as a string.
        assertEquals("2", cafe.getUniqueName());
        // Icons resolve under map/category/; an empty image name gives a null Uri.
        assertEquals(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "map/category/food.png")), food.getIconUri());
        assertNull(cafe.getIconUri());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serialization round trip must keep the icon Uri.
        new ObjectOutputStream(bytes).writeObject(food);
        assertEquals(food.getIconUri(), ((MarkerCategory) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getIconUri());
        assertNull(food.getParent());
        // The parent id resolves to the very same food object.
        assertSame(food, cafe.getParent());
        // As a child of a POI, cafe reports POI and no show-on-top, though its own JSON says
        // is_poi false and show_on_top true.
        assertTrue(cafe.isPOI());
        assertFalse(train.isPOI());
        assertTrue(food.shouldShowOnTop());
        assertFalse(cafe.shouldShowOnTop());
        assertEquals(MarkerCategory.DisplayType.LIST, cafe.getDisplayType());
        // An unknown display_type falls back to BOTH.
        assertEquals(MarkerCategory.DisplayType.BOTH, train.getDisplayType());
        List<MarkerCategory> sorted = Arrays.asList(markers.getCategory(4), cafe, train, food);
        // A null comparator sorts by MarkerCategory's natural ordering, so the class must
        // implement Comparable.
        sorted.sort(null);
        assertEquals(Arrays.asList(food, markers.getCategory(4), train, cafe), sorted);
    }

    @Test
    public void plistParserReadsEveryKindOfValue() throws Exception {
        PListDict d = (PListDict) PListParser.parse(write("p.plist", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC "
                + "\"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"><plist version=\"1.0\"><dict>"
                + s("s", " a b ") + "<key>i</key><integer> 42 </integer><key>r</key><real>1.5</real><key>t</key><true/>"
                + "<key>f</key><false/><key>a</key><array><string>x</string><dict><key>n</key><integer>7</integer></dict></array>"
                + "</dict></plist>"));
        // String values keep their spaces, while the integer's surrounding spaces are trimmed to
        // "42".
        assertEquals(" a b ", d.getConfiguration("s").getValue());
        assertEquals("42", d.getConfiguration("i").getValue());
        assertEquals("1.5", d.getConfiguration("r").getValue());
        assertEquals("true", d.getConfiguration("t").getValue());
        assertEquals("false", d.getConfiguration("f").getValue());
        // getConfiguration gives null for an array; getConfigurationObject returns the PListArray
        // itself.
        assertNull(d.getConfiguration("a"));
        PListArray a = (PListArray) d.getConfigurationObject("a");
        assertEquals(2, a.size());
        assertEquals("x", ((PListString) a.get(0)).getValue());
        assertEquals("7", ((PListDict) a.get(1)).getConfiguration("n").getValue());
        assertFalse(d.containsKey("missing"));
    }
}
