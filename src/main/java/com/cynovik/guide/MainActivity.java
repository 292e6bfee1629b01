/*
 * Builds the catalog screen from CatalogManager's items, whose list order gives each guide its
 * index. A list position becomes a GuideDetailFrag index, and the fragment turns it back into a
 * guide through getGuide. One GuideDetailCallback per activity instance holds the detail logic,
 * and lifecycle events, results and all nickname dialog calls are forwarded to it unchanged. The
 * catalog view's visibility follows the back stack, and back on an empty stack asks before
 * leaving.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.cynovik.guide.fragment.BrandIntroFrag;
import com.cynovik.guide.fragment.ConfirmExitDialog;
import com.cynovik.guide.fragment.GuideDetailCallback;
import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The catalog: the intro panel and the list of guides. A picked guide's detail replaces the
 * catalog on the back stack.
 */
public class MainActivity extends AppCompatActivity implements GuideDetailFrag.ActivityCallback, NicknameDialog.NicknameCallback {
    /**
     * Same order as the titles in the list, so list positions and indexes here agree.
     */
    private List<LfyCatalogItem> mItems;
    private GuideDetailCallback mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mItems = CatalogManager.getInstance().getItems();
        mCallback = new GuideDetailCallback(this);

        final FragmentManager fm = getSupportFragmentManager();
        // Replaced every time, so a rotation gets the panel mode of the new orientation.
        boolean dualPanel = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape gives the intro the dual panel layout; portrait and any other orientation give
        // the single one.
        fm.beginTransaction().replace(R.id.intro_container, BrandIntroFrag.newInstance(dualPanel)).commit();

        List<String> titles = new ArrayList<>();
        for (LfyCatalogItem item : mItems) {
            titles.add(item.getDefaultLocale().getTitle());
        }
        ListView list = findViewById(R.id.guide_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Each pick adds a back stack entry, so back returns to the catalog.
        list.setOnItemClickListener((parent, view, position, id) -> fm.beginTransaction()
                .replace(R.id.fragment_container, GuideDetailFrag.newInstance(position))
                .addToBackStack(null)
                .commit());

        // The catalog is hidden while a detail is shown on top of it.
        fm.addOnBackStackChangedListener(this::updateCatalog);
        // Sets the starting state, since the listener only fires on changes. For example, after a
        // rotation with a detail restored, the count is 1 and the catalog stays hidden.
        updateCatalog();
    }

    private void updateCatalog() {
        boolean onCatalog = getSupportFragmentManager().getBackStackEntryCount() == 0;
        findViewById(R.id.catalog).setVisibility(onCatalog ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // With no detail open, back shows the exit confirmation instead of closing; otherwise the
        // default handling pops the detail.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            new ConfirmExitDialog().setTitle(R.string.exit_confirm).show(getSupportFragmentManager(), "exit_dialog");
        } else {
            super.onBackPressed();
        }
    }

    /** Makes the language the default (remembered by LfyMaster) and reloads the screen in it. */
    public void setNewLocale(String code) {
        LfyMaster.getInstance().setDefaultLocale(code);
        Locale locale = new Locale(code);
        // This changes the default for the whole process; recreate() then runs onCreate again, so
        // titles and resources are loaded anew.
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCallback.onPause();
    }

    @Override
    protected void onDestroy() {
        mCallback.destroy();
        super.onDestroy();
    }

    @Override
    public GuideDetailFrag getCurrentFrag() {
        // Null when no detail is shown, as on the catalog.
        return (GuideDetailFrag) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public int indexOfGuide(LfyCatalogItem guide) {
        // Matches with equals; returns -1 when the guide is not in the catalog.
        return mItems.indexOf(guide);
    }

    @Override
    public LfyCatalogItem getGuide(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
        return mItems.get(index);
    }

    @Override
    public GuideDetailCallback getCallback() {
        return mCallback;
    }

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean playSolo) {
        mCallback.onEnterNickName(dialog, nickName, email, playSolo);
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        mCallback.onCancel(dialog);
    }

    @Override
    public String getNickName() {
        return mCallback.getNickName();
    }

    @Override
    public String getEmail() {
        return mCallback.getEmail();
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return mCallback.getDisclaimer(dialog);
    }

    @Override
    public boolean shouldAskForEmail() {
        return mCallback.shouldAskForEmail();
    }

    @Override
    public boolean shouldDisableNickname() {
        return mCallback.shouldDisableNickname();
    }

    @Override
    public boolean canPlaySolo() {
        return mCallback.canPlaySolo();
    }
}
