/*
 * Each public method wraps a blocking request in a Single built by call, so no request is made
 * until the Single is subscribed and any exception reaches the subscriber as an error. post
 * encodes the name and value pairs as a form, sends them to a path under the game server URL,
 * checks the status code and parses the reply into a PListDict. Reply fields are read through
 * PListUtils, and isSuccess checks status_code for SUCCESS.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cynovik.guide.R;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListParser;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.PListUtils;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Talks to the game server: form-encoded POSTs answered with plist dicts. Every call runs on
 * Schedulers.io(); a non-2xx reply fails with InvalidResponseCodeException.
 */
public class GameManager {
    private final Context mContext;

    public GameManager(Context context) {
        // The application context is kept when there is one, so this manager does not hold on to
        // an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Emits the new instance's invitation code and keeps the instance as the item's GameInfo. */
    public Single<String> createGameInstance(LfyCatalogItem item, String transactionId, String provider) {
        return call(() -> {
            PListDict reply = post("create_game_instance", "game_id", String.valueOf(item.getId()),
                    "transaction_id", transactionId, "provider", provider);
            // A reply without invitation_code gives a null code, which is both emitted and stored
            // in the GameInfo.
            String code = PListUtils.getStringOrNull(reply, "invitation_code");
            GameInstance instance = new GameInstance(code, reply);
            item.setGameInfo(new LfyCatalogItem.GameInfo(code, instance.gameInstanceId, false));
            return code;
        });
    }

    public Single<Boolean> startGameInstance(int gameInstanceId) {
        // Emits true only when status_code is SUCCESS in any letter case; other replies emit false
        // instead of failing.
        return call(() -> isSuccess(post("start", "game_instance_id", String.valueOf(gameInstanceId))));
    }

    /** Emits the user id. */
    public Single<String> loginOrRegister(String nickName, String email) {
        return call(() -> PListUtils.getStringOrNull(post("login", "name", nickName, "email", email), "user_id"));
    }

    /** Emits the team id of teamName in the instance with that invitation code. */
    public Single<Integer> joinGameInstance(String invitationCode, String teamName) {
        return call(() -> {
            PListDict reply = post("join", "invitation_code", invitationCode, "name", teamName);
            // Unlike startGameInstance, a reply without SUCCESS fails the Single with the rejected
            // code.
            if (!isSuccess(reply)) {
                throw new InvalidInvitationCodeException(invitationCode);
            }
            // 0 is the default when the reply lacks team_id.
            return PListUtils.getIntWithDefault(reply, "team_id", 0);
        });
    }

    /** Emits a dict with teams (array of dict{id, name} in join order) and organizer_id. */
    public Single<PListDict> getTeams(int gameInstanceId) {
        return call(() -> post("teams", "game_instance_id", String.valueOf(gameInstanceId)));
    }

    private static <T> Single<T> call(Callable<T> callable) {
        // fromCallable runs the callable once per subscription and turns a thrown exception into
        // onError.
        return Single.fromCallable(callable).subscribeOn(Schedulers.io());
    }

    private static boolean isSuccess(PListDict reply) {
        // StringUtils.equalsIgnoreCase accepts null, so a reply without status_code counts as
        // failure.
        return StringUtils.equalsIgnoreCase("SUCCESS", PListUtils.getStringOrNull(reply, "status_code"));
    }

    /** POSTs the name/value pairs (null values skipped) to path under the base URL. */
    private PListDict post(String path, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        // params alternate name and value, so the count must be even. Only values are URL-encoded;
        // pairs with a null value are left out. Example: "name", "Ann Lee", "email", null gives
        // name=Ann+Lee.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        }
        String base = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("game_server_url", mContext.getString(R.string.game_server_url));
        // removeEnd makes a base with or without a trailing slash produce one slash before the
        // path: a base ending in /api/ and path login join as /api/login.
        HttpURLConnection connection = (HttpURLConnection) new URL(StringUtils.removeEnd(base, "/") + "/" + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 200 to 299 pass; a redirect or error code fails with that code.
            if (code / 100 != 2) {
                throw new InvalidResponseCodeException(code);
            }
            try (InputStream in = connection.getInputStream()) {
                // Throws ClassCastException when the root value is not a dict, and returns null
                // for an empty plist.
                return (PListDict) PListParser.parse(in);
            }
        } finally {
            // Runs on every path, including a failed status code or parse.
            connection.disconnect();
        }
    }
}
