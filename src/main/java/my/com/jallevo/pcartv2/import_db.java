/*
 * Copies a file named pcart_db from a chosen folder over the app's pcart_db database file and
 * reports the result with a toast. The folder defaults to /storage/sdcard0 and can be changed
 * through set_path before importDB runs.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class import_db
{
    /**
     * Used to resolve the app's database path and to show toasts.
     */
    Context this_context;
    String set_folder_path     = "";

    public import_db(Context parentContext)
    {
        super();
        this_context = parentContext;
        // Default source folder until set_path replaces it.
        set_folder_path = "/storage/sdcard0";
    }

    public void set_path(String import_path)
    {
        set_folder_path = import_path;
    }

    public void importDB() {

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        FileChannel source = null;
        FileChannel destination = null;

        String currentDBPath = "/data/my.com.jallevo.pcartv2/databases/pcart";
        // For example, the default folder gives "/storage/sdcard0/pcart_db". The folder must not
        // end with a slash.
        String backupDBPath = set_folder_path + "/pcart_db";


        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);

        try {
            source = new FileInputStream(backupDB).getChannel();
            // Opening the destination truncates the current pcart_db, and transferFrom then writes
            // the whole source from position 0.
            destination = new FileOutputStream(this_context.getDatabasePath("pcart_db")).getChannel();
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
            Toast.makeText(this_context, "Database Imported from " + backupDBPath, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this_context, "Fail Import from " + backupDBPath, Toast.LENGTH_LONG).show();
        } finally {
            // Both channels go to export_tran_db.closeQuietly on every exit path, including after
            // an IOException.
            export_tran_db.closeQuietly(source);
            export_tran_db.closeQuietly(destination);
        }
    }

}
