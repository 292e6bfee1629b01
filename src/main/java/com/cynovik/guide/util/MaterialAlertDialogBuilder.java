package com.cynovik.guide.util;

import android.content.Context;

/**
 * The app's alert dialog builder, using the app theme's Material dialog style.
 */
public class MaterialAlertDialogBuilder extends com.google.android.material.dialog.MaterialAlertDialogBuilder {

    public MaterialAlertDialogBuilder(Context context) {
        super(context);
    }
}
