package com.cynovik.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListParser;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.stub.billing.PaymentProvider;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Entry point of the SDK: holds the app context and the managers. Call init from
 * Application.onCreate before anything else uses it.
 */
public class LfyMaster {
    private static final String KEY_DEFAULT_LOCALE = "default_locale";
    private static LfyMaster sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final MarkerManager mMarkerManager = new MarkerManager();
    private final LfyDownloadManager mDownloadManager = new LfyDownloadManager();
    private final LfyPaymentManager mPaymentManager = new LfyPaymentManager();
    private final GameManager mGameManager;

    private LfyMaster(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("lfy_master", Context.MODE_PRIVATE);
        mGameManager = new GameManager(context);
    }

    public static void init(Context context) {
        sInstance = new LfyMaster(context.getApplicationContext());
    }

    public static LfyMaster getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public CatalogManager getCatalogManager() {
        return CatalogManager.getInstance();
    }

    /** The language chosen in the app, else the device's language. */
    public String getDefaultLocale() {
        return mPrefs.getString(KEY_DEFAULT_LOCALE, Locale.getDefault().getLanguage());
    }

    public void setDefaultLocale(String localeCode) {
        mPrefs.edit().putString(KEY_DEFAULT_LOCALE, localeCode).apply();
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public LfyDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    public LfyPaymentManager getPaymentManager() {
        return mPaymentManager;
    }

    public GameManager getGameManager() {
        return mGameManager;
    }

    /**
     * Answers from the guide folders on disk and the catalog's revisions.
     */
    public class LfyDownloadManager {

        public boolean isDownloadedItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
            return new File(LfyResource.getGuideFolder(item, locale), "guide.plist").exists();
        }

        /** True when the guide is missing or its installed revision is older than the catalog's. */
        public boolean isItemUpgradeAvailable(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
            if (!isDownloadedItem(item, locale)) {
                return true;
            }
            try {
                File plist = new File(LfyResource.getGuideFolder(item, locale), "guide.plist");
                return PListUtils.getIntWithDefault((PListDict) PListParser.parse(plist), "revision", 0) < item.getRevision();
            } catch (IOException | ClassCastException e) {
                e.printStackTrace();
                return true;
            }
        }

        public boolean isDownloadedAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
            return LfyResource.getGuideAudio(item, locale).exists();
        }

        /**
         * The event of a running download, or null. Guides are put on disk before the app runs;
         * this build downloads nothing, so no download is ever running.
         */
        public DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
            return null;
        }
    }

    /**
     * Buys guides through the payment provider and keeps each receipt under the guide's id.
     */
    public class LfyPaymentManager {
        public void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate) {
            String id = String.valueOf(item.getId());
            String receipt = PaymentProvider.purchase(id);
            if (receipt == null) {
                delegate.onPaymentCanceled(id);
                return;
            }
            receipts().edit().putString(id, receipt).apply();
            delegate.onPaymentSucceeded(id, receipt);
        }

        public boolean isGuideBought(LfyCatalogItem item) {
            return item.isFree() || getReceiptForProduct(item) != null;
        }

        /** Null when the guide was never bought. */
        public String getReceiptForProduct(LfyCatalogItem item) {
            return receipts().getString(String.valueOf(item.getId()), null);
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The payment provider answers at once and starts no activity for a result.
        }

        private SharedPreferences receipts() {
            return mContext.getSharedPreferences("lfy_receipts", Context.MODE_PRIVATE);
        }
    }

    public static abstract class DownloadEvent {
    }

    public static class DownloadEventStart extends DownloadEvent {
    }

    public static class DownloadEventUnzipping extends DownloadEvent {
    }

    public static class DownloadEventProgress extends DownloadEvent {
    }

    public static class DownloadEventBaseInfo extends DownloadEvent {
    }
}
