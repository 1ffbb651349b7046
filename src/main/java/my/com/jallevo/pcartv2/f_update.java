/*
 * Checks an update server for the newest app build and offers to download and open it. Tapping the
 * check button when a network is present runs check_app_version_async. That task fetches JSON
 * keyed by this device's Android ID and stores the last listed version, date, URL, size and
 * derived file names in fragment fields. On success a full-screen prompt appears; its download
 * button starts async_download_app with this fragment as callback, and the finish callback hands
 * the saved APK to an installer through a FileProvider URI. download_app_async and the
 * notification helpers form a second download path that reports progress through one shared
 * notification id.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f_update extends Fragment  implements async_download_app.async_download_Callback{
    /**
     * Spinner for the download callbacks; check_app_version_async keeps its own dialog under the
     * same name.
     */
    ProgressDialog pDialog;
    SQLiteDatabase posDB,tranDB;
    Button btn_check_update;
    /**
     * Used by the notification helpers; both stay null until initNotification runs, so
     * setStartedNotification, setProgressNotification and updateProgressNotification depend on it
     * having been called first.
     */
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    String mTitle="PCart Update";
    /**
     * Every notify call uses this id, so each new state replaces the one notification instead of
     * adding another.
     */
    Integer mId =1122;
    TextView tv_message;
    /**
     * Full path of the APK in the settings folder, rebuilt from set_folder_path and newfileName
     * whenever a version arrives; onPostExecute opens this file.
     */
    String backupDBPath="";
    String set_folder_path="";
    String android_id = "";
    /**
     * Filled from the version server. An empty latest_app_version is treated as a failed check,
     * and an empty latest_app_url blocks the download. Values persist from the last successful
     * check.
     */
    String latest_app_version="";
    String latest_app_date="";
    String latest_app_url="";
    int latest_app_size=0;

    /**
     * Replaced by pcart_auto_update_<version>.apk once a check succeeds; for example, version 2.1
     * gives pcart_auto_update_2.1.apk.
     */
    String newfileName="pcart_auto_update_.apk";


    /**
     * The context argument is not used; the fragment gets its context once attached.
     */
    public static Fragment newInstance(Context context) {
        f_update f = new f_update();
        return f;
    }
    /**
     * Start hook of async_download_app.async_download_Callback; blocks the screen with a
     * non-cancelable spinner while the APK downloads.
     */
    @Override
    public void onPreExecute(){
        pDialog = new ProgressDialog(getContext());
        pDialog.setTitle("App Update");
        pDialog.setMessage("Downloading App...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();
    }

    /**
     * Finish hook: dismisses the spinner and asks the system to open the APK at backupDBPath
     * through the app's .fileProvider authority. The receiver therefore gets a content URI with a
     * temporary read grant instead of a raw path. The result string is not read.
     */
    @Override
    public void onPostExecute(String result){
        pDialog.dismiss();

        File file = new File(backupDBPath);
        Uri apkURI = null;


        // apkURI built in either branch only supplies the file extension for the MIME lookup; the
        // file actually opened is the one at backupDBPath below.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N){
            File newAPKFile = new File(getContext().getExternalFilesDir(null), newfileName);
            apkURI = Uri.fromFile(newAPKFile);

        }
        else{
            File newAPKFile  = new File(newfileName);
            apkURI = Uri.fromFile(newAPKFile);
        }



        // For a name ending in .apk the extension is apk, which MimeTypeMap maps to the Android
        // package-archive MIME type.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(apkURI.toString());
        String type = mime.getMimeTypeFromExtension(extension);


        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK launches the handling activity in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);



        // FileProvider throws IllegalArgumentException if backupDBPath lies outside the paths
        // configured for this authority.
        Uri apkURI2 = FileProvider.getUriForFile(
                getContext(),
                getContext().getApplicationContext()
                        .getPackageName() + ".fileProvider", file);


        intent.setDataAndType(apkURI2 , type);
        // Without this grant the receiving app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(intent);
    }


    /**
     * Starts downloading latest_app_url into newfileName, with this fragment receiving the start
     * and finish callbacks. The prompt's download button only calls it when the URL is non-empty.
     */
    public void call_async_task(){
        Log.d("AppUpdate","File Name "+newfileName);
        async_download_app download_app = new async_download_app(getContext(),f_update.this,latest_app_url,newfileName);
        download_app.execute();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both databases stay open for the view's lifetime and are closed in onDestroyView.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_update, null);

        // Sent to the version server as the d query parameter.
        android_id = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);

        tv_message = (TextView)view.findViewById(R.id.tv_message);
        // Only the first t_setting row is read. With no rows the folder falls back to empty,
        // giving a backupDBPath of /pcart_auto_update_.apk.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
        }else{
            set_folder_path = "";
        }
        cursor_setting.close();

        // Initial path before any check; check_app_version_async rebuilds it when a version name
        // arrives.
        backupDBPath = set_folder_path+"/"+newfileName;


        btn_check_update = (Button)view.findViewById(R.id.btn_check_update);
        btn_check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only tests that an active network exists, not that the update server answers.
                if(!isNetworkConnected()){
                    Toast.makeText(f_update.this.getContext(),"Please check your Internet connection.",Toast.LENGTH_LONG).show();

                }else{
                    check_app_version_async check_version = new check_app_version_async();
                    check_version.execute();
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        posDB.close();
        tranDB.close();
    }


    /**
     * One listener class serves both prompt buttons and chooses the action by the clicked view's
     * id.
     */
    class DownloadUpdateCustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;
        public DownloadUpdateCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {


            switch (v.getId()){
                case R.id.button_download:
                    dialog.dismiss();
                    // An empty URL means the check left no file address, so the prompt just closes
                    // without downloading.
                    if (!latest_app_url.equals("")) {
                        call_async_task();
                    }



                    break;
                case R.id.button_close:
                    // The prompt is built non-cancelable, so back press and outside taps do
                    // nothing; this button and the download button are the only ways to close it.
                    dialog.cancel();
                    break;
            }
        }
    }

    /**
     * Shows a non-cancelable, full-screen prompt carrying this_message and wires its download and
     * close buttons to DownloadUpdateCustomListener.
     */
    public void confirm_download(String this_message){

        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.prompt_download_app, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);
        TextView promptview_message =(TextView)promptView.findViewById(R.id.textView_prompt_message);
        promptview_message.setText(this_message);
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the dialog window take focus and input-method interaction; the
        // soft input mode then asks for the keyboard to be shown.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        // Copying the current attributes first keeps the other window settings while width and
        // height are widened to fill the screen.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        alertD.show();

        // The buttons are found in promptView, which exists from inflation, so wiring them after
        // show works.
        Button button_download = (Button)promptView.findViewById(R.id.button_download);
        button_download.setOnClickListener(new DownloadUpdateCustomListener(alertD,promptView));

        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new DownloadUpdateCustomListener(alertD,promptView));

    }


    /**
     * Fetches the version list off the UI thread and writes its results into the enclosing
     * fragment's fields, which onPostExecute then reads on the UI thread.
     */
    public class check_app_version_async extends AsyncTask<String,Integer,Void> {
        ProgressDialog pDialog;
        ArrayList<Arraylist> horizontalList = new ArrayList<Arraylist>();
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(f_update.this.getContext());
            pDialog.setTitle("Checking Update");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }
        @Override
        protected Void doInBackground(String... strings) {
            // Uri.encode escapes the Android ID so reserved characters cannot break the query
            // string; the base URL comes from the system_update_server_url string resource.
            String check_link = getString(R.string.system_update_server_url)+"/pcart_version.php?d="+ Uri.encode(android_id);



            try{
                Log.d("AppVersion", "Start");

                HttpURLConnection connection = null;
                InputStream is = null;
                try {
                    Log.d("AppVersion", "Connect: "+check_link);
                    URL url = new URL(check_link);
                    connection = (HttpURLConnection) url.openConnection();
                    // Only the connect phase is bounded, at 30 seconds.
                    connection.setConnectTimeout(30000);
                    connection.setRequestMethod("GET");
                    is = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));


                    Log.d("AppVersion", "Connected");
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the body is joined into one string before
                    // parsing; JSON does not depend on them.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    line = sb.toString();
                    sb.delete(0,sb.length());
                    //convert to JSON
                    String json_string = line;
                    Log.d("AppVersion", "Content Return: "+json_string);
                    JSONObject jObject = new JSONObject(json_string);
                    // Expects an object with a pcart array. A missing key throws JSONException,
                    // which the general catch below handles, leaving the fields as they were.
                    JSONArray jArray_content = jObject.getJSONArray("pcart");
                    int x;
                    // Each entry overwrites the same fields, so with several entries the last one
                    // wins; an empty array leaves the fields untouched.
                    for(x=0;x<jArray_content.length();x++) {
                        Log.d("AppVersion", "Processing Object: "+String.valueOf(x));
                        try {
                            JSONObject oneObject = jArray_content.getJSONObject(x);
                            latest_app_version = oneObject.getString("version");
                            latest_app_date = oneObject.getString("date");
                            latest_app_url = oneObject.getString("file");
                            // A non-numeric size throws NumberFormatException, which the inner
                            // catch does not handle. The loop then stops with version, date and
                            // URL already updated, while newfileName and backupDBPath keep their
                            // earlier values.
                            latest_app_size = Integer.parseInt(oneObject.getString("size"));
                            // For example, version 2.1 with folder /sdcard/PCart gives
                            // /sdcard/PCart/pcart_auto_update_2.1.apk.
                            newfileName = "pcart_auto_update_"+latest_app_version+".apk";
                            backupDBPath = set_folder_path+"/"+newfileName;
                        } catch (JSONException e) {
                            Log.d("AppVersion", "JSON Error"+e);
                        }
                    }

                } catch (MalformedURLException e) {
                    Log.e("AppVersion", "URL Malformed ",e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e("AppVersion", "Protocal Exception ",e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("AppVersion", "IO Exception ",e);
                    e.printStackTrace();
                }catch (Exception e) {
                    Log.e("AppVersion", "Exception ",e);
                    e.printStackTrace();
                } finally {
                    // Stream and connection are released whether or not reading succeeded.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.e("AppVersion", "IO Exception ",e);
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                Log.d("AppVersion", "Done");

            }catch(Exception q){
                Log.e("AppVersion", "Connection Fail: ",q);
            }


            return null;
        }
        @Override
        protected void onPostExecute(Void args) {
            // An empty version means no entry was parsed in this or any earlier check, so the
            // failure text is shown.
            if(!latest_app_version.equals("")){
                tv_message.setText("Latest Version is "+latest_app_version+" dated "+latest_app_date);
                confirm_download("Latest Version is "+latest_app_version+" dated "+latest_app_date+"\nDo you wan to download and update?");
            }else{
                tv_message.setText("Fail to Check Version. Please try again later.");
            }
            // Dismissed after the prompt has been shown.
            pDialog.dismiss();
        }
    }






    /**
     * Creates the update channel on Android 8 and later, where a builder needs a channel id, and
     * resets mNotifyManager and mBuilder. Calling it again discards any earlier builder state.
     */
    private void initNotification(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pcartv2.updatenotification";
            String channelName = "PCart App Update Notification";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);


            mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new Notification.Builder(getContext(), NOTIFICATION_CHANNEL_ID);
        }else{
            mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new Notification.Builder(getContext());
        }

    }

    /**
     * Rebuilds the builder and posts the final notification. Tapping it opens the downloaded APK,
     * with MainActivity's parent stack beneath it.
     */
    private void setCompletedNotification(){
        Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pcart_logo);
        initNotification();
        mBuilder.setSmallIcon(R.drawable.pcart_logo)
                .setContentTitle(mTitle)
                .setContentText("Download Completed")
                .setLargeIcon(bm)
                .setAutoCancel(true)
                .setSmallIcon(getNotificationIcon())
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent resultIntent = new Intent(getContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addParentStack(MainActivity.class);

        Intent downloadIntent;
        // From API 24 the file sits in the external files directory and is exposed through the
        // FileProvider; below that a file URI into internal storage is used.
        if (Build.VERSION.SDK_INT >= 24) {
            Log.d("AppVersionAppVersion","1");
            File fileLocation  = new File(getContext().getExternalFilesDir(null), newfileName);
            Log.d("AppVersionAppVersion",String.valueOf(getContext().getApplicationContext().getPackageName()));

            Uri apkUri = FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext()
                            .getPackageName() + ".fileProvider", fileLocation);
            Log.d("AppVersionAppVersion","2");
            downloadIntent = new Intent(Intent.ACTION_VIEW);
            downloadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // setFlags replaces the read-grant flag added on the line above with NEW_TASK alone,
            // so access rests on the explicit grants below.
            downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            downloadIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Grants each activity that can handle the install intent explicit read and write
            // access to the content URI.
            List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(downloadIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getContext().grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            Log.d("AppVersionAppVersion","3a");
        } else {
            File fileLocation = new File(getContext().getFilesDir(), newfileName);
            downloadIntent = new Intent(Intent.ACTION_VIEW);
            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            downloadIntent.setDataAndType(Uri.fromFile(fileLocation), "application/vnd.android.package-archive");
            Log.d("AppVersionAppVersion","3b");
        }


        // The install intent sits on top of the built stack, so a tap opens it with MainActivity
        // behind it.
        stackBuilder.addNextIntent(downloadIntent);
        // FLAG_UPDATE_CURRENT updates a matching existing PendingIntent's extras instead of
        // creating another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * Switches the text to in-progress and clears vibration and sound so repeated progress updates
     * stay silent. It needs mBuilder from initNotification.
     */
    private void setProgressNotification(){
        mBuilder.setContentTitle(mTitle)
                .setContentText("Download in progress")
                .setSmallIcon(getNotificationIcon())
                .setVibrate(null)
                .setSound(null);
    }

    /**
     * Posts the first notification with sound and vibration; tapping it opens MainActivity. It
     * requires initNotification beforehand.
     */
    private void setStartedNotification(){
        Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pcart_logo);

        mBuilder.setSmallIcon(R.drawable.pcart_logo)
                .setContentTitle(mTitle)
                .setContentText("Downloading Update")
                .setLargeIcon(bm)
                .setAutoCancel(true)
                .setSmallIcon(getNotificationIcon())
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent resultIntent = new Intent(getContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyManager.notify(mId, mBuilder.build());
    }

    /**
     * incr is a percentage against a fixed maximum of 100, shown as a determinate bar.
     */
    private void updateProgressNotification(int incr){
        mBuilder.setProgress(100,incr,false);
        mNotifyManager.notify(mId, mBuilder.build());

    }

    /**
     * Both branches return pcart_logo, so the result is the same on every API level.
     */
    private int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.pcart_logo : R.drawable.pcart_logo;
    }


    /**
     * getActiveNetworkInfo returns null when no network is active.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)  getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }


    /**
     * Downloads latest_app_url to newfileName and reports 0, 10, 90 and 100 percent at fixed
     * points, not by bytes received.
     */
    public class download_app_async extends AsyncTask<Integer,Double,Void> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // initNotification must come first because setStartedNotification writes to mBuilder.
            initNotification();
            setStartedNotification();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // report start of download
            publishProgress(0.0);

            try {
                Log.d("AppVersionAppVersion","Downloading");

                FileOutputStream fos;
                // The location must match what setCompletedNotification opens: the external files
                // directory from API 24, the app files directory below.
                if (Build.VERSION.SDK_INT >= 24) {
                    File newAPKFile = new File(getContext().getExternalFilesDir(null), newfileName);
                    fos = new FileOutputStream(newAPKFile);
                } else {
                    fos = getContext().openFileOutput(newfileName, Context.MODE_WORLD_READABLE);
                }

                URL url = new URL(latest_app_url);

                Log.d("AppVersionAppVersion","URL: "+latest_app_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                InputStream is = connection.getInputStream();

                int len1 = 0;
                byte[] buffer = new byte[1024];

                publishProgress(10.0);
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len1 = is.read(buffer)) != -1) {
                    Log.d("AppVersionAppVersion","Writing Buffer");
                    //TODO Calc da percentage of download
                    fos.write(buffer, 0, len1);
                }

                publishProgress(90.0);

                fos.flush();
                fos.close();
                is.close();
                Log.d("AppVersionAppVersion","File Closed");
                publishProgress(100.0);
                Log.d("AppVersionAppVersion","4");
            } catch (Exception e) {
                Log.d("AppVersionAppVersion", "Download Fail", e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // Values are whole percentages, so truncating to int loses nothing. The 0 update first
            // switches the notification to its silent in-progress form.
            int incr = values[0].intValue();

            if(incr==0){
                setProgressNotification();
            }
            updateProgressNotification(incr);
        }

        @Override
        protected void onPostExecute(Void args) {
            setCompletedNotification();
        }
    }


}
