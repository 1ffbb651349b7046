/*
 * Shows an edit screen for one row of the t_size table in the app's private pcart_db database,
 * used both to add a new size and to change or remove an existing one. onCreate opens the
 * database, applies the orientation stored in t_setting and fills the status spinner. When the
 * launching intent carries a SizeID extra, onCreate also loads that row into the fields. The
 * fields selected_size_id and selected_size_code, set in onCreate, are later read by the save and
 * delete click handlers: an empty selected_size_id makes save insert, and any other value makes
 * save update, or delete remove, that row. Both handlers close the screen with finish() once their
 * write is done.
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

public class form_size extends AppCompatActivity {
    /**
     * Opened in onCreate and shared by the save and delete handlers; every query on this screen
     * goes through it.
     */
    SQLiteDatabase posDB;

    /**
     * Date and time parts of the current moment, refilled from Calendar just before each write and
     * then joined into this_time_stamp.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Local time as "yyyy-MM-dd HH:mm:ss " with a trailing space, written to created_date and
     * modified_date.
     */
    String this_time_stamp="";

    EditText fsiz_code;
    EditText fsiz_name;
    Spinner fsiz_status;

    /**
     * Key of the row being edited; an empty string means a new size, and the save handler picks
     * insert or update by this value.
     */
    String selected_size_id;
    /**
     * Code the row had when loaded, kept so the delete handler records the stored code rather than
     * whatever is currently typed in the field.
     */
    String selected_size_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_size);

        // Start in new-record mode until an intent extra says otherwise.
        selected_size_id="";

        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // Only the first t_setting row is read; a value other than PORTRAIT or LANDSCAPE leaves
        // the orientation to the system.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation=cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT")) {  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            if (set_orientation.equals("LANDSCAPE")) {  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
        }
        cursor_setting.close();

        fsiz_code = (EditText) findViewById(R.id.siz_code);
        fsiz_name = (EditText) findViewById(R.id.siz_name);
        fsiz_status = (Spinner) findViewById(R.id.siz_status);
        // The spinner offers exactly these two values in this order, and the selected text is
        // stored verbatim in siz_status.
        ArrayList<String> status_list  = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default, status_list);
        fsiz_status.setAdapter(status_list_Adapter);

        final ImageButton button_save = (ImageButton) findViewById(R.id.btn_size_save);
        final ImageButton button_delete = (ImageButton) findViewById(R.id.btn_size_delete);

        // Edit mode applies only when the launcher passed extras; SizeID is read as a string and
        // bound as the query parameter.
        Bundle extras = getIntent().getExtras();
        if(extras!= null) {
            selected_size_id=extras.getString("SizeID");
            Log.d("Got item id"," "+selected_size_id);

            Cursor cursor = posDB.rawQuery("select * from t_size where siz_id = ? " , new String[]{String.valueOf(selected_size_id)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_size_code=cursor.getString(cursor.getColumnIndex("siz_code"));
                fsiz_code.setText(cursor.getString(cursor.getColumnIndex("siz_code")));
                fsiz_name.setText(cursor.getString(cursor.getColumnIndex("siz_name")));

                // Selects the stored status in the spinner; if it matches neither entry, the
                // spinner keeps its first position, ACTIVE.
                SelectSpinnerItemByValue(fsiz_status,cursor.getString(cursor.getColumnIndex("siz_status")));

                // Delete is shown only when the row is found; if the id matches nothing, the
                // button is hidden but selected_size_id stays set, so save follows the update
                // branch.
                button_delete.setVisibility(View.VISIBLE);
            } else {
                button_delete.setVisibility(View.GONE);
            }
            if (cursor != null) cursor.close();
        }else{
            selected_size_id="";
        }

        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every check below runs even after an earlier one fails, so the user may see
                // several toasts at once; ready must survive all of them for anything to be
                // written.
                boolean ready = true;

                if (String.valueOf(fsiz_code.getText().toString()).equals("")) {
                    ready = false;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if (String.valueOf(fsiz_name.getText().toString()).equals("")) {
                    ready = false;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }

                // For a new size, any row with the same code blocks saving; when editing, the
                // row's own id is excluded so that keeping its code is allowed. Example: editing
                // siz_id 5 with code S, another row with code S blocks the save, while row 5 alone
                // does not.
                if (selected_size_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_size   " +
                            " where siz_code = ? " , new String[]{fsiz_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst()) {
                        ready = false;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fsiz_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    if (cursor != null) cursor.close();
                } else {
                    Cursor cursor = posDB.rawQuery("select * from t_size   " +
                            " where siz_code = ? " +
                            "  and not siz_id = ?    " , new String[]{fsiz_code.getText().toString(), selected_size_id});
                    if (cursor != null && cursor.moveToFirst()) {
                        ready = false;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fsiz_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    if (cursor != null) cursor.close();
                }
                if (ready) {
                    // One Calendar snapshot feeds both timestamp columns, so created_date and
                    // modified_date are identical on insert.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH is zero-based, hence mon+1; month 0 is written as 01, and
                    // hour 9, minute 5, second 7 become 09:05:07.
                    this_time_stamp =   yr + "-" +  String.format("%02d",(mon+1))+ "-" + String.format("%02d",dy) +" ";
                    this_time_stamp += String.format("%02d",(hr+0)) + ":" + String.format("%02d",(min+0)) + ":" + String.format("%02d",sec) +" ";

                    // siz_id is not supplied, so the new row's key is left to the table's own
                    // default.
                    if (selected_size_id.equals("")) {
                        posDB.execSQL("insert into t_size (" +
                                "   siz_code ," +
                                "   siz_name ," +
                                "   siz_status," +
                                "    created_date," +
                                "    modified_date" +
                                "    ) values (" +
                                "  ?," +
                                "   ?," +
                                "   ?," +
                                "  ?," +
                                "  ?" +
                                "  );", new Object[]{
                                fsiz_code.getText().toString(),
                                fsiz_name.getText().toString(),
                                fsiz_status.getSelectedItem().toString(),
                                this_time_stamp,
                                this_time_stamp});
                    } else {
                        // Changes code, name, status and modified_date of the loaded row;
                        // created_date keeps its first value.
                        posDB.execSQL("update t_size set" +
                                " siz_code = ?," +
                                "       siz_name = ?," +
                                "      siz_status = ?," +
                                "       modified_date = ?" +
                                "  where siz_id = ?" +
                                "  ;", new Object[]{
                                fsiz_code.getText().toString(),
                                fsiz_name.getText().toString(),
                                fsiz_status.getSelectedItem().toString(),
                                this_time_stamp,
                                selected_size_id});
                    }
                    // The form closes only after a write; if any check failed, it stays open so
                    // the input can be corrected.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletion asks for confirmation first; nothing is removed unless the positive
                // button is pressed.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_size.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removes the row by id, then records the removal in t_sync_delete
                                // under module SIZE.
                                posDB.execSQL("delete from  t_size where siz_id = ?" +
                                        "  ;", new Object[]{selected_size_id});

                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp =   yr + "-" +  String.format("%02d",(mon+1))+ "-" + String.format("%02d",dy) +" ";
                                this_time_stamp += String.format("%02d",(hr+0)) + ":" + String.format("%02d",(min+0)) + ":" + String.format("%02d",sec) +" ";
                                // The log row holds selected_size_code as del_code1, an empty
                                // del_code2 and the same timestamp in both date columns.
                                posDB.execSQL("insert into t_sync_delete (" +
                                        "   del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date," +
                                        "    modified_date" +
                                        "    ) values (" +
                                        "  'SIZE'," +
                                        "   ?," +
                                        "   ''," +
                                        "   ?," +
                                        "  ?" +
                                        "  );", new Object[]{
                                        selected_size_code,
                                        this_time_stamp,
                                        this_time_stamp});

                                dialog.dismiss();
                                finish();
                            }})
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // The dialog buttons are fetched only after show(), since AlertDialog creates them
                // then; both get the colorAccent text colour.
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
     * Rounds to at most two decimals by formatting with the pattern #.## and parsing the text
     * back, e.g. 3.14159 becomes 3.14 and 2.0 stays 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter entry equal to value and stops there; with no match, including a
     * null value, the selection is left as it was. The spinner's adapter must be an ArrayAdapter,
     * or the cast throws.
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
