/*
 * Saves a radio stream to external storage until told to stop, then renames the file with a
 * timestamp. The constructor reads the station name from default shared preferences, and
 * startRecord reads the stream address from there. startRecord runs a background task that copies
 * bytes into "temporal.mp3" in a folder named after the station, reporting start and byte count
 * through RecorderListener on the UI thread. stopRecord sets a volatile flag that the copy loop
 * checks. When the task ends, onPostExecute renames the file and calls onFinishRecord.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder {
    private String TAG = getClass().getSimpleName();

    private Context context;
    private RecorderListener recorderListener;
    private TextView textView;
    private SharedPreferences sharedPref;
    private String radioName;

    /**
     * Called on the UI thread through onProgressUpdate and onPostExecute: onStartRecord once
     * before the first bytes, onProgressRecord with the running byte total, and onFinishRecord
     * with the name given to the saved file.
     */
    public interface RecorderListener {
        void onStartRecord(TextView textView);

        void onProgressRecord(int progress);

        void onFinishRecord(TextView textView, String fileName);
    }

    public AudioRecorder(Context context, RecorderListener recorderListener, TextView textView) {
        this.context = context;
        this.recorderListener = recorderListener;
        this.textView = textView;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Read only once, so a station name changed later in preferences does not move this
        // recorder's folder; an empty name puts the file directly in the external storage root.
        radioName = sharedPref.getString(context.getString(R.string.radioName),"");
    }

    public void startRecord() {
        String streamUrl = sharedPref.getString(context.getString(R.string.streamUrl),"");
        // With an empty stored address no task starts and no callback fires.
        if (streamUrl.equals("")) return;
        new DownloadFileAsync().execute(streamUrl);
    }

    /**
     * Returns false only when the folder is missing and mkdirs fails; an existing folder counts as
     * success.
     */
    private static boolean createDirIfNotExists(String path) {
        boolean ret = true;
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("siskit_radio", " > createDirIfNotExists > CANNOT BE CREATED!");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Volatile so that a write from stopRecord on the UI thread is seen by the background copy
     * loop.
     */
    private volatile boolean stopRecord = false;

    public void stopRecord() {
        stopRecord = true;
    }


    private class DownloadFileAsync extends AsyncTask<String, Object, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;

            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                createDirIfNotExists(radioName);

                // Both streams are closed on every way out, a failed read or write included.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + radioName + "/temporal.mp3")) {

                    byte data[] = new byte[3];
                    long total = 0;
                    // A null first item and a non-null second item tell onProgressUpdate to fire
                    // only onStartRecord.
                    publishProgress(null, textView);

                    // Reads at most three bytes per pass; the flag is checked after each read, so
                    // the bytes of the read that finds it set are not written.
                    while ((count = input.read(data)) != -1 && !stopRecord) {
                        total += count;
                        // The progress is the number of bytes saved so far.
                        publishProgress((int) total, null);
                        output.write(data, 0, count);
                    }
                    // Resetting the flag lets the next startRecord copy until a new stop request.
                    stopRecord = false;
                    output.flush();
                }

                Log.d("siskit_record",TAG + " > saved!");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            // Index 1 holds the TextView only in the start message and index 0 holds the byte
            // total only in progress messages, so each message fires exactly one callback.
            if (progress[1] != null)
                recorderListener.onStartRecord(textView);
            if (progress[0] != null)
                recorderListener.onProgressRecord((Integer) progress[0]);
        }

        @Override
        protected void onPostExecute(String unused) {
            // The name is built before any file checks, so onFinishRecord receives it even when no
            // file exists or the rename fails.
            String grabRename = "Grab " + new SimpleDateFormat("dd-MM-yy HH-mm-ss").format(new Date()) + ".mp3";
            File sd = Environment.getExternalStorageDirectory();
            if (sd.exists()) {
                File temporalFile = new File(sd + "/" + radioName + "/", "temporal.mp3");
                File grabFile = new File(sd + "/" + radioName + "/", grabRename);
                if (temporalFile.exists()) {
                    // A failed rename leaves the recording as temporal.mp3, which the next
                    // recording's FileOutputStream overwrites.
                    if (!temporalFile.renameTo(grabFile))
                        Toast.makeText(context, "No se pudo renombrar el archivo", Toast.LENGTH_SHORT).show();
                }
            }
            recorderListener.onFinishRecord(textView,grabRename);
        }
    }

}
