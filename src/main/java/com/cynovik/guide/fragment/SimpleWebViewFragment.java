/*
 * Both factories share one argument bundle layout: newInstance builds the data variant with null
 * HTML and then adds the URL and bottom padding to the same bundle. onCreateView builds the views
 * in code and loads the URL when one was given, otherwise the HTML. canGoBack and goBack let a
 * host step back through the page history.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;

/**
 * A WebView showing a URL or an HTML string, with optional back and forward buttons below it.
 */
public class SimpleWebViewFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_DATA = "data";
    private static final String ARG_ENABLE_BUTTONS = "enable_buttons";
    private static final String ARG_BOTTOM_PADDING = "bottom_padding";

    private WebView mWebView;

    /** bottomPadding (px) keeps the page clear of anything overlaying the bottom. */
    public static SimpleWebViewFragment newInstance(String url, boolean enableButtons, int bottomPadding) {
        SimpleWebViewFragment frag = newInstanceWithData(null, enableButtons);
        // requireArguments() returns the bundle newInstanceWithData just set, so these keys join
        // its data and button flag.
        frag.requireArguments().putString(ARG_URL, url);
        frag.requireArguments().putInt(ARG_BOTTOM_PADDING, bottomPadding);
        return frag;
    }

    public static SimpleWebViewFragment newInstanceWithData(String html, boolean enableButtons) {
        SimpleWebViewFragment frag = new SimpleWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, html);
        args.putBoolean(ARG_ENABLE_BUTTONS, enableButtons);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The data variant never stores a padding, so getInt gives 0 there.
        layout.setPadding(0, 0, 0, args.getInt(ARG_BOTTOM_PADDING));

        mWebView = new WebView(requireContext());
        // Links open inside this view, so the history walks through them.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Height 0 with weight 1 gives the WebView all the height the button row leaves.
        layout.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (args.getBoolean(ARG_ENABLE_BUTTONS)) {
            LinearLayout buttons = new LinearLayout(requireContext());
            addButton(buttons, R.string.web_back, v -> goBack());
            addButton(buttons, R.string.web_forward, v -> {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            });
            layout.addView(buttons);
        }

        // A URL wins over HTML; with neither, the else branch loads null data.
        if (args.getString(ARG_URL) != null) {
            mWebView.loadUrl(args.getString(ARG_URL));
        } else {
            mWebView.loadDataWithBaseURL(null, args.getString(ARG_DATA), "text/html", "UTF-8", null);
        }
        return layout;
    }

    private void addButton(LinearLayout parent, int text, View.OnClickListener listener) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 on each button splits the row evenly, here into two halves.
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so canGoBack() returns false once the view is gone, instead of touching a
        // destroyed WebView.
        mWebView = null;
    }

    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    /**
     * Does nothing when there is no history or no view; the back button also calls it.
     */
    public void goBack() {
        if (canGoBack()) {
            mWebView.goBack();
        }
    }
}
