// Stand-in for the Facebook SDK: answers the profile and friends requests
// from the signed-in account of the current AccessToken instead of from Facebook's servers.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** Gets the account, or null with an error response, and the fields asked for. */
    private interface Answer {
        void answer(JSONObject account, String fields, GraphResponse response) throws JSONException;
    }

    private final AccessToken accessToken;
    private final Answer answer;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, Answer answer) {
        this.accessToken = accessToken;
        this.answer = answer;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, (account, fields, response) ->
                callback.onCompleted(account == null ? null : pick(account, fields), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, (account, fields, response) -> {
            JSONArray friends = null;
            if (account != null) {
                friends = new JSONArray();
                JSONArray all = account.optJSONArray("friends");
                for (int i = 0; all != null && i < all.length(); i++)
                    friends.put(pick(all.getJSONObject(i), fields));
            }
            callback.onCompleted(friends, response);
        });
    }

    public Bundle getParameters() {
        return parameters;
    }

    /** Answers later on the main thread; a token that is no longer current answers with an error. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean current = accessToken != null && accessToken == AccessToken.getCurrentAccessToken();
            try {
                answer.answer(current ? accessToken.account : null, parameters.getString("fields"),
                        new GraphResponse(current ? null : new FacebookException("access token is not current")));
            } catch (JSONException e) {
                throw new FacebookException(e.toString());
            }
        });
    }

    /** The fields of from that the comma-separated list names. */
    private static JSONObject pick(JSONObject from, String fields) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String field : fields.split(","))
            if (from.has(field)) picked.put(field, from.get(field));
        return picked;
    }
}
