/*
 * Hosts a WebView inside a fragment with no view, added to the current Unity activity, and exposes
 * a JavaScript bridge named "Android" to the loaded page. Pages use the bridge to speak text
 * aloud, copy text to the clipboard, or get, set and unset string entries in the activity's
 * private preferences. Each preference call replies by running onNativeShellMessage in the page on
 * the UI thread, passing a JSON object that holds the method, key and value. startWebview must run
 * first, because onCreate loads the URL it stores. The speech engine is created lazily and shut
 * down in onDestroy.
 */
package com.pelvavex.webview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewFragment extends Fragment {

	private class MyWebAppInterface { 
		Context mContext; 
		
		/** Instantiate the interface and set the context */
		MyWebAppInterface(Context c) {
			mContext = c; 
		}
		
		@JavascriptInterface
		public void tts(final String text) {
			// The first call creates the engine, and because setup is asynchronous this text is
			// spoken from onInit only if setup succeeds. Later calls speak directly, and
			// QUEUE_FLUSH drops anything still being spoken.
			if(_tts == null) {
				_tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {					
					@Override
					public void onInit(int status) {
						if(status == TextToSpeech.SUCCESS) {
							int res = _tts.setLanguage(Locale.US);
							
				            // An unsupported language is only logged, and speak still runs below.
				            if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
				                Log.e("error", "This Language is not supported");
				            }
			                 
			                _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);			            
						}
			            else {
							Log.e("error", "Can not display text to speech");
			            }
					}
				});				
			}
			else {
				_tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);			            
			}
		}
		
		@JavascriptInterface
		public void handleJS(String data) {
			// The cast relies on the context being an Activity, which onCreate supplies through
			// getActivity.
			SharedPreferences prefs = ((Activity)mContext).getPreferences(Context.MODE_PRIVATE);

			String method = null;
			String key = null; 
			String value = null; 
			
			try {
				JSONObject jsondata = new JSONObject(data);
				method = jsondata.getString("method");
				
				// Method names match case-insensitively, and an unknown method does nothing and
				// sends no reply. A missing "key" or "value" throws JSONException, which ends in
				// the toast below.
				if("get".equalsIgnoreCase(method)) {
					key = jsondata.getString("key");
					value = prefs.getString(key, null);
					
					evaluateJavascript(method, key, value);	
				}
				else if("set".equalsIgnoreCase(method)) {
					key = jsondata.getString("key");
					value = jsondata.getString("value");
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(key, value);
					// commit writes synchronously, so the entry is stored before the reply reaches
					// the page.
					editor.commit();
					
					evaluateJavascript(method, key, value);	
				}
				else if("unset".equalsIgnoreCase(method)) {
					key = jsondata.getString("key");
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove(key);
					editor.commit();
					
					// An unset reply always carries a null value.
					evaluateJavascript(method, key, null);
				}
			} catch (JSONException e) {
				Toast.makeText(mContext, "Receive invalid json from JS", Toast.LENGTH_SHORT).show();
			}
		}
		
		private void evaluateJavascript(String method, String key, String value) {
			// The escaping below doubles backslashes before escaping quotes; in the reverse order,
			// the backslashes added before quotes would be doubled too. For example, {"k":"it's"}
			// becomes {"k":"it\'s"}.
			Map<String, String> ret = new HashMap<String, String>();
			ret.put("method", method);
			ret.put("key", key);
			ret.put("value", value);

			// escape the JSON so it stays intact inside the single-quoted JS string literal
			String json = new JSONObject(ret).toString().replace("\\", "\\\\").replace("'", "\\'");
			final String js = String.format("onNativeShellMessage('%s');", json);
			
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Bridge methods are called off the UI thread, so the WebView call is posted
					// to it.
					_webview.evaluateJavascript(js, null);	
				}
			});
			
		}
		
		@JavascriptInterface
		public void copyToClipboard(String text, String msg)
		{
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			// "mce" is only the clip's label, and the toast shows the msg the page passes in.
			ClipData clip = ClipData.newPlainText("mce",text);
			clipboard.setPrimaryClip(clip);

			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}

	WebView _webview;
	String _startURL;
	String _gameObject;
	
	public final static String TAG = "mce_webview_fragment";
	TextToSpeech _tts;

	/**
	 * Stores both arguments and then adds this fragment without a view, so onCreate runs after the
	 * commit and loads _startURL.
	 */
	public void startWebview(String url, String gameObject) {
		Log.i(TAG, "Start takePicture method intent");
		_gameObject = gameObject;
		_startURL = url;

		FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();			
		FragmentTransaction transaction = fm.beginTransaction();		
		transaction.add(this, TAG);
		transaction.commit();
	}	

	@Override
	public void onCreate(Bundle onCreateState) {

		Log.i(TAG, "onCreate");
		super.onCreate(onCreateState); 
		
		// A retained instance keeps this fragment and its WebView across activity configuration
		// changes instead of rebuilding them.
		setRetainInstance(true);
		WebView.setWebContentsDebuggingEnabled(true);
	
		_webview = new WebView(getActivity());
		Util.initWebView(_webview, getActivity(), null);
		Util.initWebViewSettings(_webview, getActivity());
		_webview.addJavascriptInterface(new MyWebAppInterface(getActivity()), "Android"); 

		Log.i(TAG, "onCreate loadURL with URL:" + _startURL);		
		_webview.loadUrl(_startURL);		
	}

	@Override
	public void onDestroy() {
		// _tts stays null if the page never asked for speech.
		if (_tts != null) {
			_tts.shutdown();
		}
		super.onDestroy();
	}
}
