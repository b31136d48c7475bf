/*
 * Packs a folder, or a single file, into a zip archive on a background thread and then tells a
 * Unity game object whether it worked. doInBackground opens the output archive and either walks
 * the folder with zipSubFolder, storing paths relative to it, or writes the lone file under its
 * last path component. Any exception turns the result false. No progress is published, so the
 * completion message from onPostExecute is the only report.
 */
package com.pelvavex.unzip;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvavex.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class Zipper extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "Unzipper";

    private String _unityGameObject;
    private String _sourceFolder;
    private String _toZipFilePath;

    public Zipper(String sourceFolder, String toZipFilePath, String unityGameObject){
        _sourceFolder = sourceFolder;
        _toZipFilePath = toZipFilePath;

        _unityGameObject = unityGameObject;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Becomes false if anything throws, including opening the output file; a partly written
        // archive is left in place.
        boolean ret = true;

        File f = new File(_sourceFolder);
        // Closing out, when the try ends, writes the archive's central directory. Without it the
        // zip cannot be read.
        try (FileOutputStream dest = new FileOutputStream(_toZipFilePath);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {

            if(f.isDirectory()){
               // The extra 1 drops the separator after the folder name, so with source "/sd/out"
               // (length 7) a file "/sd/out/a/b.txt" is stored as "a/b.txt".
               zipSubFolder(out, f, f.getPath().length() + 1);

                // The parent and the relative name computed here are used only for the log line
                // below.
                String parent = f.getParent();

                int startingIndex = parent.length() + 1;

                String fileNameFromFilePath = f.getPath().substring(startingIndex);

                Log.d("UNITY", "Relative Path: " + fileNameFromFilePath
                        + " Length: " + startingIndex);

            }else{
                int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(_sourceFolder);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                // A single file is stored at the archive root under its own name, e.g.
                // "/sd/out/save.dat" becomes "save.dat".
                ZipEntry entry = new ZipEntry(getLastPathComponent(_sourceFolder));
                entry.setTime(f.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
        catch(Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Recurses depth first through the folder, adding an entry for each regular file; folders get
     * no entries of their own, so an empty folder does not appear in the archive. All entries
     * share basePathLength, which is why the root length is passed down unchanged.
     */
    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {

        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();

                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);

                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                byte data[] = new byte[BUFFER];

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    private String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        // Returns "" only when the split gives no segments, such as for a path made only of
        // slashes.
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.i(TAG, "Android Java Unzipper onPostExecute. Total size: " + result);

        Map<String, String> msgMap = new HashMap<>();
        msgMap.put("method", Constants.METHOD_ZIP_COMPLETE);
        // The result is the value returned by doInBackground; the source and target paths are
        // echoed back as given.
        msgMap.put("result", result?"true":"false");
        msgMap.put("source_folder", _sourceFolder);
        msgMap.put("to_zip_file", _toZipFilePath);

        JSONObject json_msg = new JSONObject(msgMap);

        String msg = String.format("'%s'", json_msg.toString());

        Log.i(TAG, "Android Java Zipper onPostExecute start to send message:" + msg);

        UnityPlayer.UnitySendMessage(_unityGameObject,"onUnitySendMessage", msg);
    }

}
