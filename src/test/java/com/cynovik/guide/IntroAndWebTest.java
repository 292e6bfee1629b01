/*
 * Covers the intro panel, language switching and exit confirmation of MainActivity, and the web
 * page activity. The intro shows a bundled picture in portrait when no intro video file exists,
 * and a playable video with a fullscreen handoff in landscape when one does; the language button
 * switches directly between two locales and opens a picker for more. find walks view trees to
 * reach widgets without ids, idle drains the main looper after clicks that post work, and UpShadow
 * records up-navigation intents so the chosen parent can be checked.
 */
package com.cynovik.guide;

import static com.cynovik.TestContent.catalog;
import static com.cynovik.TestContent.guide;
import static com.cynovik.TestContent.texts;
import static com.cynovik.TestContent.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntroAndWebTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Depth-first, pre-order search: v itself is returned if it matches, otherwise the first match
     * among its descendants, or null when there is none or v is not a group.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singlePanelShowsTheBundledIntroPictureWithoutAnAsset() throws Exception {
        catalog(guide(1, "Walk", "", "en"));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ImageView image = find(a.findViewById(R.id.intro_container), ImageView.class);
        // No intro.mp4 was written in this test, so the image comes from the bundled drawable
        // resource.
        assertEquals(R.drawable.intro_picture, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull("one language: no language button", a.findViewById(R.id.menu_language));
    }

    @Test
    @Config(qualifiers = "land")
    public void dualPanelPlaysTheVideoAndFullscreenReturnsPositionAndPlaying() throws Exception {
        catalog(guide(1, "Walk", "", "en"));
        // The written file is what the dual panel plays, as the URI check shows.
        File file = write("intro.mp4", "video");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View intro = a.findViewById(R.id.intro_container);
        VideoView video = find(intro, VideoView.class);
        ImageView play = find(intro, ImageView.class);
        assertEquals(Uri.fromFile(file).toString(), shadowOf(video).getVideoURIString());
        // Tapping the overlay image starts playback and hides the image.
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        ((MediaController) ReflectionHelpers.getField(video, "mMediaController")).show();
        // The controller is shown through the VideoView's private mMediaController field; the
        // first child of the app's controller view then pauses playback.
        find(intro, com.cynovik.guide.view.MediaController.class).getChildAt(0).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        // Position 1500 is handed to fullscreen, which is expected to start there and play.
        video.seekTo(1500);
        find(intro, Button.class).performClick();
        // Fullscreen is launched for a result, so its position comes back through receiveResult.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FullscreenVideo.class.getName(), started.intent.getComponent().getClassName());
        Activity full = Robolectric.buildActivity(FullscreenVideo.class, started.intent).setup().get();
        VideoView fullVideo = find(full.getWindow().getDecorView(), VideoView.class);
        assertEquals(1500, fullVideo.getCurrentPosition());
        assertTrue(fullVideo.isPlaying());
        // 4200 is the position fullscreen hands back on back press.
        fullVideo.seekTo(4200);
        full.onBackPressed();
        shadowOf(a).receiveResult(started.intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertTrue(video.isPlaying());
        // Seeking to 0 and firing onPrepared stands for the video being prepared again; the
        // returned 4200 must then be restored and playback resumed.
        video.seekTo(0);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        idle();
        assertEquals(4200, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void twoLanguagesButtonSwitchesToTheOtherAndTheChoiceHolds() throws Exception {
        catalog(guide(1, "Walk", "", "en", "de"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView button = c.get().findViewById(R.id.menu_language);
        // With exactly two locales the button names the other one, and a tap switches to it.
        assertEquals("Deutsch", button.getText().toString());
        button.performClick();
        idle();
        assertTrue(texts(c.get().getWindow().getDecorView()).contains("Walk de"));
        assertEquals("English", ((TextView) c.get().findViewById(R.id.menu_language)).getText().toString());
        // Changing the device default locale afterwards does not undo the choice for a fresh
        // activity.
        Locale.setDefault(Locale.US);
        assertTrue(texts(Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView()).contains("Walk de"));
    }

    @Test
    public void moreLanguagesOfferAPickerWithTheCurrentOneChecked() throws Exception {
        catalog(guide(1, "Walk", "", "de", "en", "fr"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.menu_language).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The locales are de, en and fr; the checked row 1 is English, the current one, and row 2
        // picks French.
        assertEquals(1, list.getCheckedItemPosition());
        list.performItemClick(null, 2, 2);
        idle();
        assertTrue(texts(c.get().getWindow().getDecorView()).contains("Walk fr"));
    }

    @Test
    public void backOnTheCatalogAsksBeforeExiting() throws Exception {
        catalog(guide(1, "Walk", "", "en"));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.onBackPressed();
        idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Negative only dismisses the dialog.
        DialogActionExtKt.getActionButton(d, WhichButton.NEGATIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        // A dialog created without arguments must still show the exit text.
        new com.cynovik.guide.fragment.ConfirmExitDialog().show(a.getSupportFragmentManager(), "bare");
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.exit_confirm)));
        ShadowDialog.getLatestDialog().dismiss();
        a.onBackPressed();
        idle();
        d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Positive finishes the activity.
        DialogActionExtKt.getActionButton(d, WhichButton.POSITIVE).performClick();
        assertTrue(a.isFinishing());
    }

    private WebViewActivity web(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webPageTitleUrlOverDataAndPdfThroughTheViewer() {
        // Both a data and a URL extra are set; the URL wins, giving its title and loading the PDF
        // through the online viewer with its address percent-encoded.
        Intent both = WebViewActivity.createWithTitleAndData(ctx, "Data", "<p>Hi</p>", true, false)
                .putExtras(WebViewActivity.createWithTitleAndUrl(ctx, "Leaflet", "https://example.org/a.pdf", true, false));
        WebViewActivity a = web(both);
        assertEquals("Leaflet", a.getTitle().toString());
        assertEquals("https://drive.google.com/viewer?embedded=true&url=https%3A%2F%2Fexample.org%2Fa.pdf",
                shadowOf(find(a.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        a = web(WebViewActivity.createWithTitleAndData(ctx, "Data", "<p>Hi</p>", false, false));
        assertEquals("Data", a.getTitle().toString());
        assertEquals("<p>Hi</p>", shadowOf(find(a.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data);
        // After recreation there is still one fragment, not a second one added on top.
        assertEquals(1, Robolectric.buildActivity(WebViewActivity.class, both).setup().recreate().get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void webBackWalksTheHistoryThenLeaves() {
        WebViewActivity a = web(WebViewActivity.createWithTitleAndUrl(ctx, "T", "https://example.org/1.html", true, false));
        WebView w = find(a.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.org/1.html", shadowOf(w).getLastLoadedUrl());
        // Two history entries let the first back press go back a page instead of leaving.
        shadowOf(w).pushEntryToHistory("https://example.org/1.html");
        shadowOf(w).pushEntryToHistory("https://example.org/2.html");
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // The second press has no page to go back to and finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Replaces Activity.navigateUpTo so up navigation is recorded in the static field rather than
     * performed, returning true as if it succeeded.
     */
    @Implements(Activity.class)
    public static class UpShadow extends ShadowActivity {
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            up = intent;
            return true;
        }
    }

    @Test
    @Config(shadows = UpShadow.class)
    public void upGoesToTheNamedParentElseToMainActivity() {
        Intent intent = WebViewActivity.createWithTitleAndUrl(ctx, "T", "https://example.org/1.html", true, false);
        // The class named in the parent extra is the up target; without the extra it is
        // MainActivity.
        web(new Intent(intent).putExtra("extra_parent_activity_class", TourGuideActivity.class.getName()))
                .onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(TourGuideActivity.class.getName(), UpShadow.up.getComponent().getClassName());
        web(intent).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), UpShadow.up.getComponent().getClassName());
    }
}
