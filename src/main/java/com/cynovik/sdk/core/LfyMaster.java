/*
 * init creates the single instance with the application context, and getInstance returns null
 * until then. The instance keeps the chosen default locale in its own preferences file and owns
 * the marker, download, payment and game managers. LfyDownloadManager treats a guide as installed
 * when its folder holds guide.plist, compares that file's revision with the catalog's, and tracks
 * running downloads in a map keyed by the guide folder's path, which getDownloadStatus reads.
 * LfyPaymentManager keeps receipts in a separate preferences file keyed by item id, which
 * isGuideBought and getReceiptForProduct read. Both inner classes are non-static and use the outer
 * context.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cynovik.guide.R;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.util.EventBus;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListParser;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.stub.billing.PaymentProvider;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Entry point of the SDK: holds the app context and the managers. Call init from
 * Application.onCreate before anything else uses it.
 */
public class LfyMaster {
    private static final String KEY_DEFAULT_LOCALE = "default_locale";
    /**
     * Null until init; calling init again replaces the instance and its managers.
     */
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
        // The application context is stored so the instance does not hold an activity.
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
        // The device language, such as "en", is returned but not stored until setDefaultLocale is
        // called.
        return mPrefs.getString(KEY_DEFAULT_LOCALE, Locale.getDefault().getLanguage());
    }

    public void setDefaultLocale(String localeCode) {
        // apply writes to disk in the background; getDefaultLocale sees the new value at once.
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
     * Answers from the guide folders on disk and the catalog's revisions, and downloads guides.
     */
    public class LfyDownloadManager {
        /**
         * Written on the io thread during downloads and read from other threads, hence
         * ConcurrentHashMap; one entry per guide folder, so each item and locale is tracked
         * separately.
         */
        private final Map<String, DownloadEvent> mDownloads = new ConcurrentHashMap<>();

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
                // A missing revision counts as 0. Example: installed revision 3 against catalog
                // revision 4 gives true; an unreadable file or a root that is not a dict also
                // counts as an upgrade.
                return PListUtils.getIntWithDefault((PListDict) PListParser.parse(plist), "revision", 0) < item.getRevision();
            } catch (IOException | ClassCastException e) {
                e.printStackTrace();
                return true;
            }
        }

        public boolean isDownloadedAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
            return LfyResource.getGuideAudio(item, locale).exists();
        }

        /** The event of a running download of that locale, or null. */
        public DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
            return mDownloads.get(LfyResource.getGuideFolder(item, locale).getPath());
        }

        /**
         * Downloads the locale as a zip from the content server (the default shared preference
         * content_server_url, else the string resource) and unzips it into its guide folder; an older
         * copy is replaced only once the whole guide is there. Each step becomes the download status
         * and is posted on the EventBus; the status is null again before the download ends or fails.
         */
        public Completable download(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
            File folder = LfyResource.getGuideFolder(item, locale);
            String key = folder.getPath();
            // Both temporary paths sit next to the guide folder, so the installed copy is
            // untouched until the swap.
            File zip = new File(key + ".zip");
            File unzipped = new File(key + ".new");
            // Nothing runs until subscribed; doOnSubscribe sets the start status on the
            // subscribing thread before the work begins on the io scheduler.
            return Completable.fromAction(() -> {
                try {
                    String base = PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("content_server_url", mContext.getString(R.string.content_server_url));
                    HttpURLConnection connection = (HttpURLConnection) new URL(StringUtils.removeEnd(base, "/")
                            + "/guides/" + item.getId() + "/" + locale.getLocaleCode()).openConnection();
                    try {
                        // Any status other than 200, including other 2xx codes, fails before a
                        // byte is written.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new InvalidResponseCodeException(connection.getResponseCode());
                        }
                        // Set once the server has answered 200 and before the body is read.
                        setStatus(key, new DownloadEventBaseInfo());
                        try (InputStream in = connection.getInputStream()) {
                            copy(in, zip, key);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    setStatus(key, new DownloadEventUnzipping());
                    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                            if (!entry.isDirectory()) {
                                // Entries are written under the .new folder by their names; copy
                                // creates their parent folders, so directory entries can be
                                // skipped.
                                copy(in, new File(unzipped, entry.getName()), null);
                            }
                        }
                    }
                    // Checked before the old copy is deleted, so an archive without guide.plist
                    // leaves the installed guide in place.
                    if (!new File(unzipped, "guide.plist").exists()) {
                        throw new ZipException("no guide.plist in the download of " + key);
                    }
                    delete(folder);
                    if (!unzipped.renameTo(folder)) {
                        throw new IOException("cannot install " + key);
                    }
                } finally {
                    // Runs on success and failure alike, removing the temporary files and the
                    // status entry, so getDownloadStatus returns null again afterwards.
                    delete(zip);
                    delete(unzipped);
                    mDownloads.remove(key);
                }
            }).subscribeOn(Schedulers.io()).doOnSubscribe(d -> setStatus(key, new DownloadEventStart()));
        }

        private void setStatus(String key, DownloadEvent event) {
            // The map is updated before the event is posted, so a subscriber that asks
            // getDownloadStatus sees the new stage.
            mDownloads.put(key, event);
            EventBus.getInstance().post(event);
        }

        /** Copies in to the file; with a key, each chunk is posted as that download's progress. */
        private void copy(InputStream in, File to, String key) throws IOException {
            to.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // With a key, a fresh progress event is posted after every read, up to 8192 bytes
                // each.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    if (key != null) {
                        setStatus(key, new DownloadEventProgress());
                    }
                }
            }
        }

        private void delete(File file) {
            // listFiles returns null for a plain file or a missing path, so those go straight to
            // the single delete.
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                delete(children[i]);
            }
            file.delete();
        }
    }

    /**
     * Buys guides through the payment provider and keeps each receipt under the guide's id.
     */
    public class LfyPaymentManager {
        public void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate) {
            String id = String.valueOf(item.getId());
            // A null receipt means the purchase was canceled; the delegate gets the item id as
            // text either way.
            String receipt = PaymentProvider.purchase(id);
            if (receipt == null) {
                delegate.onPaymentCanceled(id);
                return;
            }
            // Stored before the delegate runs, so isGuideBought is already true inside
            // onPaymentSucceeded.
            receipts().edit().putString(id, receipt).apply();
            delegate.onPaymentSucceeded(id, receipt);
        }

        public boolean isGuideBought(LfyCatalogItem item) {
            // Free items count as bought without any receipt.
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
            // A separate file from the lfy_master preferences that hold the default locale.
            return mContext.getSharedPreferences("lfy_receipts", Context.MODE_PRIVATE);
        }
    }

    /**
     * The events carry no fields; a subscriber tells the stages apart by class and asks
     * getDownloadStatus for a particular item and locale.
     */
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
