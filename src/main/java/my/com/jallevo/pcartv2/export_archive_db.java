/*
 * Copies the app's pcart_archive_db database file to two places: the folder set in the first
 * t_setting row of pcart_db, and, from KitKat on, the app's folder on a second external storage
 * when the device reports one. Each copy opens its own input channel and reports its result with a
 * toast, so one copy failing does not stop the other.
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

public class export_archive_db {

    SQLiteDatabase posDB;

    Context this_context;

    public export_archive_db(Context context) {
        this_context = context;
    }

    /**
     * The setting is read first and pcart_db is closed before any file is copied.
     */
    public void exportDB() {

        // db
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // show Folder Path from t_setting
        String set_folder_path = "";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first row is used; with an empty table the folder stays "" and the copy goes to
        // "/pcart_archive_db".
        if (cursor_setting != null && cursor_setting.moveToFirst()) {

            set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));

        }
        if (cursor_setting != null) cursor_setting.close();
        posDB.close();

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        String currentDBPath = "/data/my.com.jallevo.pcartv2/databases/pcart_archive_db";
        String backupDBPath = set_folder_path + "/pcart_archive_db";

        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);


        // configured folder
        try {
            FileChannel src = new FileInputStream( this_context.getDatabasePath("pcart_archive_db") ).getChannel();
            FileChannel dst = null;
            try {
            dst = new FileOutputStream(backupDB).getChannel();
            // Copies src.size() bytes starting at position 0, which is the whole file.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            } finally {
                // A second close has no effect on a closed channel, and these calls still release
                // the channels when the copy throws.
                src.close();
                if (dst != null) dst.close();
            }

            // Reached only when the copy finished without an IOException.
            Toast toast = Toast.makeText( this_context , "Backup saved to " + backupDBPath , Toast.LENGTH_LONG );
            toast.show();
        }catch( IOException e ){
            e.printStackTrace();
            Toast toast = Toast.makeText( this_context , "Fail Backup to " + backupDBPath , Toast.LENGTH_LONG );
            toast.show();
        }

        // external SD card
        try {
            // A fresh input channel is needed because the first copy closed its own.
            FileChannel src = new FileInputStream( this_context.getDatabasePath("pcart_archive_db") ).getChannel();
            FileChannel dst2 = null;
            try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){

                File[] extMounts = this_context.getExternalFilesDirs(null);
                // With fewer than two entries, or below KitKat, nothing is copied and no toast is
                // shown.
                if( extMounts.length >= 2 )
                {
                    File sdRoot = extMounts[1];  // First is internal SD card, second is external SD card
                    File backupDB2 = new File( sdRoot.getAbsolutePath() ,"/pcart_archive_db"  );

                    dst2 = new FileOutputStream(backupDB2).getChannel();
                    dst2.transferFrom(src, 0, src.size());
                    src.close();
                    dst2.close();
                    Toast toast = Toast.makeText( this_context , "Backup saved to " + sdRoot.getAbsolutePath() + "/pcart_archive_db" , Toast.LENGTH_LONG );
                    toast.show();

                }
            }
            } finally {
                src.close();
                if (dst2 != null) dst2.close();
            }

        }catch( NullPointerException e ){
            e.printStackTrace();
        }catch( IOException e ){
            e.printStackTrace();
            Toast toast = Toast.makeText( this_context , "Fail Backup to External SD Card" , Toast.LENGTH_LONG );
            toast.show();
        }


    }

}
