/*
 * Tests the plug-in that MainActivity adds, by sending engine commands through PluginUtils and
 * answering the screens it starts through the activity's result path. The listener records each
 * result as requestCode:status:data; the expected lists show 0 for success, 2 for a cancel or a
 * busy plug-in and 4 for an error carrying the exception's text. Func 1 shares, 3 logs an app
 * event and 4 signs in, asks for friends or signs out, while 2 and 5 reach no plug-in.
 */
package com.velverel.plugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginFacebookTest {
    /**
     * The signed-in account the login screen answers with; its birthday and the friend's email are
     * absent from PROFILE and FRIENDS because GraphRequest.pick keeps only the fields the request
     * names.
     */
    private static final String ACCOUNT = "{\"id\":\"7\",\"name\":\"Ann\",\"email\":\"a@b.c\",\"picture\":\"p\",\"birthday\":\"x\","
            + "\"friends\":[{\"id\":\"8\",\"name\":\"Bo\",\"picture\":\"q\",\"email\":\"e\"}]}";
    private static final String PROFILE = "{\"id\":\"7\",\"name\":\"Ann\",\"email\":\"a@b.c\",\"picture\":\"p\"}";
    private static final String FRIENDS = "[{\"id\":\"8\",\"name\":\"Bo\",\"picture\":\"q\"}]";
    /**
     * FacebookException.toString gives its class name, a colon and the message that executeAsync
     * uses for a token that is no longer current.
     */
    private static final String GRAPH_ERROR = "com.facebook.FacebookException: access token is not current";
    private final List<String> results = new ArrayList<String>();
    private Activity activity;

    @Before
    public void start() {
        // AccessToken's current token is static and outlives a test, so each test starts signed
        // out; building the activity also resets PluginUtils to a new plug-in.
        LoginManager.getInstance().logOut();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginUtils.getInstance().setListener(new PluginUtils.PluginResultListener() {
            public void onPluginResult(int requestCode, int status, String data) {
                results.add(requestCode + ":" + status + ":" + data);
            }
        });
    }

    private void send(int requestCode, int func, String params) throws Exception {
        PluginUtils.getInstance().sendCommand(requestCode, func, new JSONObject(params));
        // Idling delivers the results the plug-in posts and any graph requests already queued.
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the screen started last through the activity and returns that screen. */
    private Intent answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult goes through MainActivity.onActivityResult to every plug-in; if no screen
        // was started, screen is null and this line throws.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    private void logIn(int requestCode, String params) throws Exception {
        send(requestCode, 4, params);
        // The login screen's action confirms a screen was started; the idle after it lets the
        // profile request answer.
        assertEquals(LoginManager.LOGIN, answer(RESULT_OK, new Intent().putExtra("account", ACCOUNT)).getAction());
        idle();
    }

    @Test
    public void createActivatesAppEventsAndReadiesActivityResults() {
        // Entry 0 of the AppEventsLogger log is onCreate's activateApp; a result with an
        // unregistered code and a null intent must pass without error.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg.startsWith("activateApp"));
        PluginUtils.getInstance().onActivityResult(5, RESULT_OK, null);
    }

    @Test
    public void shareLinkAnswersByTheShareScreen() throws Exception {
        String url = "{\"url\":\"https://a.b/c\"}";
        send(1, 1, url);
        assertEquals("https://a.b/c", answer(RESULT_OK, new Intent()).getStringExtra("link"));
        send(2, 1, url);
        answer(RESULT_CANCELED, new Intent());
        send(3, 1, url);
        answer(RESULT_CANCELED, new Intent().putExtra("error", "boom"));
        send(4, 1, url);
        answer(RESULT_CANCELED, null);
        idle();
        // OK answers 0; an empty cancel and a null intent both answer 2; an error extra answers 4
        // with the exception's text, even though its code is RESULT_CANCELED.
        assertEquals(Arrays.asList("1:0:null", "2:2:null", "3:4:com.facebook.FacebookException: boom", "4:2:null"), results);
    }

    @Test
    public void sharePhotoFallsBackToBackUrlWhenThePhotoCantShow() throws Exception {
        File png = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A real 2x2 PNG is written so the photo can be read; a missing file falls back to backUrl
        // as a link, and without backUrl request 3 answers 4 with no screen answered.
        send(1, 1, "{\"image\":\"" + png + "\"}");
        assertEquals(1, answer(RESULT_OK, new Intent()).getParcelableArrayListExtra("photos").size());
        send(2, 1, "{\"image\":\"/missing.png\",\"backUrl\":\"https://a.b\"}");
        assertEquals("https://a.b", answer(RESULT_OK, new Intent()).getStringExtra("link"));
        send(3, 1, "{\"image\":\"/missing.png\"}");
        assertEquals(Arrays.asList("1:0:null", "2:0:null", "3:4:com.facebook.FacebookException: this content can't be shown"), results);
    }

    @Test
    public void loginAnswersTheProfileFieldsWithASpinnerThenTheCachedId() throws Exception {
        send(1, 4, "{}");
        answer(RESULT_OK, new Intent().putExtra("account", ACCOUNT));
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The spinner covers the wait for the profile request, which only the idle below answers.
        assertTrue(spinner.isShowing());
        idle();
        assertFalse(spinner.isShowing());
        // rtype 1 answers from the cached id at once, with no screen to answer.
        send(2, 4, "{\"rtype\":1}");
        assertEquals(Arrays.asList("1:0:" + PROFILE, "2:0:{\"id\":\"7\"}"), results);
    }

    @Test
    public void loginCancelAnswersTwoAndErrorFour() throws Exception {
        send(1, 4, "{}");
        answer(RESULT_CANCELED, null);
        send(2, 4, "{}");
        // The error extra wins over RESULT_OK because CallbackManager checks it first.
        answer(RESULT_OK, new Intent().putExtra("error", "denied"));
        send(3, 4, "{}");
        answer(RESULT_OK, new Intent().putExtra("account", ACCOUNT));
        // the token goes before the profile request answers
        LoginManager.getInstance().logOut();
        idle();
        assertEquals(Arrays.asList("1:2:null", "2:4:com.facebook.FacebookException: denied", "3:4:" + GRAPH_ERROR), results);
    }

    @Test
    public void logoutForgetsTokenAndIdSoTheNextLoginShowsTheScreen() throws Exception {
        logIn(1, "{}");
        send(2, 4, "{\"logout\":true}");
        assertNull(AccessToken.getCurrentAccessToken());
        send(3, 4, "{}");
        // Signing out leaves no token and no cached id, so this login opens the login screen
        // again.
        assertEquals(LoginManager.LOGIN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Arrays.asList("1:0:" + PROFILE, "2:0:null"), results);
    }

    @Test
    public void friendsLogInFirstWithoutATokenThenAnswerAtOnce() throws Exception {
        logIn(1, "{\"getFriends\":true}");
        // With the token from request 1 this friends request answers without a screen; request 3
        // is sent without idling, so the logOut lands before its graph request runs and it answers
        // GRAPH_ERROR.
        send(2, 4, "{\"getFriends\":true}");
        PluginUtils.getInstance().sendCommand(3, 4, new JSONObject("{\"getFriends\":true}"));
        LoginManager.getInstance().logOut();
        idle();
        assertEquals(Arrays.asList("1:0:" + FRIENDS, "2:0:" + FRIENDS, "3:4:" + GRAPH_ERROR), results);
    }

    @Test
    public void aCancelledFriendsLoginLeavesTheNextLoginAskingForTheProfile() throws Exception {
        send(1, 4, "{\"getFriends\":true}");
        answer(RESULT_CANCELED, null);
        logIn(2, "{}");
        // The cancelled friends request does not carry over: login 2 answers the profile, not the
        // friends list.
        assertEquals(Arrays.asList("1:2:null", "2:0:" + PROFILE), results);
    }

    @Test
    public void appEventsLogTheirStandardNamesAndAnswerZero() throws Exception {
        String[][] events = {
            {"PreAchievement", "\"a\"", "fb_mobile_achievement_unlocked Bundle[{fb_description=a}]"},
            {"PreRegister", "\"mail\"", "fb_mobile_complete_registration Bundle[{fb_registration_method=mail}]"},
            {"PreTutorial", "\"t\"", "fb_mobile_tutorial_completion Bundle[{fb_success=1, fb_content_id=t}]"},
            {"PreUserLevel", "3", "fb_mobile_level_achieved Bundle[{fb_level=3}]"},
            {"PrePurchase", "{\"itemId\":\"i\",\"price\":1.5,\"currency\":\"EUR\"}", "fb_mobile_purchase 1.5 EUR Bundle[{fb_content_id=i}]"},
            {"PrePaymentInfo", "1", "fb_mobile_add_payment_info Bundle[{fb_success=1}]"},
            {"Won", "{\"k\":\"v\",\"n\":2}", "Won Bundle[{k=v, n=2}]"},
        };
        for (int i = 0; i < events.length; i++) {
            send(i, 3, "{\"event\":\"" + events[i][0] + "\",\"params\":" + events[i][1] + "}");
            // Log entry i + 1 because entry 0 is activateApp; for example PreUserLevel with 3 logs
            // fb_mobile_level_achieved with fb_level=3.
            assertEquals(events[i][2], ShadowLog.getLogsForTag("AppEventsLogger").get(i + 1).msg);
            assertEquals(i + ":0:null", results.get(i));
        }
        // A purchase with no fields still answers 0.
        send(7, 3, "{\"event\":\"PrePurchase\",\"params\":{}}");
        assertEquals("7:0:null", results.get(7));
    }

    @Test
    public void aCommandWhileOneIsPendingAnswersTwoAndThePendingOneStillEnds() throws Exception {
        send(1, 4, "{}");
        send(2, 3, "{\"event\":\"Won\",\"params\":{}}");
        answer(RESULT_OK, new Intent().putExtra("account", ACCOUNT));
        idle();
        // The event sent while login 1 waits answers 2 at once, and login 1 still ends with the
        // profile afterwards.
        assertEquals(Arrays.asList("2:2:null", "1:0:" + PROFILE), results);
    }

    @Test
    public void cancellingTheSpinnerAnswersTwoAndFreesThePlugin() throws Exception {
        send(1, 4, "{}");
        answer(RESULT_OK, new Intent().putExtra("account", ACCOUNT));
        // the user's cancel, before the profile request answers
        Dialog spinner = ShadowDialog.getLatestDialog();
        // Cancelling the spinner answers request 1 with 2 and frees the plug-in, so command 2 then
        // succeeds; contains allows other entries besides it.
        shadowOf(spinner).getOnCancelListener().onCancel(spinner);
        send(2, 3, "{\"event\":\"Won\",\"params\":{}}");
        assertEquals("1:2:null", results.get(0));
        assertTrue(results.contains("2:0:null"));
    }

    @Test
    public void commandsReachThePluginOnlyForFuncsInItsMask() throws Exception {
        // Funcs 2 and 5 are outside the plug-in's mask, so they give no result at all.
        send(1, 2, "{}");
        send(2, 5, "{}");
        send(3, 3, "{\"event\":\"Won\",\"params\":{}}");
        assertEquals(Arrays.asList("3:0:null"), results);
    }
}
