/*
 * Entry points that start a background unzip or zip task and return at once; each task later
 * reports its outcome by sending a message to the named Unity game object.
 */
package com.pelvavex.unzip;

import android.util.Log;

public class UnzipController {

    public void unzip(String zipFile, String location, final String gameObject){
        Log.i("UnzipperController", "Android Java UnzipController unzip" + " zipFile:" + zipFile + ". location:" + location + ". gameObject" + gameObject);

        new Unzipper(zipFile, location, gameObject).execute();
    }

    public void zip(String sourceFolderPath, String toZipFilePath, final String gameObject){
        Log.i("UnzipperController", "Android Java UnzipController zip" + " folder:" + sourceFolderPath + " toZipFilePath:" + toZipFilePath);

        new Zipper(sourceFolderPath, toZipFilePath, gameObject).execute();
    }
}
