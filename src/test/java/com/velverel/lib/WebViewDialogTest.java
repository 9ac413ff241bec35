/*
 * Checks WebViewDialog through its shown views, the WebViewClient and touch listener taken from
 * its shadow WebView, its buttons and the back key. A delegate records each closeWebView call in
 * told and claims URLs that start with app:. open() builds a fresh dialog on a new MainActivity
 * and gives its web view two history entries, so one step back is possible before back closes the
 * dialog.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.o4games.android.zombiechaos.R;
import com.velverel.plugin.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {
    private static final String URL = "http://site.test/a/b";
    private final List<String> told = new ArrayList<String>();
    private WebViewDialog dialog;
    private WebView webView;
    private WebViewClient client;
    /**
     * Not final: one test sets it to null so the dialogs it opens afterwards are built with no
     * delegate.
     */
    private WebViewDialog.WebViewDialogDelegate delegate = new WebViewDialog.WebViewDialogDelegate() {
        public boolean checkRedirectUrl(String url) {
            return url.startsWith("app:");
        }

        public void closeWebView() {
            told.add("closeWebView");
        }
    };

    /**
     * Replaces dialog, webView and client on each call, so later calls in a test act on the newest
     * dialog only.
     */
    private void open(boolean closable) {
        dialog = new WebViewDialog(Robolectric.setupActivity(MainActivity.class), URL, delegate, closable);
        dialog.show();
        webView = dialog.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        shadowOf(webView).pushEntryToHistory(URL);
        shadowOf(webView).pushEntryToHistory(URL + "/c");
    }

    /**
     * Both key events are sent because a Dialog acts on back only at the up of a press whose down
     * it also saw.
     */
    private static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void closableLoadsWithASpinnerAndBackWalksHistoryThenCloses() {
        open(true);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, URL, null);
        // onPageStarted showed a newer dialog, so the latest one is the spinner, not the web view
        // dialog.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        client.onPageFinished(webView, URL);
        assertFalse(spinner.isShowing());
        dialog.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(dialog.isShowing() && told.isEmpty());
        // After one goBack the shadow history has nothing left behind it, so this second click
        // closes the dialog and tells the delegate.
        dialog.findViewById(R.id.back).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("closeWebView"), told);
    }

    @Test
    public void oneBackKeyPressStepsBackOnceAlsoWhileTheSpinnerShowsAndCloseTellsTheDelegateOnce() {
        open(true);
        shadowOf(webView).pushEntryToHistory(URL + "/d");
        client.onPageStarted(webView, URL, null);
        // The press goes to the spinner, yet the test expects exactly one goBack; with three
        // history entries the later press on the dialog itself still goes back.
        pressBack(ShadowDialog.getLatestDialog());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        pressBack(dialog);
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        // Close dismisses at once and tells the delegate once, even with history left.
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("closeWebView"), told);
    }

    @Test
    public void notClosableHidesTheBarConsumesDragsAndIgnoresBack() {
        open(false);
        assertEquals(View.GONE, dialog.findViewById(R.id.relayout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        final int[] clicks = {0};
        webView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
        // A down at (1,1) is not consumed and a move to (1,9) is; the test expects the pair to
        // yield exactly one click on the web view.
        assertFalse(touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 9, 0)));
        assertEquals(1, clicks[0]);
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void aClaimedUrlDismissesWithoutCloseWebViewAndAnotherLoads() {
        open(true);
        client.onPageStarted(webView, "http://other.test/", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageStarted(webView, "app://done", null);
        assertFalse(dialog.isShowing());
        assertTrue(told.isEmpty());
    }

    @Test
    public void loadAndCertificateErrorsTellTheDelegateAndDismiss() {
        open(true);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", URL);
        assertFalse(dialog.isShowing());
        open(true);
        final List<String> handled = new ArrayList<String>();
        client.onReceivedSslError(webView, new SslErrorHandler() {
            public void proceed() {
                handled.add("proceed");
            }

            public void cancel() {
                handled.add("cancel");
            }
        }, null);
        assertFalse(dialog.isShowing());
        // The certificate error is refused through cancel, never proceed, and each of the two
        // errors added one closeWebView.
        assertEquals(Arrays.asList("cancel"), handled);
        assertEquals(Arrays.asList("closeWebView", "closeWebView"), told);
        // With no delegate, both errors must still run without throwing; the plain SslErrorHandler
        // and a null error are enough for that.
        delegate = null;
        open(true);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", URL);
        open(true);
        client.onReceivedSslError(webView, new SslErrorHandler(), null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void setTitleFillsTheTitleView() {
        open(true);
        dialog.setTitle("Hi");
        assertEquals("Hi", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }
}
