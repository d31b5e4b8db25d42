/*
 * These tests drive the activity's overlays: the text input field, the in-app browser and the
 * video view. Each test checks what the overlay reports to the engine and how it changes the view
 * tree. Before each test, the GL surface is created, sized and marked ready. Host.advance moves
 * time forward so that delayed show, hide and playback steps run within the test.
 */
package com.evrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrevel.engine.Engine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

@RunWith(Host.class)
public class OverlaysTest {
    @Rule
    public final Host.App app = new Host.App();
    Activity activity;

    @Before
    public void start() {
        activity = app.controller.get();
        GLSurfaceView gl = activity.glSurfaceView;
        // The surface is created before it is sized and only then marked ready, which is the same
        // order the view goes through on a device.
        gl.surfaceCreated(gl.getHolder());
        gl.surfaceChanged(gl.getHolder(), 0, 1920, 1080);
        GLSurfaceView.ready();
        Host.advance(500);
    }

    @Test
    public void textInputReportsMatchingTextAndItsAction() {
        // This opens field 3 with the text "ab" and the pattern [a-z]*. The other numbers select
        // the input type and IME action checked below.
        TextView.acquire(3, 7, 1, 2, 100, "ab", "[a-z]*");
        Host.idle();
        TextView.EditText field = TextView.s_textView.m_keyboardText;
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS, field.getInputType());
        assertEquals(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN, field.getImeOptions());
        // Putting in the initial text reports no change.
        assertNull(Engine.last("TextView.changed"));
        // Appending "c" keeps the text matching the pattern, so the change is reported as id 3
        // with "abc". Appending "1" would break the match, so that edit is refused: the text stays
        // "abc" and the last report is unchanged.
        field.getText().append("c");
        assertArrayEquals(new Object[] { 3, "abc" }, Engine.last("TextView.changed").args);
        field.getText().append("1");
        assertEquals("abc", field.getText().toString());
        assertEquals("abc", Engine.last("TextView.changed").args[1]);
        // Only the field's configured action, search, reports enterKey; DONE is ignored.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(Engine.last("TextView.enterKey"));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(3, Host.lastArg("TextView.enterKey"));
        TextView.release();
        // The field leaves its parent only after the looper runs, since release posts that work.
        Host.idle();
        assertNull(field.getParent());
    }

    @Test
    public void browserShowsHidesAndReportsErrors() {
        Browser.show(5L, "https://example.org/");
        Host.idle();
        Browser browser = Browser.instance;
        ShadowWebView web = shadowOf(browser.webView);
        assertEquals("https://example.org/", web.getLastLoadedUrl());
        // The browser stays invisible until the page finishes loading. It then shows, and onShown
        // follows 300 ms later.
        assertEquals(View.INVISIBLE, browser.layout.getVisibility());
        web.getWebViewClient().onPageFinished(browser.webView, "https://example.org/");
        assertEquals(View.VISIBLE, browser.layout.getVisibility());
        Host.advance(300);
        assertNotNull(Engine.last("Browser.onShown"));
        // Back starts a hide, and onHide is reported at once. onHidden, with the browser's id,
        // comes only after the 300 ms advance, when the instance is cleared and the layout is
        // detached.
        activity.onBackPressed();
        assertNotNull(Engine.last("Browser.onHide"));
        assertNull(Engine.last("Browser.onHidden"));
        Host.advance(300);
        assertEquals(5L, Host.lastArg("Browser.onHidden"));
        assertNull(Browser.instance);
        assertNull(browser.layout.getParent());

        Browser.show(6L, "https://example.org/missing");
        Host.idle();
        browser = Browser.instance;
        WebView view = browser.webView;
        // This proxy answers false to every call. It stands for a request that is not for the main
        // frame, such as an icon, and only boolean methods may be called on it.
        WebResourceRequest icon = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> false);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Errors on non-main-frame requests are ignored: no onError is reported, and the browser
        // stays attached.
        client.onReceivedHttpError(view, icon, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(view, icon, new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "refused"; }
        });
        assertNull(Engine.last("Browser.onError"));
        assertNotNull(browser.layout.getParent());
        // The four-argument error callback does report, with the browser's id and the error code,
        // and it removes the layout.
        client.onReceivedError(view, -2, "lookup", "https://example.org/missing");
        assertArrayEquals(new Object[] { 6L, -2 }, Engine.last("Browser.onError").args);
        assertNull(browser.layout.getParent());

        Browser.show(7L, "https://example.org/");
        Host.idle();
        view = Browser.instance.webView;
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.org/");
        // The page closing its own window hides the browser the same way Back does.
        shadowOf(view).getWebChromeClient().onCloseWindow(view);
        Host.advance(300);
        assertEquals(7L, Host.lastArg("Browser.onHidden"));

        Browser.show(8L, "https://example.org/");
        Host.idle();
        // Interrupting hides the browser without waiting: plain idling is enough for onHidden.
        // Afterwards, Back falls through to the GL surface.
        Browser.interrupt();
        Host.idle();
        assertEquals(8L, Host.lastArg("Browser.onHidden"));
        assertNull(Browser.instance);
        activity.onBackPressed();
        assertNotNull(Engine.last("GLSurfaceView.back"));
    }

    @Test
    public void videoShowsEndsAndIsSkipped() {
        File missing = new File("/sdcard/missing.mp4");
        // Every player reports a 1000 ms duration. The missing file is registered to throw on
        // setDataSource, so its show reports onShow and then onHide straight away, and the view
        // never becomes visible.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity.getApplicationContext(), Uri.fromFile(missing)), new IOException());
        Video.showFromFilePath(1L, missing.getPath(), true);
        assertEquals(1L, Host.lastArg("Video.onShow"));
        assertEquals(1, Engine.calls("Video.onHide").size());
        assertFalse(activity.videoView.isVisible());

        Video.showFromResRaw(2L, "splash", false);
        assertEquals(2L, Host.lastArg("Video.onShow"));
        assertTrue(activity.videoView.isVisible());
        // While a video plays, Back is consumed and does not reach the GL surface.
        activity.onBackPressed();
        assertNull(Engine.last("GLSurfaceView.back"));
        long now = SystemClock.uptimeMillis();
        // The third show argument decides whether a touch skips the video. Video 2 was shown with
        // false, so the touch leaves it playing; after 1500 ms it has passed its 1000 ms length
        // and hides by itself.
        activity.videoView.layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(activity.videoView.isVisible());
        Host.advance(1500);
        assertFalse(activity.videoView.isVisible());
        assertEquals(2, Engine.calls("Video.onHide").size());

        Video.showFromFilePath(3L, "/sdcard/intro.mp4", true);
        // Video 3 was shown with true, so the same touch hides it at once.
        activity.videoView.layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(activity.videoView.isVisible());
        assertEquals(3, Engine.calls("Video.onHide").size());

        Video.showFromFilePath(4L, "/sdcard/intro.mp4", false);
        // Interrupting hides the video and reports onHide once. A second interrupt, with nothing
        // showing, reports nothing.
        Video.interrupt();
        assertFalse(activity.videoView.isVisible());
        assertEquals(4, Engine.calls("Video.onHide").size());
        Video.interrupt();
        assertEquals(4, Engine.calls("Video.onHide").size());
    }
}
