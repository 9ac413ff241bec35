/*
 * Drives the plug-in layer and the web view dialog by hand under Robolectric, reading its inputs
 * from system properties and printing what happens instead of asserting it. plugin() sends one
 * engine command through PluginUtils, drains the main looper so posted results reach the printing
 * listener, then prints the screen the command started and can answer it. dialog() shows a
 * WebViewDialog, feeds its client a page start for the loaded URL and can click one of its
 * buttons.
 */
package com.velverel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.o4games.android.zombiechaos.R;
import com.velverel.lib.WebViewDialog;
import com.velverel.plugin.MainActivity;
import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): starts the launcher Activity and plays the engine's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * setup() runs MainActivity.onCreate, which resets PluginUtils to this activity and adds the
     * plug-in, so sendCommand below has a target.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Sends -Dfunc with -Dparams, prints the results and the screen shown, and answers it with -Danswer. */
    @Test
    public void plugin() throws Exception {
        // Sends android.util.Log output, such as the AppEventsLogger lines, to the console next to
        // the printed results.
        ShadowLog.stream = System.out;
        PluginUtils.getInstance().setListener(new PluginUtils.PluginResultListener() {
            public void onPluginResult(int requestCode, int status, String data) {
                System.out.println("result: request " + requestCode + ", status " + status + ", data " + data);
            }
        });
        // With the default func 4, only a plug-in whose mask has bit 1 << 4 = 16 gets the command;
        // if none has it, no result prints, and a non-numeric -Dfunc throws here.
        PluginUtils.getInstance().sendCommand(1, Integer.parseInt(System.getProperty("func", "4")),
                new JSONObject(System.getProperty("params", "{}")));
        // onPluginResultAsync posts results to the main looper, so they print only once it is
        // idled.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        String answer = System.getProperty("answer");
        // A command that started no screen leaves nothing to print or answer.
        if (screen == null) return;
        System.out.println("screen: " + screen.intent.getAction() + " " + screen.intent.getExtras());
        if (answer == null) return;
        // an account JSON (or {} for a share) signs in or shares, "cancel" cancels, any other text is an error
        Intent data = answer.startsWith("{") ? new Intent().putExtra("account", answer)
                : answer.equals("cancel") ? new Intent() : new Intent().putExtra("error", answer);
        // Only a JSON answer gets RESULT_OK; "cancel" sends an empty intent that CallbackManager
        // turns into onCancel, while other text sets an error extra, which CallbackManager checks
        // before the result code.
        shadowOf(activity).receiveResult(screen.intent, answer.startsWith("{") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // Idles again so results posted after the answer, including a queued profile request's,
        // are printed.
        shadowOf(getMainLooper()).idle();
    }

    /** Opens -Durl; the delegate claims URLs that start with -Dredirect; -Dpress=back or close presses that button. */
    @Test
    public void dialog() {
        final String redirect = System.getProperty("redirect", "app:");
        WebViewDialog dialog = new WebViewDialog(activity, System.getProperty("url", "https://example.com/a/b"),
                new WebViewDialog.WebViewDialogDelegate() {
                    public boolean checkRedirectUrl(String url) {
                        System.out.println("checkRedirectUrl " + url + ": " + url.startsWith(redirect));
                        return url.startsWith(redirect);
                    }

                    public void closeWebView() {
                        System.out.println("closeWebView");
                    }
                }, Boolean.parseBoolean(System.getProperty("closable", "true")));
        dialog.show();
        WebView webView = dialog.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("loaded " + url);
        // Loading in the shadow WebView fires no client callbacks, so the page start that runs the
        // redirect check is fired here by hand.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        String press = System.getProperty("press");
        // Any press value other than back clicks the close button.
        if (press != null) dialog.findViewById(press.equals("back") ? R.id.back : R.id.close).performClick();
        System.out.println("dialog showing: " + dialog.isShowing());
    }
}
