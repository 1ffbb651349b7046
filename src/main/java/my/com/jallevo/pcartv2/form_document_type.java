/*
 * An Android screen for creating, editing and deleting one document type row in the local SQLite
 * database pcart_db. onCreate applies the orientation from t_setting and fills the three spinners
 * with fixed option lists. If the launching intent carries extras, it loads the row whose doc_id
 * matches the DocID extra into the fields. Save checks for empty fields and for a code or prefix
 * already used by another row, then inserts or updates with a timestamp and closes. Delete asks
 * for confirmation, removes the row and writes a record of the removed code to t_sync_delete.
 * onCreate opens one database handle that both button listeners use, and onDestroy closes it.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class form_document_type extends AppCompatActivity {

    /**
     * Opened once in onCreate and shared by the save and delete listeners, so it must stay open
     * until onDestroy closes it.
     */
    SQLiteDatabase posDB;

    /**
     * Rebuilt just before each write as "YYYY-MM-DD HH:MM:SS " with a trailing space, and stored
     * as both created_date and modified_date.
     */
    String this_time_stamp  ="";
    /**
     * The empty string marks a new record. Otherwise it holds the DocID extra and is the key for
     * the update, the delete and the duplicate checks that leave out the current row.
     */
    String selected_doc_id  ="";
    /**
     * Holds the code as it was loaded, not as edited, so the delete log records the stored code
     * even if the user changed the field first.
     */
    String selected_doc_code;

    /**
     * These six fields are filled from Calendar only to build this_time_stamp and carry nothing
     * between calls.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    EditText fcode;
    EditText ftitle;
    EditText fprefix;
    EditText fnext_no;
    Spinner foperation_mode;
    Spinner fshow_amount_in_printing;
    Spinner fprinting_format_item;
    EditText fcompany_name;
    EditText fcompany_address;

    @Override
    protected void onCreate(final  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_document_type);

        // Creates the database file if it does not exist yet; every query below goes through this
        // handle.
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);


        // Only the first t_setting row is read. Any value other than PORTRAIT or LANDSCAPE leaves
        // the default orientation.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting!=null && cursor_setting.moveToFirst()) {

            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if(set_orientation.equals("PORTRAIT")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if(set_orientation.equals("LANDSCAPE")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        cursor_setting.close();

        fcode = (EditText) findViewById( R.id.doc_code );
        ftitle = (EditText) findViewById( R.id.doc_title );
        fprefix = (EditText) findViewById( R.id.doc_prefix );
        fnext_no = (EditText) findViewById( R.id.doc_next_no );
        foperation_mode = (Spinner) findViewById( R.id.doc_operation_mode );
        fshow_amount_in_printing = (Spinner) findViewById( R.id.doc_show_amount_in_printing );
        fprinting_format_item = (Spinner) findViewById( R.id.doc_printing_format_item );
        fcompany_name = (EditText) findViewById( R.id.doc_company_name );
        fcompany_address = (EditText) findViewById( R.id.doc_company_address );

        // These exact strings are what gets saved. SelectSpinnerItemByValue matches stored values
        // against them, so renaming an option stops existing rows from reselecting it.
        ArrayList<String> mode_list = new ArrayList<String>();
        mode_list.add("POS");
        mode_list.add("ORDER");
        ArrayAdapter operation_mode_list_Adapter = new ArrayAdapter(form_document_type.this,R.layout.spinner_default,mode_list);
        foperation_mode.setAdapter(operation_mode_list_Adapter);

        ArrayList<String> yesno_list = new ArrayList<String>();
        yesno_list.add("YES");
        yesno_list.add("NO");
        ArrayAdapter show_amount_list_Adapter = new ArrayAdapter(form_document_type.this,R.layout.spinner_default,yesno_list);
        fshow_amount_in_printing.setAdapter(show_amount_list_Adapter);

        ArrayList<String> format_list = new ArrayList<String>();
        format_list.add("PRODUCT,QTY,AMT");
        format_list.add("PRODUCT,QTY,PRICE,AMT");
        format_list.add("PRODUCT,QTY,DISC,AMT");
        format_list.add("PRODUCT,DISC,AMT");
        format_list.add("PRODUCT,QTY");
        ArrayAdapter format_list_Adapter = new ArrayAdapter(form_document_type.this,R.layout.spinner_default,format_list);
        fprinting_format_item.setAdapter(format_list_Adapter);

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_delete);
        // Extras mean an existing row is being opened. With no extras the id stays empty and the
        // form works as an insert.
        Bundle extras =getIntent().getExtras();
        if(extras!= null) {
                selected_doc_id =extras.getString("DocID");
                Log.d("Got item id" , " " + selected_doc_id);

                // The id goes in as a bound argument rather than being pasted into the SQL.
                Cursor cursor = posDB.rawQuery("select * from t_document_type where doc_id = ? ", new String[]{String.valueOf(selected_doc_id)});

                // When the row is found, the fields are filled and the delete button is shown;
                // when it is not, delete is hidden.
                if (cursor!=null && cursor.moveToFirst()) {

                    // Kept apart from the text field so that delete can log the original code.
                    selected_doc_code = cursor.getString(cursor.getColumnIndex("doc_code"));
                    fcode.setText(cursor.getString(cursor.getColumnIndex("doc_code")));
                    ftitle.setText(cursor.getString(cursor.getColumnIndex("doc_title")));
                    fprefix.setText(cursor.getString(cursor.getColumnIndex("doc_prefix")));
                    fnext_no.setText(cursor.getString(cursor.getColumnIndex("doc_next_no")));
                    // Spinners are set by value. A stored value missing from the option list
                    // leaves the spinner on its first item.
                    SelectSpinnerItemByValue(foperation_mode,cursor.getString(cursor.getColumnIndex("doc_operation_mode")) );
                    SelectSpinnerItemByValue(fshow_amount_in_printing,cursor.getString(cursor.getColumnIndex("doc_show_amount_in_printing")) );
                    SelectSpinnerItemByValue(fprinting_format_item,cursor.getString(cursor.getColumnIndex("doc_printing_format_item")) );
                    fcompany_name.setText(cursor.getString(cursor.getColumnIndex("doc_company_name")));
                    fcompany_address.setText(cursor.getString(cursor.getColumnIndex("doc_company_address")));

                    button_delete.setVisibility(View.VISIBLE);
                }else{
                    button_delete.setVisibility(View.GONE);
                }
                cursor.close();
        }


        button_save.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                // Every check below runs even after one fails, so several toasts can appear at
                // once, and nothing is written while this flag is true.
                boolean entry_error = false;

                // Only a completely empty field fails here; text made of spaces passes.
                if (String.valueOf(fcode.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty", Toast.LENGTH_SHORT).show();
                }


                if (String.valueOf(ftitle.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Title is empty" , Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fprefix.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Prefix is empty" , Toast.LENGTH_SHORT).show();
                }

                if (String.valueOf(fnext_no.getText().toString()).equals("")) {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Next No. is empty" , Toast.LENGTH_SHORT).show();
                }

                // The code must be unique. A new row is compared with all rows, while an existing
                // row leaves itself out through "not doc_id = ?" so it can be saved with its own
                // code unchanged.
                if(selected_doc_id.equals("")){
                    Cursor cursor = posDB.rawQuery(
                            "select * from t_document_type " +
                                    "   where doc_code = ? "
                            , new String[]{fcode.getText().toString()});

                    if (cursor!=null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Title Found for " + ftitle.getText().toString() + " " ,
                                Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }else{
                    Cursor cursor = posDB.rawQuery(
                            "select * from t_document_type " +
                                    "   where doc_code = ? " +
                                    "  and not doc_id = ? " +
                                    "   "
                            , new String[]{fcode.getText().toString(), selected_doc_id});

                    if (cursor!=null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Title Found for " + ftitle.getText().toString() + " " ,
                                Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }


                // The same uniqueness rule as for the code, applied to the prefix, with the same
                // exclusion of the row being edited.
                if(selected_doc_id.equals("")){
                    Cursor cursor = posDB.rawQuery(
                            "select * from t_document_type " +
                                    "   where doc_prefix = ? "
                            , new String[]{fprefix.getText().toString()});

                    if (cursor!=null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Prefix Found for " + fprefix.getText().toString() + " " ,
                                Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }else{
                    Cursor cursor = posDB.rawQuery(
                            "select * from t_document_type " +
                                    "   where doc_prefix = ? " +
                                    "  and not doc_id = ? " +
                                    "   "
                            , new String[]{fprefix.getText().toString(), selected_doc_id});

                    if (cursor!=null && cursor.moveToFirst()) {
                        entry_error = true;
                        Toast.makeText(getApplicationContext(), "Duplicate Prefix Found for " + fprefix.getText().toString() + " " ,
                                Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                }

                if(!entry_error) {

                    // Calendar.MONTH counts from zero, so it gets +1 below. For example, month
                    // index 2, day 5 and hour 9 become "03", "05" and "09" through %02d.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DATE);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";



                    // An empty id inserts; otherwise the row with that id is updated. On insert
                    // the same timestamp goes into both created_date and modified_date, while
                    // update sets only modified_date and leaves created_date as it was.
                    if (selected_doc_id.equals("")) {

                        // The eleven placeholders are bound in column order from the array.
                        // Spinner values are saved as the selected option text.
                        posDB.execSQL("insert into t_document_type ( " +
                                "   doc_code , " +
                                "   doc_title , " +
                                "   doc_prefix , " +
                                "   doc_next_no , " +
                                "   doc_operation_mode , " +
                                "   doc_show_amount_in_printing , " +
                                "   doc_printing_format_item , " +
                                "   doc_company_name , " +
                                "   doc_company_address , " +
                                "   created_date, " +
                                "   modified_date " +
                                "   ) values ( " +
                                "  ?, "  +
                                "   ?, "  +
                                "   ?, "  +
                                "   ?, "  +
                                "   ?, "  +
                                "  ?, "  +
                                "  ?, "  +
                                "  ?, "  +
                                "   ?, "  +
                                "   ?, "  +
                                "  ? " +
                                " );", new Object[]{
                                fcode.getText().toString(),
                                ftitle.getText().toString(),
                                fprefix.getText().toString(),
                                fnext_no.getText().toString(),
                                foperation_mode.getSelectedItem().toString(),
                                fshow_amount_in_printing.getSelectedItem().toString(),
                                fprinting_format_item.getSelectedItem().toString(),
                                fcompany_name.getText().toString(),
                                fcompany_address.getText().toString(),
                                this_time_stamp,
                                this_time_stamp } );

                    } else {

                        // doc_code and doc_prefix are rewritten too, which is why the duplicate
                        // checks above leave out this doc_id.
                        posDB.execSQL("update t_document_type set doc_code = ?, " +
                                "      doc_title = ?, " +
                                "      doc_prefix = ?, " +
                                "      doc_next_no = ?, " +
                                "      doc_operation_mode = ?, " +
                                "      doc_show_amount_in_printing = ?, " +
                                "      doc_printing_format_item = ?, " +
                                "      doc_company_name = ?, " +
                                "      doc_company_address = ?, " +
                                "      modified_date = ? " +
                                "  where doc_id = ?  ;", new Object[]{
                                fcode.getText().toString(),
                                ftitle.getText().toString(),
                                fprefix.getText().toString(),
                                fnext_no.getText().toString(),
                                foperation_mode.getSelectedItem().toString(),
                                fshow_amount_in_printing.getSelectedItem().toString(),
                                fprinting_format_item.getSelectedItem().toString(),
                                fcompany_name.getText().toString(),
                                fcompany_address.getText().toString(),
                                this_time_stamp,
                                selected_doc_id } );

                    }
                    // The form closes only after a successful write. When validation fails it
                    // stays open with the user's input kept.
                    finish();
                }

            }
        } );

        // The delete button is only made visible once a row has been loaded, so selected_doc_id
        // and selected_doc_code are set whenever it can be pressed.
        button_delete.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_document_type.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The row is removed first, and then a t_sync_delete entry records
                                // module DOCUMENT_TYPE, the loaded code in del_code1 and an empty
                                // del_code2. The two statements run separately, not in one
                                // transaction.
                                posDB.execSQL("delete from  t_document_type " +
                                        " where doc_id = ?  ;", new Object[]{selected_doc_id} );

                                // Builds the timestamp in the same way as save, so the delete log
                                // uses the same text format.
                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DATE);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);

                                this_time_stamp = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d",hr + 0) + ":" + String.format("%02d",min + 0) + ":" + String.format("%02d",sec) + " ";

                                posDB.execSQL("insert into t_sync_delete ( " +
                                        "   del_module , " +
                                        "   del_code1 , " +
                                        "   del_code2 , " +
                                        "   created_date, " +
                                        "   modified_date " +
                                        "   ) values ( " +
                                        "  'DOCUMENT_TYPE', "  +
                                        "   ?, "  +
                                        "   '', "  +
                                        "   ?, "  +
                                        "  ? " +
                                        " );", new Object[]{selected_doc_code, this_time_stamp, this_time_stamp} );

                                dialog.dismiss();
                                finish();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; nothing in the database changes.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                delete_confirmation_DialogBox.show();

                // The button colours are set after show() because the dialog's buttons are created
                // when it is shown.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

            }
        } );



    }

    /**
     * Formats with at most two decimal places and parses the text back into a double. For example,
     * 3.14159 becomes "3.14" and then 3.14, and 1.5 stays 1.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the spinner's adapter from position 0 and selects the first item equal to value,
     * matching case exactly. If nothing matches, or value is null, the current selection is left
     * as it is.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter)spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the handle opened in onCreate once the activity is torn down.
        if (posDB != null) {
            posDB.close();
        }
        super.onDestroy();
    }


}
