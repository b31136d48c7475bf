/*
 * Extracts a zip archive into a destination folder on a background thread and reports to a Unity
 * game object. The constructor makes the destination end in a separator and creates the folder.
 * doInBackground streams each entry out, skips any entry that would land outside that folder, and
 * publishes percentages. onProgressUpdate and onPostExecute then run on the UI thread and send
 * JSON messages wrapped in single quotes. The _result flag is cleared by any exception and is read
 * only in onPostExecute.
 */
package com.pelvavex.unzip;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvavex.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class Unzipper extends AsyncTask<Void, Integer, Integer> {
    private String _zipFile;

    private String _destination;

    private static final String TAG = "Unzipper";

    private String _unityGameObject;

    /**
     * Stays true unless doInBackground catches an exception; the count returned with it still
     * covers entries written before the failure.
     */
    private boolean _result = true;

    public Unzipper(String resourcepath, String resourcefolder, String gameObject){
        Log.i(TAG, "Android Java Unzipper object construction with "+ "zipFile:" + resourcepath + " destination:" + resourcefolder + "unityGameObject:" + gameObject);
        _zipFile = resourcepath;
        // Guarantees the trailing separator that the later string concatenation with entry names
        // relies on, e.g. "/sd/res" becomes "/sd/res/".
        _destination = resourcefolder.endsWith(File.separator) ? resourcefolder: resourcefolder + File.separator;
        _unityGameObject = gameObject;
        // Creates the destination folder on the constructing thread, before the task starts.
        dirChecker("");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Log.i(TAG, "Android Java Unzipper doInBackground");

        final int minPercentDiff = 1;
        int unzippedEntriesCount = 0;
        int lastPercentSent = 0;

        // The ZipFile is opened only to read the entry count; the entries themselves are read in
        // order from the ZipInputStream on the same file.
        try (ZipFile zip = new ZipFile(_zipFile);
             FileInputStream fis = new FileInputStream(_zipFile);
             ZipInputStream zipStream = new ZipInputStream(fis)) {
            int zipTotalFileCount = zip.size();
            // The canonical form resolves symbolic links and ".." so it can be compared with each
            // entry's canonical path.
            String destinationRoot = new File(_destination).getCanonicalPath() + File.separator;

            ZipEntry entry = null;
            while ((entry = zipStream.getNextEntry()) != null) {

                if(unzippedEntriesCount < 20)
                    Log.v(TAG, "Android Java Unzipper doInBackground unzipping file or folder with name:" + entry.getName());

                String filePath = _destination + entry.getName();
                File file =  new File(filePath);

                // Skip entries that would resolve outside the destination folder
                if(!(file.getCanonicalPath() + File.separator).startsWith(destinationRoot)){
                    Log.w(TAG, "Android Java Unzipper doInBackground skipping entry outside destination:" + entry.getName());
                    continue;
                }

                if(!entry.isDirectory())
                {
                    File parent = file.getParentFile();
                    if( parent != null && ! parent.isDirectory()){
                        parent.mkdirs();
                    }

                    try (FileOutputStream fout = new FileOutputStream(_destination + entry.getName())) {
                        byte[] buff = new byte[8192];
                        int len = 0;

                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so this loop copies exactly one file.
                        while((len = zipStream.read(buff)) != -1)
                        {
                            fout.write(buff, 0, len);
                        }
                    }
                    zipStream.closeEntry();
                }
                else
                {
                    if(!file.isDirectory()){
                        file.mkdirs();
                    }
                }

                unzippedEntriesCount++;

                // This is the percentage of entries done, not of bytes; e.g. with 250 entries the
                // third gives 300/250 = 1 and the fifth gives 2. Integer division means one
                // percentage can repeat across several entries.
                int percentageUnzipped =  (unzippedEntriesCount * 100) / zipTotalFileCount;

                boolean needToSendProgressUpdate = false;
                // An update goes out whenever the whole percentage rises, and also on every 1000th
                // entry even if it did not rise, so very large archives still report.
                if(percentageUnzipped > lastPercentSent)
                {
                    needToSendProgressUpdate = true;
                }
                else if((percentageUnzipped - lastPercentSent) >= minPercentDiff)
                {
                    needToSendProgressUpdate = true;
                }
                else if(unzippedEntriesCount % 1000 == 0)
                {
                    needToSendProgressUpdate = true;
                }

                if(needToSendProgressUpdate)
                {
                    lastPercentSent = percentageUnzipped;
                    publishProgress(percentageUnzipped);
                }
            }
        } catch (Exception ex) {
            _result = false;
            Log.e(TAG, "Android Java Unzipper doInBackground has exception.", ex);
        }

        return unzippedEntriesCount;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.i(TAG, "Android Java Unzipper onProgressUpdate with percentage: " + values[0]);

        Map<String, String> msgMap = new HashMap<>();
        msgMap.put("method", Constants.METHOD_UNZIP_PROGRESS_UPDATE);
        msgMap.put("percentage", "" + values[0]);
        msgMap.put("zip_file_path", _zipFile);
        msgMap.put("destination", _destination);

        JSONObject json_msg = new JSONObject(msgMap);

        String msg = String.format("'%s'", json_msg.toString());

        Log.i("Unzipper", msg);

        // Delivered to the onUnitySendMessage method of the game object named in the constructor.
        UnityPlayer.UnitySendMessage(_unityGameObject,"onUnitySendMessage", msg);
    }

    @Override
    protected void onPostExecute(Integer totalEntries) {
        Log.i(TAG, "Android Java Unzipper onPostExecute. Total size: " + totalEntries);

        Map<String, String> msgMap = new HashMap<>();
        msgMap.put("method", Constants.METHOD_UNZIP_COMPLETE);
        msgMap.put("totalentries", "" + totalEntries);
        // Lets Unity tell a completed extraction from one stopped by an exception, since
        // totalentries is sent either way.
        msgMap.put("result", _result ? "true" : "false");
        msgMap.put("zip_file_path", _zipFile);
        msgMap.put("destination", _destination);

        JSONObject json_msg = new JSONObject(msgMap);

        String msg = String.format("'%s'", json_msg.toString());

        Log.i(TAG, "Android Java Unzipper onPostExecute start to send message:" + msg);

        UnityPlayer.UnitySendMessage(_unityGameObject,"onUnitySendMessage", msg);
    }

    private void dirChecker(String dir)
    {
        Log.v(TAG, "Android Java Unzipper dirChecker with folder name:" + dir);

        File f = new File( _destination + dir);
        if(!f.isDirectory()){
            f.mkdirs();
        }
    }
}
