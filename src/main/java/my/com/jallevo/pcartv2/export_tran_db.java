/*
 * Backs up the transaction database by copying its file. exportDB first reads the backup folder
 * from t_setting in pcart_db and copies pcart_transaction_db into that folder. On API 19 and later
 * it also copies the file into the app's files directory on a second external storage volume, when
 * one is present. Each copy reports its outcome in a toast, and closeQuietly releases the channels
 * in finally blocks.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class export_tran_db {

    Context this_context;
    /**
     * Opened and closed inside exportDB only to read the backup folder setting.
     */
    SQLiteDatabase posDB;

    public export_tran_db(Context context) {
        this_context = context;
    }

    // Closes a copy's channel, if it was opened, whether the copy succeeded or failed. A close
    // error is only logged. The export and import classes share it.
    static void closeQuietly(FileChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void exportDB() {
        this.posDB = this_context.openOrCreateDatabase("pcart_db", this_context.MODE_PRIVATE, null);


        //FOR BACKUP PATH
        String set_folder_path = "";
        Cursor cursor_settings = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row supplies the folder.
        if (cursor_settings != null && cursor_settings.moveToFirst()) {
            set_folder_path = cursor_settings.getString(cursor_settings.getColumnIndex("set_folder_path"));
        }
        if (cursor_settings != null) {
            cursor_settings.close();
        }
        posDB.close();


        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();


        FileChannel source = null;
        FileChannel destination = null;
        String currentDBPath = "/data/my.com.jallevo.pcartv2/databases/pcart_transaction_db";
        // The backup keeps the database's file name inside the configured folder, so each export
        // overwrites the previous copy there.
        String backupDBPath = set_folder_path + "/pcart_transaction_db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);
        Toast toast = null;
        try {

            // getDatabasePath resolves the file where the system stores this app's databases.
            source = new FileInputStream(this_context.getDatabasePath("pcart_transaction_db")).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            // Copies the source from position 0 for its whole current size into the destination.
            destination.transferFrom(source, 0, source.size());
            // Closing here and again in finally has no further effect, since closing an already
            // closed channel does nothing.
            source.close();
            destination.close();
            toast = Toast.makeText(this_context, "Backup saved to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        } catch (IOException e) {
            e.printStackTrace();
            toast = Toast.makeText(this_context, "Fail Backup to " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        } finally {
            closeQuietly(source);
            closeQuietly(destination);
        }



        /*Save to external SD card*/
        FileChannel srce = null;

        try {
            srce = new FileInputStream(this_context.getDatabasePath("pcart_transaction_db")).getChannel();

            // getExternalFilesDirs needs API 19. Index 0 is primary storage, so index 1 exists
            // only when a secondary volume, such as a removable card, is present.
            if (Build.VERSION.SDK_INT >= 19) {

                File[] dirs = this_context.getExternalFilesDirs(null);

                if ( dirs.length >= 2 ) {
                    File sdCard = dirs[1];
                    backupDB = new File(sdCard.getAbsolutePath(), "/pcart_transaction_db");
                    destination = new FileOutputStream(backupDB).getChannel();

                    destination.transferFrom(srce, 0, srce.size());
                    srce.close();
                    destination.close();
                    toast = Toast.makeText(this_context, "Backup saved to " + sdCard.getAbsolutePath() + "/pcart_transaction_db", Toast.LENGTH_LONG);
                    toast.show();
                }
            }


        } catch (NullPointerException e) {
            // getExternalFilesDirs can return a null entry for a volume that is not available; a
            // null dirs[1] ends here without a toast.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            toast = Toast.makeText(this_context, "Fail Backup to External SD Card", Toast.LENGTH_LONG);
            toast.show();
        } finally {
            // If the second copy never opened a channel, destination still holds the first copy's
            // channel; closing it again has no effect.
            closeQuietly(srce);
            closeQuietly(destination);
        }



    }
}
