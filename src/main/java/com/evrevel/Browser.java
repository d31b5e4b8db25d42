/*
 * Shows a full-screen WebView overlay inside Activity.instance.mainLayout on behalf of native
 * code. show() builds a new Browser on the UI thread; _show tears down any current one, adds the
 * layout while it is still invisible and loads the URL. When the first page finishes, the page
 * fades in and onShown is reported. An error before that cancels the overlay with onError. A back
 * press past the first page, or a window close, fades it out with onHide then onHidden, and
 * interrupt removes it at once. Teardown goes through startHide then finishHide, and finishHide
 * clears the static instance. The action passed to show is handed back with onError or onHidden.
 */
package com.evrevel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class Browser implements ViewTreeObserver.OnGlobalLayoutListener
{
    static final String TAG = "Browser";

    /**
     * The Browser currently attached, or null; set in _show, cleared only in finishHide, and read
     * by interrupt and onBackButton.
     */
    static Browser instance;
    static native void onError(long action, int errorCode);
    static native void onHidden(long action);
    static native void onHide();
    static native void onShown();
    /**
     * Not read in Java; returned unchanged with onError or onHidden so native code can match the
     * outcome to its show call.
     */
    long action;
    public static final int FADE_DURATION = 200;
    /**
     * Set once a fade-out starts, so a second back press or window close starts no second fade and
     * reports onHide only once.
     */
    boolean isHiding = false;
    FrameLayout layout;
    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    Browser()
    {
        layout = new FrameLayout(Activity.instance);
        layout.setBackgroundColor(0x59000000);
        // The layout stays INVISIBLE until the first page finishes; the error callbacks use this
        // state to tell a failed first load, which cancels, from errors after showing, which are
        // ignored.
        layout.setVisibility(View.INVISIBLE);

        webView = new WebView(Activity.instance);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        Helper.Log(TAG, "UserAgent: " + settings.getUserAgentString());
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptEnabled(true);
        // Mixed content settings exist only from Lollipop on, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                // Only the first finished page fades in; later navigations find the layout VISIBLE
                // and change nothing.
                if (Browser.this.layout.getVisibility() == View.INVISIBLE)
                {
                    Browser.this.layout.setVisibility(View.VISIBLE);
                    Browser.this.layout.bringToFront();
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(FADE_DURATION);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener()
                    {
                        public void onAnimationEnd(Animation animation)
                        {
                            Browser.onShown();
                        }

                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        public void onAnimationStart(Animation animation)
                        {
                        }
                    });
                    // The WebView is animated, not the layout, so the layout's own background
                    // shows at once while the page fades in.
                    Browser.this.webView.startAnimation(animation);
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl)
            {
                if (Browser.this.layout.getVisibility() == View.INVISIBLE)
                    Browser.this.cancel(errorCode);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error)
            {
                // A sub-resource's error, such as a missing icon, leaves the main page loading.
                if (request.isForMainFrame() && Browser.this.layout.getVisibility() == View.INVISIBLE)
                    Browser.this.cancel(error.getErrorCode());
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response)
            {
                // The native side may get either a negative WebViewClient.ERROR_* code or an HTTP
                // status such as 404 as errorCode. Only the main page's status counts.
                if (request.isForMainFrame() && Browser.this.layout.getVisibility() == View.INVISIBLE)
                    Browser.this.cancel(response.getStatusCode());
            }

            // Returning false lets the WebView load every link itself, inside the overlay.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            public void onCloseWindow(WebView window)
            {
                Browser.this.hide();
            }
        });
        layout.addView(webView);
    }

    /**
     * May be called from any thread; the Browser is built and shown on the UI thread, where views
     * and WebView must be touched.
     */
    static public void show(final long action, final String url)
    {
        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                (new Browser())._show(action, url);
            }
        });
    }

    static public void interrupt()
    {
        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (Browser.instance != null)
                    Browser.instance._interrupt();
            }
        });
    }

    /**
     * Returns true when a browser took the press, either stepping back in its history or starting
     * to hide, so the caller should not handle it again.
     */
    static public boolean onBackButton()
    {
        if (Browser.instance != null)
        {
            Browser.instance.back();
            return true;
        }
        else
            return false;
    }

    /**
     * Fits the WebView height to the visible window frame on each layout pass, so a soft keyboard
     * shrinks the page instead of covering it. For example, a frame with top 0 and bottom 1200
     * gives height 1200. Layout is requested only when the height changed, so an unchanged height
     * causes no new layout pass.
     */
    public void onGlobalLayout()
    {
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        Rect screen = new Rect();
        webView.getWindowVisibleDisplayFrame(screen);
        int height = screen.bottom - screen.top;
        if (params.height != height)
        {
            params.height = height;
            webView.requestLayout();
        }
    }

    void _show(long action, String url)
    {
        // Only one overlay exists at a time: the old one reports onHidden and is removed before
        // this one takes the instance.
        if (Browser.instance != null)
            Browser.instance._interrupt();
        Activity.instance.mainLayout.addView(layout);
        // Registered on mainLayout's observer, the same one finishHide removes it from.
        Activity.instance.mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        Browser.instance = this;
        this.action = action;
        webView.loadUrl(url);
    }

    void startHide()
    {
        // Detaching the clients stops page callbacks, so a page finishing or failing during the
        // fade-out cannot fade in again or call cancel.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        Browser.onHide();
    }

    void finishHide()
    {
        Browser.instance = null;
        Activity.instance.mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Activity.instance.mainLayout.removeView(layout);
    }

    void hide()
    {
        if (!isHiding)
        {
            isHiding = true;
            startHide();
            // The fade starts from the layout's current alpha and its length scales with it: alpha
            // 1 takes 200 ms, alpha 0.5 takes 100 ms.
            float alpha = layout.getAlpha();
            AlphaAnimation animation = new AlphaAnimation(alpha, 0.0f);
            animation.setDuration((int)(FADE_DURATION * alpha));
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationEnd(Animation animation)
                {
                    Browser.this.finishHide();
                    // instance is cleared before onHidden, so a show issued from that callback on
                    // the UI thread finds no browser to interrupt.
                    Browser.onHidden(Browser.this.action);
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationStart(Animation animation)
                {
                }
            });
            layout.startAnimation(animation);
        }
    }

    void _interrupt()
    {
        // Unlike hide, reports onHidden at once, with no fade. A fade that hide began has
        // reported onHide already, and is cleared without its end listener, so onHidden comes once.
        if (!isHiding)
            startHide();
        Animation fade = layout.getAnimation();
        if (fade != null)
            fade.setAnimationListener(null);
        layout.clearAnimation();
        finishHide();
        Browser.onHidden(action);
    }

    /**
     * Reached only while the page is still invisible: removes the overlay without a fade and
     * reports onError, after the onHide from startHide, instead of onHidden.
     */
    void cancel(int errorCode)
    {
        startHide();
        layout.clearAnimation();
        finishHide();
        Browser.onError(action, errorCode);
    }

    void back()
    {
        // A visible page with history steps back; a page still loading, or at its first entry,
        // fades out instead.
        if (layout.getVisibility() == View.VISIBLE && webView.canGoBack())
            webView.goBack();
        else
            hide();
    }
}
