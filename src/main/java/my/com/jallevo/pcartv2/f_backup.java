/*
 * Offers backup, import and reset of the app's three SQLite databases through buttons.
 * onCreateView opens pcart_db, pcart_transaction_db and pcart_archive_db and reads the client key
 * and folder path from t_setting. The buttons hand the work to export and import helpers, and the
 * imports are given that folder path. Reset is guarded by a dialog that compares the entered text
 * with the stored client key before reset_data clears the transaction and archive tables.
 * onDestroyView closes all three handles.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class f_backup extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    SQLiteDatabase archiveDB;
    TextView textView_folder_path ;
    /**
     * Filled from the first t_setting row. They keep their initial values if that table has no
     * rows.
     */
    String set_client_key = "";
    String set_folder_path = "";
    private int yr, mon, dy, hr, min, sec;

    private static String FILE = Environment.getExternalStorageDirectory()+"/HelloWorld.pdf";


    public static Fragment newInstance(Context context) {
        f_backup f = new f_backup();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB = getActivity().openOrCreateDatabase("pcart_archive_db", Context.MODE_PRIVATE, null);
        View ll = inflater.inflate(R.layout.f_backup, null);

        // Only the first row is used. moveToFirst returns false on an empty table, which leaves
        // the defaults in place.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);

        if (cursor != null && cursor.moveToFirst()) {
            set_client_key = cursor.getString(cursor.getColumnIndex("set_client_key"));
            set_folder_path = cursor.getString(cursor.getColumnIndex("set_folder_path"));
        }
        cursor.close();

        Button button_backup_system = (Button) ll.findViewById(R.id.btn_backup_system);
        Button button_backup_transaction = (Button) ll.findViewById(R.id.btn_backup_transaction);
        Button button_backup_archive = (Button) ll.findViewById(R.id.btn_backup_archive);
        Button button_reset_data = (Button) ll.findViewById(R.id.btn_reset_data);


        // Each export runs inside the click handler on the main thread, and its helper is given
        // the current context.
        button_backup_system.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                export_db MyExportDB = new export_db(getContext());
                MyExportDB.exportDB();
            }
        });

        button_backup_transaction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                export_tran_db MyExportTranDB = new export_tran_db(getContext());
                MyExportTranDB.exportDB();
            }
        });

        button_backup_archive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                export_archive_db MyExportArchiveDB = new export_archive_db(getContext());
                MyExportArchiveDB.exportDB();
            }
        });

        // The imports read back, from the same set_folder_path, the files the backups above write.
        ll.findViewById(R.id.btn_import_system).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                import_db_v2 MyImportDB = new import_db_v2(getContext());
                // The helper needs the folder path before importDB is called, so set_path must
                // come first.
                MyImportDB.set_path(set_folder_path, "pcart_db");
                MyImportDB.importDB();
            }
        });

        ll.findViewById(R.id.btn_import_transaction).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                import_transaction_db MyImportTranDB = new import_transaction_db(getContext());
                MyImportTranDB.set_path(set_folder_path);
                MyImportTranDB.importDB();
            }
        });

        ll.findViewById(R.id.btn_import_archive).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                import_archive_db MyImportArchiveDB = new import_archive_db(getContext());
                MyImportArchiveDB.set_path(set_folder_path);
                MyImportArchiveDB.importDB();
            }
        });

        // Reset does not run directly. It first asks for the license key.
        button_reset_data.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prompt_license_key_reset_data(v);
            }
        });

        return ll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These handles belong to this view and are opened again in the next onCreateView.
        posDB.close();
        tranDB.close();
        archiveDB.close();
    }


    /**
     * Builds a dialog around prompt_special_password. Its special_password field is looked up
     * through the dialog when Confirm Reset is pressed.
     */
    public void prompt_license_key_reset_data(View prompt_view) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        View view_item_qty = layoutInflaterAndroid.inflate(R.layout.prompt_special_password, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Reset Data")
                .setMessage("Enter License Key for reset data")
                .setView(view_item_qty)

                .setPositiveButton("Confirm Reset", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Dialog dlg = (Dialog) dialog;

                        EditText etxtName = (EditText) dlg.findViewById(R.id.special_password);

                        // Nothing happens on an empty entry. Otherwise the text must equal the
                        // client key read in onCreateView.
                        if (etxtName.getText().toString().length() > 0) {
                            String input_pwd = etxtName.getText().toString();

                            if (input_pwd.equals(set_client_key)) {
                                dlg.dismiss();
                                reset_data();
                            } else {
                                // AlertDialog buttons close the dialog after the handler returns,
                                // so after a wrong key the user must press Reset Data again to
                                // retry.
                                Toast toast = Toast.makeText(getActivity(), "Invalid License Key", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }
                        }
                    }
                })

                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();


                            }
                        }).create();

        myAdminDialogBox.show();
        // getButton returns the buttons only after show(), so the colouring must follow show().
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    /**
     * Empties the same eleven tables in both the transaction and archive databases, then resets
     * stock balances and document numbering in pcart_db.
     */
    public void reset_data ()
    {
        // Each statement runs on its own, outside a transaction. If one throws, the deletes before
        // it are already applied and the rest are skipped.
        tranDB.execSQL( "delete from  t_invoice_header ;" );
        tranDB.execSQL( "delete from  t_invoice_item ;" );
        tranDB.execSQL( "delete from  t_invoice_item_addon ;" );
        tranDB.execSQL( "delete from  t_invoice_payment ;" );
        tranDB.execSQL( "delete from  t_return_header ;" );
        tranDB.execSQL( "delete from  t_return_item ;" );
        tranDB.execSQL( "delete from  t_return_item_addon ;" );
        tranDB.execSQL( "delete from  t_collection_header ;" );
        tranDB.execSQL( "delete from  t_collection_item ;" );
        tranDB.execSQL( "delete from  t_stock_transaction ;" );
        tranDB.execSQL( "delete from  t_closing ;" );
        // VACUUM rebuilds the database file so the space freed by the deletes is given back.
        tranDB.execSQL( "VACUUM ;" );


        archiveDB.execSQL( "delete from  t_invoice_header ;" );
        archiveDB.execSQL( "delete from  t_invoice_item ;" );
        archiveDB.execSQL( "delete from  t_invoice_item_addon ;" );
        archiveDB.execSQL( "delete from  t_invoice_payment ;" );
        archiveDB.execSQL( "delete from  t_return_header ;" );
        archiveDB.execSQL( "delete from  t_return_item ;" );
        archiveDB.execSQL( "delete from  t_return_item_addon ;" );
        archiveDB.execSQL( "delete from  t_collection_header ;" );
        archiveDB.execSQL( "delete from  t_collection_item ;" );
        archiveDB.execSQL( "delete from  t_stock_transaction ;" );
        archiveDB.execSQL( "delete from  t_closing ;" );
        archiveDB.execSQL( "VACUUM ;" );


        // Every product balance becomes 0, and the next invoice and return numbers restart at
        // 10000.
        posDB.execSQL( "update  t_product set  pdt_balance = '0'    ;" );
        posDB.execSQL( "update  t_setting set  set_next_no = '10000' ,  set_next_return_no = '10000'    ;" );


        Toast toast = Toast.makeText(getActivity(), "Data has been reset", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 10);
        toast.show();

    }

    /**
     * Formats with "#.##", which keeps at most two fraction digits, then parses the text back. So
     * 2.5 stays 2.5 and 3.14159 becomes 3.14.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
}
