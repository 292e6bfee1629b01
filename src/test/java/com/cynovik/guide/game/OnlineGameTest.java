/*
 * Runs online game flows of the guide detail screen and the treasure hunt waiting room against a
 * stub game server on a free local port. setUp starts the server and url points the
 * game_server_url preference at it, optionally with a path suffix such as /none that the failure
 * tests use to make requests fail; tearDown stops it and resets global RxJava hooks. Helpers build
 * the screens (installed, room, newInstance), fill the name dialog, advance the room's poll timer
 * and read the listed teams with their colour levels, using await where answers arrive off the
 * main thread.
 */
package com.cynovik.guide.game;

import static com.cynovik.TestContent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.cynovik.guide.MainActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.sdk.core.GameManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.stub.gameserver.GameServer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    /**
     * A free online game at revision 1; installed writes a matching local plist.
     */
    static final String OUT = "<key>game</key><true/><key>free</key><true/><key>revision</key><integer>1</integer>";
    /**
     * Game info with invitation code G1 marked as just joined, used where the name dialog comes
     * first.
     */
    static final String JOINED = "<key>game_info</key><dict><key>invitation_code</key><string>G1</string><key>just_joined</key><true/></dict>";
    GameServer server;

    @Before
    public void setUp() throws IOException {
        server = new GameServer(0);
        server.start();
        url("");
    }

    @After
    public void tearDown() {
        server.stop();
        // leaveBeforeTheServerFails installs a global error handler; resetting keeps it from
        // catching errors in later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void startGameCreatesInstanceOnServer() throws IOException {
        // Guide 1 has no local plist, so after the game is created the status shows "Available".
        catalog(guide(1, "Hunt", OUT, "en"));
        MainActivity a = pick(Robolectric.setupActivity(MainActivity.class), 0);
        assertEquals("Game not started yet", text(a, R.id.guide_status));
        click(a.findViewById(R.id.guide_action));
        await(() -> text(a, R.id.guide_message).equals("The game has started."));
        LfyCatalogItem.GameInfo info = a.getGuide(0).getGameInfo();
        // The fresh instance has id 1, and joining with its code reports the same id.
        assertEquals(1, info.gameInstanceId);
        assertEquals(1, (int) gm().joinGameInstance(info.invitationCode, "T").blockingGet());
        assertEquals("Available", text(a, R.id.guide_status));
    }

    @Test
    public void newGameFromJoinDialogStartsFreeGame() throws IOException {
        // With no game info the action shows the join dialog; ok presses its positive button,
        // starting a new game.
        MainActivity a = installed("").get();
        ok();
        await(() -> text(a, R.id.guide_message).equals("The game has started."));
        assertNotNull(a.getGuide(0).getGameInfo());
    }

    @Test
    public void lockedGameVersusOtherFailures() throws IOException {
        // Guide 2 is an indoor game, installed through the plist written next.
        catalog(guide(1, "Hunt", OUT, "en"), guide(2, "Museum", "<key>type</key><string>indoor</string><key>game</key><true/>", "en"));
        write("guides/2/en/guide.plist", plist(""));
        server.lockGame(1);
        // Recorded crash reports are counted so that only unexpected failures add one.
        List<Throwable> crashes = FirebaseCrashlytics.getInstance().recorded;
        int n = crashes.size();
        MainActivity a = pick(Robolectric.setupActivity(MainActivity.class), 0);
        click(a.findViewById(R.id.guide_action));
        // A locked game gives its own message and records no crash.
        await(() -> text(a, R.id.guide_message).equals("This game is locked."));
        assertEquals(n, crashes.size());
        assertEquals("Game not started yet", text(a, R.id.guide_status));
        // Back to the list before picking guide 2.
        a.getSupportFragmentManager().popBackStackImmediate();
        // Requests to the /none path fail; this failure adds one crash report, and afterwards the
        // guide no longer asks to start a game.
        url("/none");
        pick(a, 1);
        assertEquals("Game not started yet", text(a, R.id.guide_status));
        click(a.findViewById(R.id.guide_action));
        await(() -> text(a, R.id.guide_message).equals("The game could not be started."));
        assertEquals(n + 1, crashes.size());
        assertEquals("Installed", text(a, R.id.guide_status));
        assertFalse(CatalogManager.getInstance().shouldStartGame(a.getGuide(1)));
    }

    @Test
    public void firstGameStartLogsInOnce() throws IOException {
        // Login is needed, so entering name and email registers the user before the hunt opens.
        MainActivity a = installed(JOINED + "<key>needs_login</key><true/>").get();
        enterName("Alpha", "a@b.org");
        await(() -> Settings.getInstance().getUserId() != null);
        assertEquals(TreasureHuntActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The server gives the same user id for the same credentials.
        assertEquals(Settings.getInstance().getUserId(), gm().loginOrRegister("Alpha", "a@b.org").blockingGet());
        // With requests now failing, a second start still opens the hunt, since no new login is
        // needed.
        url("/none");
        click(a.findViewById(R.id.guide_action));
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loginFailureShowsNetworkErrorDialog() throws IOException {
        // The path fails before the first request, so login fails.
        url("/none");
        MainActivity a = installed(JOINED).get();
        enterName("Alpha", null);
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("The server could not be reached. Please try again later.", message());
        // The error dialog cannot be cancelled, no hunt is started and no user id is stored.
        assertFalse(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("network_error_dialog")).isCancelable());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(Settings.getInstance().getUserId());
        ok();
        // With no active network the start fails before any request, giving the offline message;
        // ok leaves the activity open.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(a.findViewById(R.id.guide_action));
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("You need an internet connection to download this guide.", message());
        ok();
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void waitingRoomShowsTeamsAndOrganiserStarts() throws IOException {
        // newInstance returns the invitation code the room must show.
        String code = newInstance();
        TreasureHuntActivity a = room("Alpha", 1).get();
        assertTrue(text(a, R.id.invitation_code).contains(code));
        gm().joinGameInstance(code, "Bravo").blockingGet();
        // poll lets the room's own timer fetch the second team.
        poll(a, 2);
        // Colour levels follow join order, starting at 0.
        assertEquals("Alpha:0,Bravo:1", String.join(",", teams(a)));
        assertEquals("Start the game when all teams have joined.", text(a, R.id.title_bar_hint));
        TextView start = a.findViewById(R.id.start_game_instance);
        assertEquals(View.VISIBLE, start.getVisibility());
        click(start);
        // While the start request is under way the button is disabled and relabelled.
        assertFalse(start.isEnabled());
        assertEquals("Starting…", start.getText().toString());
        await(() -> "STARTED".equals(gm().getTeams(1).blockingGet().getConfiguration("game_status").getValue()));
    }

    @Test
    public void soloPlayerStartsTheGameWithoutATap() throws IOException {
        newInstance();
        // solo true starts the game without the start button.
        LfyCatalogItem item = CatalogManager.getInstance().getItem(1);
        TreasureHuntActivity a = Robolectric.buildActivity(TreasureHuntActivity.class, TreasureHuntActivity.startGame(
                RuntimeEnvironment.getApplication(), item, item.getDefaultLocale(), "Solo", null, true)).setup().get();
        await(() -> "STARTED".equals(gm().getTeams(1).blockingGet().getConfiguration("game_status").getValue()));
        assertEquals("Starting the game…", text(a, R.id.title_bar_hint));
    }

    @Test
    public void playerWaitsAndEachTeamAppearsOnce() throws IOException {
        String code = newInstance();
        gm().joinGameInstance(code, "Alpha").blockingGet();
        TreasureHuntActivity a = room("Bravo", 2).get();
        // The second team waits for the organiser and has no start button.
        assertEquals("Waiting for the organiser to start the game.", text(a, R.id.title_bar_hint));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.start_game_instance).getVisibility());
        for (String t : "Alpha,C,D,E,F,G".split(",")) {
            gm().joinGameInstance(code, t).blockingGet();
        }
        // A second poll with the same seven names checks that no team is added twice.
        poll(a, 7);
        poll(a, 7);
        // Seven teams wrap the colour levels: G, the seventh, gets 0 again after F's 5.
        assertEquals("Alpha:0,Bravo:1,C:2,D:3,E:4,F:5,G:0", String.join(",", teams(a)));
    }

    @Test
    public void failedStartShowsErrorAndOkFinishes() throws IOException {
        newInstance();
        TreasureHuntActivity a = room("Alpha", 1).get();
        // No network and a failing path make the start fail.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        url("/none");
        click(a.findViewById(R.id.start_game_instance));
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("You need an internet connection for this.", message());
        ok();
        // ok on the error dialog finishes the room.
        assertTrue(a.isFinishing());
    }

    @Test
    public void startFailingAfterTheOrganiserLeftReportsNowhere() throws IOException {
        newInstance();
        ActivityController<TreasureHuntActivity> c = room("Alpha", 1);
        leaveBeforeTheServerFails(c, () -> c.get().findViewById(R.id.start_game_instance).performClick());
    }

    @Test
    public void loginFailingAfterTheUserLeftReportsNowhere() throws IOException {
        leaveBeforeTheServerFails(installed(JOINED), () -> enterName("Alpha", null));
    }

    /** Runs action against a server that never answers, leaves the screen, then fails the request: nothing may reach the screen left. */
    static void leaveBeforeTheServerFails(ActivityController<?> c, Runnable action) throws IOException {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // The handler is called off the main thread, hence the copy-on-write list.
        RxJavaPlugins.setErrorHandler(errors::add);
        // The socket is bound but never accepted from, so requests get no reply; commit stores the
        // URL before the action runs.
        try (ServerSocket silent = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putString("game_server_url", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            action.run();
            // The screen is destroyed while the request still waits; leaving the try closes the
            // socket and fails the request afterwards.
            c.pause().stop().destroy();
        }
        await(() -> !errors.isEmpty());
        // RxJava wraps an error that no subscriber can take any more in UndeliverableException and
        // passes it to the global handler, so getting one shows nothing reached the destroyed
        // screen.
        assertTrue(errors.get(0) instanceof UndeliverableException);
    }

    void url(String path) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("game_server_url", "http://127.0.0.1:" + server.getPort() + path).commit();
    }

    static GameManager gm() {
        return LfyMaster.getInstance().getGameManager();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void ok() {
        // -1 is DialogInterface.BUTTON_POSITIVE.
        click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1));
    }

    static MainActivity pick(MainActivity a, int position) {
        ((ListView) a.findViewById(R.id.guide_list)).performItemClick(null, position, position);
        idle();
        return a;
    }

    /** An installed online game, its detail shown and started. */
    static ActivityController<MainActivity> installed(String keys) throws IOException {
        // Guide 1 gets the extra plist keys in its catalog entry and a local plist at revision 1,
        // so it counts as installed.
        catalog(guide(1, "Hunt", OUT + keys, "en"));
        write("guides/1/en/guide.plist", plist("<key>revision</key><integer>1</integer>"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The action is clicked, leaving the first dialog open for the caller.
        click(pick(c.get(), 0).findViewById(R.id.guide_action));
        return c;
    }

    static void enterName(String name, String email) {
        // Child 1 of the name dialog is the team name field and child 2 the email field; the email
        // is left untouched when null.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        LinearLayout v = (LinearLayout) DialogCustomViewExtKt.getCustomView(d);
        ((EditText) v.getChildAt(1)).setText(name);
        if (email != null) {
            ((EditText) v.getChildAt(2)).setText(email);
        }
        click(DialogActionExtKt.getActionButton(d, WhichButton.POSITIVE));
    }

    static String newInstance() throws IOException {
        catalog(guide(1, "Hunt", OUT, "en"));
        // Creates an instance for guide 1 straight through the game manager and returns its
        // invitation code.
        return gm().createGameInstance(CatalogManager.getInstance().getItem(1), null, "p").blockingGet();
    }

    static ActivityController<TreasureHuntActivity> room(String nick, int teams) {
        LfyCatalogItem item = CatalogManager.getInstance().getItem(1);
        // solo false opens the room in its normal waiting state; the wait returns once the list
        // holds the expected number of teams.
        ActivityController<TreasureHuntActivity> c = Robolectric.buildActivity(TreasureHuntActivity.class, TreasureHuntActivity.startGame(
                RuntimeEnvironment.getApplication(), item, item.getDefaultLocale(), nick, null, false)).setup();
        await(() -> teams(c.get()).size() == teams);
        return c;
    }

    static void poll(Activity a, int teams) {
        // Advances the main looper by one poll period so the timer fires, then waits for the
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TreasureHuntActivity.POLL_SECONDS));
        await(() -> teams(a).size() == teams);
    }

    /** Each listed team as name:colour level. */
    static List<String> teams(Activity a) {
        ListView l = a.findViewById(R.id.joined_teams);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++) {
            // Every row is built through the adapter, and the level of its left compound drawable
            // is read as the team colour.
            TextView t = (TextView) l.getAdapter().getView(i, null, l);
            r.add(t.getText() + ":" + t.getCompoundDrawables()[0].getLevel());
        }
        return r;
    }
}
