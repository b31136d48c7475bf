/*
 * Shows a full-screen web page whose URL arrives in the "path" intent extra. onCreate stores the
 * URL and wires the close button to the back action. onStart sets up the WebView and loads the URL
 * the first time it runs. onBackPressed finishes the activity and then destroys the WebView.
 */
package com.pelvavex.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class HTMLResourceLauncherActivity extends Activity {
    public static final String TAG = "HTMLLauncherActivity";

    WebView _webview;
    private ProgressBar _prgrsBar;

    String _resPath;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log.i(TAG, "MCEWebviewFragment onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_html_resource_launcher);

        Intent intent = getIntent();
        // Passed unchanged to loadUrl in onStart.
        _resPath = intent.getStringExtra("path");

        ImageButton closeBtn = findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "MCEWebviewFragment onStart");
        super.onStart();

        // Looked up on every start, but used only when the WebView is first set up.
        _prgrsBar = findViewById(R.id.prgrsbar);

        // Initialise webView only if we haven't yet
        if(_webview == null) {
            _webview = findViewById(R.id.webview);
            // Configure webView before using it
            Util.initWebView(_webview, this, _prgrsBar);
            Util.initWebViewSettings(_webview, this);

            Log.i(TAG, "loadURL with URL:" + _resPath);
            _webview.loadUrl(_resPath);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        if(_webview != null){
            // Destroyed after super.onBackPressed, so the page is torn down once the activity is
            // leaving; the field stays non-null, so onStart would not set it up again.
            _webview.destroy();
        }
    }
}
