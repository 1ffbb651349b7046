/*
 * Runs a screen that creates, edits or deletes one row of the t_category table in the local
 * pcart_db SQLite database. onCreate opens the database, applies the saved screen orientation,
 * fills the status spinner and, when a CategoryID extra is passed, loads that row into the fields.
 * The save handler checks the input, then inserts or updates and closes the screen. The delete
 * handler removes the row after confirmation and logs its code in t_sync_delete. Both handlers
 * read selected_category_id and write this_time_stamp.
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

public class form_category extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy, so it is shared by both click handlers for the
     * life of the screen.
     */
    SQLiteDatabase posDB;
    EditText fcat_code , fcat_name , fcat_sorting;
    Spinner fcat_status;

    String this_time_stamp="";
    /**
     * An empty string means a new category; a non-empty id switches the duplicate check to exclude
     * that id and turns the save into an update.
     */
    String selected_category_id ="";
    /**
     * Captured while loading, so the delete handler can still log the code after the row itself
     * has been removed.
     */
    String selected_category_code ;

    /**
     * Scratch fields filled from Calendar just before each timestamp is built.
     */
    private int yr, mon, dy,hr,min,sec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_category);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // Only the first t_setting row is read; any value other than PORTRAIT or LANDSCAPE leaves
        // the orientation unchanged.
        Cursor cursor_setting = posDB .rawQuery("select * from t_setting ", null);
        if(cursor_setting != null  ) {
            if  (cursor_setting.moveToFirst()) {
                String set_orientation  = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
                if(set_orientation.equals("PORTRAIT")) 	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if(set_orientation.equals("LANDSCAPE")) 	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } }
        cursor_setting.close();

        fcat_code = (EditText)findViewById(R.id.cat_code);
        fcat_name = (EditText)findViewById(R.id.cat_name);
        fcat_sorting =(EditText)findViewById(R.id.cat_sorting);
        fcat_status = (Spinner)findViewById(R.id.cat_status);


        // Spinner positions follow this order (0 ACTIVE, 1 INACTIVE), and a stored cat_status must
        // match one of these strings exactly to be reselected.
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");

        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fcat_status.setAdapter(status_list_Adapter);


        final ImageButton button_save = (ImageButton) findViewById(R.id.btn_category_save);
        final ImageButton button_delete =  (ImageButton)findViewById(R.id.btn_category_delete);


        // Without extras the form stays in new-record mode and the delete button keeps the
        // visibility set in the layout.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_category_id = extras.getString("CategoryID");

            Log.d("Got item id", " " + selected_category_id );

            Cursor cursor = posDB.rawQuery("select * from t_category where cat_id = ? ", new String[] { String.valueOf(selected_category_id) });

            if(cursor != null  ) {
                if  (cursor.moveToFirst()) {

                    selected_category_code = cursor.getString(cursor.getColumnIndex("cat_code"));
                    fcat_code.setText( cursor.getString(cursor.getColumnIndex("cat_code"))) ;
                    fcat_name.setText( cursor.getString(cursor.getColumnIndex("cat_name")) );
                    fcat_sorting.setText(    cursor.getString(cursor.getColumnIndex("cat_sorting"))   );

                    // The stored status is matched against the spinner items; an unknown value
                    // leaves the first item, ACTIVE, selected.
                    SelectSpinnerItemByValue(fcat_status , cursor.getString(cursor.getColumnIndex("cat_status")) ); 

                    button_delete.setVisibility(View.VISIBLE);
                } else {
                    // No row matched the passed id, so delete is hidden, but selected_category_id
                    // keeps that id and save still takes the update branch.
                    button_delete.setVisibility(View.GONE);
                } }
            cursor.close();
        }



        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every check runs before the flag is read, so an empty code, an empty name and a
                // duplicate each show their own toast.
                boolean entry_error = false;

                if(String.valueOf(fcat_code.getText().toString()).equals("") ) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty" , Toast.LENGTH_SHORT).show();
                }
                if(String.valueOf(fcat_name.getText().toString()).equals("") ) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty" , Toast.LENGTH_SHORT).show();
                }

                // A new category must not reuse any existing code.
                if(selected_category_id.equals("")) {

                    Cursor cursor = posDB .rawQuery("select * from t_category   " +
                            " where cat_code = ? " , new String[] { fcat_code.getText().toString() });

                    if(cursor != null  ) {
                        if  (cursor.moveToFirst()) {

                            entry_error = true;
                            Toast.makeText(getApplicationContext(),

                                    "Duplicate Code Found for " +fcat_code.getText().toString() +" " , Toast.LENGTH_SHORT).show();
                        }    }
                    cursor.close();

                }
                else  {
                    // When editing, the row's own id is excluded, so saving without changing the
                    // code does not count as a duplicate.
                    Cursor cursor = posDB .rawQuery("select * from t_category   " +
                            " where cat_code = ? " +
                            "  and not cat_id = ?    " , new String[] { fcat_code.getText().toString(), selected_category_id });

                    if(cursor != null  ) {
                        if  (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(),
                                    "Duplicate Code Found for " +fcat_code.getText().toString() +" " , Toast.LENGTH_SHORT).show();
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
                    // Calendar.MONTH counts from 0, hence the +1; for example, month 2, day 5 and
                    // hour 9 give "-03-05 09:…" with two-digit padding and a trailing space.
                    this_time_stamp = yr+"-"+String.format("%02d", mon+1) +"-"+String.format("%02d", dy)  +" ";
                    this_time_stamp = this_time_stamp+String.format("%02d", hr+0) +":"+String.format("%02d", min+0) +":"+String.format("%02d", sec) +" " ;


                    // An insert writes the same stamp to created_date and modified_date, while an
                    // update changes only modified_date.
                    if(selected_category_id.equals("")) {
                        posDB.execSQL("insert into t_category (   cat_code ,   cat_name ,   cat_sorting ,    cat_status,    created_date,    modified_date    ) values (  " +
                                "?,   " +
                                "?,   " +
                                "?,  " +
                                "?, " +

                                " ?,  ?  );", new Object[] {
                                fcat_code.getText().toString(),
                                fcat_name.getText().toString(),
                                fcat_sorting.getText().toString(),
                                fcat_status.getSelectedItem().toString(),
                                this_time_stamp, this_time_stamp });
                    } else   {

                        posDB.execSQL("update t_category set cat_code = ?,       cat_name = ?,      cat_sorting = ?,      cat_status = ?,       modified_date = ?  where cat_id = ?  ;", new Object[] { fcat_code.getText().toString(), fcat_name.getText().toString(), fcat_sorting.getText().toString(), fcat_status.getSelectedItem().toString(), this_time_stamp, selected_category_id });
                    }




                    // Reached only when no check failed, so a rejected save leaves the form open
                    // with the user's input intact.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_category.this)

                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {


                                // The row is deleted first, and then the deletion is logged under
                                // module CATEGORY with the code read at load time and an empty
                                // second code.
                                posDB .execSQL("delete from  t_category where cat_id = ?  ;", new Object[] { selected_category_id });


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
                                        "'CATEGORY',   " +
                                        "?,   " +
                                        "'',  " +
                                        " ?,  ?  );", new Object[] {
                                        String.valueOf(selected_category_code),
                                        this_time_stamp, this_time_stamp });

                                // Closes the form after logging, so the caller never sees a
                                // deleted record still on screen.
                                dialog.dismiss();
                                finish();   }   })
                        .setNegativeButton("Cancel",    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();   }  }).create();
                delete_confirmation_DialogBox.show();

                // AlertDialog creates its buttons only when the dialog is shown, so the colours
                // are set after show().
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));                    }        });
    }




    @Override
    protected void onDestroy() {
        // Releases the connection opened in onCreate.
        if (posDB != null) posDB.close();
        super.onDestroy();
    }

    /**
     * Formats with at most two decimals and parses the text back, e.g. 3.14159 becomes "3.14" and
     * then 3.14; 1.5 stays 1.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");    return Double.valueOf(twoDForm.format(d));     }

    /**
     * Scans the adapter items in order and selects the first equal one; if none is equal, the
     * current selection is kept.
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
