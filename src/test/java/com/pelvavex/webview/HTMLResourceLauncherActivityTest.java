/*
 * Tests the activity that shows one path in its WebView. The fields build and set up a new
 * activity for each test, started with the path extra, so each test begins with that URL loaded.
 */
package com.pelvavex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTMLResourceLauncherActivityTest {
    private final HTMLResourceLauncherActivity activity = Robolectric.buildActivity(HTMLResourceLauncherActivity.class,
            new Intent().putExtra("path", "file:///res/page.html")).setup().get();
    private final WebView webView = activity.findViewById(R.id.webview);

    @Test
    public void showsThePathAndClosesWithItsButton() {
        assertEquals("file:///res/page.html", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.closeButton).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWindowThePageOpensIsShownHereToo() {
        // The Message carries a WebViewTransport, as WebView passes to onCreateWindow. The chrome
        // client is expected to put a new WebView into it, which is read back below.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
        WebView window = ((WebView.WebViewTransport) message.obj).getWebView();

        // True means the new window does not load the URL itself. Instead, this activity is
        // expected to start again with the URL as its path.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://example.org/new"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTMLResourceLauncherActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.org/new", intent.getStringExtra("path"));
    }

    @Test
    public void linksWithOtherSchemesOpenInTheirAppAndWebLinksStayHere() {
        // A tel: link is handed to another app by ACTION_VIEW and is not loaded here, so the last
        // loaded URL stays the page. An https link gives false, so the WebView loads it itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:123", intent.getDataString());
        assertEquals("file:///res/page.html", shadowOf(webView).getLastLoadedUrl());

        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
    }
}
