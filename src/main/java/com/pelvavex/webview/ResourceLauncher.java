package com.pelvavex.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class ResourceLauncher {

	public static Intent fGetIntentLaunch(String sPath, Context context) {
        if (sPath.contains("file://")) {
            String sExtension = ResourceLauncher.fGetExtension(sPath);
            String sMIMEType = ResourceLauncher.fGetMIMEType(sExtension);
            if (sMIMEType.length() == 0) {
                return null;
            }
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.parse(sPath);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                try {
                    // The grant flags let the receiving app open the content URI without holding
                    // storage permission itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    int fileNamePos = sPath.indexOf("file://");
                    String filePath = Uri.parse(sPath.substring(fileNamePos)).getPath();

                    File file = new File(filePath);
                    if (!file.exists()) {
                        Toast.makeText(context,"Resource not found.", Toast.LENGTH_LONG).show();
                        Log.e("MCEWebviewFragment", "File NOT FOUND: " + filePath);
                        return null;
                    }

                    uri =
                            FileProvider.getUriForFile(context,
                                    context.getApplicationContext().getPackageName() + ".fileProvider", file);
                }
                catch(Exception e) {
                    Toast.makeText(context, "Error: " + e.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
			intent.setDataAndType(uri, sMIMEType);
            return intent;
        }
        return null;
    }

	public static String fGetExtension(String sURL) {
        if (sURL == null || sURL.length() == 0) {
            return "";
        } else {
            if (sURL.lastIndexOf("?")!=-1) {
                sURL = sURL.substring(0,sURL.lastIndexOf("?"));
            }
            int nPointPos = sURL.lastIndexOf(".");
            if (nPointPos == -1) { // no point in sURL
                return "";
            }
            return sURL.substring(nPointPos + 1);
        }
    }

	/**
	 * The extension is lowercased first, so "PDF" maps to application/pdf. An unknown extension
	 * returns "", which fGetIntentLaunch treats as unsupported.
	 */
	public static String fGetMIMEType(String sExtension) {
        String sMIMEType = "";
        sExtension = sExtension.toLowerCase();

        if (sExtension.compareTo("aac") == 0 || sExtension.compareTo("ra") == 0 || sExtension.compareTo("mp3") == 0 ||
                sExtension.compareTo("wav") == 0 || sExtension.compareTo("wma") == 0 ||
                sExtension.compareTo("ogg") == 0) {
            sMIMEType = "audio/*";
        } else if (sExtension.compareTo("avi") == 0 || sExtension.compareTo("asf") == 0 || sExtension.compareTo("mov") == 0 ||
                sExtension.compareTo("wmv") == 0 || sExtension.compareTo("rm") == 0 || sExtension.compareTo("mp4") == 0 ||
                sExtension.compareTo("flv") == 0) {
            sMIMEType = "video/*";
        } else if (sExtension.compareTo("png") == 0 || sExtension.compareTo("tif") == 0 || sExtension.compareTo("tiff") == 0 ||
                sExtension.compareTo("gif") == 0 || sExtension.compareTo("bmp") == 0 || sExtension.compareTo("jpg") == 0 ||
                sExtension.compareTo("jpeg") == 0 || sExtension.compareTo("jp2") == 0) {
            sMIMEType = "image/*";
        } else if (sExtension.compareTo("doc") == 0 || sExtension.compareTo("docx") == 0) {
            sMIMEType = "application/msword";
        } else if (sExtension.compareTo("pdf") == 0) {
            sMIMEType = "application/pdf";
        } else if (sExtension.compareTo("xls") == 0 || sExtension.compareTo("xlsx") == 0) {
            sMIMEType = "application/vnd.ms-excel";
        } else if (sExtension.compareTo("ppt") == 0 || sExtension.compareTo("pps") == 0 || sExtension.compareTo("pptx") == 0 ||
                sExtension.compareTo("ppsx") == 0) {
            sMIMEType = "application/vnd.ms-powerpoint";
        } else if (sExtension.compareTo("txt") == 0) {
            sMIMEType = "text/plain";
        } else if (sExtension.compareTo("swf") == 0) {
            sMIMEType = "application/x-shockwave-flash";
        } else if (sExtension.compareTo("html") == 0 || sExtension.compareTo("htm") == 0) {
            sMIMEType = "text/html";
        }

        return sMIMEType;
    }
}
