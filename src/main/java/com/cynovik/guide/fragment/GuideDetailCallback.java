/*
 * Handles the host activity's side of guide detail pages. It plays downloaded guide audio through
 * one shared MediaPlayer, decides which action a guide's button should offer, and sends purchases,
 * tours and games to the right dialog or activity. Every audio query and every nickname-dialog
 * query is resolved against the fragment the activity reports as current. Games move from
 * startGuide to JoinGameDialog or joinGame, then to NicknameDialog when team details are missing,
 * and finally to startGame, which may log in first and keeps that login's Disposable for
 * destroy(). The owner must forward onPause, onActivityResult and destroy from the matching
 * activity callbacks.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.game.TreasureHuntActivity;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * Payment results come back through the IPaymentResultDelegate methods, and the end of playback
 * comes back through onCompletion, because this object passes itself as both the delegate and the
 * listener.
 */
public class GuideDetailCallback implements GuideDetailFrag.FragCallback, IPaymentResultDelegate, MediaPlayer.OnCompletionListener {
    /**
     * Arguments key under which joinGame stores the locale code for NicknameDialog;
     * getNickNameDialogLocale reads it back, and the nested dialogs use the same "locale" key.
     */
    static final String ARG_GUIDE_LOCALE = "locale";
    private static final String TAG = GuideDetailCallback.class.getName();

    FragmentActivity mActivity;
    LfyMaster.LfyDownloadManager mDownloadManager;
    MediaPlayer mAudioPlayer;
    /**
     * Guide and locale whose file the player last loaded; set only after a successful start in
     * playAudio, and used to decide between resuming and reloading and to route completion.
     */
    LfyCatalogItem mCurrentAudioGuide;
    LfyCatalogItem.LocaleResource mCurrentAudioLocale;
    GuideDetailFrag.ActivityCallback mCallback;
    Intent mIndoorIntent;
    LfyMaster.LfyPaymentManager mPaymentManager;
    /**
     * Set in onSubscribe when a login starts; null until then.
     */
    Disposable mLogin;

    /**
     * The activity must also implement GuideDetailFrag.ActivityCallback, or the cast throws
     * ClassCastException. One MediaPlayer is created here and reused for the lifetime of this
     * object.
     */
    public GuideDetailCallback(FragmentActivity activity) {
        mActivity = activity;
        mCallback = (GuideDetailFrag.ActivityCallback) activity;
        mDownloadManager = LfyMaster.getInstance().getDownloadManager();
        mPaymentManager = LfyMaster.getInstance().getPaymentManager();
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnCompletionListener(this);
    }

    /**
     * Only pauses; the loaded source and position stay, so a later playAudio for the same fragment
     * and locale resumes where it stopped.
     */
    public void onPause() {
        try {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is cleared before release so no completion callback reaches a fragment
     * afterwards; the player must not be used after this call.
     */
    public void destroy() {
        mAudioPlayer.setOnCompletionListener(null);
        mAudioPlayer.release();
        // A login still running must not report to the destroyed activity.
        if (mLogin != null) {
            mLogin.dispose();
        }
    }

    /**
     * The payment manager reports the outcome back through the onPayment methods below.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPaymentManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean playAudio(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale) {
        if (!mDownloadManager.isDownloadedAudio(frag.getGuide(), locale)) {
            return false;
        }

        if (mCallback.getCurrentFrag() == frag && locale.equals(mCurrentAudioLocale)) {
            try {
                mAudioPlayer.start();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // reset puts the player back in the idle state, so setDataSource is allowed whatever the
        // previous state was.
        mAudioPlayer.reset();
        try {
            mAudioPlayer.setDataSource(LfyResource.getGuideAudio(frag.getGuide(), locale).getAbsolutePath());
            // prepare is synchronous and blocks the caller until the file is ready to play.
            mAudioPlayer.prepare();
            mAudioPlayer.start();

            // These are recorded only after start succeeds; on IOException they keep their
            // previous values and the method returns false.
            mCurrentAudioGuide = frag.getGuide();
            mCurrentAudioLocale = locale;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        GuideDetailFrag frag = mCallback.getCurrentFrag();

        // Checking these 2 in case user select another id
        if (frag != null && frag.getGuide() == mCurrentAudioGuide) {
            frag.audioPlayed(mCurrentAudioLocale);
        }
    }

    @Override
    public boolean pauseAudio(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale) {
        if (!isAudioPlaying(frag, locale)) {
            return false;
        }

        try {
            mAudioPlayer.pause();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAudioPlaying(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale) {
        // All three must hold: the fragment is the current one, the locale matches the loaded one,
        // and the player is actually playing.
        return mCallback.getCurrentFrag() == frag && locale.equals(mCurrentAudioLocale) && mAudioPlayer.isPlaying();
    }

    @Override
    public GuideDetailFrag.GuideStatus getGuideStatus(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale) {
        LfyCatalogItem guide = frag.getGuide();
        if (mDownloadManager.isItemUpgradeAvailable(guide, locale)) {
            LfyMaster.DownloadEvent downloadEvent = mDownloadManager.getDownloadStatus(guide, locale);
            // A null event, or one of another type, means no download state to show, so the
            // remaining checks run.
            if (downloadEvent != null) {
                if (downloadEvent instanceof LfyMaster.DownloadEventStart) {
                    return GuideDetailFrag.GuideStatus.STARTING_DOWNLOAD;
                } else if (downloadEvent instanceof LfyMaster.DownloadEventUnzipping) {
                    return GuideDetailFrag.GuideStatus.UNZIPPING;
                } else if (downloadEvent instanceof LfyMaster.DownloadEventProgress || downloadEvent instanceof LfyMaster.DownloadEventBaseInfo) {
                    return GuideDetailFrag.GuideStatus.DOWNLOADING;
                }
            }

            // Checked before the start-game case, so an unpaid online game shows BUY first.
            if (!mPaymentManager.isGuideBought(guide)) {
                return GuideDetailFrag.GuideStatus.BUY;
            }

            // An online outdoor game without game info needs a game instance created before its
            // download state matters.
            if (guide.isOutdoorGame() && !guide.isOffline() && guide.getGameInfo() == null) {
                return GuideDetailFrag.GuideStatus.START_GAME;
            }

            if (mDownloadManager.isDownloadedItem(guide, locale)) {
                return GuideDetailFrag.GuideStatus.UPGRADE_AVAILABLE;
            }

            return GuideDetailFrag.GuideStatus.AVAILABLE;
        }

        if (guide.getItemType() == LfyCatalogItem.ItemType.INDOOR && guide.isGame() && CatalogManager.getInstance().shouldStartGame(guide)) {
            return GuideDetailFrag.GuideStatus.START_GAME;
        }
        return GuideDetailFrag.GuideStatus.DOWNLOADED;
    }

    @Override
    public void buyGuide(LfyCatalogItem guide) {
        // The result arrives asynchronously through this object's onPayment methods.
        mPaymentManager.pay(mActivity, guide, this);
    }

    @Override
    public LfyMaster.LfyDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    @Override
    public void startGame(GuideDetailFrag frag) {
        LfyCatalogItem guide = frag.getGuide();
        if (guide.isGame()) {
            startGame(guide);
        } else {
            throw new RuntimeException("Start game getting a tour instance instead of game or indoor");
        }
    }

    /**
     * Returns the current fragment only while it still shows this guide (by equals), else null;
     * used by async callbacks after the user may have moved to another page.
     */
    private GuideDetailFrag checkCurrentFragIsGuide(LfyCatalogItem guide) {
        GuideDetailFrag currentFrag = mCallback.getCurrentFrag();
        return currentFrag == null || !guide.equals(currentFrag.getGuide()) ? null : currentFrag;
    }

    /**
     * Requests a game instance, using the stored receipt as the transaction id, and observes the
     * result on the main thread so the fragment can be updated. Both the success branch and the
     * error branch record indoor guides with CatalogManager.gameStartedOrLocked.
     */
    void startGame(final LfyCatalogItem guide) {
        String transactionId = LfyMaster.getInstance().getPaymentManager().getReceiptForProduct(guide);
        StringUtils.startsWith(transactionId, "PAY-");
        LfyMaster.getInstance().getGameManager().createGameInstance(guide, transactionId, "paypal_cynovik_live")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String invitationCode) throws Exception {
                        if (guide.getItemType() == LfyCatalogItem.ItemType.INDOOR) {
                            CatalogManager.getInstance().gameStartedOrLocked(guide);
                        }
                        GuideDetailFrag frag = checkCurrentFragIsGuide(guide);
                        if (frag != null) {
                            frag.gameStarted(true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (guide.getItemType() == LfyCatalogItem.ItemType.INDOOR) {
                            CatalogManager.getInstance().gameStartedOrLocked(guide);
                        }
                        GuideDetailFrag frag = checkCurrentFragIsGuide(guide);
                        if (frag != null) {
                            // An HTTP 403 answer is shown as a locked game and is not sent to
                            // Crashlytics; any other error is recorded and reported as a failed
                            // start.
                            if (throwable instanceof InvalidResponseCodeException && ((InvalidResponseCodeException) throwable).code() == HttpURLConnection.HTTP_FORBIDDEN) {
                                frag.gameLocked();
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(throwable);
                                throwable.printStackTrace();
                                frag.gameStarted(false);
                            }
                        }
                    }
                });
    }

    @Override
    public void startGuide(GuideDetailFrag frag, LfyCatalogItem.LocaleResource locale) {
        LfyCatalogItem guide = frag.getGuide();
        switch (guide.getItemType()) {
            case OUTDOOR:
                if (guide.isGame()) {
                    if (guide.isOffline() && Settings.getInstance().getTeamNameForCode(String.valueOf(guide.getId())) == null) {
                        joinGame(guide, locale);
                    } else if (guide.isLocked()) {
                        joinGame(guide, locale);
                    } else {
                        if (guide.getGameInfo() != null && guide.getGameInfo().justJoined) {
                            joinGame(guide, locale);
                        } else {
                            JoinGameDialog.newInstance(mCallback.indexOfGuide(guide), locale).show(mActivity.getSupportFragmentManager(), "join_game_dialog");
                        }
                    }
                } else {
                    //noinspection ConstantConditions
                    SharedPreferences preferences = mActivity.getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                    // Example: guide id 42 with locale code "en" gives "42_en_", so the stop point
                    // is read from "42_en_StopPoint", the same key ContinueTourDialog resets.
                    String baseKey = guide.getId() + "_" + locale.getLocaleCode() + "_";

                    // 0 is both the default and the value written on restart, so it means no saved
                    // progress.
                    if (preferences.getInt(baseKey + "StopPoint", 0) != 0) {
                        ContinueTourDialog.newInstance(mCallback.indexOfGuide(guide), locale).show(mActivity.getSupportFragmentManager(), "continue_dialog");
                    } else {
                        restartTour(guide, locale);
                    }
                }
                break;
            case INDOOR:
                // Indoor guides need API 18 or higher; older devices only get a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (guide.isGame() && guide.getGameInfo() != null) {
                        joinGame(guide, locale);
                    } else {
                        mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, guide, locale));
                    }
                } else {
                    Toast.makeText(mActivity, R.string.indoor_guide_api_level_too_low, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Logs the start event and shows StartTourDialog, which launches TourGuideActivity itself.
     */
    void restartTour(LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale) {
        EventUtil.logTourStarted(mActivity, guide.getId(), EventUtil.GuideType.OUTDOOR);
        StartTourDialog.newInstance(mCallback.indexOfGuide(guide), locale).show(mActivity.getSupportFragmentManager(), "start_tour_dialog");
    }

    /**
     * Online games require game info; without it a warning is logged and nothing happens. Team
     * name and email are keyed by the guide id for offline games and by the invitation code for
     * online ones, and offline games never use an email.
     */
    void joinGame(LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale) {
        LfyCatalogItem.GameInfo gameInfo = guide.getGameInfo();

        if (!guide.isOffline() && gameInfo == null) {
            Log.w(TAG, "joinGame called when gameInfo is null, game: " + guide.getDefaultLocale().getTitle());
            return;
        }

        String name;
        String email;
        if (guide.isOffline()) {
            name = Settings.getInstance().getTeamNameForCode(String.valueOf(guide.getId()));
            email = null;
        } else {
            name = Settings.getInstance().getTeamNameForCode(gameInfo.invitationCode);
            email = Settings.getInstance().getTeamEmailForCode(gameInfo.invitationCode);
        }

        // shouldAskForEmail looks at the current fragment's guide, not at this guide argument.
        // Example: for an online game that needs login, with name "Team A" and a blank email,
        // missingInfo is true.
        boolean missingInfo = StringUtils.isBlank(name) || (shouldAskForEmail() && StringUtils.isBlank(email));
        if (!missingInfo) {
            startGame(guide, locale, name, email, false);
        } else {
            if (!BuildConfig.SHOW_NICK_NAME_DIALOG && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(email)) {
                startGame(guide, locale, name, email, false);
                return;
            }

            // Falls back to the global nickname and email; with the dialog disabled and both
            // non-blank the game starts directly, and otherwise NicknameDialog collects them.
            name = Settings.getInstance().getNickName();
            email = Settings.getInstance().getEmail();
            if (!BuildConfig.SHOW_NICK_NAME_DIALOG && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(email)) {
                startGame(guide, locale, name, email, false);
            } else {
                NicknameDialog dialog = new NicknameDialog();
                // The locale code goes into the arguments so the dialog callbacks
                // (onEnterNickName, onCancel, getDisclaimer) resolve the same locale.
                Bundle bundle = dialog.getArguments() == null ? new Bundle() : dialog.getArguments();
                bundle.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
                dialog.setArguments(bundle);
                dialog.show(mActivity.getSupportFragmentManager(), "nickname_dialog");
            }
        }
    }

    /**
     * A blank nickname returns silently. With LOGIN_BEFORE_GAME and no stored user id, the game
     * launches only after a successful login, whose id is saved so later calls skip the login;
     * outdoor games open TreasureHuntActivity, all others IndoorGuideActivity.
     */
    void startGame(final LfyCatalogItem guide, final LfyCatalogItem.LocaleResource locale, final String nickName, final String email, final boolean playingSolo) {
        if (StringUtils.isBlank(nickName)) {
            return;
        }

        if (BuildConfig.LOGIN_BEFORE_GAME && StringUtils.isBlank(Settings.getInstance().getUserId())) {
            LfyMaster.getInstance().getGameManager().loginOrRegister(nickName, email)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<String>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            // Kept so destroy() can cancel a login still in flight.
                            mLogin = d;
                        }

                        @Override
                        public void onSuccess(@NonNull String userId) {
                            Settings.getInstance().setUserId(userId);
                            if (guide.isOutdoorGame()) {
                                mActivity.startActivity(TreasureHuntActivity.startGame(mActivity, guide, locale, nickName, email, playingSolo));
                            } else {
                                mActivity.startActivity(IndoorGuideActivity.startGame(mActivity, guide, locale, nickName, email, playingSolo));
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // On login failure only the error dialog is shown; no game activity
                            // starts.
                            NetworkErrorDialog.newInstance(false).show(mActivity.getSupportFragmentManager(), "network_error_dialog");
                        }
                    });
        } else {
            if (guide.isOutdoorGame()) {
                mActivity.startActivity(TreasureHuntActivity.startGame(mActivity, guide, locale, nickName, email, playingSolo));
            } else {
                mActivity.startActivity(IndoorGuideActivity.startGame(mActivity, guide, locale, nickName, email, playingSolo));
            }
        }
    }

    /**
     * Falls back to the guide's default locale when the dialog has no locale argument.
     */
    private LfyCatalogItem.LocaleResource getNickNameDialogLocale(NicknameDialog dialog, LfyCatalogItem guide) {
        Bundle bundle = dialog.getArguments();
        return bundle != null && bundle.getString(ARG_GUIDE_LOCALE) != null ? guide.getLocale(bundle.getString(ARG_GUIDE_LOCALE)) : guide.getDefaultLocale();
    }

    @Override
    public String getNickName() {
        return Settings.getInstance().getNickName();
    }

    @Override
    public String getEmail() {
        return Settings.getInstance().getEmail();
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        LfyCatalogItem item = getCurrentGuide();
        if (item == null) {
            return null;
        }
        LfyCatalogItem.LocaleResource locale = getNickNameDialogLocale(dialog, item);
        return locale.getLoginDisclaimer();
    }

    @Override
    public boolean shouldAskForEmail() {
        LfyCatalogItem guide = getCurrentGuide();
        return guide != null && guide.needsLogin();
    }

    @Override
    public boolean shouldDisableNickname() {
        LfyCatalogItem item = getCurrentGuide();
        if (item == null) {
            return false;
        }
        String code = item.isOffline() ? String.valueOf(item.getId()) : item.getGameInfo().invitationCode;
        return StringUtils.isNotBlank(Settings.getInstance().getTeamNameForCode(code));
    }

    @Override
    public boolean canPlaySolo() {
        LfyCatalogItem guide = getCurrentGuide();
        return guide != null && !guide.isOffline();
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        LfyCatalogItem guide = getCurrentGuide();
        if (guide == null) {
            return;
        }
        if (!guide.isOutdoorGame()) {
            mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, guide, getNickNameDialogLocale(dialog, guide)));
        }
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean playingSolo) {
        LfyCatalogItem guide = getCurrentGuide();
        if (guide != null && guide.getGameInfo() != null) {
            Settings.getInstance().setTeamNameForCode(guide.getGameInfo().invitationCode, nickName);
            Settings.getInstance().setTeamEmailForCode(guide.getGameInfo().invitationCode, email);
            startGame(guide, getNickNameDialogLocale(dialog, guide), nickName, email, playingSolo);
        } else if (guide != null && guide.isOffline()) {
            Settings.getInstance().setTeamNameForCode(guide.getId(), nickName);
            startGame(guide, getNickNameDialogLocale(dialog, guide), nickName, null, playingSolo);
        }
    }

    /**
     * Null when no fragment is current.
     */
    private LfyCatalogItem getCurrentGuide() {
        GuideDetailFrag frag = mCallback.getCurrentFrag();
        return frag != null ? frag.getGuide() : null;
    }

    @Override
    public void onPaymentCanceled(String id) {
        Log.i(TAG, "payment cancel");
    }

    @Override
    public void onPaymentFailed(String id, String error) {
        Log.e(TAG, "payment failed " + error);
    }

    @Override
    public void onPaymentSucceeded(String id, String receipt) {
        if (mActivity != null && mCallback != null) {
            GuideDetailFrag frag = mCallback.getCurrentFrag();
            if (frag != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.resetInstall();
                    }
                });
            }
        }
    }

    /**
     * Offers to start the tour with or without GPS. Only the guide index and locale code are
     * stored in the arguments, and the guide is fetched again from the activity in onCreateDialog.
     */
    public static final class StartTourDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX = "index";
        static final String ARG_GUIDE_LOCALE = "locale";

        private LfyCatalogItem.LocaleResource mLocale;
        private LfyCatalogItem mGuide;

        public static StartTourDialog newInstance(int index, LfyCatalogItem.LocaleResource locale) {
            StartTourDialog dialog = new StartTourDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_GUIDE_INDEX, index);
            bundle.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            dialog.setArguments(bundle);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mGuide = ((GuideDetailFrag.ActivityCallback) getActivity()).getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setMessage(R.string.dialog_msg_start_tour)
                    .setPositiveButton(R.string.dialog_btn_use_gps, this)
                    .setNegativeButton(R.string.dialog_btn_no_gps, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both the positive and negative buttons launch the tour, with the GPS extra true only
            // for positive; the neutral button just closes.
            if (which == Dialog.BUTTON_NEGATIVE || which == Dialog.BUTTON_POSITIVE) {
                Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                intent.putExtra("LocaleTourGPS", which == Dialog.BUTTON_POSITIVE);
                startActivity(intent);
            }
        }

        @Override
        public void onDetach() {
            // References are dropped so a detached dialog holds no catalog objects.
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }

    /**
     * Offers a new game or a resume. A new offline game wipes the saved team name, email, team and
     * progress for the guide id, then calls joinGame, which finds no team name and falls back to
     * the profile or NicknameDialog. A new online game is bought if it is not free, or started if
     * it is. Resume calls joinGame with the existing data, and cancel does nothing.
     */
    public static final class JoinGameDialog extends DialogFragment implements DialogInterface.OnClickListener {

        static final String ARG_GUIDE_INDEX = "index";
        static final String ARG_GUIDE_LOCALE = "locale";

        private LfyCatalogItem.LocaleResource mLocale;
        private LfyCatalogItem mGuide;

        static JoinGameDialog newInstance(int index, LfyCatalogItem.LocaleResource locale) {
            JoinGameDialog dialog = new JoinGameDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_GUIDE_INDEX, index);
            bundle.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            dialog.setArguments(bundle);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mGuide = ((GuideDetailFrag.ActivityCallback) getActivity()).getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setMessage(R.string.start_new_or_join_game)
                    .setPositiveButton(R.string.start_new_game, this)
                    .setNeutralButton(R.string.resume_game, this)
                    .setNegativeButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            GuideDetailFrag.ActivityCallback callback = (GuideDetailFrag.ActivityCallback) getActivity();
            LfyCatalogItem.LocaleResource locale = mLocale;
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    if (mGuide.isOffline()) {
                        String guideId = String.valueOf(mGuide.getId());
                        Settings.getInstance().clearTeamNameForGame(guideId);
                        Settings.getInstance().clearEmailForGame(guideId);
                        Settings.getInstance().clearGameTeam(guideId);
                        Settings.clearGameProcess(getActivity(), guideId);

                        callback.getCallback().joinGame(mGuide, locale);
                    } else {
                        // A paid game goes through the payment flow; onPaymentSucceeded then
                        // resets the fragment's install state.
                        if (!mGuide.isFree()) {
                            callback.getCallback().buyGuide(mGuide);
                        } else {
                            callback.getCallback().startGame(mGuide);
                        }
                    }
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    callback.getCallback().joinGame(mGuide, locale);
                    break;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }

    /**
     * Offers to continue or restart an outdoor tour. It uses the enclosing class's
     * ARG_GUIDE_LOCALE, which holds the same "locale" key.
     */
    public static final class ContinueTourDialog extends DialogFragment implements DialogInterface.OnClickListener {

        static final String ARG_GUIDE_INDEX = "index";

        private LfyCatalogItem.LocaleResource mLocale;
        private LfyCatalogItem mGuide;

        public static ContinueTourDialog newInstance(int index, LfyCatalogItem.LocaleResource locale) {
            ContinueTourDialog dialog = new ContinueTourDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_GUIDE_INDEX, index);
            bundle.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            dialog.setArguments(bundle);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mGuide = ((GuideDetailFrag.ActivityCallback) getActivity()).getGuide(getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(getArguments().getString(ARG_GUIDE_LOCALE));
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setPositiveButton(R.string.dialog_continue_tour, this)
                    .setNegativeButton(R.string.dialog_restart_tour, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // Continuing opens TourGuideActivity without the GPS extra; the saved stop
                    // point is left untouched.
                    EventUtil.logTourResumed(getActivity(), mGuide.getId(), EventUtil.GuideType.OUTDOOR);
                    Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                    intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                    intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                    startActivity(intent);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    SharedPreferences preferences = getActivity().getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Writing 0 instead of removing the key matches startGuide's check, which
                    // treats 0 as no progress; the pin usage entry for the same guide and locale
                    // is removed.
                    editor.putInt(mGuide.getId() + "_" + mLocale.getLocaleCode() + "_StopPoint", 0).remove(mGuide.getId() + "_" + mLocale.getLocaleCode() + "_pin_usage").apply();
                    ((GuideDetailFrag.ActivityCallback) getActivity()).getCallback().restartTour(mGuide, mLocale);
                    break;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }
}
