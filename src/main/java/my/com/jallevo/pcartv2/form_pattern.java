/*
 * Lets the user create, edit or delete one row of t_pattern in the app's private SQLite database
 * pcart_db, with a code, a name and an ACTIVE/INACTIVE status. onCreate opens the database,
 * applies the orientation from t_setting and fills the status spinner. When extras are present, it
 * loads the row whose ptn_id equals the PatternID extra. Save validates and then inserts or
 * updates depending on whether selected_pattern_id is empty. Delete confirms, removes the row and
 * records its code in t_sync_delete. The handle stays open for both handlers until onDestroy.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class form_pattern extends AppCompatActivity {
    /**
     * Shared by onCreate and both click handlers, and closed in onDestroy.
     */
    SQLiteDatabase posDB;

    EditText fptn_code;
    EditText fptn_name;
    Spinner fptn_status;
    /**
     * Overwritten on every save or delete to build this_time_stamp; their values are not used
     * elsewhere.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "";
    /**
     * Empty means a new pattern; set from the PatternID extra when the intent has extras.
     */
    String selected_pattern_id = "";
    /**
     * Captured at load time, so delete logs the code as stored, not any unsaved edit in the code
     * field.
     */
    String selected_pattern_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_pattern);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // Reads only the first row of t_setting; unknown orientation values and an empty table
        // leave the orientation as it is.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (set_orientation.equals("LANDSCAPE")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        cursor_setting.close();

        fptn_code = (EditText) findViewById(R.id.ptn_code);
        fptn_name = (EditText) findViewById(R.id.ptn_name);
        fptn_status = (Spinner) findViewById(R.id.ptn_status);
        // A fixed two-item list; whatever item is selected is saved verbatim as ptn_status.
        final ArrayList<String> status_list = new ArrayList<>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        // With a fresh adapter the spinner selects position 0, ACTIVE, until a loaded row changes
        // it.
        fptn_status.setAdapter(status_list_Adapter);

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_pattern_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_pattern_delete);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //The key argument here must match that used in the other activity
            selected_pattern_id = extras.getString("PatternID");
            Log.d("Got item id", " " + selected_pattern_id);

            Cursor cursor = posDB.rawQuery("select * from t_pattern where ptn_id = ? ", new String[]{String.valueOf(selected_pattern_id)});
            if (cursor != null && cursor.moveToFirst()) {
                //get information and set it on EditText
                selected_pattern_code = cursor.getString(cursor.getColumnIndex("ptn_code"));
                fptn_code.setText(cursor.getString(cursor.getColumnIndex("ptn_code")));
                fptn_name.setText(cursor.getString(cursor.getColumnIndex("ptn_name")));
                // Selects the stored status. If it matches neither item, the spinner keeps ACTIVE,
                // and a later save would write ACTIVE.
                SelectSpinnerItemByValue(fptn_status, cursor.getString(cursor.getColumnIndex("ptn_status")));

                // Delete is offered only for a row that was actually found.
                button_delete.setVisibility(View.VISIBLE);
            } else {
                button_delete.setVisibility(View.GONE);
            }
            if (cursor != null) cursor.close();
        }


        button_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All checks run to the end, so several toasts may appear, and the duplicate query
                // runs even when the code field is blank.
                boolean entry_error = false;

                if(String.valueOf(fptn_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if(String.valueOf(fptn_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }


                // For a new pattern any row with this code is a clash; when editing, the row's own
                // ptn_id is excluded so re-saving the same code passes.
                if (selected_pattern_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_pattern    where ptn_code = ? ", new String[]{fptn_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fptn_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    if (cursor != null) cursor.close();
                } else {
                    Cursor cursor = posDB.rawQuery("select * from t_pattern "
                            + "   where ptn_code = ? "
                            + "  and not ptn_id = ? "
                            + "   ", new String[]{fptn_code.getText().toString(), selected_pattern_id});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fptn_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    if (cursor != null) cursor.close();
                }

                if (!entry_error) {
                    // Timestamp is zero-padded with a trailing space; Calendar.MONTH is
                    // zero-based, so index 10 is written as 11 and 14 h 3 min 0 s as 14:03:00.
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";


                    // Insert stamps created_date and modified_date with the same value; update
                    // refreshes modified_date only.
                    if (selected_pattern_id.equals("")) {
                        posDB.execSQL("insert into t_pattern (   ptn_code ,   ptn_name ,   ptn_status" +
                                ",    created_date,    modified_date    ) " +
                                "values (  ?," +
                                "   ?,   ?" +
                                ",  ?,  ?  );",
                                new Object[]{fptn_code.getText().toString(), fptn_name.getText().toString(), fptn_status.getSelectedItem().toString(), this_time_stamp, this_time_stamp});
                    } else {
                        posDB.execSQL("update t_pattern set ptn_code = ?,   " +
                                "    ptn_name = ?,  " +
                                "    ptn_status = ?,   " +
                                "    modified_date = ?  where ptn_id = ?  ;",
                                new Object[]{fptn_code.getText().toString(), fptn_name.getText().toString(), fptn_status.getSelectedItem().toString(), this_time_stamp, selected_pattern_id});

                    }

                    // Only a successful write closes the screen; on error the user stays on the
                    // form.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_pattern.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removes the row by id, then logs the stored code under module
                                // 'PATTERN' with an empty del_code2.
                                posDB.execSQL("delete from  t_pattern where ptn_id = ?  ;", new Object[]{String.valueOf(selected_pattern_id)});

                                final Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                                posDB.execSQL("insert into t_sync_delete (   del_module ,   del_code1 ,   del_code2" +
                                        ",    created_date,    modified_date    ) " +
                                        "values (  'PATTERN'," +
                                        "   ?,   ''" +
                                        ",  ?,  ?  );",
                                        new Object[]{String.valueOf(selected_pattern_code), this_time_stamp, this_time_stamp});

                                dialog.dismiss();

                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // Buttons are only available after show(), so recoloring them must follow it.
                delete_confirmation_DialogBox.show();

                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
        });


    }




    /**
     * Rounds to at most two decimals through a string, using HALF_EVEN by default (0.125 gives
     * 0.12). Unlike the Locale.US version, this one formats with the default locale's symbols.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Linear search of the adapter for the first item equal to value, which it selects before
     * returning; with no match the selection does not change.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


}
