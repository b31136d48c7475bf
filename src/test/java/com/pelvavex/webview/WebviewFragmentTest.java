/*
 * Tests the plain WebviewFragment through its _webview field. set, get and unset sent by the page
 * through handleJS must come back to the page as onNativeShellMessage replies.
 */
package com.pelvavex.webview;

import static com.pelvavex.UnityHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pelvavex.UnityHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewFragmentTest {
    private JSONObject reply(WebView webView) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onNativeShellMessage('"));
        // The reply is expected as onNativeShellMessage('...'); with apostrophes escaped as \'.
        // Dropping the 22-character prefix and the closing "');", then unescaping, gives the JSON.
        // Example: onNativeShellMessage('{"v":"it\'s"}'); gives {"v":"it's"}.
        return new JSONObject(js.substring("onNativeShellMessage('".length(), js.length() - 3).replace("\\'", "'"));
    }

    @Test
    public void headlessPageStorageRepliesReachThePage() throws Exception {
        UnityHost.start();
        WebviewFragment fragment = new WebviewFragment();
        fragment.startWebview("file:///page/index.html", "Web");
        UnityHost.settle();
        WebView webView = fragment._webview;
        assertEquals("file:///page/index.html", shadowOf(webView).getLastLoadedUrl());

        page(webView, "handleJS", "{\"method\":\"set\",\"key\":\"k\",\"value\":\"it's\"}");
        // set is expected to echo the stored value in its reply.
        assertEquals("it's", reply(webView).getString("value"));

        page(webView, "handleJS", "{\"method\":\"get\",\"key\":\"k\"}");
        assertEquals("get", reply(webView).getString("method"));
        assertEquals("it's", reply(webView).getString("value"));

        page(webView, "handleJS", "{\"method\":\"unset\",\"key\":\"k\"}");
        page(webView, "handleJS", "{\"method\":\"get\",\"key\":\"k\"}");
        assertTrue(reply(webView).isNull("value"));
    }
}
