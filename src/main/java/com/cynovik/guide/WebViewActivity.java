/*
 * Shows a titled web page in one SimpleWebViewFragment, loaded either from a URL or from an inline
 * data string, depending on which of the two factory methods built the intent. onCreate reads the
 * extras, may request an overlaid action bar, and places the fragment in a container built in
 * code. A back press walks the page history before leaving the screen. Up navigation goes to a
 * parent class named in an extra, or else to the declared parent.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import com.cynovik.guide.fragment.SimpleWebViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewActivity extends BaseNavUpActivity {
    private static final String EXTRA_TITLE = "WebViewActivity_title";
    private static final String EXTRA_URL = "WebViewActivity_url";
    private static final String EXTRA_DATA = "WebViewActivity_data";
    private static final String EXTRA_ENABLE_BUTTONS = "WebViewActivity_enableButtons";
    private static final String EXTRA_ACTION_BAR_OVERLAY = "WebViewActivity_actionBarOverlay";

    private static final String TAG = "WebViewActivity";
    /**
     * Builds the intent for loading url; onCreate reads enableButtons and actionBarOverlay back
     * with the defaults true and false when they are absent.
     */
    public static Intent createWithTitleAndUrl(Context context, String title, String url, boolean enableButtons, boolean actionBarOverlay) {
        return new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_ENABLE_BUTTONS, enableButtons)
                .putExtra(EXTRA_ACTION_BAR_OVERLAY, actionBarOverlay);
    }

    /**
     * Builds the intent for rendering data as page content; with no URL extra set, onCreate takes
     * the data branch.
     */
    public static Intent createWithTitleAndData(Context context, String title, String data, boolean enableButtons, boolean actionBarOverlay) {
        return new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_ENABLE_BUTTONS, enableButtons)
                .putExtra(EXTRA_ACTION_BAR_OVERLAY, actionBarOverlay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, so the
        // overlay flag is checked first; both the platform request and the support request are
        // made.
        if(getIntent().getBooleanExtra(EXTRA_ACTION_BAR_OVERLAY, false)){
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);

        // The container gets a fixed id so the fragment manager can find it again when restoring
        // and in onBackPressed.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.fragment_container);
        setContentView(layout);

        SimpleWebViewFragment webViewFragment;
        String url = getIntent().getStringExtra(EXTRA_URL);
        if(url != null){
            if (url.endsWith(".pdf")) {
                try {
                    url = "https://drive.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            webViewFragment = SimpleWebViewFragment.newInstance(url, getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS, true), 0);
        } else {
            // Without a URL the data extra is used; it is null when neither factory built the
            // intent.
            webViewFragment = SimpleWebViewFragment.newInstanceWithData(getIntent().getStringExtra(EXTRA_DATA), getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS, true));
        }

        // A re-created screen keeps the fragment that the fragment manager restored.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, webViewFragment);
            transaction.commit();
        }

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
    }

    @Override
    public void onBackPressed() {
        // The page goes back through its own history first, and the screen closes only when there
        // is none.
        SimpleWebViewFragment fragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment != null && fragment.canGoBack()){
            fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void navUpInternal() {
        // An optional extra holds a fully qualified activity class name; if that class cannot be
        // loaded, the stack trace is printed and the parent declared in the manifest is used
        // instead.
        if(getIntent().hasExtra("extra_parent_activity_class")){
            try {
                NavUtils.navigateUpTo(this, new Intent(this, Class.forName(getIntent().getStringExtra("extra_parent_activity_class"))).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
