/*
 * Robolectric tests for the indoor guide screen and its content screen, driven through real views.
 * Before each test, a guide with a floor and three regions is written to app storage and added to
 * the catalog. Each created media player is also recorded, and Bluetooth is reported as on.
 * Helpers start the guide as a tour or as a game and open the content screen the way a player-bar
 * tap does. Other helpers find views by exact visible text or content description and answer
 * challenge dialogs. idle advances the clock and draws repeatedly so pager moves settle before
 * assertions run.
 */
package com.cynovik.museum;

import static com.cynovik.TestContent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cynovik.guide.R;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.util.EventBus;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IndoorGuideTest {
    /**
     * Filled by the create listener set in content(); player() searches it by data source.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void content() throws Exception {
        // Format for the title and subtitle entries. q extends it with a question (a question mark
        // is appended), an answer and a points integer.
        String c = "<key>title</key><string>%s</string><key>subtitle</key><string>%s</string>";
        String q = c + "<key>question</key><string>%s?</string><key>answer</key><string>%s</string><key>points</key><integer>%d</integer>";
        // The floor has looping bg.mp3. Region 0 (Mask, 10 points) has audio and an image, region
        // 1 (Vase, 5 points) has an HTML page and a JSON point, and region 2 (Exit) has no
        // challenge.
        write("guides/7/en/guide.plist", plist("<key>title</key><string>Museum</string><key>way_finding</key><true/><key>floor</key><dict>"
                + String.format(c, "Hall", "Ground floor") + "<key>background_audio</key><string>bg.mp3</string><key>loop_background_audio</key><true/></dict><key>regions</key><array><dict>"
                + String.format(q, "Mask", "Bronze mask", "Metal", "Bronze", 10) + "<key>audio</key><string>r0.mp3</string><key>image</key><string>m.png</string></dict><dict>"
                + String.format(q, "Vase", "Blue vase", "Colour", "Blue", 5) + "<key>page</key><string>p.html</string><key>json</key><string>{\"id\":2}</string></dict><dict>"
                + String.format(c, "Exit", "Shop") + "<key>audio</key><string>gone.mp3</string></dict></array>"));
        // Overwrites the empty m.png with the decoded Base64 bytes; the content test later expects
        // the Mask page's ImageView to hold a drawable.
        Files.write(write("guides/7/en/m.png", "").toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        // Registers catalog item 7 as an indoor guide with an English locale; start() looks it up
        // by that id.
        catalog(guide(7, "Museum", "<key>type</key><string>indoor</string>", "en"));
        // Only these two files get media info: a 5000 ms duration and no preparation delay.
        // gone.mp3 gets none.
        for (String f : new String[]{"bg.mp3", "r0.mp3"}) ShadowMediaPlayer.addMediaInfo(ds(f), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        // With Bluetooth on, start() opens no switch-on dialog; the Bluetooth test turns it off
        // again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static DataSource ds(String file) {
        // Data sources match by absolute path, so this must build the same path under the files
        // directory that the app gives its players.
        return DataSource.toDataSource(new File(RuntimeEnvironment.getApplication().getFilesDir(), "guides/7/en/" + file).getAbsolutePath());
    }

    private MediaPlayer player(String file) {
        MediaPlayer last = null;
        // Keeps the last match, so a file played more than once yields its newest player. Returns
        // null if no player used the file.
        for (MediaPlayer p : players) last = ds(file).equals(shadowOf(p).getDataSource()) ? p : last;
        return last;
    }

    private static IndoorGuideActivity start(boolean game) {
        LfyCatalogItem item = CatalogManager.getInstance().getItem(7);
        Context app = RuntimeEnvironment.getApplication();
        // Game mode starts as team "Team"; tour mode needs only the item and its English locale.
        IndoorGuideActivity a = Robolectric.buildActivity(IndoorGuideActivity.class, game
                ? IndoorGuideActivity.startGame(app, item, item.getLocale("en"), "Team", null, false)
                : IndoorGuideActivity.startTour(app, item, item.getLocale("en"))).setup().get();
        idle(root(a));
        return a;
    }

    // As a tap on the guide's player bar does.
    private static ActivityController<IndoorContentActivity> open(IndoorGuideActivity a) {
        ((View) first(root(a), PlayerBar.class)).performClick();
        // The tap only records an intent. Building the content activity from that intent runs the
        // screen with the same extras.
        ActivityController<IndoorContentActivity> c = Robolectric.buildActivity(IndoorContentActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        idle(root(c.get()));
        return c;
    }

    // Drawing finishes the pager's smooth scrolls.
    private static void idle(View root) {
        // Thirty rounds of 50 ms advance the clock 1.5 s in total, drawing the window into a
        // 480x800 bitmap after each step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
    }

    private static View find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // TextView matching in findViewsWithText is a case-insensitive substring match, so this
        // keeps only exact matches. An empty result gives null, which tests use to assert that a
        // button is absent.
        out.removeIf(v -> !text.equals(String.valueOf(v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription())));
        return out.isEmpty() ? null : out.get(0);
    }

    private static void click(View root, String text) {
        // A missing view fails here with a NullPointerException rather than being skipped.
        find(root, text).performClick();
        idle(root);
    }

    private static <T> T first(View v, Class<T> type) {
        // Depth-first search that descends only while v itself is not a match. It returns v if it
        // matches, else the first match in child order, else null.
        for (int i = 0; !type.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View dialog() {
        // Always the most recent dialog; calling this with none shown fails.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void answer(String text) {
        // The dialog must already be showing. Its first EditText gets the text, then OK submits
        // it.
        first(dialog(), EditText.class).setText(text);
        click(dialog(), "OK");
    }

    private static String bar(Activity a) {
        // Yields strings such as "[Hall]" or "[Mask\nChallenge unfinished]", which tests compare
        // or search.
        return texts((View) first(root(a), PlayerBar.class)).toString();
    }

    private static Fragment page(IndoorContentActivity c, int position) {
        ViewPager pager = c.findViewById(R.id.content_pager);
        // Checks that the pager already sits on this position before fetching the fragment for it.
        assertEquals(position, pager.getCurrentItem());
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Here they
        // live in the child manager of the fragment tagged frag_content.
        return c.getSupportFragmentManager().findFragmentByTag("frag_content")
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    @Test
    public void guideScreenMovesThroughRegionsWithTheirAudio() {
        IndoorGuideActivity a = start(false);
        assertEquals("[Hall]", bar(a));
        // On the floor, the background track is already playing and set to loop.
        assertEquals(STARTED, shadowOf(player("bg.mp3")).getState());
        assertTrue(player("bg.mp3").isLooping());
        // The first Next moves from the floor to Mask and starts its r0.mp3.
        click(root(a), "Next");
        assertEquals("[Mask]", bar(a));
        assertEquals(STARTED, shadowOf(player("r0.mp3")).getState());
        assertNotNull(find(root(a), "Pause"));
        click(root(a), "Next");
        assertEquals("[Vase]", bar(a));
        // Opening from Vase passes region index 1; the default of -9 makes a missing extra fail
        // the check.
        assertEquals(1, open(a).get().getIntent().getIntExtra("content_index", -9));
    }

    @Test
    public void contentScreenShowsPagesButtonsWayFindingAndImmersiveMode() {
        ActivityController<IndoorContentActivity> controller = open(start(false));
        IndoorContentActivity c = controller.get();
        assertEquals("Hall", c.getTitle().toString());
        // The tour is titled Discovery, while the game test below sees Treasure.
        assertEquals("Discovery", c.getSupportActionBar().getTitle().toString());
        assertEquals("[Hall, Ground floor]", texts(page(c, 0).getView()).toString());
        assertNull(find(root(c), "Previous"));
        click(root(c), "Next");
        assertEquals("[Mask, Bronze mask]", texts(page(c, 1).getView()).toString());
        assertNotNull(first(page(c, 1).getView(), ImageView.class).getDrawable());
        assertNull(find(root(c), "Previous"));
        click(root(c), "Next");
        // The Vase page is a WebView loading p.html from the guide's own folder.
        assertTrue(shadowOf((WebView) page(c, 2).getView()).getLastLoadedUrl().endsWith("/guides/7/en/p.html"));
        assertNotNull(find(root(c), "Previous"));
        click(root(c), "Next");
        assertEquals("Exit", c.getTitle().toString());
        assertEquals("[Exit, Shop]", texts(page(c, 3).getView()).toString());
        // On Exit, whose gone.mp3 has no registered media info, Play is disabled.
        assertFalse(find(root(c), "Play").isEnabled());
        assertNull(find(root(c), "Next"));
        click(root(c), "Previous");
        assertEquals("Vase", c.getTitle().toString());

        // Gaining window focus must set the fullscreen flag, checked after the looper settles.
        controller.windowFocusChanged(true);
        idle(root(c));
        assertNotEquals(0, root(c).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        List<Object> events = new ArrayList<>();
        // Subscribes before the menu item is chosen, so the single way-finding event is caught.
        EventBus.getInstance().subscribeFor(IndoorContentActivity.ShowWayFindingEvent.class).subscribe(events::add);
        assertTrue(shadowOf(c).getOptionsMenu().findItem(R.id.action_wayfinding).isVisible());
        c.onOptionsItemSelected(new RoboMenuItem(R.id.action_wayfinding));
        click(dialog(), "OK");
        assertEquals(1, events.size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // After recreation there must still be exactly one fragment, so restoring state does not
        // add a second content fragment.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void htmlPageGetsThePointAndTheChallengeStatus() throws Exception {
        IndoorGuideActivity a = start(true);
        click(root(a), "Next");
        click(root(a), "Challenge");
        answer("bronze");
        click(root(a), "Next");
        IndoorContentActivity c = open(a).get();
        WebView web = (WebView) page(c, 2).getView();
        // The page-finished callback is called by hand so the page setup runs without a real load.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        // The interface is registered under the name Lfy. setAccessible lets the reflective call
        // succeed even if its class is not public.
        Object lfy = shadowOf(web).getJavascriptInterface("Lfy");
        Method getPoint = lfy.getClass().getMethod("getPoint");
        getPoint.setAccessible(true);
        assertEquals("{\"id\":2}", getPoint.invoke(lfy));
        // This URL is what the page's challenge button sends; the client must turn it into the
        // question dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "cynovik://challenge_pressed");
        idle(root(c));
        // " BLUE " is accepted for "Blue", as "bronze" was for "Bronze".
        answer(" BLUE ");
        // pointsEarned 15 is Mask's 10 plus Vase's 5, and number 2 is the Vase region, index 1.
        // gameFinished stays 0 here; the status test sees it true only after Exit is activated.
        String json = "{\"gameFinished\":0,\"number\":2,\"unfinished\":0,\"pointsEarned\":15,\"languageCode\":\"en\"}";
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("updateChallengeStatus('" + json + "')"));
    }

    @Test
    public void gameLocksRegionsUntilTheChallengeIsAnswered() {
        IndoorGuideActivity a = start(true);
        assertTrue(bar(a).contains("0/3 completed, 0 points"));
        click(root(a), "Next");
        // The second Next tries to leave Mask before its challenge is solved, so a toast is shown
        // and the bar stays on Mask.
        click(root(a), "Next");
        assertEquals("Solve the previous challenge to unlock this place.", ShadowToast.getTextOfLatestToast());
        assertTrue(bar(a).startsWith("[Mask"));
        // After six idle seconds on Mask, the question dialog has opened by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(texts(dialog()).contains("Metal?"));
        answer("iron");
        assertEquals("Not right. Try again.", ShadowToast.getTextOfLatestToast());
        click(root(a), "Challenge");
        answer("Bronze");
        assertEquals("Right! +10 points", ShadowToast.getTextOfLatestToast());
        assertTrue(bar(a).contains("1/3 completed, 10 points"));
        click(root(a), "Next");
        assertTrue(bar(a).startsWith("[Vase"));
        click(root(a), "Scoreboard");
        // The scoreboard lists the team and a summary with a tick before each solved region.
        assertTrue(texts(dialog()).containsAll(List.of("Team", "Points: 10\nCompleted: 1 of 3\n\u2713 Mask")));
    }

    @Test
    public void upWithAnOpenChallengeAsksItAndTheAnswerReachesTheContentScreen() {
        IndoorGuideActivity a = start(true);
        click(root(a), "Next");
        IndoorContentActivity c = open(a).get();
        // In a game, the action bar reads Treasure instead of Discovery.
        assertEquals("Treasure", c.getSupportActionBar().getTitle().toString());
        assertEquals("[Mask\nChallenge unfinished]", bar(c));
        click(root(c), "Next");
        assertNotNull(page(c, 1));
        // Choosing Up while Mask's challenge is open shows a reminder dialog instead of leaving.
        // Its "Challenge unfinished" button opens the question.
        c.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle(root(c));
        assertTrue(texts(dialog()).contains("You have not finished the challenge here yet."));
        click(dialog(), "Challenge unfinished");
        answer("bronze");
        assertEquals("[Mask\nChallenge completed]", bar(c));
        click(root(c), "Next");
        // Once the challenge is answered, Next reaches the Vase WebView at position 2.
        assertTrue(page(c, 2).getView() instanceof WebView);
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnOnlyWithThePermissions() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String[] permissions = {"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_COARSE_LOCATION"};
        IndoorGuideActivity a = start(false);
        int request = shadowOf(a).getLastRequestedPermission().requestCode;
        // Results 0 and -1 are granted and denied, so with location denied no switch-on dialog
        // appears.
        a.onRequestPermissionsResult(request, permissions, new int[]{0, 0, -1});
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // With all three permissions granted, a fresh start offers to switch Bluetooth on, and OK
        // fires the system enable request.
        a = start(false);
        assertTrue(texts(dialog()).contains("Bluetooth is off. The guide finds where you are with Bluetooth. Switch it on?"));
        click(dialog(), "OK");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void challengeStatusFollowsTheRegionsAndTheGame() {
        IndoorGuideActivity tour = start(false);
        // A tour has no challenge status, even for a region with a question.
        assertNull(tour.getChallengeStatus(0));
        // activateContent jumps straight to a region index, here Exit, without pressing Next.
        tour.activateContent(2);
        assertEquals("[Exit]", bar(tour));
        IndoorGuideActivity a = start(true);
        // Region 0 starts as unfinished, number 1, score 0, and the game is not finished.
        NewChallengeStatus s = a.getChallengeStatus(0);
        assertEquals(List.of("Challenge unfinished", 1, 1, 0, false), List.of(s.getStatusString(), s.getUnfinished(), s.getNumber(), s.getScore(), s.getGameFinished()));
        // Exit has no question, so it has no status.
        assertNull(a.getChallengeStatus(2));
        a.activateContent(0);
        click(root(a), "Challenge");
        answer("bronze");
        a.activateContent(1);
        click(root(a), "Challenge");
        answer("blue");
        a.activateContent(2);
        idle(root(a));
        // Exit counts as the third completion once activated, giving 3/3 with 10 + 5 = 15 points.
        assertTrue(bar(a).contains("3/3 completed, 15 points"));
        s = a.getChallengeStatus(1);
        // Region 1 now reads completed, number 2, score 15 and finished, so the score and finished
        // flag are shared across regions.
        assertEquals(List.of("Challenge completed", 0, 2, 15, true), List.of(s.getStatusString(), s.getUnfinished(), s.getNumber(), s.getScore(), s.getGameFinished()));
    }

    @Test
    public void floorOnlyGuideHasNoButtonsAndNoWayFinding() throws Exception {
        // Rewrites the plist with only a floor before start() reads it, leaving a single page.
        write("guides/7/en/guide.plist", plist("<key>floor</key><dict><key>title</key><string>Hall</string></dict>"));
        IndoorContentActivity c = open(start(false)).get();
        assertNull(find(root(c), "Previous"));
        assertNull(find(root(c), "Next"));
        assertFalse(shadowOf(c).getOptionsMenu().findItem(R.id.action_wayfinding).isVisible());
    }
}
