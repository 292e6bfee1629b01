package com.cynovik.guide;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsEveryGuideOfTheCatalog() throws IOException {
        File catalog = new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalog.plist");
        try (FileWriter out = new FileWriter(catalog)) {
            out.write("<plist><dict><key>guides</key><array>"
                    + "<dict><key>id</key><integer>1</integer><key>locales</key><array><dict>"
                    + "<key>language_code</key><string>en</string><key>title</key><string>Harbour Walk</string></dict></array></dict>"
                    + "<dict><key>id</key><integer>2</integer><key>type</key><string>indoor</string><key>locales</key><array><dict>"
                    + "<key>language_code</key><string>en</string><key>title</key><string>City Museum</string></dict></array></dict>"
                    + "</array></dict></plist>");
        }
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Harbour Walk"));
        assertTrue(texts.toString(), texts.contains("City Museum"));
    }

    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
