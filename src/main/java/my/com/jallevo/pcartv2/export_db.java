/*
 * Copies the pcart_db database file to the folder named in t_setting. On API 19 and above it also
 * copies it into the app's files directory on a second external storage volume. Each copy uses
 * FileChannel.transferFrom in its own try block, so a failed first copy still lets the second run,
 * and each copy reports its outcome with a Toast.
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

public class export_db {
    Context this_context;
    /**
     * Opened only to read the folder setting, and closed again before any copying.
     */
    SQLiteDatabase posDB;

    public export_db(Context context){
        this_context = context;
    }

    public void exportDB(){

        posDB = this_context.openOrCreateDatabase("pcart_db",
                this_context.MODE_PRIVATE,
                null);

        // Only the first t_setting row supplies the folder; with no rows the backup path becomes
        // /pcart_db.
        Cursor cursor_setting = posDB.rawQuery( "select * from t_setting " , null);
        String set_folder_path = "" ;
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
            }
            cursor_setting.close();
        }
        posDB.close();

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getExternalStorageDirectory();
        data = Environment.getDataDirectory();
        String currentDBPath = "/data/my.com.jallevo.pcartv2/databases/pcart_db";
        String backupDBPath =  set_folder_path + "/pcart_db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);

        FileChannel src = null;
        FileChannel dst = null;
        try {

            // getDatabasePath gives the location of the app's own pcart_db file, which is read
            // directly as bytes.
            src = new FileInputStream(this_context.getDatabasePath("pcart_db")).getChannel();
            dst = new FileOutputStream(backupDB).getChannel();
            // Copies up to src.size() bytes into dst starting at position 0; FileOutputStream has
            // already truncated any earlier backup at that path.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            Toast toast = Toast.makeText(this_context,"Backup saved to " + backupDBPath, Toast.LENGTH_LONG );
            toast.show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context,"Fail Backup to " + backupDBPath, Toast.LENGTH_LONG );
            toast.show();
        } finally {
            // Both channels go to export_tran_db.closeQuietly whether or not the copy succeeded.
            export_tran_db.closeQuietly(src);
            export_tran_db.closeQuietly(dst);
        }



        //BACKUP TO EXTERNAL SD(NON-INTERNAL)
        src = null;
        // The channels are reset and the source is reopened because the first block's channels
        // were already closed.
        dst = null;
        try {

            src = new FileInputStream(this_context.getDatabasePath("pcart_db")).getChannel();

            // getExternalFilesDirs needs API 19; entry 0 is primary external storage, so this copy
            // runs only when a second entry exists, and the block does nothing otherwise.
            if ( Build.VERSION.SDK_INT >= 19 ){
                File files[] = this_context.getExternalFilesDirs(null);
                if (files.length >= 2) {
                    // An unavailable volume can be listed as a null entry; the resulting
                    // NullPointerException is caught below and only printed, with no toast.
                    File file = files[1];
                    File backupDBLocation = new File(file.getAbsolutePath(), "/pcart_db");

                    dst = new FileOutputStream(backupDBLocation).getChannel();

                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    Toast toast = Toast.makeText(this_context, "Backup saved to " + file.getAbsolutePath() + "/pcart_db", Toast.LENGTH_LONG);
                    toast.show();
                }
            }//end if


        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(this_context,"Fail Backup to External SD Card" , Toast.LENGTH_LONG );
            toast.show();
        } finally {
            export_tran_db.closeQuietly(src);
            export_tran_db.closeQuietly(dst);
        }


    }
}
