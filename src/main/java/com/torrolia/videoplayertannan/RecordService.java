/*
 * Records a live channel stream to a file on storage. onStartCommand reads CHANNEL_ID, looks the
 * channel up, cancels any running recording and starts a RecordTask on the channel's .ts URL. The
 * task copies the HTTP body into a file named from the channel and the current time until the
 * stream ends or the task is cancelled, which onDestroy does. Failures come back from
 * doInBackground as a string that onPostExecute shows as a toast.
 */
package com.torrolia.videoplayertannan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class RecordService extends Service {

    private RecordTask recordTask;
    private Channel channel;


    private class RecordTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Copied when the task is built, so a later start that switches the service's channel does
         * not rename the running recording's file.
         */
        private Channel channel = RecordService.this.channel;

        public RecordTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // download the file
                input = connection.getInputStream();
                // Appends to the file rather than replacing it, so a second start for the same
                // channel within the same minute writes onto the existing file; .mp4 is added to
                // the name from buildOutputPath.
                output = new FileOutputStream(buildOutputPath(channel)+".mp4",true);
                // Reads in chunks of 1024 × 256 = 262144 bytes.
                byte data[] = new byte[1024*256];
                int count;
                Log.i("Recorder","Start");
                while ((count = input.read(data)) != -1) {
                    Log.i("Data",""+data.length+" byte");
                    // stop once the task has been cancelled
                    if (isCancelled()) {
                        // cancel(true) may also interrupt the read itself; either way AsyncTask
                        // skips onPostExecute for a cancelled task, so no toast appears.
                        input.close();
                        break;
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.i("ERRRRROR","" + e.getMessage());
                // The returned text becomes the toast in onPostExecute.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    Log.i("ERRRRROR","" + ignored.getMessage());
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null)
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (recordTask != null) {
            recordTask.cancel(true);
        }
        recordTask = null;
        super.onDestroy();
    }

    private String buildOutputPath(Channel channel) {
        String outPath;//main output path
        String pathToSave;

        // The directory comes from RECORD_DIRECTORY in the "pref" preferences and defaults to
        // IPTV_Rec under external storage; RecordingsActivity reads the same key and default to
        // list these files.
        SharedPreferences sharedPreferences = getSharedPreferences("pref",MODE_APPEND);
        String defaultPath = Environment.getExternalStorageDirectory()+File.separator+"IPTV_Rec";
        outPath = sharedPreferences.getString("RECORD_DIRECTORY",defaultPath);
        //create directory if not exists
        File outParent = new File(outPath);
        if (!outParent.exists()) {
            outParent.mkdirs();
        }
        Calendar calendar = Calendar.getInstance();

        // The name is the channel name, then day-month-year and hour-minute of the current time;
        // Calendar months start at 0, hence the +1, and fields are not zero-padded, so minute 7
        // appears as 7.
        File outFile = new File(outParent.getPath()+File.separator+channel.name+"_"+calendar.get(Calendar.DATE)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.YEAR)+" "+calendar.get(Calendar.HOUR_OF_DAY)+"-"+calendar.get(Calendar.MINUTE));
        pathToSave = outFile.getPath();


        return pathToSave;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing CHANNEL_ID (-1) starts nothing.
        if (intent != null) {
            int channelId = intent.getIntExtra("CHANNEL_ID",-1);
            if (channelId != -1) {
                channel = MyApplication.settings.getChannel(channelId);
                // Only one recording runs at a time; starting another cancels the previous task.
                if (recordTask != null) {
                    recordTask.cancel(true);
                }
                // Created after channel is assigned, since the task copies that field when it is
                // constructed.
                recordTask = new RecordTask(this);
                String url = new UrlConfig().getServerUrl() + "/live/" + ActivationInfo.getInstance().username + "/" +
                        ActivationInfo.getInstance().password + "/" + channel.channelId + ".ts";
                recordTask.execute(url);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
