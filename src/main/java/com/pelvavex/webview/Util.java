/*
 * Sets up the fragment's WebView with a chrome client for popup windows, a view client for
 * navigation and page loads, and its settings. A popup gets a hidden WebView whose first
 * navigation is redirected into HTMLResourceLauncherActivity. Non-web schemes are handed to other
 * apps. After each page finishes, a script rewrites the viewport meta tag, and only then is the
 * WebView shown and the progress bar hidden. Both methods return at once when the WebView or the
 * activity is null.
 */
package com.pelvavex.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class Util {
    public static void initWebView(final WebView webview, final Activity activity, final ProgressBar prgrsBar){
        if(webview == null || activity == null){
            return;
        }

		webview.setFocusable(true);
		webview.setFocusableInTouchMode(true);

        webview.setWebChromeClient(new WebChromeClient() {
            // The new WebView is never shown; it exists only to catch the URL the popup loads and
            // pass it to HTMLResourceLauncherActivity. Sending resultMsg with the transport set
            // completes window creation.
            public boolean onCreateWindow(WebView view, boolean isUserGesture, boolean isDialog, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());

                WebViewClient webViewClient = new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(view.getContext(), HTMLResourceLauncherActivity.class);
                        intent.putExtra("path", url);
                        activity.startActivity(intent);
                        // prevent current view loading this new url
                        return true;
                    }
                };

                newWebView.setWebViewClient(webViewClient);

                final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http, https, file and javascript URLs stay in this WebView. Any other scheme,
                // such as mailto:, goes to ACTION_VIEW and returns true, so the WebView never
                // tries to load it, even when no app handles it.
                if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:"))) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.e("Util", "No app for URL: " + url);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // scale is min(screen width, height) / 600 when that is at most 600, otherwise 1,
                // so a 360-wide screen gives 0.6. Existing viewport entries are kept, but the
                // fixed entries win on a clash, and a meta tag is created when the page has none.
                String jsSetupScaleRatio = "var refNum = 600,\n" +
                        "  num = Math.min(window.screen.width, window.screen.height),\n" +
                        "  scale = num <= refNum ? num / refNum : 1,\n" +
                        "  refViewport = `width=device-width, initial-scale=${scale}, maximum-scale=1, user-scalable=no, shrink-to-fit=no, viewport-fit=cover`,\n" +
                        "  refMap = new Map(refViewport.split(',').map(el => el.trim()).map(el => el.split('=').map(el => el.trim()))),\n" +
                        "  viewport = document.querySelector(`meta[name='viewport']`),\n" +
                        "  vpContent = viewport && viewport.content ? viewport.content : '',\n" +
                        "  viewportMap = vpContent ? new Map(vpContent.split(',').map(el => el.trim()).map(el => el.split('=').map(el => el.trim()))) : new Map(),\n" +
                        "  mergedMap = new Map([...viewportMap, ...refMap]),\n" +
                        "  finalContent = [...mergedMap].map(el => el.join('=')).join(),\n" +
                        "  metaEl = viewport || document.createElement('meta');\n" +
                        "metaEl.name = 'viewport';\n" +
                        "metaEl.content = finalContent;\n" +
                        "if (!viewport)\n" +
                        "  document.getElementsByTagName('head')[0].appendChild(metaEl);";

                // The callback runs after the script, so the WebView becomes visible only once the
                // viewport has been adjusted; prgrsBar may be null.
                view.evaluateJavascript(jsSetupScaleRatio, value -> {
                        webview.setVisibility(View.VISIBLE);
                        if(prgrsBar != null){
                            prgrsBar.setVisibility(View.GONE);
                        }
                    });
            }
        });
    }
	
	public static void initWebViewSettings(WebView webview, Activity activity){
        if(webview == null || activity == null){
            return;
        }

        WebSettings webSettings = webview.getSettings();

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //javascript must be enabled
        webSettings.setJavaScriptEnabled(true);
        //local storage
        webSettings.setDomStorageEnabled(true);
        //zoom for page
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        //access file
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        //policies for user control
        webSettings.setTextZoom(100);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Together these let window.open and target links reach onCreateWindow in initWebView.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        //user agent
        try {
            // Appends "MCEWebView/2.0.0", the app name, versionName and versionCode to the default
            // agent; if this fails, the default agent is left as it was.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            webSettings.setUserAgentString(String.format("%s MCEWebView/2.0.0 %s/%s(%s)",
                    webSettings.getUserAgentString(), activity.getString(R.string.app_name), pInfo.versionName, pInfo.versionCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
