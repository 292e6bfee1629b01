/*
 * Keeps all inputs in the argument bundle, so a recreated fragment rebuilds the same screen. The
 * views are built in code as a vertical LinearLayout inside a ScrollView, so the bottom padding is
 * reached only at the end of the scroll.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Shows a content's title, subtitle, image and text, scrolling above a free space at the bottom.
 */
public class ContentFragment extends Fragment {
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_SUBTITLE = "arg_subtitle";
    private static final String ARG_TITLE_COLOR = "arg_title_color";
    private static final String ARG_IMAGE = "arg_image";
    private static final String ARG_PLACEHOLDER = "arg_placeholder";
    private static final String ARG_TEXT = "arg_text";
    private static final String ARG_BOTTOM_PADDING = "arg_bottom_padding";

    /**
     * @param titleColor the title's colour, 0 for the theme's
     * @param placeholderRes drawable shown when image is null, 0 for none
     * @param text body text below the image, may be null
     * @param bottomPadding pixels left free at the bottom (a player bar covers them)
     */
    public static ContentFragment newInstance(String title, String subtitle, int titleColor, File image,
                                              int placeholderRes, String text, int bottomPadding) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putInt(ARG_TITLE_COLOR, titleColor);
        // Stored as a path string; onCreateView decodes the file from it.
        args.putString(ARG_IMAGE, image != null ? image.getAbsolutePath() : null);
        args.putInt(ARG_PLACEHOLDER, placeholderRes);
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_BOTTOM_PADDING, bottomPadding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: density 2.0 gives 32 px on each side. The bottom also gets the extra
        // padding, so with bottomPadding 150 it is 182 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding + args.getInt(ARG_BOTTOM_PADDING));

        TextView title = addText(layout, args.getString(ARG_TITLE), 22);
        // 0 marks the theme's colour, so fully transparent black cannot be asked for.
        if (args.getInt(ARG_TITLE_COLOR) != 0) {
            title.setTextColor(args.getInt(ARG_TITLE_COLOR));
        }
        addText(layout, args.getString(ARG_SUBTITLE), 16);
        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        // An image path wins over the placeholder; if the file cannot be decoded, decodeFile gives
        // null and the image stays empty.
        if (args.getString(ARG_IMAGE) != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(args.getString(ARG_IMAGE)));
        } else if (args.getInt(ARG_PLACEHOLDER) != 0) {
            image.setImageResource(args.getInt(ARG_PLACEHOLDER));
        }
        layout.addView(image);
        addText(layout, args.getString(ARG_TEXT), 16);

        ScrollView scrollView = new ScrollView(context);
        // The layout is the scroll view's only child, as ScrollView allows just one.
        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Null text hides the view with GONE, so it takes no space, while an empty string stays
     * visible. The size is in sp, the TextView default unit.
     */
    private static TextView addText(LinearLayout layout, String text, int sizeSp) {
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        layout.addView(view);
        return view;
    }
}
