/*
 * Opens a resource from a file path: ResourceLauncher turns the path into an Intent, which is
 * started from the given context, and any failure is reported to the user as a long toast rather
 * than thrown.
 */
package com.pelvavex.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelvavex.webview.ResourceLauncher;

public class MCELauncher {
    public static final String TAG = "MCELauncher";

    public void launch(String resourceFilePath, Context sourceContext) {
        Log.i(TAG, "LaunchRes with path " + resourceFilePath);

        // The outer try also covers exceptions thrown while the intent is being built.
        try {
            Intent intent =  ResourceLauncher.fGetIntentLaunch(resourceFilePath, sourceContext);
            if(intent != null){
                try{
                    Log.i(TAG, "Start Activity: " + resourceFilePath);
                    sourceContext.startActivity(intent);
                }
                catch (ActivityNotFoundException e){
                    Log.i(TAG, "Start Activity with intent chooser: " + resourceFilePath);
                    // Fallback when no activity matched the intent directly; if this call also
                    // fails, the outer catch shows the exception text in a toast.
                    sourceContext.startActivity(Intent.createChooser(intent,null));
                }
            }else{
                Toast.makeText(sourceContext, "Launch failed: Can not launch", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) { // This will catch any exception, because they are all descended from Exception
            Toast.makeText(sourceContext, "startActivity() failed: " + e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
