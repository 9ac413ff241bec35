/*
 * Shows a full-screen translucent dialog holding a WebView that loads one URL, with a spinner
 * shown while each page loads. onCreate builds the spinner and the back-key handling, then
 * setUpWebView inflates the layout, configures the WebView and starts the load. The inner client
 * watches navigation: a URL the delegate accepts through checkRedirectUrl ends the dialog, and a
 * load or SSL error notifies the delegate and dismisses it. When closable is false the back/close
 * bar is hidden, drag moves are swallowed and the back key is not handled here.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.o4games.android.zombiechaos.R;

public class WebViewDialog extends Dialog {
    /**
     * Created in setUpWebView and set to null once destroyed in onClose, after which onBack does
     * nothing.
     */
    private WebView mWebView;
    /**
     * Built in onCreate; the web client shows it when a page starts and hides it when that page
     * finishes.
     */
    private ProgressDialog mSpinner;
    /**
     * Chooses between a back/close bar with back-key navigation and a locked view that ends only
     * through the delegate or an error.
     */
    private boolean closable;
    private String requestUrl;
    private WebViewDialogDelegate delegate;

    /**
     * Only stores the arguments; views and the spinner are built in onCreate.
     */
    public WebViewDialog(Context context, String _requestUrl, WebViewDialogDelegate _delegate, boolean _closable) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestUrl = _requestUrl;
        delegate = _delegate;
        closable = _closable;
    }

    /**
     * Tears down in order: spinner, then the WebView (stop, destroy, drop the reference), then the
     * dialog, and only then tells the delegate. Exceptions from the teardown are ignored so the
     * dismiss and the delegate call still run.
     */
    private void onClose() {
        try {
            mSpinner.dismiss();
            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
        }
        dismiss();
        if (delegate != null) {
            delegate.closeWebView();
        }
    }

    /**
     * Back walks the WebView history first and closes only once there is no earlier page to return
     * to.
     */
    private void onBack() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onClose();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // The layout must be set before the findViewById calls below, which find nothing without
        // it.
        setContentView(R.layout.webview_fullscreen);

        mWebView = findViewById(R.id.webview);

        Button btnBack = findViewById(R.id.back);
        Button btnClose = findViewById(R.id.close);

        // hide scroll bars
        mWebView.setScrollContainer(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // strip path segments until only the scheme and host remain
        String domainUrl = requestUrl;
        int pos;
        while ((pos = domainUrl.lastIndexOf('/')) > 10)
            domainUrl = domainUrl.substring(0, pos);

        // The client gets the stripped prefix so later page URLs can be compared against the same
        // site.
        mWebView.setWebViewClient(new CSWebViewClient(delegate, domainUrl));

        mWebView.loadUrl(requestUrl);

        if (closable) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose();
                }
            });
        } else {
            // hide the back/close bar
            findViewById(R.id.relayout).setVisibility(View.GONE);
            // With no close bar, a touch down still fires performClick, but returning true for
            // ACTION_MOVE consumes drags so the page does not scroll; other events go on to the
            // WebView.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.performClick();
                    }
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        setCanceledOnTouchOutside(false);
        // Neither outside touches nor the default back handling cancel the dialog; with closable
        // set, back goes through the key listener instead.
        setCancelable(false);
        if (closable) {
            // The same listener goes on the spinner too, because while the spinner's window is
            // showing it receives the back key rather than this dialog.
            DialogInterface.OnKeyListener closeListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // One press sends a down and an up; only the up steps back.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            onBack();
                        // The down press is also reported as handled, so the default back handling
                        // sees neither half.
                        handled = true;
                    }
                    return handled;
                }
            };
            mSpinner.setOnKeyListener(closeListener);
            setOnKeyListener(closeListener);
        } else {
            mSpinner.setCancelable(false);
            setCancelable(false);
        }
        // Window features must be requested before any content view is set, which is why
        // setUpWebView runs last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /* Make the options panel drawable transparent */
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        /* Resize the window when the soft keyboard is shown */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setUpWebView();
    }


    /**
     * Call only after onCreate, since the title view belongs to the layout that setUpWebView sets.
     */
    public void setTitle(String title) {
        TextView _title = findViewById(R.id.title);
        _title.setText(title);
    }

    private class CSWebViewClient extends WebViewClient {
        private WebViewDialogDelegate clientDelegate;
        private String domainUrl;
        private boolean isIgnoreUrl;

        private CSWebViewClient(WebViewDialogDelegate _delegate, String _domainUrl) {
            domainUrl = _domainUrl;
            clientDelegate = _delegate;
        }

        /**
         * Any load error ends the dialog, telling the delegate before dismissing.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (clientDelegate != null)
                clientDelegate.closeWebView();
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A URL the delegate claims stops the load and dismisses the dialog without calling
            // closeWebView; any other URL shows the spinner until onPageFinished.
            if (clientDelegate != null && clientDelegate.checkRedirectUrl(url)) {
                view.stopLoading();
                dismiss();
            } else {
                if (url.startsWith("https:")) {
                    isIgnoreUrl = true;
                } else if (url.startsWith(domainUrl))
                    isIgnoreUrl = true;
                else
                    isIgnoreUrl = false;
                super.onPageStarted(view, url, favicon);
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler refuses the page rather than loading past the SSL error.
            handler.cancel();
            if (clientDelegate != null)
                clientDelegate.closeWebView();
            dismiss();
        }
    }

    /**
     * checkRedirectUrl is asked at each page start and returning true ends the dialog there;
     * closeWebView is called on close, when back runs out of history, and on load or SSL errors.
     */
    public interface WebViewDialogDelegate {
        boolean checkRedirectUrl(String url);

        void closeWebView();
    }
}
