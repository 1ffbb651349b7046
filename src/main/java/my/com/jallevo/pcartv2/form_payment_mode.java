/*
 * Adds or edits one row of t_payment_mode. onCreate loads the row named by the "PayID" extra into
 * the code and name fields. Save checks that both fields are filled and that no other row has the
 * same code, then inserts or updates. Delete asks for confirmation, removes the row and records
 * its code in t_sync_delete. Every write ends the screen; a failed check keeps it open.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Add/edit form for one t_payment_mode row, opened by f_payment_mode. An empty selected_pay_id
 * means a new row is being entered; otherwise the row with that pym_id is edited.
 */
public class form_payment_mode extends AppCompatActivity {
    SQLiteDatabase posDB;

    EditText fpym_code;
    EditText fpym_name;
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "";
    /**
     * "" marks a new row; it is replaced by the PayID extra when the intent carries extras.
     */
    String selected_pay_id = "";
    /**
     * The code as loaded from the database, not the edited text; delete logs this value.
     */
    String selected_pay_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_payment_mode);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // Only orientation is read from the first t_setting row.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (set_orientation.equals("LANDSCAPE")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        cursor_setting.close();


        fpym_code = (EditText) findViewById(R.id.pym_code);
        fpym_name = (EditText) findViewById(R.id.pym_name);

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_pym_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_pym_delete);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // f_payment_mode sends the row id under "PayID", or "" from its add button.
            selected_pay_id = extras.getString("PayID");
            Log.d("Got item id", " " + selected_pay_id);

            // An empty or unmatched id leaves both fields blank and hides Delete, so only a loaded
            // row can be deleted from here.
            Cursor cursor = posDB.rawQuery("select * from t_payment_mode where pym_id = ? ", new String[]{String.valueOf(selected_pay_id)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_pay_code = cursor.getString(cursor.getColumnIndex("pym_code"));
                fpym_code.setText(cursor.getString(cursor.getColumnIndex("pym_code")));
                fpym_name.setText(cursor.getString(cursor.getColumnIndex("pym_name")));

                button_delete.setVisibility(View.VISIBLE);
            } else {
                button_delete.setVisibility(View.GONE);
            }
            cursor.close();
        }


        button_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All three checks run before deciding, so one click can show several toasts.
                boolean entry_error = false;

                if(String.valueOf(fpym_code.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }
                if(String.valueOf(fpym_name.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty", Toast.LENGTH_SHORT).show();
                }


                // For a new row, any row with the same code is a duplicate. When editing, rows
                // with this pym_id are excluded, so saving with the code unchanged passes.
                if (selected_pay_id.equals("")) {
                    Cursor cursor = posDB.rawQuery("select * from t_payment_mode    where pym_code = ? ", new String[]{fpym_code.getText().toString()});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpym_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                } else {
                    Cursor cursor = posDB.rawQuery("select * from t_payment_mode "
                            + "   where pym_code = ? "
                            + "  and not pym_id = ? "
                            + "   ", new String[]{fpym_code.getText().toString(), selected_pay_id});
                    if (cursor != null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + fpym_code.getText().toString() + " ", Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }

                if (!entry_error) {
                    // The stamp is "yyyy-MM-dd HH:mm:ss " with a trailing space; the month gets +1
                    // because Calendar counts from zero.
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    if (selected_pay_id.equals("")) {
                        // pym_id is not set by this insert; only code, name and both dates are
                        // written.
                        posDB.execSQL("insert into t_payment_mode (   pym_code ,   pym_name " +
                                ",    created_date,    modified_date    ) " +
                                "values (  ?,   ?" +
                                ",  ?,  ?  );",
                                new Object[]{fpym_code.getText().toString(), fpym_name.getText().toString(), this_time_stamp, this_time_stamp});
                    } else {
                        // created_date is left as it was, and only modified_date moves.
                        posDB.execSQL("update t_payment_mode set pym_code = ?,   " +
                                "    pym_name = ?,  " +
                                "    modified_date = ?  where pym_id = ?  ;",
                                new Object[]{fpym_code.getText().toString(), fpym_name.getText().toString(), this_time_stamp, selected_pay_id});

                    }

                    // The screen closes only when every check passed; otherwise it stays open with
                    // the entered text.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_payment_mode.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs only after the user confirms in the dialog.
                                posDB.execSQL("delete from  t_payment_mode where pym_id = ?  ;", new Object[]{String.valueOf(selected_pay_id)});

                                final Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                                // Logs the deletion under module 'PAYMENT_MODE' with the loaded
                                // code and an empty second code.
                                posDB.execSQL("insert into t_sync_delete (   del_module ,   del_code1 ,   del_code2" +
                                        ",    created_date,    modified_date    ) " +
                                        "values (  'PAYMENT_MODE'," +
                                        "   ?,   ''" +
                                        ",  ?,  ?  );",
                                        new Object[]{String.valueOf(selected_pay_code), this_time_stamp, this_time_stamp});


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
                delete_confirmation_DialogBox.show();

                // getButton returns the dialog buttons only after show(), so the colors are set
                // after it.
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
        });


    }

    @Override
    protected void onDestroy() {
        // posDB is closed only if onCreate got as far as opening it.
        if (posDB != null) posDB.close();
        super.onDestroy();
    }


}
