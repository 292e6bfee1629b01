/*
 * Shows one item of the indoor guide in a fragment and forwards the fragment's ContentInterface
 * calls to the IndoorGuideActivity from IndoorGuideActivity.getActivity(). onCreate closes the
 * screen at once when that activity or its guide is missing. Otherwise it reuses or adds the
 * fragment tagged "frag_content", sets the titles, pushes the challenge status for region content
 * and subscribes to NewChallengeStatusEvent until onDestroy disposes the subscription. With
 * BuildConfig.IMMERSIVE_MODE on KitKat and later, ImmersiveHandler hides the system bars on focus
 * and again three seconds after they reappear. Going up asks for confirmation while the challenge
 * is unfinished.
 */
package com.cynovik.museum;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

/**
 * The same object serves as the fragment's host and as the event bus consumer. Most interface
 * methods return null, 0 or false, or do nothing, when mActivity is null.
 */
public class IndoorContentActivity extends BaseNavUpActivity
        implements IndoorContentFrag.ContentInterface, Consumer<IndoorContentActivity.NewChallengeStatusEvent> {
    private static final String TAG =  IndoorContentActivity.class.getName();

    /**
     * Carries a status to accept, which passes it on to the attached fragment.
     */
    public static final class NewChallengeStatusEvent {
        final NewChallengeStatus status;

        public NewChallengeStatusEvent(NewChallengeStatus status) {
            this.status = status;
        }
    }

    /**
     * onCreate reads the index back from "content_index" and gets -1 when the extra is absent.
     */
    public static void openContent(Activity act, int reqCode, int index) {
        act.startActivityForResult(new Intent(act, IndoorContentActivity.class)
                .putExtra("content_index", index), reqCode);
    }

    /**
     * May be null, or may lack a guide, in which case onCreate finishes the screen. The null
     * checks in the forwarding methods cover that path.
     */
    private IndoorGuideActivity mActivity;
    private IndoorContentFrag mContentFrag;
    private Disposable mSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Looked up before super.onCreate so the screen can bail out before building any UI.
        mActivity = IndoorGuideActivity.getActivity();
        if (mActivity == null || mActivity.getGuide() == null) {
            navUp();
            finish();
            // super.onCreate is still required on the early exit, because Android throws
            // SuperNotCalledException when an Activity's onCreate skips it.
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);

        // The container gets R.id.fragment_container so the transaction below and fragment
        // restoration can both find it.
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.fragment_container);
        setContentView(root);

        getSupportActionBar().setHomeActionContentDescription(R.string.btn_back_to_indoor_tour);

        int index = getIntent().getIntExtra("content_index", -1);
        // A re-created screen reuses the content fragment that the fragment manager restored.
        mContentFrag = (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");
        boolean restored = mContentFrag != null;
        if (!restored) {
            mContentFrag = IndoorContentFrag.newInstance(index, true);
        }

        // Runs for restored fragments too, so the title and challenge status are refreshed on
        // every creation.
        Content content = mActivity.getContent(index);
        setTitle(content.getTitle());
        getSupportActionBar().setTitle(mActivity.isGame() ? R.string.treasure : R.string.discovery);

        // Only IndoorRegion content carries a challenge status. A new fragment receives it before
        // the transaction adds it.
        if (content instanceof IndoorRegion) {
            NewChallengeStatus status = mActivity.getChallengeStatus((IndoorRegion) content);
            mContentFrag.updateTreasureStatus(status);
        }

        // Adding only when nothing was restored keeps a second fragment from being stacked over
        // the restored one.
        if (!restored) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, mContentFrag, "frag_content");
            transaction.commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                BuildConfig.IMMERSIVE_MODE) {

            // mHandler is created only under these conditions. enterImmersiveMode dereferences it,
            // so each caller repeats the same SDK and build flag checks.
            mHandler = new ImmersiveHandler(this);

            Window window = this.getWindow();
            View decorView = window.getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Re-enter immersive mode a while after the system bars were shown
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        enterImmersiveMode(3000);
                }
            });
        }

        // observeOn moves delivery to the main thread, so accept can touch the fragment.
        // subscribe(this) routes events to accept.
        mSubscriber = EventBus.getInstance().subscribeFor(NewChallengeStatusEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers the early-exit path, where no subscription was made. Disposing
        // stops events after destruction.
        if (mSubscriber != null) {
            mSubscriber.dispose();
            mSubscriber = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus the bars are hidden at once, with no delay.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                BuildConfig.IMMERSIVE_MODE) {
            enterImmersiveMode(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On the early-exit path no menu is inflated.
        if (mActivity == null || mActivity.getGuide() == null)
            return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_indoor_content, menu);

        boolean hasWayFinding = mActivity.getGuide().hasWayFinding();
        if (!hasWayFinding)
            menu.findItem(R.id.action_wayfinding).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_wayfinding) {
            // On OK, a ShowWayFindingEvent is posted on the bus and the screen navigates up.
            // Cancel only closes the dialog. The callbacks return null because they must return a
            // value.
            MaterialDialog dlg = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dlg.title(R.string.dialog_title_way_finding, null);
            dlg.positiveButton(R.string.ok, null, (dialog) -> {
                EventBus.getInstance().post(new ShowWayFindingEvent());
                navUp();
                return null;
            });
            dlg.negativeButton(R.string.cancel, null, null);
            dlg.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static class ImmersiveHandler extends Handler {
        /**
         * Computed once when the class loads. Below KitKat the immersive bit becomes 0 and only
         * the fullscreen and hide-navigation flags remain.
         */
        private static final int IMMERSIVE_FLAGS =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        View.SYSTEM_UI_FLAG_IMMERSIVE : 0) |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        private WeakReference<IndoorContentActivity> mActivity;

        public ImmersiveHandler(IndoorContentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        private void enterImmersiveMode(Activity activity) {
            View view = activity.getWindow().getDecorView();
            view.setSystemUiVisibility(IMMERSIVE_FLAGS);
        }

        @Override
        public void handleMessage(Message msg) {
            IndoorContentActivity activity = mActivity.get();
            // If the activity was already collected, the message is dropped.
            if (activity == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    msg.what == MSG_ENTER_IMMERSIVE) {
                enterImmersiveMode(activity);
            }
        }
    }

    private ImmersiveHandler mHandler;

    /**
     * The message code shared by enterImmersiveMode and handleMessage.
     */
    static final int MSG_ENTER_IMMERSIVE = 100;

    private void enterImmersiveMode(long delay) {
        // Removing pending messages first keeps at most one queued. For example, if the bars are
        // shown twice within three seconds, only the last three-second timer fires.
        mHandler.removeMessages(MSG_ENTER_IMMERSIVE);
        if (delay != 0) {
            mHandler.sendEmptyMessageDelayed(MSG_ENTER_IMMERSIVE, delay);
        } else {
            // A zero delay still goes through the message queue, so it runs after the current
            // callback returns.
            mHandler.sendEmptyMessage(MSG_ENTER_IMMERSIVE);
        }
    }

    @Override
    public void accept(NewChallengeStatusEvent event) throws Exception {
        // Looks the fragment up by tag rather than using mContentFrag. A missing fragment means
        // the event is ignored.
        IndoorContentFrag frag = (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");
        if (frag != null) {
            frag.updateTreasureStatus(event.status);
        }
    }

    @Override
    protected void navUpInternal() {
        IndoorContentFrag frag = (IndoorContentFrag) getSupportFragmentManager().findFragmentByTag("frag_content");
        // While the challenge is unfinished, up is replaced by a dialog. Its only button opens the
        // challenge, and dismissing it keeps the user on this screen.
        if (frag != null && !frag.isChallengeFinished()) {
            MaterialDialog dlg = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
            dlg.message(R.string.dialog_message_exit_challenge, null, null);
            dlg.positiveButton(R.string.challenge_status_unfinished, null, (d) -> {
                onChallengeClicked();
                return null;
            });
            dlg.show();
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above IndoorGuideActivity in the task
        // when it returns to it.
        NavUtils.navigateUpTo(this,
                new Intent(this, IndoorGuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public Content getContent(int index) {
        return mActivity != null? mActivity.getContent(index) : null;
    }

    @Override
    public int getContentCount() {
        return mActivity != null? mActivity.getContentCount() : 0;
    }

    @Override
    public boolean showPreviousNextButtons() {
        return mActivity != null? mActivity.showPreviousNextButtons() : false;
    }

    @Override
    public void onChallengeClicked() {
        if (mActivity != null) {
            mActivity.onChallengeClicked();
        } else {
            navUp();
        }
    }

    @Override
    public boolean shouldToggle(boolean isChecked) {
        // Always false, whatever the checked state.
        return false;
    }

    @Override
    public void activateContent(int index) {
        if (mActivity == null) {
            return;
        }

        Content c = mActivity.getContent(index);
        // The title switches to the requested item before the activation check below.
        this.setTitle(c.getTitle());

        // In games, locked and unfinished content can't be activated
        if (!mActivity.mIsGame || !c.isLocked() || c.isCompleted()) {
            // Activation is refused only when all three hold: a game, locked, and not completed.
            // For example, a locked item in a non-game tour is still activated.
            mActivity.activateContent(index);
            // The challenge status is passed only for IndoorRegion content, and null for other
            // items.
            mContentFrag.setContentIndex(index, false,
                c instanceof IndoorRegion? mActivity.getChallengeStatus((IndoorRegion) c) : null);
        } else {
            // The refused page is dropped, so previous/next work again.
            mContentFrag.setContentIndex(mContentFrag.getContentIndex(), false, null);
        }
    }

    @Override
    public void onMediaPlayed(int contentId) {
        if (mActivity != null) {
            mActivity.onMediaPlayed(contentId);
        }
    }

    @Override
    public String getLocale() {
        return mActivity != null? mActivity.getLocale() : null;
    }

    @Override
    public NewChallengeStatus getChallengeStatus(int contentId) {
        return mActivity != null? mActivity.getChallengeStatus(contentId) : null;
    }

    @Override
    public boolean isGame() {
        return mActivity != null? mActivity.isGame() : false;
    }

    @Override
    public void showScoreboard() {
        if (mActivity != null) {
            mActivity.showScoreboard();
        }
    }

    /**
     * Has no fields; its type alone tells bus subscribers to show way finding.
     */
    public static final class ShowWayFindingEvent {
    }
}
