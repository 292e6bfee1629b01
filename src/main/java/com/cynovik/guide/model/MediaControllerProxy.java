package com.cynovik.guide.model;

import android.content.Context;

import com.cynovik.guide.view.MediaController;

/**
 * The controller a VideoView drives; it hands showing and hiding to the custom controller.
 */
public class MediaControllerProxy extends android.widget.MediaController {
    private final MediaController mController;

    public MediaControllerProxy(Context context, MediaController controller) {
        super(context);
        mController = controller;
    }

    @Override
    public void show(int timeout) {
        mController.show();
    }

    @Override
    public void hide() {
        mController.hide();
    }

    @Override
    public boolean isShowing() {
        return mController.isShowing();
    }
}
