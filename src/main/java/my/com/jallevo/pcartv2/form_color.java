/*
 * Runs a screen that creates, edits or deletes one row of the t_color table in the local pcart_db
 * SQLite database. onCreate sets the orientation from t_setting, fills the ACTIVE/INACTIVE spinner
 * and, when a ColorID extra is passed, fills code, name and status from that row. Saving rejects
 * empty or duplicate codes, then inserts or updates with a fresh timestamp and closes the screen.
 * A confirmed delete removes the row and adds a COLOR entry to t_sync_delete. Both handlers share
 * selected_color_id, selected_color_code and this_time_stamp.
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

public class form_color extends AppCompatActivity {

    /**
     * One connection, opened in onCreate and closed in onDestroy, used by both click handlers.
     */
    SQLiteDatabase posDB;
    EditText fclr_code , fclr_name  ;
    Spinner fclr_status;

    String this_time_stamp="";
    /**
     * Empty means a new colour; otherwise it holds the ColorID extra and decides between the
     * update and insert paths.
     */
    String selected_color_id ="";
    /**
     * Read once at load and logged after deletion, when the row can no longer be queried.
     */
    String selected_color_code ;

    /**
     * Temporary parts of the current time used to assemble this_time_stamp.
     */
    private int yr, mon, dy,hr,min,sec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_color);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // Only the first settings row matters; values other than PORTRAIT and LANDSCAPE keep the
        // default orientation.
        Cursor cursor_setting = posDB .rawQuery("select * from t_setting ", null);
        if(cursor_setting != null  ) {
            if  (cursor_setting.moveToFirst()) {
                String set_orientation  = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
                if(set_orientation.equals("PORTRAIT")) 	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if(set_orientation.equals("LANDSCAPE")) 	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } }
        cursor_setting.close();

        fclr_code = (EditText)findViewById(R.id.clr_code);
        fclr_name = (EditText)findViewById(R.id.clr_name);
        fclr_status = (Spinner)findViewById(R.id.clr_status);


        // The order fixes positions 0 and 1; clr_status values are reselected only when they match
        // these strings exactly.
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");

        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fclr_status.setAdapter(status_list_Adapter);


        final ImageButton button_save = (ImageButton) findViewById(R.id.btn_color_save);
        final ImageButton button_delete =  (ImageButton)findViewById(R.id.btn_color_delete);


        // Without extras, nothing is loaded and the save handler inserts a new row.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_color_id = extras.getString("ColorID");

            Log.d("Got item id", " " + selected_color_id );

            Cursor cursor = posDB.rawQuery("select * from t_color where clr_id = ? ", new String[] { String.valueOf(selected_color_id) });

            if(cursor != null  ) {
                if  (cursor.moveToFirst()) {

                    selected_color_code = cursor.getString(cursor.getColumnIndex("clr_code"));
                    fclr_code.setText( cursor.getString(cursor.getColumnIndex("clr_code"))) ;
                    fclr_name.setText( cursor.getString(cursor.getColumnIndex("clr_name")) );

                    // Reselects the saved status; an unmatched value leaves the spinner on
                    // position 0.
                    SelectSpinnerItemByValue(fclr_status , cursor.getString(cursor.getColumnIndex("clr_status")) );
                    button_delete.setVisibility(View.VISIBLE);
                } else {
                    // When the id is not found, delete is hidden, yet selected_color_id stays
                    // non-empty, so save follows the update branch.
                    button_delete.setVisibility(View.GONE);
                } }
            cursor.close();
        }



        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag collects all failures, so several toasts can appear for one tap.
                boolean entry_error = false;

                if(String.valueOf(fclr_code.getText().toString()).equals("") ) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty" , Toast.LENGTH_SHORT).show();
                }
                if(String.valueOf(fclr_name.getText().toString()).equals("") ) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty" , Toast.LENGTH_SHORT).show();
                }

                // In new mode, any existing row with this code blocks the save.
                if(selected_color_id.equals("")) {

                    Cursor cursor = posDB .rawQuery("select * from t_color   " +
                            " where clr_code = ? " , new String[] { fclr_code.getText().toString() });

                    if(cursor != null  ) {
                        if  (cursor.moveToFirst()) {

                            entry_error = true;
                            Toast.makeText(getApplicationContext(),

                                    "Duplicate Code Found for " +fclr_code.getText().toString() +" " , Toast.LENGTH_SHORT).show();
                        }    }
                    cursor.close();

                }
                else  {
                    // In edit mode, the current row is excluded, so keeping the same code is
                    // allowed.
                    Cursor cursor = posDB .rawQuery("select * from t_color   " +
                            " where clr_code = ? " +
                            "  and not clr_id = ?    " , new String[] { fclr_code.getText().toString(), selected_color_id });

                    if(cursor != null  ) {
                        if  (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(),
                                    "Duplicate Code Found for " +fclr_code.getText().toString() +" " , Toast.LENGTH_SHORT).show();
                        }    }
                    cursor.close();
                }

                if(!entry_error) {
                    // timestamp as "yyyy-MM-dd HH:mm:ss "
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    // Month is 0-based in Calendar and shifted by one; each part is zero-padded to
                    // two digits, e.g. 7 minutes becomes "07".
                    this_time_stamp = yr+"-"+String.format("%02d", mon+1) +"-"+String.format("%02d", dy)  +" ";
                    this_time_stamp = this_time_stamp+String.format("%02d", hr+0) +":"+String.format("%02d", min+0) +":"+String.format("%02d", sec) +" " ;


                    // The insert stamps both date columns; the update below refreshes
                    // modified_date only.
                    if(selected_color_id.equals("")) {
                        posDB.execSQL("insert into t_color (   clr_code ,   clr_name ,   clr_status,    created_date,    modified_date    ) values (  " +
                                "?,   " +
                                "?,   " +
                                "?, " +

                                " ?,  ?  );", new Object[] {
                                fclr_code.getText().toString(),
                                fclr_name.getText().toString(),
                                fclr_status.getSelectedItem().toString(),
                                this_time_stamp, this_time_stamp });
                    } else   {

                        posDB.execSQL("update t_color set clr_code = ?,       clr_name = ?,      clr_status = ?,       modified_date = ?  where clr_id = ?  ;", new Object[] { fclr_code.getText().toString(), fclr_name.getText().toString(), fclr_status.getSelectedItem().toString(), this_time_stamp, selected_color_id });
                    }

                    // Runs only after a successful write; on errors, the screen stays open for
                    // correction.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_color.this)

                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {


                                // Deletes by id, then records the removal under module COLOR with
                                // the code captured at load and an empty del_code2.
                                posDB .execSQL("delete from  t_color where clr_id = ?  ;", new Object[] { selected_color_id });


                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr+"-"+String.format("%02d", mon+1) +"-"+String.format("%02d", dy)  +" ";
                                this_time_stamp = this_time_stamp+String.format("%02d", hr+0) +":"+String.format("%02d", min+0) +":"+String.format("%02d", sec) +" " ;


                                // record the deleted code for sync
                                posDB.execSQL("insert into t_sync_delete (   del_module ,   del_code1 ,   del_code2 ,   created_date,    modified_date    ) values (  " +
                                        "'COLOR',   " +
                                        "?,   " +
                                        "'',  " +
                                        " ?,  ?  );", new Object[] {
                                        String.valueOf(selected_color_code),
                                        this_time_stamp, this_time_stamp });

                                dialog.dismiss();
                                // The dialog is dismissed and the screen closes only after the
                                // sync entry has been written.
                                finish();   }   })
                        .setNegativeButton("Cancel",    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();   }  }).create();
                delete_confirmation_DialogBox.show();

                // Button views exist only once the dialog is shown, so the colours must be applied
                // after show().
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));                    }        });
    }




    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        if (posDB != null) posDB.close();
        super.onDestroy();
    }

    /**
     * Rounds through a "#.##" format and parses it back, so 2.0 becomes 2.0 and 0.126 becomes
     * 0.13.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");    return Double.valueOf(twoDForm.format(d));     }

    /**
     * Linear search over the adapter; it stops at the first equal item and otherwise leaves the
     * selection unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


}
