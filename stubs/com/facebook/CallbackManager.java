// Stand-in for the Facebook SDK: hands the answers of the stand-in's screens, by activity request
// code, to the callbacks registered for them.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {
    private final Map<Integer, BiConsumer<Integer, Intent>> callbacks = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * An answer with an "error" extra calls onError; RESULT_OK calls onSuccess with what success
     * makes of the answer (a FacebookException it throws calls onError); any other answer calls
     * onCancel. A null intent calls onCancel only when cancelOnNull, else it is left unanswered.
     */
    public <R> void register(int requestCode, FacebookCallback<R> callback, Function<Intent, R> success, boolean cancelOnNull) {
        callbacks.put(requestCode, (resultCode, data) -> {
            if (data == null) {
                if (cancelOnNull) callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK) {
                R result;
                try {
                    result = success.apply(data);
                } catch (FacebookException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result);
            } else {
                callback.onCancel();
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> callback = callbacks.get(requestCode);
        if (callback != null) callback.accept(resultCode, data);
        return callback != null;
    }
}
