// Stand-in for the Facebook SDK: keeps the application's context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
