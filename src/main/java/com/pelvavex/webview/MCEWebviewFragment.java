/*
 * Hosts a WebView inside the Unity activity's content area and carries messages both ways between
 * page JavaScript and native code. startWebview stores the start URL and the target game object,
 * then puts this fragment in place of the activity's content. onStart builds the WebView only
 * once, loads the URL and exposes MCEWebAppInterface to the page under the name "Android". Page
 * calls on that interface read and write the activity's private preferences, launch resources,
 * save files, speak text or forward messages to Unity. Replies go back through evaluateJavascript,
 * which is posted to the WebView's thread, so evaluateJS and loadUrl may only be called after
 * onStart has set _webview.
 */
package com.pelvavex.webview;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvavex.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MCEWebviewFragment extends Fragment {
    public static final String TAG = "MCEWebviewFragment";
    /**
     * Assigned in the first onStart and kept afterwards, because the instance is retained; it is
     * null until then.
     */
    WebView _webview;
    /**
     * Read by onStart when it loads the first page, so startWebview must set it before the
     * fragment starts.
     */
    String _startURL;
    /**
     * Name of the Unity object that receives every forwarded page message through
     * "onUnitySendMessage".
     */
    String _gameObject;
    private ProgressBar _prgrsBar;
    /**
     * Created on the first tts call and shut down in onDestroy.
     */
    TextToSpeech _tts;
    KeyboardUtil keyboardUtil;
    /**
     * Looked up once in onStart; SetVisibility gives it focus before the WebView.
     */
    FrameLayout _layout= null ;

    /**
     * The fields are assigned before the commit because the transaction runs later, and onStart
     * reads _startURL; replace takes out whatever fragments held android.R.id.content.
     */
    public void startWebview(String startURL, String gameObject) {
        Log.i(TAG, "Start startWebview method with startURL:" + startURL + " and gameObject:" + gameObject);
        this._gameObject = gameObject;
        this._startURL = startURL;
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content, this).commit();
    }

    public void evaluateJS(final String jsonStr) {

        Log.i(TAG, "Android Java evaluateJS method with jsonStr" +jsonStr);
        // JSONObject.quote turns the text into a JavaScript string literal, so {"a":1} becomes
        // onUnityShellMessage("{\"a\":1}"). The page receives a string rather than an object and
        // has to parse it itself.
        final String js = String.format("onUnityShellMessage(%s);", JSONObject.quote(jsonStr));
        // evaluateJavascript must run on the WebView's thread, so the call is queued there instead
        // of running on the caller's thread.
        _webview.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Android Java call webview.evaluateJavascript method with js:" +js);
                _webview.evaluateJavascript(js, null);
            }
        });
    }

    public void loadUrl(final String url) {
        _webview.post(new Runnable() {
            @Override
            public void run() {
                _webview.loadUrl(url);
            }
        });
    }

    public void showToast(String msg) {
        Log.i(TAG, "Android Java showToast with message:" +msg);
        Toast.makeText(MCEWebviewFragment.this.getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * On Lollipop and later the material alert theme is used. The OK listener is empty, so
     * pressing it only closes the dialog.
     */
    public void showAlertDialog(String title,String msg){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MCEWebviewFragment.this.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        }else {
            builder = new AlertDialog.Builder(MCEWebviewFragment.this.getActivity());
        }
		builder.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}


    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "MCEWebviewFragment onCreate");
        super.onCreate(savedInstanceState);
        // A retained fragment survives activity recreation, so _webview and _layout keep their
        // values and the null checks in onStart skip rebuilding them.
        setRetainInstance(true);
        //Enable Chrome Inspector
        WebView.setWebContentsDebuggingEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.i(TAG, "MCEWebviewFragment onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mcewebview, parent, false);
    }

    @Override
    public void onStart(){
        Log.i(TAG, "MCEWebviewFragment onStart");
        super.onStart();
		if (_layout==null) {
			_layout = getView().findViewById(R.id.frameLayout);
	        _layout.setFocusable(true);
			_layout.setFocusableInTouchMode(true);
		} 
		
		// Looked up on every start, but it is handed to Util only when the WebView is first built.
		_prgrsBar = getView().findViewById(R.id.prgrsbar);
		
		if (_webview==null) {
			_webview = getView().findViewById(R.id.webview);
	        // These install the clients that hide the progress bar after each page finishes, and
	        // the settings that turn on JavaScript for the bridge.
	        Util.initWebView(_webview, this.getActivity(),_prgrsBar);
	        Util.initWebViewSettings(_webview, this.getActivity());

	        // Registered before the first loadUrl so the first page can already call
	        // window.Android methods.
	        _webview.addJavascriptInterface(new MCEWebAppInterface(this), "Android");
	        Log.i(TAG,"loadURL with URL:" + _startURL);
	        _webview.loadUrl(_startURL);
			
			View contentView = UnityPlayer.currentActivity.getWindow().getDecorView().getRootView();
			// Watches the root view of the whole Unity window, not just this fragment's layout.
			keyboardUtil = new KeyboardUtil(UnityPlayer.currentActivity, contentView);
			keyboardUtil.enable();
			
			// The listener only logs the hit test and records the raw Y where a touch ends. It
			// returns false, so the WebView still handles every touch normally.
			_webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    WebView webView = (WebView) v;
					WebView.HitTestResult result = webView.getHitTestResult();
					Log.i(TAG, "getExtra = " + result.getExtra() + "\t\t Type=" + result.getType());
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						// remember where the touch ended for the keyboard handling
						keyboardUtil.setYPos((int)event.getRawY());
					}
					
                    return false;
                }
            });
		} 
    }

    public void onAttach(Context context) {
        Log.i(TAG, "MCEWebviewFragment onAttach");
        super.onAttach(context);
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Only present if the page has called tts; shutting it down releases the speech engine.
        if (_tts != null) {
            _tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The separator is appended so
     * that base "/x/user_data" does not match "/x/user_data2/f". A target equal to the directory
     * itself also returns false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private class MCEWebAppInterface {
        Fragment _fragment;

        MCEWebAppInterface(Fragment fragment) {
            _fragment = fragment;
        }

        @JavascriptInterface
        public void tts(final String text) {
            if(_tts == null){
                _tts = new TextToSpeech(_fragment.getActivity(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if(status == TextToSpeech.SUCCESS){
                            int result = _tts.setLanguage(Locale.US);

                            // An unsupported language is only logged; speak is still called.
                            if (result == TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("error", "This Language is not supported");
                            }
                            _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        } else {
                            Log.e("error", "Can not display text to speech");
                        }
                    }
                });
            }else{
                _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }

        }

        @JavascriptInterface
        public void handleJS(String jsonStr) {
            Log.i(TAG, "Android Java receive JS with jsonStr: " +jsonStr);
            SharedPreferences sharedPref = _fragment.getActivity().getPreferences(Context.MODE_PRIVATE);

            try {
                JSONObject jobj = new JSONObject(jsonStr);
                String method = jobj.getString("method");

                if ("get".equalsIgnoreCase(method)) {
                    String key = jobj.getString("key");
                    String value = sharedPref.getString(key, null);
                    evaluateJavascript(method, key, value);
                } else if ("set".equalsIgnoreCase(method)) {
                    String key = jobj.getString("key");
                    String value = jobj.getString("value");

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(key, value);
                    // commit writes synchronously, so the echo below is sent only after the value
                    // is stored.
                    editor.commit();

                    evaluateJavascript(method, key, value);
                } else if ("unset".equalsIgnoreCase(method)) {
                    String key = jobj.getString("key");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove(key);
                    editor.commit();

                    evaluateJavascript(method, key, null);
                } else if (Constants.METHOD_LAUNCH_RESOURCE.equalsIgnoreCase(method) || Constants.METHOD_LAUNCH_RESOURCE2.equalsIgnoreCase(method)) {
                    String path = jobj.getString("path");
                    Log.i(TAG, "LaunchRes with path " +path);

                    String fileExt = ResourceLauncher.fGetExtension(path);
                    if ("html".equalsIgnoreCase(fileExt) || "htm".equalsIgnoreCase(fileExt)) {
                        Intent intent = new Intent(MCEWebviewFragment.this.getActivity(), HTMLResourceLauncherActivity.class);
                        intent.putExtra("path", jobj.getString("path"));

                        MCEWebviewFragment.this.getActivity().startActivity(intent);
                    } else {
                        try {
                            Intent intent = ResourceLauncher.fGetIntentLaunch(path, MCEWebviewFragment.this.getActivity());

                            if(intent!=null) {
                                try {
                                    Log.i(TAG, "Start Activity: " + path);
                                    MCEWebviewFragment.this.getActivity().startActivity(intent);
                                } catch (ActivityNotFoundException anfEx) {
                                    Log.i(TAG, "Start Activity with intent chooser: " + path);
                                    MCEWebviewFragment.this.getActivity().startActivity(Intent.createChooser(intent, null));
                                }
                            }else{
                                Toast.makeText(MCEWebviewFragment.this.getActivity(), "Launch failed: Can not launch", Toast.LENGTH_LONG).show();
                            }
                        }catch(Exception e){
                            Toast.makeText(MCEWebviewFragment.this.getActivity(), "startActivity() failed: "+e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("UnitySendMessage".equalsIgnoreCase(method)) {
                    // "message" is itself JSON text; it is parsed only to read its inner "method",
                    // and the raw text is what Unity receives.
                    String msg = jobj.getString("message");
                    Log.i(TAG, "Android start to send message to Unity with objectName:" +_gameObject + " message:" + msg);

                    JSONObject unityMsg = new JSONObject(msg);
                    String unityMethod = unityMsg.getString("method");
                    Log.i(TAG, "Android start to send message to Unity with method:" + unityMethod);

                    if (Constants.METHOD_SAVE_USER_DATA.equalsIgnoreCase(unityMethod)) {
                        String fileName = unityMsg.getString("file_name");
                        String data = unityMsg.getString("data");

                        // If file_name or data is empty, nothing is written and no error is
                        // reported; "path" is read only when both are non-empty.
                        if(fileName.length()>0 && data.length()>0) {
                            String path = unityMsg.getString("path");

                            try {
                                File dir = new File(MCEWebviewFragment.this.getActivity().getExternalFilesDir(null), Constants.PATH_USER_DATA);

                                // path and fileName may contain separators or "..", so the final
                                // location is checked below before anything is created.
                                File file = new File(new File(dir, path), fileName);

                                // With path "../x", for example, the canonical target falls
                                // outside dir and the IOException is only printed, so no
                                // directories or file are made.
                                if (!isInsideDir(dir, file)) {
                                    throw new IOException("File is not inside user_data: " + file.getPath());
                                }

                                if (!file.getParentFile().exists()) {
                                    file.getParentFile().mkdirs();
                                }

                                if (!file.exists()) {
                                    file.createNewFile();
                                }

                                // FileWriter replaces any earlier content of the file.
                                try (FileWriter fw = new FileWriter(file)) {
                                    fw.write(data);
                                    fw.flush();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Removing this fragment takes the WebView off screen before the message
                        // reaches Unity. Every message other than the save request is forwarded as
                        // well.
                        if (Constants.METHOD_LAUNCH_AR.equalsIgnoreCase(unityMethod)) {
                            Log.i(TAG, "Android remove the fragment containing MCEWebview");
                            FragmentManager fragmentManager = MCEWebviewFragment.this.getActivity().getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(_fragment).commit();
                        }

                        UnityPlayer.UnitySendMessage(_gameObject, "onUnitySendMessage", msg);
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(_fragment.getActivity(), "Receive invalid json from JS", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void SetVisibility(final boolean visibility){
            // View changes must run on the UI thread; the null check covers calls that arrive
            // before onStart has built the WebView.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
					
					
					if(_webview == null){
                        return;
                    }
					
                    if(visibility){
						_webview.setVisibility(View.VISIBLE);
						
						// The layout is focused before the WebView so that focus ends up on the
						// WebView.
						_layout.requestFocus();
						_webview.requestFocus();
					}
                    else{
                        _webview.setVisibility(View.GONE);
                    }
                }
            });
        }

        private void evaluateJavascript(String method, String key, String value) {
            // With set k=v the reply is {"method":"set","key":"k","value":"v"}, sent quoted as a
            // string argument to onNativeShellMessage.
            Map<String, String> reply = new HashMap<String, String>();
            reply.put("method", method);
            reply.put("key", key);
            reply.put("value", value);

            JSONObject jsonObj = new JSONObject(reply);
            // pass the JSON text as a properly escaped JS string literal
            final String js = String.format("onNativeShellMessage(%s);", JSONObject.quote(jsonObj.toString()));
            _webview.post(new Runnable() {
                @Override
                public void run() {
                    _webview.evaluateJavascript(js, null);
                }
            });
        }

        @JavascriptInterface
        public void copyToClipboard(String data, String displayedText){
            ClipboardManager myClipboard = (ClipboardManager)_fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is fixed; only data is copied, and displayedText is just shown to the
            // user.
            ClipData myClip = ClipData.newPlainText("mce", data);
            myClipboard.setPrimaryClip(myClip);
            Toast.makeText(_fragment.getActivity(), displayedText, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void downloadImageBase64(String fileName, String base64Data, String displayedText) {
            String appname = getString(R.string.app_name);
            String[] parts = base64Data.split(",");

            byte[] data = Base64.decode(parts[1], Base64.DEFAULT);
            // If decoding yields no bitmap, compress throws inside the try below, so the failure
            // text is kept.
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            File dir = new File(path);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, fileName);
            String result = "Save failed: Can not save " + fileName;
            try {
                // A fileName such as "../f.jpg" resolves outside Downloads and is rejected here.
                if (!isInsideDir(dir, file)) {
                    throw new IOException("File is not inside downloads: " + file.getPath());
                }
                try (OutputStream fOutputStream = new FileOutputStream(file)) {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                    fOutputStream.flush();
                }
                result = displayedText;

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, appname);
                values.put(MediaStore.Images.Media.DESCRIPTION,"Image saved by " + appname);
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                // The absolute file path is given in the DATA column so the media store entry
                // points at the file just written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

                _fragment.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Toast.makeText(_fragment.getActivity(), result, Toast.LENGTH_SHORT).show();
        }
    }
}
