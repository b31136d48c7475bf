/*
 * Builds the Robolectric setting each test needs and reads back what the plug-in did. start() must
 * run first, because it creates the paused executor that settle() drains. It also sets the
 * activity that page() and messages() depend on. Messages to Unity are read back from the log that
 * UnityPlayer writes under its tag.
 */
package com.pelvavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Unity's part for the tests and the start example: the game's activity, and letting the
 * plug-in's work run until it is done.
 */
public final class UnityHost {
    private static PausedExecutorService background;

    private UnityHost() {
    }

    /** Starts the game's activity and makes it UnityPlayer.currentActivity. */
    public static Activity start() throws Exception {
        // FileProvider keeps the folders it found in a static cache, and each test has new ones
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        background = new PausedExecutorService();
        // Async tasks queue on this paused executor instead of running at once, so their work
        // happens only inside settle() and in a known order.
        ShadowPausedAsyncTask.overrideExecutor(background);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** Lets background tasks and the main looper run until both are quiet. */
    public static void settle() {
        // Idling the looper can queue background work, and background work can post to the looper.
        // The loop therefore repeats until runAll finds nothing left to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** What was sent to Unity so far, each as "gameObject.method message". */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Calls a method of the "Android" interface of a web view, as the page's JavaScript does. */
    public static void page(WebView webView, String method, Object... args) throws Exception {
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        // Every public method with this name is invoked with the same arguments, so those
        // arguments must fit each such method.
        for (Method m : android.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(android, args);
            }
        }
        settle();
    }
}
