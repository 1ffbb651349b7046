/*
 * Shows an edit screen for one row of the t_staff table in pcart_db, used to add a staff member or
 * to change or remove an existing one. onCreate opens the database, applies the orientation stored
 * in t_setting and fills the status spinner. When the intent carries a StaffID extra, onCreate
 * also loads that row. selected_staff_id, set in onCreate, tells the save handler whether to
 * insert (empty) or update, and it names the row the delete handler removes. Unlike the size form,
 * deleting a staff row writes nothing to t_sync_delete.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class form_staff extends AppCompatActivity {
    /**
     * Single handle used by onCreate and both click handlers.
     */
    SQLiteDatabase posDB;

    /**
     * Scratch date parts, filled from Calendar just before a save and combined into
     * this_time_stamp.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * "yyyy-MM-dd HH:mm:ss " in local time, trailing space included, stored in the date columns.
     */
    String this_time_stamp="";

    EditText fstaff_code;
    EditText fstaff_name;
    Spinner fstaff_status;

    /**
     * Empty string for a new staff member, otherwise the stf_id loaded from the intent; save and
     * delete both depend on it.
     */
    String selected_staff_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_staff);

        // New-record mode is the default until a StaffID extra is found.
        selected_staff_id="";

        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // The orientation comes from the first t_setting row; any value besides PORTRAIT or
        // LANDSCAPE changes nothing.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation=cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT")) {  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            if (set_orientation.equals("LANDSCAPE")) {  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
        }
        cursor_setting.close();

        fstaff_code = (EditText) findViewById(R.id.staff_code);
        fstaff_name = (EditText) findViewById(R.id.staff_name);
        fstaff_status = (Spinner) findViewById(R.id.staff_status);
        // These two strings are the only status values the form can write to stf_status.
        ArrayList<String> status_list  = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fstaff_status.setAdapter(status_list_Adapter);

        final ImageButton button_save = (ImageButton) findViewById(R.id.btn_staff_save);
        final ImageButton button_delete = (ImageButton) findViewById(R.id.btn_staff_delete);

        // Extras decide edit mode; the StaffID string is bound directly into the lookup.
        Bundle extras = getIntent().getExtras();
        if(extras!= null) {
            selected_staff_id=extras.getString("StaffID");
            Log.d("Got item id"," "+selected_staff_id);

            Cursor cursor = posDB.rawQuery("select * from t_staff where stf_id = ? " , new String[]{String.valueOf(selected_staff_id)});
            if (cursor != null && cursor.moveToFirst()) {
                fstaff_code.setText(cursor.getString(cursor.getColumnIndex("stf_code")));
                fstaff_name.setText(cursor.getString(cursor.getColumnIndex("stf_name")));

                // Shows the stored status; an unknown value leaves the spinner on ACTIVE.
                SelectSpinnerItemByValue(fstaff_status,cursor.getString(cursor.getColumnIndex("stf_status")));

                // The delete button appears only for a row that exists; a missing row hides it,
                // yet save still takes the update path because the id stays set.
                button_delete.setVisibility(View.VISIBLE);
            } else {
                button_delete.setVisibility(View.GONE);
            }
            cursor.close();
        }else{
            selected_staff_id="";
        }

        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All checks run in turn and each can clear ready, so several problems are
                // reported together.
                boolean ready = true;

                if (String.valueOf(fstaff_code.getText().toString()).equals("")) {
                    ready = false;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if (String.valueOf(fstaff_name.getText().toString()).equals("")) {
                    ready = false;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }

                // The code must be unique across t_staff; when editing, the current stf_id is
                // excluded so that saving without changing the code does not match the row itself.
                if (selected_staff_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_staff   " +
                            " where stf_code = ? " , new String[]{fstaff_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst()) {
                        ready = false;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fstaff_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                } else {
                    Cursor cursor = posDB.rawQuery("select * from t_staff   " +
                            " where stf_code = ? " +
                            "  and not stf_id = ?    " , new String[]{fstaff_code.getText().toString(), selected_staff_id});
                    if (cursor != null && cursor.moveToFirst()) {
                        ready = false;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fstaff_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }
                if (ready) {
                    // Current local time is captured once, so on insert created_date equals
                    // modified_date.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // mon+1 turns Calendar's zero-based month into 01 to 12; every part but the
                    // year is zero-padded to two digits, so minute 5 appears as 05.
                    this_time_stamp =   yr + "-" +  String.format("%02d",(mon+1))+ "-" + String.format("%02d",dy) +" ";
                    this_time_stamp += String.format("%02d",(hr+0)) + ":" + String.format("%02d",(min+0)) + ":" + String.format("%02d",sec) +" ";

                    // Insert leaves stf_id to the table; the update branch below keys on
                    // selected_staff_id.
                    if (selected_staff_id.equals("")) {
                        posDB.execSQL("insert into t_staff (" +
                                "   stf_code ," +
                                "   stf_name ," +
                                "   stf_status ," +
                                "   created_date," +
                                "    modified_date" +
                                "    ) values (" +
                                "  ?," +
                                "   ?," +
                                "   ?," +
                                "  ?," +
                                "  ?" +
                                "  );", new Object[]{
                                fstaff_code.getText().toString(),
                                fstaff_name.getText().toString(),
                                fstaff_status.getSelectedItem().toString(),
                                this_time_stamp,
                                this_time_stamp});
                    } else {
                        // created_date is not part of the update, so it keeps the value from the
                        // insert.
                        posDB.execSQL("update t_staff set" +
                                " stf_code = ?," +
                                "       stf_name = ?," +
                                "      stf_status = ?," +
                                "       modified_date = ?" +
                                "  where stf_id = ?" +
                                "  ;", new Object[]{
                                fstaff_code.getText().toString(),
                                fstaff_name.getText().toString(),
                                fstaff_status.getSelectedItem().toString(),
                                this_time_stamp,
                                selected_staff_id});
                    }
                    // Leaves the screen only when every check passed and the write ran.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removal happens only from the dialog's positive button; Cancel just closes the
                // dialog.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_staff.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes by stf_id and closes the form; no other table is
                                // touched.
                                posDB.execSQL("delete from  t_staff  where stf_id = ?" +
                                        "  ;", new Object[]{selected_staff_id});
                                dialog.dismiss();
                                finish();
                            }})
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Buttons exist only once the dialog is shown, so the colour changes must come
                // after show().
                delete_confirmation_DialogBox.show();
                // Change Delete Button Colour
                Button delete_button = delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE);
                delete_button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                // Change Cancel Button Colour
                Button cancel_button = delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancel_button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
        });
    }

    /**
     * Two-decimal rounding through the #.## format and a parse back, e.g. 7.456 gives 7.46.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Sets the spinner to the first entry equal to value and returns; without a match the
     * selection stays unchanged. The adapter must be an ArrayAdapter.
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
