/*
 * Tests the web view fragment that Unity opens over the game. setUp starts the host activity,
 * starts the fragment on a file URL with game object "Web", settles, and finds the WebView by id.
 * Tests act as the page through UnityHost.page, which calls the "Android" JavaScript interface,
 * and as Unity through the fragment's public methods. They read replies from the last JavaScript
 * evaluated, toasts, dialogs, started intents, files and logged Unity messages.
 */
package com.pelvavex.webview;

import static com.pelvavex.UnityHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.pelvavex.UnityHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MCEWebviewFragmentTest {
    private Activity activity;
    private MCEWebviewFragment fragment;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        fragment = new MCEWebviewFragment();
        fragment.startWebview("file:///page/index.html", "Web");
        UnityHost.settle();
        webView = activity.findViewById(R.id.webview);
    }

    /** The string the page last got as the argument of the function. */
    private String lastArgumentOf(String function) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The script must be exactly function(arg);, and the argument is parsed as a JSON value
        // that must be a string. Example: onX("a\"b"); yields a"b.
        assertTrue(js, js.startsWith(function + "(") && js.endsWith(");"));
        return (String) new JSONTokener(js.substring(function.length() + 1, js.length() - 2)).nextValue();
    }

    /** The message the page last got through onNativeShellMessage. */
    private JSONObject reply() throws Exception {
        return new JSONObject(lastArgumentOf("onNativeShellMessage"));
    }

    private void unitySendMessage(String message) throws Exception {
        // The message is nested as a string inside the outer JSON, so toString escapes its quotes
        // once more.
        page(webView, "handleJS", new JSONObject().put("method", "UnitySendMessage").put("message", message).toString());
    }

    @Test
    public void startShowsThePageOverTheGameOnceItHasFinished() {
        View progress = activity.findViewById(R.id.prgrsbar);
        assertEquals(activity.findViewById(android.R.id.content), fragment.getView().getParent());
        assertEquals("file:///page/index.html", shadowOf(webView).getLastLoadedUrl());
        // JavaScript is on, but scripts in file URLs may not read other files or other origins.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" MCEWebView/2.0.0 MCE/1.5.9(44)"));
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The WebView is expected to appear only in the callback of a script run on page finish,
        // so the test calls that callback by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///page/index.html");
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);

        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void unityDrivesTheWebView() throws Exception {
        // The text is {"a":"it's \\ "}, holding double quotes, an apostrophe and two backslashes.
        // The script built for the page must escape all of them so the page gets the same text
        // back.
        String message = "{\"a\":\"it's \\\\ \"}";
        fragment.evaluateJS(message);
        fragment.loadUrl("file:///page/other.html");
        fragment.showToast("Hello");
        fragment.showAlertDialog("Title", "Message");
        UnityHost.settle();

        assertEquals(message, lastArgumentOf("onUnityShellMessage"));
        assertEquals("file:///page/other.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
    }

    @Test
    public void pageStoresStringsInThePreferences() throws Exception {
        // The value holds quotes and an apostrophe, so escaping is checked both ways. Each reply
        // is read from the last evaluated script, so it must be checked before the next call
        // replaces it.
        page(webView, "handleJS", "{\"method\":\"set\",\"key\":\"k\",\"value\":\"it's \\\"v\\\"\"}");
        assertEquals("set", reply().getString("method"));

        page(webView, "handleJS", "{\"method\":\"get\",\"key\":\"k\"}");
        assertEquals("get", reply().getString("method"));
        assertEquals("k", reply().getString("key"));
        assertEquals("it's \"v\"", reply().getString("value"));

        page(webView, "handleJS", "{\"method\":\"unset\",\"key\":\"k\"}");
        page(webView, "handleJS", "{\"method\":\"get\",\"key\":\"k\"}");
        // After unset, get replies with a JSON null, and the activity's private preferences no
        // longer hold the key.
        assertTrue(reply().isNull("value"));
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("k", null));

        page(webView, "handleJS", "{not json");
        assertEquals("Receive invalid json from JS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLaunchesHtmlHereAndOtherTypesInTheirViewer() throws Exception {
        File pdf = new File(activity.getExternalFilesDir(null), "doc.pdf");
        pdf.createNewFile();

        // Both launch_res and launchRes are accepted. HTML opens the HTML activity with the path
        // extra, while other types get ACTION_VIEW with a content URI and the MIME type of the
        // extension.
        page(webView, "handleJS", "{\"method\":\"launch_res\",\"path\":\"file:///page/res.html\"}");
        Intent html = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTMLResourceLauncherActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("file:///page/res.html", html.getStringExtra("path"));

        page(webView, "handleJS", "{\"method\":\"launchRes\",\"path\":\"file://" + pdf + "\"}");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void saveUserDataWritesInsideUserDataOnly() throws Exception {
        File userData = new File(activity.getExternalFilesDir(null), "user_data");

        // save_user_data is handled here and not sent on to Unity. Its path is taken under
        // user_data, and ../.., which would climb out, is expected to write nothing.
        unitySendMessage("{\"method\":\"save_user_data\",\"path\":\"p\",\"file_name\":\"f.json\",\"data\":\"{}\"}");
        unitySendMessage("{\"method\":\"save_user_data\",\"path\":\"../..\",\"file_name\":\"out.json\",\"data\":\"x\"}");

        assertEquals("{}", new String(Files.readAllBytes(new File(userData, "p/f.json").toPath())));
        assertFalse(new File(userData, "../../out.json").exists());
        assertTrue(UnityHost.messages().isEmpty());
    }

    @Test
    public void launchArRemovesTheWebViewAndOtherMessagesReachUnityAsTheyAre() throws Exception {
        // Other methods reach Web.onUnitySendMessage unchanged. launch_ar does too, and it also
        // removes the fragment.
        unitySendMessage("{\"method\":\"score\",\"value\":3}");
        assertEquals("Web.onUnitySendMessage {\"method\":\"score\",\"value\":3}", UnityHost.messages().get(0));
        assertTrue(fragment.isAdded());

        unitySendMessage("{\"method\":\"launch_ar\"}");
        assertEquals("Web.onUnitySendMessage {\"method\":\"launch_ar\"}", UnityHost.messages().get(1));
        assertFalse(fragment.isAdded());
    }

    @Test
    public void pageSpeaksCopiesAndSavesImages() throws Exception {
        page(webView, "tts", "Hello there");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The first text is requested before the engine is ready. After onInit(SUCCESS) it is
        // expected to be spoken, followed by the second, in order.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page(webView, "tts", "Again");
        assertEquals(java.util.List.of("Hello there", "Again"), tts.getSpokenTextList());

        page(webView, "copyToClipboard", "data", "Copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("data", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // The file saved in Downloads must begin with FF D8, the JPEG start marker. It must also
        // be registered with the media store by its path in _data.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        page(webView, "downloadImageBase64", "pic.jpg", "data:image/png;base64," + png, "Saved");
        File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "pic.jpg");
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(jpeg.getAbsolutePath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_data"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // A file name containing a folder is expected to fail with this toast.
        page(webView, "downloadImageBase64", "none/pic.jpg", "data:image/png;base64," + png, "Saved");
        assertEquals("Save failed: Can not save none/pic.jpg", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyboardPadsTheContentOnlyWhenItCoversTheTouchedField() {
        View content = activity.getWindow().getDecorView();
        int height = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        long now = SystemClock.uptimeMillis();

        // A touch near the bottom, followed by a display 200 shorter, ends the visible frame 200
        // above the root's bottom. KeyboardUtil sees a 200-tall keyboard below the touch and pads
        // by 200.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, height - 10, 0));
        display.setHeight(height - 200);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(200, content.getPaddingBottom());

        // The full height gives a keyboard of 0, which clears the padding.
        display.setHeight(height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, content.getPaddingBottom());

        // A touch at y 10 lies above the visible bottom, so the same keyboard leaves the padding
        // at 0.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        display.setHeight(height - 200);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, content.getPaddingBottom());
    }
}
