/*
 * Looks up the catalog item from the id extra (0 when absent) and its locale resource from the
 * locale extra. It then reads the outdoor guide from that locale's folder and shows its title.
 */
package com.cynovik.guide;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.OutdoorGuide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.IOException;

/**
 * An outdoor tour: shows the guide's title and hosts the compass (see activity_tour_guide.xml).
 */
public class TourGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_guide);

        LfyCatalogItem item = CatalogManager.getInstance().getItem(getIntent().getIntExtra("com.cynovik.guide.id", 0));
        LfyCatalogItem.LocaleResource locale = item.getLocale(getIntent().getStringExtra("com.cynovik.guide.locale"));
        try {
            setTitle(new OutdoorGuide(LfyResource.getGuideFolder(item, locale)).getTitle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
