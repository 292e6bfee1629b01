/*
 * Opens an outdoor game: onCreate titles the screen from the chosen locale or the item's default
 * one, and for an online game it adds the waiting-room fragment and joins the game instance with
 * the nick name. The join result picks the path: a solo player triggers the fragment's start
 * button, anyone else keeps the team id and starts polling. Polling runs only while the activity
 * is resumed and joined: onResume and the join result both try to start it, onPause disposes it,
 * and onDestroy disposes a join still in flight. Each poll reply refreshes the fragment's team
 * list and tells it whether the own team is the organizer.
 */
package com.cynovik.guide.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.R;
import com.cynovik.guide.fragment.JoinedTeamsFragment;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.util.Log;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.GameManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.PListUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * An outdoor game. For an online game it shows the waiting room (JoinedTeamsFragment): it joins
 * the instance with the nick name, then polls the team list while resumed; a solo player starts
 * the game at once. The hunt itself is not part of this project; an offline game only shows its
 * title.
 */
public class TreasureHuntActivity extends AppCompatActivity {
    private static final String TAG = TreasureHuntActivity.class.getSimpleName();
    private static final String EXTRA_ID = "com.cynovik.guide.id";
    private static final String EXTRA_LOCALE = "com.cynovik.guide.locale";
    private static final String EXTRA_NICK = "com.cynovik.guide.nick";
    private static final String EXTRA_EMAIL = "com.cynovik.guide.email";
    private static final String EXTRA_SOLO = "com.cynovik.guide.solo";
    private static final String TAG_TEAMS = "joined_teams";
    /**
     * Seconds between team polls; the first poll runs at once because the interval's initial delay
     * is 0.
     */
    static final long POLL_SECONDS = 3;

    private JoinedTeamsFragment mTeamsFragment;
    private int mGameInstanceId;
    /**
     * Null means not joined yet, and startPolling returns while it is null; it stays null for a
     * solo player, an offline game and a failed join.
     */
    private Integer mOwnTeamId;
    private Disposable mJoin;
    private Disposable mPoll;
    /**
     * Needed because the join may complete before or after onResume; both places call
     * startPolling, and only the call made while resumed and joined starts the interval.
     */
    private boolean mResumed;

    public static Intent startGame(Context context, LfyCatalogItem item, LfyCatalogItem.LocaleResource locale, String nickName, String email, boolean playingSolo) {
        return new Intent(context, TreasureHuntActivity.class)
                .putExtra(EXTRA_ID, item.getId())
                .putExtra(EXTRA_LOCALE, locale.getLocaleCode())
                .putExtra(EXTRA_NICK, nickName)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_SOLO, playingSolo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id and locale code come from the extras that startGame writes.
        LfyCatalogItem item = CatalogManager.getInstance().getItem(getIntent().getIntExtra(EXTRA_ID, -1));
        LfyCatalogItem.LocaleResource locale = item.getLocale(getIntent().getStringExtra(EXTRA_LOCALE));
        // Falls back to the item's default locale when it has no resource for the stored code.
        setTitle((locale != null ? locale : item.getDefaultLocale()).getTitle());
        LfyCatalogItem.GameInfo gameInfo = item.getGameInfo();
        // An offline game or one without game info gets only its title: no fragment and no join,
        // and with mOwnTeamId null, onResume's startPolling returns at once.
        if (item.isOffline() || gameInfo == null) {
            return;
        }
        mGameInstanceId = gameInfo.gameInstanceId;
        // After a recreation the fragment manager restores the fragment under this tag, so it is
        // looked up first rather than a second one being stacked on top; commitNow adds a new one
        // synchronously.
        mTeamsFragment = (JoinedTeamsFragment) getSupportFragmentManager().findFragmentByTag(TAG_TEAMS);
        if (mTeamsFragment == null) {
            mTeamsFragment = JoinedTeamsFragment.newInstance(gameInfo.gameInstanceId, gameInfo.invitationCode);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mTeamsFragment, TAG_TEAMS).commitNow();
        }
        // The join's reply, the team id, is observed on the main thread, so the fields and the
        // fragment are only touched there.
        mJoin = LfyMaster.getInstance().getGameManager()
                .joinGameInstance(gameInfo.invitationCode, getIntent().getStringExtra(EXTRA_NICK))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(teamId -> {
                    if (getIntent().getBooleanExtra(EXTRA_SOLO, false)) {
                        // A solo player waits for nobody: no polling, the game starts as the start button starts it.
                        mTeamsFragment.requireView().findViewById(R.id.start_game_instance).performClick();
                        return;
                    }
                    // Set before startPolling, which returns while the team id is null.
                    mOwnTeamId = teamId;
                    // Does nothing if the activity is not resumed yet; onResume then starts the
                    // polling.
                    startPolling();
                }, e -> {
                    Log.e(TAG, "join failed: " + e);
                    // After a failed join mOwnTeamId stays null, so polling never starts.
                    NetworkErrorDialog.newInstance(true).show(getSupportFragmentManager(), "network_error_dialog");
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        // Nulling the disposable lets the next startPolling build a fresh interval; its mPoll !=
        // null guard would otherwise block it.
        if (mPoll != null) {
            mPoll.dispose();
            mPoll = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing a join still pending stops its callback from touching the fragment of a
        // destroyed activity.
        if (mJoin != null) {
            mJoin.dispose();
        }
        super.onDestroy();
    }

    /** Polls the team list every POLL_SECONDS while resumed and joined; failed polls are skipped. */
    private void startPolling() {
        // Starts only when joined, not already polling and resumed.
        if (mOwnTeamId == null || mPoll != null || !mResumed) {
            return;
        }
        GameManager gameManager = LfyMaster.getInstance().getGameManager();
        // concatMapMaybe waits for each request before taking the next tick, so replies come in
        // order and a slow request delays the next one instead of overlapping it; a failed request
        // is logged and completes empty, so that tick shows nothing and the interval keeps
        // running.
        mPoll = Observable.interval(0, POLL_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .concatMapMaybe(tick -> gameManager.getTeams(mGameInstanceId)
                        .doOnError(e -> Log.w(TAG, "teams poll failed: " + e))
                        .toMaybe()
                        .onErrorComplete())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showTeams);
    }

    /**
     * The organizer flag compares the own team id with organizer_id, 0 when missing: team 7 with
     * organizer_id 7 gives true, and a reply without organizer_id gives false unless the team id
     * is 0.
     */
    private void showTeams(PListDict reply) {
        PListArray teams = (PListArray) reply.getConfigurationObject("teams");
        mTeamsFragment.refreshTeams(teams, mOwnTeamId == PListUtils.getIntWithDefault(reply, "organizer_id", 0));
    }
}
