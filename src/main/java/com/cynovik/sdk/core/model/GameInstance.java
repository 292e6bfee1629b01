/*
 * Immutable, serializable record of a game instance, built from a server response given either as
 * a JSON object or as a property-list dictionary. Both constructors first require status_code to
 * equal SUCCESS, ignoring case, and throw InvalidInvitationCodeException carrying the invitation
 * code otherwise. They then copy the same keys into public final fields.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GameInstance implements Serializable {
    private static final long serialVersionUID = -5676107061885732738L;
    public final String invitationCode;
    public final String gameId;
    public final int gameInstanceId;
    public final int gameRevision;
    public final String gameStatus;
    public final String welcomeMessage;
    public final boolean isTest;

    /**
     * The opt getters never throw, so missing keys become an empty string, 0 or false.
     */
    public GameInstance(String invitationCode, JSONObject jsonObject) throws InvalidInvitationCodeException {
        // StringUtils.equalsIgnoreCase returns false for null, so a response without status_code
        // is rejected like a failed one.
        if (!StringUtils.equalsIgnoreCase("SUCCESS", jsonObject.optString("status_code"))) {
            throw new InvalidInvitationCodeException(invitationCode);
        }
        this.invitationCode = invitationCode;
        this.gameId = jsonObject.optString("game_id");
        this.gameInstanceId = jsonObject.optInt("game_instance_id");
        this.gameRevision = jsonObject.optInt("game_revision");
        this.gameStatus = jsonObject.optString("game_status");
        this.welcomeMessage = jsonObject.optString("welcome_message");
        this.isTest = jsonObject.optBoolean("is_test", false);
    }

    /**
     * Unlike the JSON path, the dictionary path has no numeric fallback for the ids.
     */
    public GameInstance(String invitationCode, PListDict dict) throws InvalidInvitationCodeException {
        if (!StringUtils.equalsIgnoreCase("SUCCESS", PListUtils.getStringOrNull(dict, "status_code"))) {
            throw new InvalidInvitationCodeException(invitationCode);
        }
        this.invitationCode = invitationCode;
        this.gameId = PListUtils.getStringOrNull(dict, "game_id");
        // Integer.parseInt throws NumberFormatException when the value is null or not a decimal
        // integer, so both ids must be present here.
        this.gameInstanceId = Integer.parseInt(PListUtils.getStringOrNull(dict, "game_instance_id"));
        this.gameRevision = Integer.parseInt(PListUtils.getStringOrNull(dict, "game_revision"));
        this.gameStatus = PListUtils.getStringOrNull(dict, "game_status");
        this.welcomeMessage = PListUtils.getStringOrNull(dict, "welcome_message");
        // is_test defaults to false in both constructors.
        this.isTest = PListUtils.getBooleanWithDefault(dict, "is_test", false);
    }
}
