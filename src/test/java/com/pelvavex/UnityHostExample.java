/*
 * Replays a script of plug-in calls against a live Robolectric activity and prints each call's
 * effects. These are messages to Unity, started activities, toasts, dialogs, and what any WebView
 * field of the target loaded or evaluated. The counters and last-shown strings persist across
 * calls, so report() prints only what is new since the previous line.
 */
package com.pelvavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the plug-in as Unity does, and no more: creates the class named by -Dunity.class and
 * calls on that one object each line of the file -Dunity.calls, a method's name then its
 * arguments, separated by tabs; a Context parameter gets the game's activity. After each call it
 * prints what came back. Left out of the default test run:
 * mvn -q test -Dtest=UnityHostExample -Dunity.class=com.pelvavex.unzip.UnzipController -Dunity.calls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private int messagesShown;
    private int toastsShown;
    private int dialogsShown;
    private String urlShown;
    private String javascriptShown;

    @Test
    public void run() throws Exception {
        Activity activity = UnityHost.start();
        // The class needs a public no-argument constructor. One object takes every call, so state
        // left by one line is seen by the next.
        Object target = Class.forName(System.getProperty("unity.class")).getConstructor().newInstance();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            if (line.isBlank()) {
                continue;
            }
            String[] words = line.split("\t");
            Method method = null;
            // If several public methods share the name, the last one getMethods returns wins. That
            // order is not fixed, so overloads are never told apart by their arguments.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(words[0])) {
                    method = m;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(words[0]);
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // i walks the parameters and word walks the tab fields after the name, and Context
            // parameters use no field. Example: unzip(String,String,String) with the line "unzip
            // a.zip out Game" (tab-separated) takes fields 1 to 3. Too few fields throw
            // ArrayIndexOutOfBoundsException, extra fields are ignored, and every other argument
            // is passed as a String.
            for (int i = 0, word = 1; i < types.length; i++) {
                args[i] = Context.class.isAssignableFrom(types[i]) ? activity : words[word++];
            }
            System.out.println("> " + line);
            method.invoke(target, args);
            // Running the queued work first makes the report show the call's full results, not
            // just what it did before returning.
            UnityHost.settle();
            report(activity, target);
        }
    }

    private void report(Activity activity, Object target) throws Exception {
        List<String> messages = UnityHost.messages();
        for (; messagesShown < messages.size(); messagesShown++) {
            System.out.println("unity: " + messages.get(messagesShown));
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue and
        // prints each intent once. When extras are null, the path part is left out as well, since
        // it sits inside the non-null branch.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent + " data=" + intent.getData() + " type=" + intent.getType()
                    + " extras=" + (intent.getExtras() == null ? null : intent.getExtras().keySet()
                    + " path=" + intent.getStringExtra("path")));
        }
        // Only the newest toast is printed, so if one call shows two toasts the earlier one is not
        // printed.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowDialog.getShownDialogs().size() > dialogsShown) {
            dialogsShown = ShadowDialog.getShownDialogs().size();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        // Only fields declared on the target's own class whose type is exactly WebView are read.
        // Inherited fields and subclass-typed fields are not reported.
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.getType() == WebView.class) {
                field.setAccessible(true);
                WebView webView = (WebView) field.get(target);
                if (webView != null) {
                    String url = shadowOf(webView).getLastLoadedUrl();
                    String javascript = shadowOf(webView).getLastEvaluatedJavascript();
                    // A URL or script is printed only when it differs from the last one printed,
                    // so loading the same URL twice in a row prints once.
                    if (url != null && !url.equals(urlShown)) {
                        System.out.println("web view loaded: " + (urlShown = url));
                    }
                    if (javascript != null && !javascript.equals(javascriptShown)) {
                        System.out.println("web view evaluated: " + (javascriptShown = javascript));
                    }
                }
            }
        }
    }
}
