/*
 * Checks that the launcher list shows every catalog guide, outdoor and indoor alike.
 */
package com.cynovik.guide;

import static com.cynovik.TestContent.catalog;
import static com.cynovik.TestContent.guide;
import static com.cynovik.TestContent.texts;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsEveryGuideOfTheCatalog() throws IOException {
        catalog(guide(1, "Harbour Walk", "", "en"), guide(2, "City Museum", "<key>type</key><string>indoor</string>", "en"));
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        List<String> texts = texts(activity.getWindow().getDecorView());
        // Entries show as title and locale code, e.g. "Harbour Walk en"; on failure the message
        // lists every text found.
        assertTrue(texts.toString(), texts.contains("Harbour Walk en"));
        assertTrue(texts.toString(), texts.contains("City Museum en"));
    }
}
