/*
 * Loads one indoor guide from the catalog item id and locale code in the intent, then serves an
 * IndoorContentFrag through the ContentInterface callbacks. onCreate restores the active index and
 * the regions' completion flags from saved state, recomputes the locks from them, and either
 * reuses the player retained over a configuration change or creates one and starts the first
 * content's audio and the floor's background audio. The static sActivity lets fragments reach the
 * running instance and its player, and getPlayer also records which screen dialogs and toasts
 * should use. In a game, each completion goes through completeRegion, which unlocks the next
 * region, posts the new status and refreshes the fragment.
 */
package com.cynovik.museum;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;
import com.cynovik.guide.game.AudioPlayer;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.util.LfyResource;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * An indoor guide: its floor (content index -1) and regions (0..), one of them active, shown by an
 * IndoorContentFrag and played by one TourGuideMediaPlayer. In a game each region's challenge must
 * be answered before the next region unlocks.
 */
public class IndoorGuideActivity extends AppCompatActivity implements IndoorContentFrag.ContentInterface {
    private static final String TAG = IndoorGuideActivity.class.getSimpleName();
    private static final String EXTRA_ID = "com.cynovik.guide.id";
    private static final String EXTRA_LOCALE = "com.cynovik.guide.locale";
    private static final String EXTRA_GAME = "com.cynovik.guide.game";
    private static final String EXTRA_NICK_NAME = "com.cynovik.guide.nick_name";
    private static final String STATE_ACTIVE = "active_index";
    private static final String STATE_COMPLETED = "completed";
    private static final int REQUEST_CONTENT = 1;

    /**
     * Set in onCreate only after the guide has loaded. Cleared in onDestroy only while it still
     * points to this instance, so a newer instance that has already registered itself stays
     * reachable.
     */
    private static IndoorGuideActivity sActivity;

    boolean mIsGame;
    private IndoorGuide mGuide;
    private LfyCatalogItem.LocaleResource mLocale;
    private String mNickName;
    /**
     * -1 selects the floor; it changes only in activateContent or when onCreate restores the saved
     * index.
     */
    private int mActiveIndex = -1;
    /**
     * Handed from instance to instance by onRetainCustomNonConfigurationInstance and
     * getLastCustomNonConfigurationInstance, so one player lasts across rotations.
     */
    private TourGuideMediaPlayer mPlayer;
    /**
     * The activity of the content fragment attached last: dialogs show there while it is alive.
     */
    private WeakReference<Activity> mFront;

    /**
     * onCreate reads both extras back; the locale travels as its code and is looked up on the item
     * again there.
     */
    public static Intent startTour(Context context, LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
        return new Intent(context, IndoorGuideActivity.class)
                .putExtra(EXTRA_ID, item.getId())
                .putExtra(EXTRA_LOCALE, locale.getLocaleCode());
    }

    /**
     * The nick name titles the scoreboard; email and solo play are settled before the game starts.
     */
    public static Intent startGame(Context context, LfyCatalogItem item, LfyCatalogItem.LocaleResource locale,
                                   String nickName, String email, boolean playingSolo) {
        // Adds the game flag and the nick name to the tour intent; onCreate reads them into
        // mIsGame and mNickName.
        return startTour(context, item, locale).putExtra(EXTRA_GAME, true).putExtra(EXTRA_NICK_NAME, nickName);
    }

    /**
     * The running guide, or null.
     */
    public static IndoorGuideActivity getActivity() {
        return sActivity;
    }

    /**
     * The running guide's player, or null; the fragment's activity becomes the one dialogs show on.
     */
    public static TourGuideMediaPlayer getPlayer(Fragment fragment) {
        // Null while no guide screen has registered itself, for example before onCreate or after
        // the last one is destroyed.
        if (sActivity == null) {
            return null;
        }
        // Each call replaces the front screen, so the fragment that asked most recently decides
        // where dialogs appear; front() falls back to this activity once that screen is gone or
        // finishing.
        sActivity.mFront = new WeakReference<>(fragment.getActivity());
        return sActivity.mPlayer;
    }

    /**
     * Only ORIENTATION_LANDSCAPE counts, so portrait, square and undefined orientations all give
     * false.
     */
    public static boolean isHorizontal(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mIsGame = intent.getBooleanExtra(EXTRA_GAME, false);
        mNickName = intent.getStringExtra(EXTRA_NICK_NAME);
        // Any failure while finding the item, its locale or the guide folder ends the screen with
        // a toast; the return keeps the rest of onCreate from running with mGuide unset, and
        // sActivity is then never set.
        try {
            LfyCatalogItem item = LfyMaster.getInstance().getCatalogManager().getItem(intent.getIntExtra(EXTRA_ID, -1));
            mLocale = item.getLocale(intent.getStringExtra(EXTRA_LOCALE));
            mGuide = new IndoorGuide(LfyResource.getGuideFolder(item, mLocale));
        } catch (Exception e) {
            Log.e(TAG, "cannot open the indoor guide: " + e);
            Toast.makeText(this, R.string.indoor_guide_load_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        List<IndoorRegion> regions = mGuide.getRegions();
        if (savedInstanceState != null) {
            mActiveIndex = savedInstanceState.getInt(STATE_ACTIVE, -1);
            boolean[] completed = savedInstanceState.getBooleanArray(STATE_COMPLETED);
            // Stops at the shorter of the saved array and the region list, and skips a missing
            // array. Example: 5 saved flags and 3 regions restore only the first 3.
            for (int i = 0; completed != null && i < completed.length && i < regions.size(); i++) {
                regions.get(i).setCompleted(completed[i]);
            }
        }
        // Must follow the restore, because each lock is derived from the previous region's
        // completion flag.
        updateLocks();

        sActivity = this;
        // The player outlives a rotation, so the audio goes on.
        mPlayer = (TourGuideMediaPlayer) getLastCustomNonConfigurationInstance();
        // Audio is started below only for a new player; a retained player is still playing what
        // the last instance left it.
        boolean newPlayer = mPlayer == null;
        if (newPlayer) {
            mPlayer = new TourGuideMediaPlayer(this);
        }
        setContentView(R.layout.activity_indoor_guide);
        setTitle(mGuide.getTitle());

        if (newPlayer) {
            // The fragment plays only contents it changes to, so the first one starts here.
            Content content = getContent(mActiveIndex);
            if (content.getAudioFile() != null) {
                mPlayer.playMedia(content.getAudioFile().getAbsolutePath(), content.autoPlayAudio());
            }
            IndoorFloor floor = mGuide.getFloor();
            // The floor's background track plays in the second player; onDestroy passes null to it
            // when the screen is left for good.
            AudioPlayer.getInstance(this).playAudio(floor.getBackgroundAudio(), true, floor.loopBackgroundAudio(), null);
        }

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Asked only on a fresh start, not after a restore, so a rotation does not ask again; the
        // request goes through IndoorGuideActivityPermissionsDispatcher, whose permission results
        // are forwarded in onRequestPermissionsResult.
        if (savedInstanceState == null && bluetooth != null && !bluetooth.isEnabled()) {
            IndoorGuideActivityPermissionsDispatcher.showBluetoothDialogWithPermissionCheck(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IndoorContentFrag frag = getContentFrag();
        // Regions can be completed while another screen is in front, so the progress is refreshed
        // each time this one resumes.
        if (mIsGame && frag != null) {
            frag.updateGameProgress(getGameProgress());
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The same object onCreate reads back with getLastCustomNonConfigurationInstance.
        return mPlayer;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        List<IndoorRegion> regions = mGuide.getRegions();
        // One flag per region in list order; onCreate maps them back by position.
        boolean[] completed = new boolean[regions.size()];
        for (int i = 0; i < completed.length; i++) {
            completed[i] = regions.get(i).isCompleted();
        }
        outState.putBooleanArray(STATE_COMPLETED, completed);
        outState.putInt(STATE_ACTIVE, mActiveIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sActivity == this) {
            sActivity = null;
        }
        // During a configuration change the player passes to the next instance, so releasing it
        // here would stop the audio; mPlayer is null when loading failed.
        if (mPlayer != null && !isChangingConfigurations()) {
            mPlayer.release();
            AudioPlayer.getInstance(this).playAudio(null, false, false, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IndoorGuideActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Asks to switch Bluetooth on, which locating the visitor needs.
     */
    void showBluetoothDialog() {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.dialog_message_bluetooth_off)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public IndoorGuide getGuide() {
        return mGuide;
    }

    public boolean isGame() {
        return mIsGame;
    }

    @Override
    public String getLocale() {
        return mLocale.getLocaleCode();
    }

    /**
     * Index -1 is the floor, 0.. the regions; null outside.
     */
    @Override
    public Content getContent(int index) {
        List<IndoorRegion> regions = mGuide.getRegions();
        // With 3 regions: -1 gives the floor, 0 to 2 give the regions, and 3 or -2 give null.
        return index == -1 ? mGuide.getFloor() : index >= 0 && index < regions.size() ? regions.get(index) : null;
    }

    @Override
    public int getContentCount() {
        // The extra one is the floor, so 3 regions count 4.
        return mGuide.getRegions().size() + 1;
    }

    @Override
    public boolean showPreviousNextButtons() {
        // True as soon as the guide has at least one region besides the floor.
        return getContentCount() > 1;
    }

    /**
     * Makes the content at index the active one, unless it is locked in a game; the fragment
     * shows the active content either way.
     */
    @Override
    public void activateContent(int index) {
        Content content = getContent(index);
        // A locked, unfinished region in a game only shows a toast and leaves mActiveIndex as it
        // was, as does an index with no content; the fragment below is still told the active
        // index, so it returns to the previous content.
        if (content != null && mIsGame && content.isLocked() && !content.isCompleted()) {
            Toast.makeText(front(), R.string.future_pin_popup_snippet, Toast.LENGTH_SHORT).show();
        } else if (content != null) {
            mActiveIndex = index;
            // A region without a challenge is done once visited.
            if (mIsGame && content instanceof IndoorRegion && ((IndoorRegion) content).getQuestion() == null
                    && !content.isCompleted()) {
                completeRegion((IndoorRegion) content);
            }
        }
        IndoorContentFrag frag = getContentFrag();
        if (frag != null) {
            frag.setContentIndex(mActiveIndex, false, getChallengeStatus(mActiveIndex));
        }
    }

    /**
     * In portrait the content is shown on its own screen.
     */
    @Override
    public boolean shouldToggle(boolean show) {
        // In landscape the fragment shows the content itself, so nothing is opened here.
        if (isHorizontal(getResources().getConfiguration())) {
            return false;
        }
        // Opens the content screen with the current active index, not with a requested one; the
        // result comes back under REQUEST_CONTENT.
        IndoorContentActivity.openContent(this, REQUEST_CONTENT, mActiveIndex);
        return true;
    }

    /**
     * In a game, the end of the active region's audio asks its open challenge.
     */
    @Override
    public void onMediaPlayed(int index) {
        Content content = getContent(index);
        // Only the end of the active content counts, so audio finishing for another index never
        // prompts; completed regions are not asked again.
        if (mIsGame && index == mActiveIndex && content instanceof IndoorRegion && !content.isCompleted()) {
            onChallengeClicked();
        }
    }

    @Override
    public NewChallengeStatus getChallengeStatus(int index) {
        Content content = getContent(index);
        // The floor and indexes with no content have no status.
        return content instanceof IndoorRegion ? getChallengeStatus((IndoorRegion) content) : null;
    }

    /**
     * Null outside a game and for a region without a challenge.
     */
    public NewChallengeStatus getChallengeStatus(IndoorRegion region) {
        // Example: region at index 2, done, in a 4-region game where 2 regions worth 10 and 5
        // points are done gives the finished text, unfinished 0, game not finished, number 3 and
        // score 15.
        if (!mIsGame || region.getQuestion() == null) {
            return null;
        }
        boolean done = region.isCompleted();
        GameProgress progress = getGameProgress();
        return new NewChallengeStatus(getString(done ? R.string.challenge_status_finished : R.string.challenge_status_unfinished),
                done ? 0 : 1, progress.completed == progress.total, mGuide.getRegions().indexOf(region) + 1, progress.score);
    }

    /**
     * Asks the active region's challenge; a right answer (case and outer spaces ignored) completes
     * the region.
     */
    @Override
    public void onChallengeClicked() {
        // Always works on the active content; the guard leaves the floor, regions without a
        // question and tours alone.
        Content content = getContent(mActiveIndex);
        if (!mIsGame || !(content instanceof IndoorRegion) || ((IndoorRegion) content).getQuestion() == null) {
            return;
        }
        IndoorRegion region = (IndoorRegion) content;
        if (region.isCompleted()) {
            Toast.makeText(front(), R.string.challenge_status_finished, Toast.LENGTH_SHORT).show();
            return;
        }
        // Created on the front screen's context so that the field belongs to the screen the dialog
        // appears on.
        EditText answer = new EditText(front());
        answer.setHint(R.string.challenge_answer_hint);
        new MaterialAlertDialogBuilder(front())
                .setTitle(region.getTitle())
                .setMessage(region.getQuestion())
                .setView(answer)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // A region without an answer can never be answered right. Example: " Mona Lisa
                    // " matches "mona lisa".
                    boolean right = region.getAnswer() != null
                            && region.getAnswer().trim().equalsIgnoreCase(answer.getText().toString().trim());
                    if (right) {
                        completeRegion(region);
                    }
                    // The right-answer text is filled with the region's points; a wrong answer
                    // only shows the toast and leaves the region open for another try.
                    Toast.makeText(this, right ? getString(R.string.challenge_answer_right, region.getPoints())
                            : getString(R.string.challenge_answer_wrong), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void showScoreboard() {
        // A summary line of score, completed and total, then one check-marked line per completed
        // region in guide order.
        GameProgress progress = getGameProgress();
        StringBuilder message = new StringBuilder(getString(R.string.scoreboard_summary,
                progress.score, progress.completed, progress.total));
        for (IndoorRegion region : mGuide.getRegions()) {
            if (region.isCompleted()) {
                message.append("\n\u2713 ").append(region.getTitle());
            }
        }
        new MaterialAlertDialogBuilder(front())
                .setTitle(mNickName != null ? mNickName : getString(R.string.scoreboard_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Completion, locks, status, then the fragment: the locks are recomputed before the status so
     * the status already counts this region, and the event and fragment receive the same status
     * object; for a region without a question it is null.
     */
    private void completeRegion(IndoorRegion region) {
        region.setCompleted(true);
        updateLocks();
        NewChallengeStatus status = getChallengeStatus(region);
        EventBus.getInstance().post(new IndoorContentActivity.NewChallengeStatusEvent(status));
        IndoorContentFrag frag = getContentFrag();
        if (frag != null) {
            frag.updateGameProgress(getGameProgress());
            frag.updateTreasureStatus(status);
        }
    }

    /**
     * In a game region 0 is open and each later one stays locked until the one before is completed.
     */
    private void updateLocks() {
        List<IndoorRegion> regions = mGuide.getRegions();
        for (int i = 0; i < regions.size(); i++) {
            // Example: 3 regions with only region 0 completed lock false, false, true; outside a
            // game every region is unlocked.
            regions.get(i).setLocked(mIsGame && i > 0 && !regions.get(i - 1).isCompleted());
        }
    }

    /**
     * Counts the completed regions and sums their points. Example: regions worth 10, 5 and 20 with
     * the first two completed give completed 2, total 3, score 15.
     */
    private GameProgress getGameProgress() {
        int completed = 0;
        int score = 0;
        for (IndoorRegion region : mGuide.getRegions()) {
            if (region.isCompleted()) {
                completed++;
                score += region.getPoints();
            }
        }
        return new GameProgress(completed, mGuide.getRegions().size(), score);
    }

    private IndoorContentFrag getContentFrag() {
        // Null when no fragment with that id is attached, so every caller checks.
        return (IndoorContentFrag) getSupportFragmentManager().findFragmentById(R.id.indoor_content_frag);
    }

    /**
     * The screen in front: the content screen while it is open, else this one.
     */
    private Activity front() {
        // Falls back to this activity when no screen was recorded, when it has been collected, or
        // when it is finishing or destroyed.
        Activity activity = mFront != null ? mFront.get() : null;
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? this : activity;
    }
}
