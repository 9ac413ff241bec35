// Stand-in for the Facebook SDK: the share screen is an activity started
// for a result, with the action SHARE and the content's extras; its answer: RESULT_OK shares,
// RESULT_CANCELED with data cancels, an "error" extra fails with its text, a null intent is left
// unanswered.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public static final String SHARE = "com.facebook.share.SHARE";
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;
    private int requestCode;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(ShareContent content) {
        return content.toExtras() != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
        callbackManager.register(requestCode, callback, data -> new Sharer.Result(), false);
    }

    public void show(ShareContent content) {
        Bundle extras = content.toExtras();
        if (extras == null)
            callback.onError(new FacebookException("this content can't be shown"));
        else
            activity.startActivityForResult(new Intent(SHARE).putExtras(extras), requestCode);
    }
}
