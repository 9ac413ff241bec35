// Stand-in for the Facebook SDK: the login screen is an activity started
// for a result, with the action LOGIN and the permissions; its answer: RESULT_OK with an "account"
// extra (a JSON object: id, name, email, picture, friends) signs that account in, RESULT_CANCELED
// cancels, an "error" extra fails with its text.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    public static final String LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xfb;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            try {
                AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject(String.valueOf(data.getStringExtra("account")))));
            } catch (JSONException e) {
                throw new FacebookException("no account: " + e.getMessage());
            }
            return new LoginResult();
        }, true);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent login = new Intent(LOGIN).putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(login, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
