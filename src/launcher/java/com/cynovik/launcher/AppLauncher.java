/*
 * Runs the app inside Robolectric from a plain main method. main starts a GameServer on a free
 * port and records its URL, then runs the single JUnit test start() through JUnitCore and exits
 * with 0 or 1. The test copies the content folder into the app's files dir and writes the server
 * URL into the default shared preferences. It then brings MainActivity up to a visible state,
 * walks the view tree for texts and draws it into a PNG. The server must be started before the
 * test runs, because the URL the test stores is taken from it.
 */
package com.cynovik.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovik.guide.MainActivity;
import com.cynovik.stub.gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part under Robolectric: installs the content folder given as -Dcontent into the
 * app's files dir, points the app at the game server stand-in (which also serves that folder's guides as the
 * content server), starts the launcher activity, prints the texts its screen shows and saves a screenshot
 * (-Dscreenshot, default screenshot.png). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Set by main before JUnitCore runs the test, and read by start().
     */
    private static String sServerUrl;

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port; the URL below uses the port the server reports
        // after starting.
        GameServer server = new GameServer(0);
        server.setContentFolder(new File(System.getProperty("content", "example")));
        server.start();
        sServerUrl = "http://127.0.0.1:" + server.getPort();
        Result result = JUnitCore.runClasses(AppLauncher.class);
        // Failures are only printed, so the server is still stopped before the exit.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Path content = new File(System.getProperty("content", "example")).toPath();
        // Files.walk lists a directory before its contents, so each folder is created before files
        // are copied into it; the root itself relativizes to an empty path and maps to the files
        // dir.
        try (Stream<Path> files = Files.walk(content)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = context.getFilesDir().toPath().resolve(content.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // commit() writes synchronously, so both URLs are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("game_server_url", sServerUrl)
                .putString("content_server_url", sServerUrl).commit();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs the tasks posted to the main looper, such as pending fragment transactions, so the
        // screen is complete before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first, with each parent before its children. A view that is not VISIBLE (INVISIBLE or
     * GONE) is skipped together with its whole subtree, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
