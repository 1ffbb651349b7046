/*
 * Schedules a repeating job that runs a TRANSACTION sync through pcartserver_sync, once
 * immediately and then every five minutes. The constructor must be given a context before
 * startUploader is called, since each run builds a new sync object from it.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;

public class background_uploader {

    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    Runnable runnable;
    Handler handler;
    String android_id = "";
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;


    public background_uploader(Context cnt) {
        //initialize passing param
        this_context = cnt;
        //get device ID
        android_id = Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void startUploader() {

        // A Handler created with no looper argument binds to the calling thread's looper.
        // startUploader must therefore be called on a thread that has one, and each sync runs on
        // that thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                //GET DATE TIME
                Calendar c3 = Calendar.getInstance();
                yr = c3.get(Calendar.YEAR);
                mon = c3.get(Calendar.MONTH);
                dy = c3.get(Calendar.DAY_OF_MONTH);
                hr = c3.get(Calendar.HOUR_OF_DAY);
                min = c3.get(Calendar.MINUTE);
                sec = c3.get(Calendar.SECOND);

                String this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                //UPLOAD -FUNCTION HERE
                Log.d("PCartService", "Background Job Started");

                String sync_selection = "TRANSACTION";

                pcartserver_sync MyPcartserverSync = new pcartserver_sync(this_context);
                MyPcartserverSync.sync_now(sync_selection);

                Log.d("PCartService", "Background Job Done");

                // Reposting this same runnable after 300000 ms (five minutes) keeps the loop
                // going. Each call to startUploader creates its own handler and runnable, so
                // calling it twice runs two independent loops.
                handler.postDelayed(this, 300000);
            }
        };
        handler.post(runnable);

    }
}
