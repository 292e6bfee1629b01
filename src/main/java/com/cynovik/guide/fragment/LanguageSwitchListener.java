/*
 * Handles a choice in BrandIntroFrag's language dialog: it closes the dialog and passes the locale
 * code of the chosen pair, found by its index in the shown list, to the host MainActivity.
 */
package com.cynovik.guide.fragment;

import android.content.DialogInterface;

import androidx.core.util.Pair;

import com.cynovik.guide.MainActivity;

import java.util.List;

class LanguageSwitchListener implements DialogInterface.OnClickListener {
    final BrandIntroFrag frag;
    final List<Pair<String, String>> languages;

    LanguageSwitchListener(BrandIntroFrag frag, List<Pair<String, String>> languages) {
        this.frag = frag;
        this.languages = languages;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ((MainActivity)frag.requireActivity()).setNewLocale(languages.get(which).first);
    }
}
