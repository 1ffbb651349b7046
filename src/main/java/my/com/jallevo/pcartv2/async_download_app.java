/*
 * Runs an HTTP download off the UI thread and reports the outcome through async_download_Callback.
 * onPreExecute and onPostExecute run on the main thread and just forward to the callback.
 * doInBackground reads the target folder from t_setting, fetches the URL, and streams the body to
 * disk. Each instance can run only once, as with any AsyncTask, so every download needs a new
 * object.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app file at the given URL into set_folder_path/fileName (set_folder_path from
 * t_setting, as the export and backup screens use it). The callback is told before the download
 * starts and after it ends; onPostExecute gets the saved path, or "" when the download failed.
 */
public class async_download_app extends AsyncTask<Void, Void, String> {

    /**
     * Both methods are called on the main thread, before and after doInBackground.
     */
    public interface async_download_Callback {
        void onPreExecute();

        void onPostExecute(String result);
    }

    Context this_context;
    async_download_Callback callback;
    String download_url;
    String file_name;

    public async_download_app(Context context, async_download_Callback callback, String url, String fileName) {
        this.this_context = context;
        this.callback = callback;
        this.download_url = url;
        this.file_name = fileName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Opens its own database handle and closes it before any network work, so no cursor or
        // handle stays open during the download.
        SQLiteDatabase posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        String set_folder_path = "";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
        }
        cursor_setting.close();
        posDB.close();

        String downloadPath = set_folder_path + "/" + file_name;
        Log.d("AppUpdate", "Download " + download_url + " to " + downloadPath);

        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(download_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // A status other than 200, such as 404, returns "" before the output file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("AppUpdate", "Download Fail: HTTP " + connection.getResponseCode());
                connection.disconnect();
                return "";
            }
            is = connection.getInputStream();
            // Creating the stream creates or truncates the target file. If the folder does not
            // exist this throws, and the catch below returns "".
            fos = new FileOutputStream(new File(downloadPath));

            // Copies in 4096-byte chunks until read returns -1. Only len1 bytes are written,
            // because the last read can fill just part of the buffer: a 10000-byte body arrives as
            // 4096, 4096 and 1808.
            byte[] buffer = new byte[4096];
            int len1;
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.flush();
            fos.close();
            is.close();
            connection.disconnect();
            Log.d("AppUpdate", "Download Done");
        } catch (Exception e) {
            // Closes whatever was opened, ignoring errors from close, and reports failure with "".
            Log.d("AppUpdate", "Download Fail", e);
            try { if (fos != null) fos.close(); } catch (Exception ignored) { }
            try { if (is != null) is.close(); } catch (Exception ignored) { }
            if (connection != null) connection.disconnect();
            return "";
        }
        // Reached only after the whole body has been written and the streams closed.
        return downloadPath;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        callback.onPostExecute(result);
    }
}
