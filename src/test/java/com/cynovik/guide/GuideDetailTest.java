/*
 * Drives the guide detail screen of MainActivity through its status, download, audio, purchase,
 * tour and game-join flows. setUp fills the catalog with ten guides whose list position is the id
 * minus one and gives ids 1, 3, 5, 6, 7, 8 and 9 a local plist at revision 1. open starts one
 * activity per test and selects a row; click, button and nickButton act on the detail fragment or
 * the latest dialog and then drain the main looper so results are in place before the next
 * assertion. Tests needing a game or content server start a local stub on a free port and point
 * the preferences at it, and tearDown stops it and clears the test payment flag.
 */
package com.cynovik.guide;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.cynovik.TestContent.await;
import static com.cynovik.TestContent.catalog;
import static com.cynovik.TestContent.guide;
import static com.cynovik.TestContent.plist;
import static com.cynovik.TestContent.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.game.TreasureHuntActivity;
import com.cynovik.guide.util.EventBus;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.stub.billing.PaymentProvider;
import com.cynovik.stub.gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GuideDetailTest {
    /**
     * Plist fragments reused in the catalog: G marks a game, F a free guide and IN the indoor
     * type.
     */
    private static final String G = "<key>game</key><true/>", F = "<key>free</key><true/>", IN = "<key>type</key><string>indoor</string>";
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    private GameServer srv;

    /**
     * Game info with the given invitation code and instance id 1, as attached to guides 8 and 9.
     */
    private static String info(String code) {
        return "<key>game_info</key><dict><key>invitation_code</key><string>" + code + "</string><key>game_instance_id</key><integer>1</integer></dict>";
    }

    @Before
    public void setUp() throws IOException {
        // Guide 3 lists revision 2 while setUp writes revision 1 locally, which is what makes it
        // show "Update available"; guide 9 is written out in full because its locale entry carries
        // a login disclaimer.
        catalog(guide(1, "Walk", F, "en", "de"), guide(2, "Paid", "", "en"), guide(3, "Old", F + "<key>revision</key><integer>2</integer>", "en"),
                guide(4, "New", F, "en"), guide(5, "Hunt", F + G + IN, "en"), guide(6, "Museum", F + IN, "en"),
                guide(7, "Offline", F + G + "<key>offline</key><true/>", "en"), guide(8, "PaidGame", G + info("C8"), "en"),
                "<dict><key>id</key><integer>9</integer>" + F + G + "<key>needs_login</key><true/>" + info("C9") + "<key>locales</key><array><dict><key>language_code</key><string>en</string><key>title</key><string>Login</string><key>login_disclaimer</key><string>Terms apply</string></dict></array></dict>",
                guide(10, "Online", F + G, "en"));
        // Ids 2, 4 and 10 get no local plist, so they are not installed.
        for (int id : new int[] {1, 3, 5, 6, 7, 8, 9}) {
            write("guides/" + id + "/en/guide.plist", plist("<key>revision</key><integer>1</integer>"));
        }
        // Every test starts with a stored user id.
        Settings.getInstance().setUserId("u1");
    }

    @After
    public void tearDown() {
        // The paid flag is static, so a test that sets it would otherwise leak into the next one.
        PaymentProvider.setPaidForTest(false);
        if (srv != null) srv.stop();
    }

    private void open(int index) {
        // One activity per test, reused by later open calls so the started-activity queue and
        // fragment manager stay the same across steps.
        if (a == null) a = Robolectric.setupActivity(MainActivity.class);
        ((ListView) a.findViewById(R.id.guide_list)).performItemClick(null, index, index);
        // The detail fragment appears only after queued main-thread work runs, so idling comes
        // before text or click look it up.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // A hidden view reads as the empty string, so hidden labels compare as "".
        View v = a.getCurrentFrag().requireView().findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private void click(int id) {
        a.getCurrentFrag().requireView().findViewById(id).performClick();
        idle();
    }

    /**
     * Clicks a button of the latest AlertDialog; which is one of the DialogInterface BUTTON_
     * constants.
     */
    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Same for the material dialogs used for name entry, whose action buttons are reached through
     * the library's extension function.
     */
    private static void nickButton(WhichButton which) {
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), which).performClick();
        idle();
    }

    /**
     * Child of the name dialog's custom layout: index 0 is the prompt, 1 the team name field and 2
     * the email field; getChildAt gives null when there is no email field.
     */
    private static View nickField(int index) {
        return ((LinearLayout) DialogCustomViewExtKt.getCustomView((MaterialDialog) ShadowDialog.getLatestDialog())).getChildAt(index);
    }

    private Intent started(Class<?> c, int id) {
        // Consumes the next started intent, so each call checks a different start; if nothing was
        // started i is null and the next line throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getIntExtra("com.cynovik.guide.id", 0));
        assertEquals("en", i.getStringExtra("com.cynovik.guide.locale"));
        return i;
    }

    private void server(boolean up) throws IOException {
        // Port 0 lets the stub pick a free port; with up false it is stopped at once, leaving the
        // stored URL pointing at a closed port.
        srv = new GameServer(0);
        srv.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("game_server_url", "http://127.0.0.1:" + srv.getPort()).apply();
        if (!up) srv.stop();
    }

    @Test
    public void statusShowsItsAction() {
        // Positions 0 to 4 are ids 1 to 5: installed free, unbought paid, older revision, not
        // installed free, and an installed game without game info.
        String[] want = {"Installed|Start", "Not bought yet|Buy", "Update available|Update", "Available|Download", "Game not started yet|Start the game"};
        for (int i = 0; i < want.length; i++) {
            open(i);
            assertEquals(want[i], text(R.id.guide_status) + "|" + text(R.id.guide_action));
        }
    }

    @Test
    public void downloadInstallsTheGuideAndAFailedOneShowsTheDialog() throws IOException {
        // Files under server/ become the stub's content folder, so guide 4 is served with a plist
        // and one audio file.
        write("server/guides/4/en/guide.plist", plist("<key>title</key><string>New</string>"));
        write("server/guides/4/en/intro.mp3", "audio");
        srv = new GameServer(0);
        srv.setContentFolder(new File(app.getFilesDir(), "server"));
        srv.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("content_server_url", "http://127.0.0.1:" + srv.getPort()).apply();
        // Download events may arrive off the main thread, hence the copy-on-write list; the set
        // below drops repeated progress events while keeping first-seen order.
        List<String> steps = new CopyOnWriteArrayList<>();
        EventBus.getInstance().subscribeFor(LfyMaster.DownloadEvent.class).subscribe(e -> steps.add(e.getClass().getSimpleName()));
        open(3);
        click(R.id.guide_action);
        await(() -> text(R.id.guide_status).equals("Installed"));
        assertEquals("[DownloadEventStart, DownloadEventBaseInfo, DownloadEventProgress, DownloadEventUnzipping]", new LinkedHashSet<>(steps).toString());
        File audio = new File(app.getFilesDir(), "guides/4/en/intro.mp3");
        // The shadow media player only plays sources it has media info for, so the installed file
        // is registered with a one second duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(R.id.guide_audio);
        assertEquals("Pause audio", text(R.id.guide_audio));
        click(R.id.guide_action);
        // Negative on the start dialog starts the tour without GPS, as tourStartsWithOrWithoutGps
        // checks.
        button(BUTTON_NEGATIVE);
        started(TourGuideActivity.class, 4);
        // Position 2 is guide 3, whose update the stub does not serve, so the network error dialog
        // appears and the revision 1 file stays in place.
        open(2);
        click(R.id.guide_action);
        await(() -> a.getSupportFragmentManager().findFragmentByTag("network_error_dialog") != null);
        assertEquals("Update available", text(R.id.guide_status));
        assertTrue(new File(app.getFilesDir(), "guides/3/en/guide.plist").exists());
    }

    @Test
    public void audioPlaysPausesResumesAndEnds() throws IOException {
        String mp3 = write("guides/1/en/intro.mp3", "x").getAbsolutePath();
        // A one second clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(0);
        click(R.id.guide_audio);
        assertEquals("Pause audio", text(R.id.guide_audio));
        // 600 ms played, leaving 400 ms of the clip when paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(R.id.guide_audio);
        assertEquals("Play audio", text(R.id.guide_audio));
        click(R.id.guide_audio);
        assertEquals("Pause audio", text(R.id.guide_audio));
        // After resuming, 500 ms exceeds the remaining 400 ms, so completion turns the button back
        // to "Play audio".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Play audio", text(R.id.guide_audio));
        // Guide 1 also lists German but no German audio was written, so with that locale the click
        // starts nothing.
        LfyMaster.getInstance().setDefaultLocale("de");
        click(R.id.guide_audio);
        assertEquals("Play audio", text(R.id.guide_audio));
    }

    @Test
    public void buyingGoesThroughTheBillingProvider() {
        open(1);
        // Without the paid flag the purchase does not complete and the status stays unchanged.
        click(R.id.guide_action);
        assertEquals("Not bought yet", text(R.id.guide_status));
        PaymentProvider.setPaidForTest(true);
        click(R.id.guide_action);
        assertEquals("Available", text(R.id.guide_status));
        assertEquals("Thank you for your purchase.", text(R.id.guide_message));
        assertTrue(LfyMaster.getInstance().getPaymentManager().getReceiptForProduct(a.getGuide(1)).startsWith("PAY-"));
    }

    @Test
    public void tourStartsWithOrWithoutGps() {
        open(0);
        // Positive, negative and neutral of the start dialog in turn; neutral starts nothing.
        for (int b : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
            click(R.id.guide_action);
            button(b);
            // The default given to getBooleanExtra is the opposite of the expected value, so a
            // missing GPS extra fails: positive must carry true, negative false.
            if (b == BUTTON_NEUTRAL) assertNull(shadowOf(a).getNextStartedActivity());
            else assertEquals(b == BUTTON_POSITIVE, started(TourGuideActivity.class, 1).getBooleanExtra("LocaleTourGPS", b != BUTTON_POSITIVE));
        }
        // The three rounds are expected to leave three entries under the EventUtil log tag.
        assertEquals(3, ShadowLog.getLogsForTag("EventUtil").size());
    }

    @Test
    public void savedStopPointContinuesOrRestarts() {
        // Keys join guide id and locale, here 1 and "en"; stop point 4 stands for a tour left part
        // way.
        SharedPreferences p = app.getSharedPreferences("LocaleTourStopPoint", 0);
        p.edit().putInt("1_en_StopPoint", 4).putInt("1_en_pin_usage", 2).apply();
        open(0);
        click(R.id.guide_action);
        // Positive continues from the saved point, and that start carries no GPS extra.
        button(BUTTON_POSITIVE);
        assertFalse(started(TourGuideActivity.class, 1).hasExtra("LocaleTourGPS"));
        click(R.id.guide_action);
        // Negative restarts: the stop point goes back to 0, the pin usage key is removed and the
        // normal start dialog follows.
        button(BUTTON_NEGATIVE);
        assertEquals(0, p.getInt("1_en_StopPoint", -1));
        assertFalse(p.contains("1_en_pin_usage"));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("start_tour_dialog"));
        // The resume is logged first and the restart second.
        assertEquals("[tour_resumed id=1 type=OUTDOOR, tour_started id=1 type=OUTDOOR]", ShadowLog.getLogsForTag("EventUtil").stream().map(l -> l.msg).toList().toString());
    }

    @Test
    public void joinGameDialogStartsNewOrResumes() throws IOException {
        Settings s = Settings.getInstance();
        // Stored state for invitation code 7: team name, email, team entry and game progress.
        s.setTeamNameForCode(7, "Old");
        s.setTeamEmailForCode("7", "o@x");
        app.getSharedPreferences("game_settings", 0).edit().putString("game_team_7", "1").apply();
        app.getSharedPreferences("game_process_7", 0).edit().putInt("stage", 3).apply();
        open(6);
        click(R.id.guide_action);
        // Positive on guide 7 begins a new game: all four stored items are cleared, yet the
        // started intent still carries the old team name.
        button(BUTTON_POSITIVE);
        assertNull(s.getTeamNameForCode("7"));
        assertNull(s.getTeamEmailForCode("7"));
        assertFalse(app.getSharedPreferences("game_settings", 0).contains("game_team_7"));
        assertTrue(app.getSharedPreferences("game_process_7", 0).getAll().isEmpty());
        assertEquals("Old", started(TreasureHuntActivity.class, 7).getStringExtra("com.cynovik.guide.nick"));
        // Guide 8 is a paid game; with the paid flag set, positive buys it and leaves a receipt.
        PaymentProvider.setPaidForTest(true);
        open(7);
        click(R.id.guide_action);
        button(BUTTON_POSITIVE);
        assertNotNull(LfyMaster.getInstance().getPaymentManager().getReceiptForProduct(a.getGuide(7)));
        // Guide 9 needs the game server: positive starts a new instance there, whose invitation
        // code replaces C9, and neutral afterwards resumes it.
        server(true);
        open(8);
        click(R.id.guide_action);
        button(BUTTON_POSITIVE);
        await(() -> text(R.id.guide_message).equals("The game has started."));
        assertNotEquals("C9", a.getGuide(8).getGameInfo().invitationCode);
        click(R.id.guide_action);
        button(BUTTON_NEUTRAL);
        started(TreasureHuntActivity.class, 9);
    }

    @Test
    public void joinGameAsksForMissingNameThenStartsAtOnce() {
        // Guide 7 with no stored team name goes straight to the name dialog, which has no email
        // field and no neutral button.
        open(6);
        click(R.id.guide_action);
        assertEquals("Enter your team name", ((TextView) nickField(0)).getText().toString());
        assertNull(nickField(2));
        assertFalse(DialogActionExtKt.hasActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.NEUTRAL));
        // An empty name keeps the dialog open.
        nickButton(WhichButton.POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) nickField(1)).setText("Team");
        nickButton(WhichButton.POSITIVE);
        Intent i = started(TreasureHuntActivity.class, 7);
        assertEquals("Team", i.getStringExtra("com.cynovik.guide.nick"));
        assertFalse(i.getBooleanExtra("com.cynovik.guide.solo", true));
        assertEquals("Team", Settings.getInstance().getTeamNameForCode("7"));
        // With a stored name the join dialog shows, and neutral resumes with that name.
        click(R.id.guide_action);
        button(BUTTON_NEUTRAL);
        assertEquals("Team", started(TreasureHuntActivity.class, 7).getStringExtra("com.cynovik.guide.nick"));
    }

    @Test
    public void nicknameDialogAsksEmailOfLoginGameAndPlaysSolo() {
        // The name stored for C9 disables the name field, so only the email is asked; the prompt
        // adds the guide's login disclaimer.
        Settings.getInstance().setTeamNameForCode("C9", "A");
        open(8);
        click(R.id.guide_action);
        button(BUTTON_NEUTRAL);
        assertEquals("Enter your team name and email\nTerms apply", ((TextView) nickField(0)).getText().toString());
        assertFalse(nickField(1).isEnabled());
        ((EditText) nickField(2)).setText("a@x");
        // Neutral in the name dialog plays solo, and the email is saved for the code.
        nickButton(WhichButton.NEUTRAL);
        Intent i = started(TreasureHuntActivity.class, 9);
        assertEquals("A a@x true", i.getStringExtra("com.cynovik.guide.nick") + " " + i.getStringExtra("com.cynovik.guide.email") + " " + i.getBooleanExtra("com.cynovik.guide.solo", false));
        assertEquals("a@x", Settings.getInstance().getTeamEmailForCode("C9"));
    }

    @Test
    public void indoorTourOpensAndGameStartsThenJoins() throws IOException {
        // Position 5 is guide 6, an indoor tour without a game, which opens at once and without
        // the game extra.
        open(5);
        click(R.id.guide_action);
        assertFalse(started(IndoorGuideActivity.class, 6).hasExtra("com.cynovik.guide.game"));
        server(true);
        // Guide 5 is an indoor game: the first click starts it on the server, after which the
        // status reads "Installed".
        open(4);
        click(R.id.guide_action);
        await(() -> text(R.id.guide_status).equals("Installed"));
        click(R.id.guide_action);
        // The next click asks for a name; negative opens the indoor tour without the game.
        nickButton(WhichButton.NEGATIVE);
        assertFalse(started(IndoorGuideActivity.class, 5).hasExtra("com.cynovik.guide.game"));
        click(R.id.guide_action);
        ((EditText) nickField(1)).setText("T");
        // With a name entered, positive opens it as a game carrying that nickname.
        nickButton(WhichButton.POSITIVE);
        Intent i = started(IndoorGuideActivity.class, 5);
        assertTrue(i.getBooleanExtra("com.cynovik.guide.game", false));
        assertEquals("T", i.getStringExtra("com.cynovik.guide.nick_name"));
    }
}
