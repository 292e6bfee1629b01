package com.cynovik.guide.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's game settings, kept in SharedPreferences. Team details are keyed by the game's
 * invitation code, or by the guide id as text for offline games. The last team name and email
 * entered are also kept as the player's nick name and email.
 */
public class Settings {
    private static final String KEY_TEAM_NAME = "team_name_";
    private static final String KEY_TEAM_EMAIL = "team_email_";
    private static final String KEY_GAME_TEAM = "game_team_";
    private static final String KEY_NICK_NAME = "nick_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_ID = "user_id";
    private static Settings sInstance;

    private final SharedPreferences mPrefs;

    private Settings(Context context) {
        mPrefs = context.getSharedPreferences("game_settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sInstance = new Settings(context.getApplicationContext());
    }

    public static Settings getInstance() {
        return sInstance;
    }

    public String getTeamNameForCode(String code) {
        return mPrefs.getString(KEY_TEAM_NAME + code, null);
    }

    public void setTeamNameForCode(String code, String name) {
        mPrefs.edit().putString(KEY_TEAM_NAME + code, name).putString(KEY_NICK_NAME, name).apply();
    }

    /** For offline games: stored under the guide id as text. */
    public void setTeamNameForCode(int guideId, String name) {
        setTeamNameForCode(String.valueOf(guideId), name);
    }

    public String getTeamEmailForCode(String code) {
        return mPrefs.getString(KEY_TEAM_EMAIL + code, null);
    }

    public void setTeamEmailForCode(String code, String email) {
        mPrefs.edit().putString(KEY_TEAM_EMAIL + code, email).putString(KEY_EMAIL, email).apply();
    }

    public String getNickName() {
        return mPrefs.getString(KEY_NICK_NAME, null);
    }

    public String getEmail() {
        return mPrefs.getString(KEY_EMAIL, null);
    }

    public String getUserId() {
        return mPrefs.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        mPrefs.edit().putString(KEY_USER_ID, userId).apply();
    }

    public void clearTeamNameForGame(String code) {
        mPrefs.edit().remove(KEY_TEAM_NAME + code).apply();
    }

    public void clearEmailForGame(String code) {
        mPrefs.edit().remove(KEY_TEAM_EMAIL + code).apply();
    }

    /** Forgets the team this player joined in that game. */
    public void clearGameTeam(String code) {
        mPrefs.edit().remove(KEY_GAME_TEAM + code).apply();
    }

    /** Clears the game's stored progress: the SharedPreferences file "game_process_" + game id. */
    public static void clearGameProcess(Context context, String gameId) {
        context.getSharedPreferences("game_process_" + gameId, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
