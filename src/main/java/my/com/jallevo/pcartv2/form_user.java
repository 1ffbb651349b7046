/*
 * Edits one row of the t_user table in the pcart_db SQLite database. onCreate applies the stored
 * screen orientation and fills a two-entry group spinner. When a UserID extra is passed, it also
 * loads that user's fields and shows the delete button. The save listener validates the username
 * and full name, rejects a usr_name held by another row, and stamps the current local time. It
 * then inserts when selected_user_id is empty or updates that row otherwise, closing the screen on
 * success. The delete listener asks for confirmation before removing the row. Both listeners share
 * the handle opened in onCreate, which onDestroy closes.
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

public class form_user extends AppCompatActivity  {

    /**
     * Opened in onCreate and used by both click listeners. It must stay open while this screen is
     * shown and is closed in onDestroy.
     */
    SQLiteDatabase posDB;
    /**
     * Rebuilt on every save that passes validation as "yyyy-MM-dd HH:mm:ss " with a trailing
     * space, then written into created_date and/or modified_date.
     */
    String this_time_stamp = "";

    EditText fuser_username;
    EditText fuser_full_name;
    EditText fuser_password;
    Spinner fuser_group;

    /**
     * Empty means insert mode. A non-empty id taken from the UserID extra switches save to the
     * update branch.
     */
    String selected_user_id = "";

    /**
     * Calendar fields refreshed on each save and used only to build this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_user);

        // Create Database
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // Get Setting
        String set_orientation = "";
        // Only the first row of t_setting is read. A value other than PORTRAIT or LANDSCAPE leaves
        // the orientation unchanged.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_orientation = cursor_setting.getString(
                    cursor_setting.getColumnIndex("set_orientation"));

            // part setting orientation
            if (set_orientation.equals("PORTRAIT"))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE"))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        // Closed whether or not a setting row was found.
        cursor_setting.close();

        // map variable
        fuser_username = (EditText) findViewById(R.id.user_name);
        fuser_full_name = (EditText) findViewById(R.id.user_full_name);
        fuser_password = (EditText) findViewById(R.id.user_password);
        fuser_group = (Spinner) findViewById(R.id.user_group);

        // The spinner offers exactly these two labels. SelectSpinnerItemByValue later matches the
        // stored usr_group against them, so any other stored group leaves the spinner on its first
        // entry.
        ArrayList<String> group_list = new ArrayList<String>();
        group_list.add("Admin");
        group_list.add("User");

        ArrayAdapter group_list_Adapter = new ArrayAdapter(this,
                R.layout.spinner_default,
                group_list);

        fuser_group.setAdapter(group_list_Adapter);

        final ImageButton button_save = (ImageButton) findViewById(R.id.btn_user_save);
        final ImageButton button_delete = (ImageButton) findViewById(R.id.btn_user_delete);


        // Get Extra ( Parameter )
        Bundle extras = getIntent().getExtras();
        // Without extras the form stays in insert mode, and the delete button keeps the visibility
        // the layout gives it.
        if(extras !=null)
        {
            selected_user_id = extras.getString("UserID");

            Log.d("Got item id",  " " + selected_user_id);

            String sql = "select * from t_user where usr_id = ? ";
            // The id is bound as a parameter. If no row matches, the fields stay blank and delete
            // is hidden, but selected_user_id still holds the id, so save takes the update branch.
            final Cursor cursor = posDB.rawQuery(sql, new String[]{String.valueOf(selected_user_id)});
            if (cursor != null && cursor.moveToFirst()) {


                fuser_username.setText( cursor.getString(cursor.getColumnIndex("usr_name")));
                fuser_full_name.setText( cursor.getString(cursor.getColumnIndex("usr_full_name")));
                fuser_password.setText( cursor.getString(cursor.getColumnIndex("usr_password")));

                // Selects the spinner entry whose label equals the stored group.
                SelectSpinnerItemByValue(fuser_group,cursor.getString(cursor.getColumnIndex("usr_group")));

                // The delete button is made visible only when the passed id matched an existing
                // row.
                button_delete.setVisibility(View.VISIBLE);
            }
            else
            {
                button_delete.setVisibility(View.GONE);
            }
            cursor.close();
        }


        // Save Button
        button_save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                boolean entry_error = false;

                // Each failed check only sets entry_error, so every check still runs. An entry
                // with both fields empty shows two toasts. The password is not checked and may be
                // empty.
                if (String.valueOf(fuser_username.getText().toString()).equals(""))
                {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Username is empty", Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fuser_full_name.getText().toString()).equals(""))
                {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }

                // Test Duplicate For Insert
                if (selected_user_id.equals(""))
                {
                    String query = "select * from t_user    where usr_name = ? ";

                    Cursor testcursor = posDB.rawQuery(query, new String[]{fuser_username.getText().toString()});
                    if(testcursor != null  && testcursor.moveToFirst())
                    {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Username Found for " +fuser_username.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    testcursor.close();
                }
                else // Test Duplicate for edit
                {
                    // In edit mode the row being edited is excluded, so saving a user under its
                    // own unchanged name passes.
                    String query = "select * from t_user    where usr_name = ?   and not usr_id = ?    ";
                    Cursor testcursor = posDB.rawQuery(query, new String[]{fuser_username.getText().toString(), selected_user_id});
                    if(testcursor != null  && testcursor.moveToFirst())
                    {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Username Found for " +fuser_username.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    testcursor.close();
                }
                // When any check failed, nothing is written and the screen stays open for
                // correction.
                if (entry_error == false)
                {
                    // Timestamp for default datetime field
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based, hence mon+1 below: index 0 is written as "01".
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get((Calendar.SECOND));
                    // %02d pads each part to two digits. For example, month index 2 and day 5 give
                    // "-03-05 ", and hour 9 with minute 7 gives "09:07".
                    this_time_stamp = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr+0)   + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec) + " ";

                    // Query Insert Or Update

                    if (selected_user_id.equals(""))
                    {
                        // Insert writes the same stamp into created_date and modified_date. usr_id
                        // is not supplied and is left to the table.
                        posDB.execSQL(
                                "insert into t_user (   usr_name ,   usr_full_name ,   usr_password ,   usr_group ,   created_date,    modified_date    ) values (  "
                                        +"?,   "
                                        +"?,   "
                                        +"?,   "
                                        +"?,  "
                                        +"?,  "
                                        +"?  );",
                                new Object[]{
                                        fuser_username.getText().toString(),
                                        fuser_full_name.getText().toString(),
                                        fuser_password.getText().toString(),
                                        fuser_group.getSelectedItem().toString(),
                                        this_time_stamp,
                                        this_time_stamp});
                    }
                    else
                    {
                        // Update keeps the existing created_date and refreshes only modified_date.
                        posDB.execSQL("update t_user set "
                                +" usr_name = ?,"
                                +" usr_full_name = ?,"
                                +" usr_password = ?,"
                                +" usr_group = ?,"
                                +" modified_date = ? "
                                +" where usr_id = ?  ;",
                                new Object[]{
                                        fuser_username.getText().toString(),
                                        fuser_full_name.getText().toString(),
                                        fuser_password.getText().toString(),
                                        fuser_group.getSelectedItem().toString(),
                                        this_time_stamp,
                                        selected_user_id});
                    }
                    // Returns to the calling screen only after a successful insert or update.
                    finish();
                }
            }
        });

        // Delete Button
        button_delete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // The row is removed only from the dialog's positive button. Cancel just dismisses
                // the dialog.
                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_user.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Delete Action goes here
                                posDB.execSQL("delete from  t_user  where usr_id = ?  ;", new Object[]{selected_user_id});

                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel Action goes here
                                dialog.dismiss();
                            }
                        })
                        .create();
                // getButton returns the dialog's buttons only once show() has run, so the
                // recolouring below must follow this call.
                delete_confirmation_DialogBox.show();

                //to change Button Text Color
                Button BTN_DELETE = delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE);
                BTN_DELETE.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorAccent));

                //to change Button Text Color
                Button BTN_cancel = delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE);
                BTN_cancel.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorAccent));
            }
        });


    }

    @Override
    protected void onDestroy()
    {
        // Closes the handle shared with the listeners. The null check covers destruction before
        // onCreate assigned it.
        if (posDB != null) {
            posDB.close();
        }
        super.onDestroy();
    }

    // to round two decimals
    double roundTwoDecimals(double d)
    {
        // Formats to at most two decimals, then parses the text back. For example, 3.14159 becomes
        // "3.14", giving 3.14.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Linear search over the adapter items using equals. It selects the first match and stops.
     * With no match, or a null value, the current selection is kept.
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
