package com.cynovik;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Writes app content into the files dir, reads screens and waits for background work. */
public final class TestContent {
    private TestContent() {
    }

    /** Writes a file under the app's files dir, creating its folders. */
    public static File write(String path, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Wraps dict entries ("<key>..</key><string>..</string>...") in a plist document. */
    public static String plist(String dictBody) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + dictBody + "</dict></plist>";
    }

    /** A catalog guide entry with one locale per language code, titled title + " " + code. */
    public static String guide(int id, String title, String extraKeys, String... codes) {
        StringBuilder locales = new StringBuilder();
        for (String code : codes) {
            locales.append("<dict><key>language_code</key><string>").append(code)
                    .append("</string><key>title</key><string>").append(title).append(' ').append(code)
                    .append("</string></dict>");
        }
        return "<dict><key>id</key><integer>" + id + "</integer>" + extraKeys
                + "<key>locales</key><array>" + locales + "</array></dict>";
    }

    /** Writes catalog.plist with the given guide entries. */
    public static void catalog(String... guides) throws IOException {
        write("catalog.plist", plist("<key>guides</key><array>" + String.join("", guides) + "</array>"));
    }

    /** The texts of every TextView under view, buttons included. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Runs the main looper until condition holds (background threads post to it), at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
