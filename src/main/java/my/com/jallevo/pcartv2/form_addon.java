/*
 * An Android screen that creates, edits or deletes one row of the t_addon table in the local
 * "pcart_db" SQLite database. onCreate opens the database and may set the orientation from
 * t_setting. If an "AddonID" extra matches a row, it fills the form from that row, then wires
 * three buttons. Save checks the code and name and rejects a code used by another row, then
 * inserts or updates and closes the screen. Delete removes the row after confirmation and queues
 * an 'ADDON' record in t_sync_delete. An empty selected_addon_id means new-record mode and picks
 * insert over update, and the database handle stays open until onDestroy.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class form_addon extends AppCompatActivity {

    /**
     * Opened once in onCreate and shared by every click handler below; closed in onDestroy.
     */
    SQLiteDatabase posDB;
    EditText fadd_name,fadd_code, fadd_uom, fadd_cost, fadd_price ;
    Spinner fadd_status, fadd_gst_code;
    /**
     * Scratch fields filled from the calendar just before a timestamp is built, in both the save
     * and delete handlers.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Holds the last built timestamp, year-month-day then hours:minutes:seconds, zero-padded and
     * ending in a space; used for created_date and modified_date.
     */
    String this_time_stamp = "";
    /**
     * Empty means a new add-on. It is set from the "AddonID" extra and reset to empty when no row
     * matches, so save then inserts instead of updating.
     */
    String selected_addon_id = "";
    /**
     * Code as loaded from the row, kept apart from the text box so the sync-delete record uses the
     * stored code even if the user edited the field.
     */
    String selected_addon_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_addon);

        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
        // Only the first t_setting row is read, and any value other than PORTRAIT or LANDSCAPE
        // leaves the orientation as it is.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));

            if(set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if(set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        }
        cursor_setting.close();


        fadd_code = findViewById(R.id.add_code);
        fadd_name = findViewById(R.id.add_name);
        fadd_price = findViewById(R.id.add_price);

        fadd_uom = findViewById(R.id.add_uom);
        fadd_cost = findViewById(R.id.add_cost);
        fadd_status = findViewById(R.id.add_status);


        // The spinner holds exactly these two strings, so a stored add_status that matches neither
        // leaves the spinner's default first item, ACTIVE, selected.
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fadd_status.setAdapter(status_list_Adapter);


        ImageButton button_assign = (ImageButton) findViewById(R.id.btn_addon_assign);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_addon_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_addon_delete);


        // Without extras the id stays empty and the screen opens in new-record mode, with assign
        // and delete keeping the layout's own visibility.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_addon_id = extras.getString("AddonID");
            Log.d("Got item id", " " + selected_addon_id);

            Cursor cursor = posDB.rawQuery("select * from t_addon where add_id = ? ", new String[]{String.valueOf(selected_addon_id)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_addon_code = cursor.getString(cursor.getColumnIndex("add_code"));
                fadd_code.setText(cursor.getString(cursor.getColumnIndex("add_code")));
                fadd_name.setText(cursor.getString(cursor.getColumnIndex("add_name")));
                fadd_cost.setText(cursor.getString(cursor.getColumnIndex("add_cost")));
                fadd_price.setText(cursor.getString(cursor.getColumnIndex("add_price")));
                fadd_uom.setText(cursor.getString(cursor.getColumnIndex("add_uom")));

                SelectSpinnerItemByValue(fadd_status, cursor.getString(cursor.getColumnIndex("add_status")));
                // Assign and delete are shown only when the id matches an existing row, so their
                // handlers can rely on a real id.
                button_assign.setVisibility(View.VISIBLE);
                button_delete.setVisibility(View.VISIBLE);
            } else {
                // An id with no matching row falls back to new-record mode so that save inserts.
                selected_addon_id = "";
                button_assign.setVisibility(View.GONE);
                button_delete.setVisibility(View.GONE);
            }
            cursor.close();
        }




        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every check runs before any write, so one tap can show several toasts. Any
                // single failure blocks the save and keeps the screen open.
                boolean entry_error = false;

                if (String.valueOf(fadd_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if (String.valueOf(fadd_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }
                // For a new add-on any row with the same code counts as a duplicate. When editing,
                // the row's own id is excluded, so keeping an unchanged code passes; for example,
                // editing add_id 5 with code "A1" fails only if another row also has "A1".
                if(selected_addon_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_addon    where add_code = ? ", new String[]{fadd_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fadd_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                } else {
                    Cursor cursor = posDB.rawQuery("select * from t_addon    where add_code = ?   and not add_id = ?    ", new String[]{fadd_code.getText().toString(), selected_addon_id});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fadd_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }
                if (!entry_error) {
                    // Time Format
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    // Calendar.MONTH is zero-based, so 1 is added: month 0, hour 9, minute 5
                    // become "01" and "09:05".
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";

                    // A blank price or cost is stored as "0"; any other text is passed through as
                    // typed, with no numeric check here.
                    String entry_price;
                    if (fadd_price.getText().toString().equals("")) {entry_price = "0";} else {entry_price = String.valueOf(fadd_price.getText().toString());}
                    String entry_cost;
                    if (fadd_cost.getText().toString().equals("")) {entry_cost = "0";} else {entry_cost = String.valueOf(fadd_cost.getText().toString());}

                    // Both created_date and modified_date get the same timestamp on insert.
                    if (selected_addon_id.equals("")) {
                        posDB.execSQL("insert into t_addon (" +
                                "   add_code ," +
                                "   add_name ," +
                                "   add_price," +
                                "    add_cost," +
                                "    add_uom ," +
                                "    add_status," +
                                "    created_date," +
                                "    modified_date    " +
                                ") values (  ?,   ?,   ?,  ?,  ?,  ?,  ?,  ?  );",
                                new Object[]{
                                        fadd_code.getText().toString(),
                                        fadd_name.getText().toString(),
                                        entry_price,
                                        entry_cost,
                                        fadd_uom.getText().toString(),
                                        fadd_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        this_time_stamp
                                });
                    } else {
                        // Update leaves created_date as it was and only refreshes modified_date.
                        // The bound values list uom before cost to follow the order of the SET
                        // clause.
                        posDB.execSQL("update t_addon set " +
                                "add_code = ?," +
                                "       add_name = ?," +
                                "      add_price = ?," +
                                "      add_uom = ?," +
                                "      add_cost = ?," +
                                "      add_status = ?," +
                                "       modified_date = ?" +
                                "  where add_id = ?  ;",
                                new Object[]{
                                        fadd_code.getText().toString(),
                                        fadd_name.getText().toString(),
                                        entry_price,
                                        fadd_uom.getText().toString(),
                                        entry_cost,
                                        fadd_status.getSelectedItem().toString(),
                                        this_time_stamp,
                                        selected_addon_id
                                });
                    }

                    // The screen closes only after a successful write; on error the user stays to
                    // correct the entry.
                    finish();
                }
            }
        });

        button_assign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is passed under the key "add_id", not "AddonID"; the button is visible
                // only in edit mode, so the id is non-empty here.
                Intent act_open_entry = new Intent(view.getContext(), assign_addon_product.class);
                act_open_entry.putExtra("add_id", selected_addon_id.toString());
                startActivity(act_open_entry);
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Nothing is deleted until the user confirms; Cancel only dismisses the dialog.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_addon.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row is removed by id first, then a fresh timestamp is built
                                // for the sync record.
                                posDB.execSQL("delete from  t_addon where add_id = ?  ;", new Object[]{String.valueOf(selected_addon_id)});

                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";

                                // Queues the deletion with module 'ADDON', the stored code as
                                // del_code1 and an empty del_code2, using one timestamp for both
                                // date columns.
                                posDB.execSQL("insert into t_sync_delete (" +
                                        "   del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date," +
                                        "    modified_date    " +
                                        ") values (  'ADDON',   ?,   '',   ?,  ?  );",
                                        new Object[]{
                                                String.valueOf(selected_addon_code),
                                                this_time_stamp,
                                                this_time_stamp
                                        });

                                dialog.dismiss();
                                // Closes the screen because the record it showed no longer exists.
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                delete_confirmation_DialogBox.show();
            }
        });

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handle the click handlers share.
        posDB.close();
    }

    /**
     * Rounds to at most two decimals by formatting with "#.##" and parsing the text back; for
     * example, 3.14159 becomes "3.14" and then 3.14, and 2.0 becomes "2" and then 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the adapter items in order and selects the first that equals value, then stops. If
     * none matches, including when value is null, the current selection stays unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value))
            {
                spnr.setSelection(position);
                return;
            }
        }
    }


}
