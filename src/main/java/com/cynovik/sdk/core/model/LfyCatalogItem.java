/*
 * Parses one catalog guide dict into flags, a revision, optional game info and a list of
 * per-language texts, and picks the locale to show. Every scalar key falls back to a default, so a
 * sparse dict still yields an item. Only the game info can be replaced after construction, and
 * equality ignores it, so a stored item stays findable in sets and maps when its game info
 * changes.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One guide of catalog.plist. Items are equal and hash by id alone.
 */
public class LfyCatalogItem {
    /**
     * Defaults to 0 when missing or not a whole number, so several malformed entries compare equal
     * to each other.
     */
    private final int mId;
    private final ItemType mItemType;
    private final boolean mGame;
    private final boolean mOffline;
    private final boolean mLocked;
    private final boolean mFree;
    private final boolean mNeedsLogin;
    private final int mRevision;
    private final List<LocaleResource> mLocales = new ArrayList<>();
    private GameInfo mGameInfo;

    public LfyCatalogItem(PListDict dict) {
        mId = PListUtils.getIntWithDefault(dict, "id", 0);
        // Only the text "indoor", in any case, gives INDOOR; a missing or different type, such as
        // "museum", gives OUTDOOR.
        mItemType = "indoor".equalsIgnoreCase(PListUtils.getStringOrNull(dict, "type")) ? ItemType.INDOOR : ItemType.OUTDOOR;
        mGame = PListUtils.getBooleanWithDefault(dict, "game", false);
        mOffline = PListUtils.getBooleanWithDefault(dict, "offline", false);
        mLocked = PListUtils.getBooleanWithDefault(dict, "locked", false);
        mFree = PListUtils.getBooleanWithDefault(dict, "free", false);
        mNeedsLogin = PListUtils.getBooleanWithDefault(dict, "needs_login", false);
        mRevision = PListUtils.getIntWithDefault(dict, "revision", 0);
        // A game_info that is absent or not a dict leaves mGameInfo null.
        if (dict.getConfigurationObject("game_info") instanceof PListDict) {
            PListDict info = (PListDict) dict.getConfigurationObject("game_info");
            mGameInfo = new GameInfo(PListUtils.getStringOrNull(info, "invitation_code"),
                    PListUtils.getIntWithDefault(info, "game_instance_id", 0),
                    PListUtils.getBooleanWithDefault(info, "just_joined", false));
        }
        // Locales keep plist order, which getDefaultLocale relies on for its fallback. Each
        // element must be a dict, or the cast throws ClassCastException.
        if (dict.getConfigurationObject("locales") instanceof PListArray) {
            PListArray locales = (PListArray) dict.getConfigurationObject("locales");
            for (int i = 0; i < locales.size(); i++) {
                mLocales.add(new LocaleResource(mId, (PListDict) locales.get(i)));
            }
        }
    }

    public int getId() {
        return mId;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public boolean isGame() {
        return mGame;
    }

    /**
     * True only for games whose type is not indoor.
     */
    public boolean isOutdoorGame() {
        return mItemType == ItemType.OUTDOOR && mGame;
    }

    public boolean isOffline() {
        return mOffline;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isFree() {
        return mFree;
    }

    public boolean needsLogin() {
        return mNeedsLogin;
    }

    public int getRevision() {
        return mRevision;
    }

    public GameInfo getGameInfo() {
        return mGameInfo;
    }

    public void setGameInfo(GameInfo gameInfo) {
        mGameInfo = gameInfo;
    }

    /**
     * Returns the live list, so changes made by callers alter this item.
     */
    public List<LocaleResource> getLocales() {
        return mLocales;
    }

    /** Null when the guide has no such locale. */
    public LocaleResource getLocale(String code) {
        // A linear scan that returns the first match, so with duplicate codes the earlier locale
        // wins.
        for (LocaleResource locale : mLocales) {
            if (locale.mCode.equals(code)) {
                return locale;
            }
        }
        return null;
    }

    /** The locale of the app's default language, else the first one (null if none). */
    public LocaleResource getDefaultLocale() {
        LocaleResource locale = getLocale(LfyMaster.getInstance().getDefaultLocale());
        // With locales [de, en] and default "en", the en entry is returned; with default "fr", the
        // de entry; with no locales, null.
        return locale != null || mLocales.isEmpty() ? locale : mLocales.get(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LfyCatalogItem && mId == ((LfyCatalogItem) o).mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    public enum ItemType {
        OUTDOOR, INDOOR
    }

    /** A guide's texts in one language; equal when item id and language code match. */
    public static class LocaleResource {
        private final int mItemId;
        private final String mCode;
        private final String mTitle;
        private final String mLoginDisclaimer;

        /**
         * Built only inside this package. LfyCatalogItem passes its own id, so locales of
         * different guides that share a code are not equal.
         */
        LocaleResource(int itemId, PListDict dict) {
            mItemId = itemId;
            mCode = PListUtils.getStringOrNull(dict, "language_code");
            mTitle = PListUtils.getStringOrNull(dict, "title");
            mLoginDisclaimer = PListUtils.getStringOrNull(dict, "login_disclaimer");
        }

        public String getLocaleCode() {
            return mCode;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getLoginDisclaimer() {
            return mLoginDisclaimer;
        }

        @Override
        public boolean equals(Object o) {
            // Objects.equals lets two resources without a language code compare equal instead of
            // throwing.
            return o instanceof LocaleResource && mItemId == ((LocaleResource) o).mItemId
                    && Objects.equals(mCode, ((LocaleResource) o).mCode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mItemId, mCode);
        }
    }

    /** The game instance this player created or joined. */
    public static class GameInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The fields are public and final, so a changed game state needs a new GameInfo passed to
         * setGameInfo.
         */
        public final String invitationCode;
        public final int gameInstanceId;
        public final boolean justJoined;

        public GameInfo(String invitationCode, int gameInstanceId, boolean justJoined) {
            this.invitationCode = invitationCode;
            this.gameInstanceId = gameInstanceId;
            this.justJoined = justJoined;
        }
    }
}
