/*
 * Edits a single customer row in the local SQLite table t_customer and can push pending customers
 * to a configured server. onCreate reads settings from t_setting, fills the form from an existing
 * row or with defaults, and wires the save, delete, upload and date-picker buttons. Saving inserts
 * or updates the row and marks it PENDING_SYNC. Deleting removes the row and records its code in
 * t_sync_delete. Uploading runs pCloudSyncCustomer, which calls pSync_Login and then sends each
 * PENDING_SYNC row through pSync_upload_data, clearing the mark after each success. The calendar
 * fields yr to sec are shared by the date pickers, the timestamp code and the background task.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One activity serves both the new-customer and edit-customer cases. The two cases differ only by
 * whether selected_customer_id is empty, which decides between insert and update on save.
 */
public class form_customer extends AppCompatActivity {

    /**
     * Opened in onCreate, then used by the button handlers, the delete dialog and the background
     * upload task. All of them share this one handle.
     */
    SQLiteDatabase posDB;

    EditText fcus_code;
    EditText fcus_name;
    EditText fcus_gst_no;
    EditText fcus_ic_no;
    EditText fcus_discount_percentage;
    Spinner fcus_status;
    Spinner fcus_group;
    Spinner fcus_credit_block;
    EditText fcus_validity_start;
    EditText fcus_validity_end;
    EditText fcus_address_delivery;
    EditText fcus_address_billing;

    /**
     * Reused timestamp text. In onCreate it holds only the date, "yyyy-MM-dd", and becomes the
     * default validity start. Save, delete and upload rebuild it as "yyyy-MM-dd HH:mm:ss " with a
     * trailing space, and that value is written into created_date and modified_date.
     */
    String this_time_stamp = "";
    /**
     * Holds only the date part of the upload run's timestamp. It is filled in doInBackground.
     */
    String this_time_stamp_date = "";

    /**
     * An empty string means a new customer, so save inserts. Any other value is used as the cus_id
     * in the update and delete statements.
     */
    String selected_customer_id = "";
    /**
     * The code as loaded from the database when the form opened, not the text currently in the
     * field. Delete writes this value to t_sync_delete, so the logged code is the one the row had
     * before any unsaved edits.
     */
    String selected_customer_code;

    /**
     * Shared calendar fields. mon is zero-based like Calendar.MONTH. onCreate, save, delete, both
     * date listeners and doInBackground all overwrite them. Because the date pickers open at
     * yr/mon/dy, a picker opens at the last picked date, or at the most recent timestamp taken.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Mirror the validity text fields. Save reads the EditText contents, not these strings.
     */
    String selected_date_start = "";
    String selected_date_end = "";

    /**
     * Copied from the first t_setting row in onCreate. When pserver_address is empty, the upload
     * button is hidden and save finishes without offering an upload.
     */
    String set_orientation ="";
    String pserver_address ="";
    String pserver_username ="";
    String pserver_password ="";
    String fcm_token ="";
    String android_id ="";
    /**
     * Counts rows sent in the current upload pass. The count drives the progress bar position.
     */
    Integer upload_counter = 0;
    /**
     * Both URLs are built once in onCreate from pserver_address. The pSync methods append their
     * query strings to them.
     */
    String URL_login_check ="";
    String URL_sync_upload_customer ="";

    /**
     * Shared by pSync_Login and pSync_upload_data. Each call overwrites it with the elements
     * parsed from its own response.
     */
    NodeList nodelist_upload;

    /**
     * pDialog is created in onPreExecute and is touched by all the task callbacks.
     * mypCloudSyncCustomer holds the latest task so that doInBackground can cancel it on a failed
     * login.
     */
    ProgressDialog pDialog;
    pCloudSyncCustomer mypCloudSyncCustomer;



    /**
     * Loads settings, binds the views, fills the spinners, then loads or defaults the customer
     * before attaching the click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_customer);

        // Opens the app's private database, creating the file if it does not exist yet.
        posDB = this.openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        Cursor cursor_setting;
        // Only the first t_setting row is read. If the table is empty, the defaults of empty
        // strings stay in place.
        cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        if (cursor_setting != null && cursor_setting.moveToFirst())
        {
            set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            pserver_address  = cursor_setting.getString(cursor_setting.getColumnIndex("set_pserver_address"));
            pserver_username  = cursor_setting.getString(cursor_setting.getColumnIndex("set_pserver_username"));
            pserver_password  = cursor_setting.getString(cursor_setting.getColumnIndex("set_pserver_password"));
            fcm_token  = cursor_setting.getString(cursor_setting.getColumnIndex("set_fcm_token"));

            // Values other than PORTRAIT or LANDSCAPE leave the orientation to the system.
            if ( set_orientation.equals("PORTRAIT")) {setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
            if ( set_orientation.equals("LANDSCAPE")) {setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
        }
        cursor_setting.close();

        fcus_code = (EditText) findViewById(R.id.cus_code);
        fcus_name = (EditText) findViewById(R.id.cus_name);
        fcus_gst_no = (EditText) findViewById(R.id.cus_gst_no);
        fcus_ic_no = (EditText) findViewById(R.id.cus_ic_no);
        fcus_discount_percentage = (EditText) findViewById(R.id.cus_discount_percentage);
        fcus_status = (Spinner) findViewById(R.id.cus_status);
        fcus_group = (Spinner) findViewById(R.id.cus_group);
        fcus_credit_block = (Spinner) findViewById(R.id.cus_credit_block);

        fcus_validity_start = (EditText) findViewById(R.id.cus_validity_start);
        fcus_validity_end = (EditText) findViewById(R.id.cus_validity_end);

        fcus_address_delivery = (EditText) findViewById(R.id.cus_address_delivery);
        fcus_address_billing = (EditText) findViewById(R.id.cus_address_billing);

        // Spinner entries must match the stored strings exactly. SelectSpinnerItemByValue compares
        // with equals, so a stored value not in these lists leaves the spinner on its first entry,
        // and saving then writes that first entry back.
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add("ACTIVE");
        status_list.add("INACTIVE");
        ArrayAdapter<String> status_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default  , status_list );
        fcus_status.setAdapter(status_list_Adapter);


        ArrayList<String> credit_block_list = new ArrayList<String>();
        credit_block_list.add("NO");
        credit_block_list.add("YES");
        ArrayAdapter<String> credit_block_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default  , credit_block_list );
        fcus_credit_block.setAdapter(credit_block_list_Adapter);


        ArrayList<String> group_list = new ArrayList<String>();
        group_list.add("STANDARD");
        group_list.add("GROUP1");
        group_list.add("GROUP2");
        group_list.add("GROUP3");
        group_list.add("GROUP4");
        group_list.add("GROUP5");
        ArrayAdapter<String> group_list_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_default  , group_list );
        fcus_group.setAdapter(group_list_Adapter);



        // Uses the device's default time zone. The date string built here becomes the validity
        // start for a new customer.
        final Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        // Month and day are padded to two digits. For example, mon 0 and dy 5 give "-01-05" after
        // the year.
        this_time_stamp = yr + "-" +  String.format("%02d", (mon+1)) + "-" +  String.format("%02d", dy) ;



        ImageButton button_upload = (ImageButton) findViewById(R.id.btn_customer_upload);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_customer_save);



        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_customer_delete);


        // Without a server address there is nothing to upload to, so the button is removed from
        // the layout.
        if (pserver_address.equals(""))
        {
            button_upload.setVisibility(View.GONE);
        }

        // Plain HTTP endpoints under /sync/ on the configured host. The credentials and record
        // fields travel in the query string added later.
        URL_login_check = "http://" + pserver_address + "/sync/login.php";
        URL_sync_upload_customer = "http://" + pserver_address + "/sync/upload_customer.php";
        // Sent as the d parameter on login and as device_id with every uploaded customer.
        android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);



        // When there are no extras at all, none of the defaults below are applied, so the validity
        // fields and discount keep their layout values.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            selected_customer_id = extras.getString("CustomerID");
            Log.d("Got item id"," " + selected_customer_id);

            Cursor cursor;
            // Only the first matching row is used. A matching row switches the form into edit
            // mode.
            cursor = posDB.rawQuery("select * from t_customer where cus_id = '" + selected_customer_id + "' " , null);
            if (cursor != null && cursor.moveToFirst())
            {
                // Captured separately so that delete logs the stored code even if the code field
                // is edited afterwards.
                selected_customer_code  = cursor.getString(cursor.getColumnIndex("cus_code"));
                fcus_code.setText(cursor.getString(cursor.getColumnIndex("cus_code")));
                fcus_name.setText(cursor.getString(cursor.getColumnIndex("cus_name")));
                fcus_gst_no.setText(cursor.getString(cursor.getColumnIndex("cus_gst_no")));
                fcus_ic_no.setText(cursor.getString(cursor.getColumnIndex("cus_ic_no")));
                fcus_discount_percentage.setText(cursor.getString(cursor.getColumnIndex("cus_discount_percentage")));

                SelectSpinnerItemByValue(fcus_status, cursor.getString(cursor.getColumnIndex("cus_status")));
                SelectSpinnerItemByValue(fcus_group, cursor.getString(cursor.getColumnIndex("cus_group")));
                SelectSpinnerItemByValue(fcus_credit_block, cursor.getString(cursor.getColumnIndex("cus_credit_block")));

                fcus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("cus_address_delivery")));
                fcus_address_billing.setText(cursor.getString(cursor.getColumnIndex("cus_address_billing")));

                fcus_validity_start.setText(cursor.getString(cursor.getColumnIndex("cus_validity_start")));
                fcus_validity_end.setText(cursor.getString(cursor.getColumnIndex("cus_validity_end")));
                // Kept in step with the text fields so the stored dates are also held in memory.
                selected_date_start = cursor.getString(cursor.getColumnIndex("cus_validity_start"));
                selected_date_end = cursor.getString(cursor.getColumnIndex("cus_validity_end"));

                // Delete is offered only when an existing row was found.
                button_delete.setVisibility(View.VISIBLE);
            }
            else
            {
                // Defaults used when the given id matches no row: validity starts today, a fixed
                // end is set, and the discount starts at "0".
                selected_date_start =  this_time_stamp;
                selected_date_end = "2020-12-31";
                fcus_validity_start.setText(selected_date_start);
                fcus_validity_end.setText(selected_date_end);

                button_delete.setVisibility(View.GONE);
                fcus_discount_percentage.setText("0");
            }

        }



        // A new task is created on each tap because an AsyncTask instance can be executed only
        // once.
        button_upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mypCloudSyncCustomer = new pCloudSyncCustomer();
                mypCloudSyncCustomer.execute();
            }
        });




        //############################## Save ##############################
        button_save.setOnClickListener(new View.OnClickListener() {
            // Saves locally first. Then it either closes the form or offers an upload, depending
            // on whether a server is configured.
            public void onClick(View v) {


                //Save Local Database
                final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
                // The calendar above uses a fixed +08:00 offset rather than the device zone, so
                // saved timestamps follow that offset. Delete and upload use the device zone.
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                // Builds the date with padded month and day, plus a trailing space before the
                // time.
                this_time_stamp = yr + "-" + String.format("%02d", ( mon  + 1 )) + "-" + String.format("%02d", dy) + " "  ;
                // Appends the time with a trailing space. For example, hr 9, min 5, sec 7 give
                // "09:05:07 ". Adding 0 to hr and min does not change them.
                this_time_stamp = this_time_stamp   + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " " ;


                // An empty id means no row was loaded, so insert. Otherwise, update the loaded
                // row.
                if (selected_customer_id.equals(""))
                {
                    // Fifteen columns are matched by fifteen bound values, in the same order.
                    // cus_id is not listed, so the table supplies it. Both dates get the same
                    // timestamp. PENDING_SYNC is the mark the upload task selects on.
                    posDB.execSQL("insert into t_customer("  +
                            "   cus_code ," +
                            "   cus_name ," +
                            "   cus_gst_no ," +
                            "    cus_ic_no ," +
                            "    cus_discount_percentage ," +
                            "    cus_group ," +
                            "    cus_address_delivery ," +
                            "    cus_address_billing ," +
                            "    cus_credit_block," +
                            "    cus_validity_start," +
                            "    cus_validity_end," +
                            "    cus_status," +
                            "    cus_sync_batch," +
                            "    created_date," +
                            "    modified_date" +
                            "    ) values (  " +
                            " ?," +
                            "   ?," +
                            "   ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?," +
                            "  ?" +
                            "  );",
                            new Object[]{
                                    fcus_code.getText().toString(),
                                    fcus_name.getText().toString(),
                                    fcus_gst_no.getText().toString(),
                                    fcus_ic_no.getText().toString(),
                                    fcus_discount_percentage.getText().toString(),
                                    fcus_group.getSelectedItem().toString(),
                                    fcus_address_delivery.getText().toString(),
                                    fcus_address_billing.getText().toString(),
                                    fcus_credit_block.getSelectedItem().toString(),
                                    fcus_validity_start.getText().toString(),
                                    fcus_validity_end.getText().toString(),
                                    fcus_status.getSelectedItem().toString(),
                                    String.valueOf("PENDING_SYNC"),
                                    this_time_stamp,
                                    this_time_stamp
                            });
                }
                else
                {
                    // Leaves created_date untouched and refreshes modified_date. It resets
                    // cus_sync_batch to PENDING_SYNC, so an edited customer is uploaded again on
                    // the next pass.
                    posDB.execSQL("update t_customer " +
                            " set cus_code = ?," +
                            "       cus_name = ?," +
                            "      cus_gst_no = ?," +
                            "      cus_ic_no = ?," +
                            "      cus_discount_percentage = ?," +
                            "      cus_group = ?," +
                            "       cus_address_delivery = ?," +
                            "      cus_address_billing = ?," +
                            "      cus_credit_block = ?," +
                            "       cus_validity_start = ?," +
                            "      cus_validity_end = ?," +
                            "      cus_status = ?," +
                            "       cus_sync_batch = ?," +
                            "       modified_date = ?" +
                            "  where cus_id = ? " + " ;",
                            new Object[]{
                                    fcus_code.getText().toString(),
                                    fcus_name.getText().toString(),
                                    fcus_gst_no.getText().toString(),
                                    fcus_ic_no.getText().toString(),
                                    fcus_discount_percentage.getText().toString(),
                                    fcus_group.getSelectedItem().toString(),
                                    fcus_address_delivery.getText().toString(),
                                    fcus_address_billing.getText().toString(),
                                    fcus_credit_block.getSelectedItem().toString(),
                                    fcus_validity_start.getText().toString(),
                                    fcus_validity_end.getText().toString(),
                                    fcus_status.getSelectedItem().toString(),
                                    String.valueOf("PENDING_SYNC"),
                                    this_time_stamp,
                                    selected_customer_id
                            });

                }


                // Local-only setups close right after saving. With a server configured, the user
                // chooses between uploading now and finishing.
                if (pserver_address.equals(""))
                {
                    finish();
                }
                else
                {
                    ask_to_upload_customer();
                }

            }
        });
        //############################## End of Save ##############################


        //############################## Delete ##############################
        button_delete.setOnClickListener(new View.OnClickListener() {
            // Asks for confirmation before the row is removed.
            public void onClick(View v) {



                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_customer.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                        {
                            // Removes the local row, then logs the deletion in t_sync_delete, then
                            // closes the form.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                                //Delete Local Database
                                posDB.execSQL("delete from  t_customer " +
                                        "  where cus_id ='" + selected_customer_id + "' " + " ;");


                                //Record the deletion for sync
                                final Calendar c = Calendar.getInstance();
                                // Takes a fresh timestamp in the device's default zone for the
                                // deletion record.
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                                // The module is stored as the literal 'CUSTOMER', the first code
                                // is the customer code captured at load time, and the second code
                                // is left empty. Created and modified dates share one timestamp.
                                posDB.execSQL("insert into t_sync_delete(" +
                                        "   del_module ," +
                                        "   del_code1 ," +
                                        "   del_code2 ," +
                                        "   created_date," +
                                        "    modified_date" +
                                        "    ) values (  " +
                                        " 'CUSTOMER'," +
                                        "   ?," +
                                        "   ''," +
                                        "   ?," +
                                        "  ?" +
                                        "  );",
                                        new Object[]{selected_customer_code, this_time_stamp, this_time_stamp});


                                // The form closes only after both the delete and the sync-log
                                // insert have run.
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create();
                delete_confirmation_DialogBox.show();
                // Button colours are set after show(), because the dialog's buttons are only
                // available once it has been shown.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));



            }
        });
        //############################## End of Delete ##############################



        ImageButton btn_choose_date_start = (ImageButton) findViewById(R.id.btn_date_picker_start);
        // Both pickers open at the shared yr/mon/dy. Whichever date was picked or stamped last
        // becomes the starting point.
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(form_customer.this, R.style.datepicker, dateListener_start, yr, mon, dy).show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) findViewById(R.id.btn_date_picker_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(form_customer.this, R.style.datepicker, dateListener_end, yr, mon, dy).show();
            }
        });

    }

    /**
     * Formats with pattern "#.##", then parses the text back. For example, 3.14159 becomes "3.14"
     * and then 3.14. Trailing zeros vanish, so 2.50 gives 2.5.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }



    /**
     * Scans the spinner's adapter in order and selects the first item equal to value. With no
     * match, or with a null value, the current selection is left unchanged.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++)
        {
            if(adapter.getItem(position).equals(value))
            {
                spnr.setSelection(position);
                return;
            }
        }
    }




    /**
     * The picker reports a zero-based month, so it is shifted by one for the text. For example,
     * monthOfYear 11 is shown as "12". It also moves the shared yr/mon/dy to the picked date.
     */
    private DatePickerDialog.OnDateSetListener dateListener_start = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            selected_date_start = yr + "-" +  String.format("%02d", (mon+1)) + "-" +  String.format("%02d", dy) ;
            fcus_validity_start.setText(selected_date_start);
        }
    };


    /**
     * Same as the start listener, but writes the validity end field and selected_date_end.
     */
    private DatePickerDialog.OnDateSetListener dateListener_end = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            selected_date_end = yr + "-" +  String.format("%02d", (mon+1)) + "-" +  String.format("%02d", dy) ;
            fcus_validity_end.setText(selected_date_end);
        }
    };







    /**
     * Shown after a save when a server is configured. "Yes" starts the upload task, and that task
     * closes the form only if the upload succeeds. "No" closes the form immediately.
     */
    public void ask_to_upload_customer(){

        AlertDialog upload_confirmation_DialogBox = new AlertDialog.Builder(form_customer.this)
                .setTitle("Next Step")
                .setMessage("Do you want to upload this customer to PServer ?")
                .setPositiveButton("Yes, upload now", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        mypCloudSyncCustomer = new pCloudSyncCustomer();
                        mypCloudSyncCustomer.execute();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No, just finish.", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        upload_confirmation_DialogBox.show();

        // Colours are applied after show(), because getButton returns the dialog's buttons only
        // once it is displayed.
        upload_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(this, R.color.colorAccent));
        upload_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(this, R.color.colorAccent));

    }






    /**
     * Sends one record as a GET request and reads the XML reply. It returns true when any <upload>
     * element reports status SUCCESS. Connection, protocol, I/O and parser errors are logged and
     * leave the result false. The connection is always disconnected in the finally block.
     */
    public boolean pSync_upload_data(String data_url,Map<String, String> data_hashmap) {

        boolean upload_status = false;
        HttpURLConnection urlConnection = null;


        // u is the username and p is the 32-character lowercase hex MD5 of the password. Each map
        // entry is then appended as an encoded key=value pair. HashMap order is unspecified, so
        // the parameter order can vary. A null column value becomes the text "null" through
        // String.valueOf.
        String upload_link = data_url + "?u=" + Uri.encode(String.valueOf(pserver_username)) + "&p=" + Uri.encode(String.valueOf(md5(pserver_password)));
        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            upload_link = upload_link + "&" + Uri.encode(String.valueOf(entry.getKey())) + "=" + Uri.encode(String.valueOf(entry.getValue()));
        }

        try
        {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + data_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");

            InputStream inputStream = urlConnection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references in the reply are left unexpanded rather than replaced by their
            // content.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();

            // Every <upload> element anywhere in the reply is examined, not only the root element.
            nodelist_upload = doc.getElementsByTagName("upload");

            Log.d("PSync", "Getting Upload Result");

            // One SUCCESS among the elements is enough to return true, and later failures do not
            // reset it. An element without a status child makes getNode throw. That error is
            // logged, and the loop moves on to the next element.
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element eElement = (Element) nNode;
                        String cloud_msg;

                        if (getNode("status", eElement).equals("SUCCESS"))
                        {
                            upload_status = true;
                            cloud_msg = getNode("message", eElement);
                            Log.d("PSync", "Success Upload: " + cloud_msg);
                        }
                        else
                        {
                            cloud_msg = getNode("message", eElement);
                            Log.d("PSync", "Success Upload: " + cloud_msg);
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }



        }
        catch (MalformedURLException e) {Log.d("PSync", "URL Malformed ", e);e.printStackTrace();}
        catch (ProtocolException e) {Log.d("PSync", "Protocal Exception ", e);e.printStackTrace();}
        catch (IOException e) {Log.d("PSync", "IO Exception ", e);e.printStackTrace();}
        catch (ParserConfigurationException e) {Log.d("PSync", "Configuration Exception ", e);e.printStackTrace();}
        catch (SAXException e) {Log.d("PSync", "SAX Exception ", e);e.printStackTrace();}
        finally {if (urlConnection != null) {urlConnection.disconnect();}}

        // False unless a SUCCESS element was parsed. An empty reply therefore counts as a failure.
        return upload_status;
    }





    /**
     * Checks the credentials, device id and push token against the login endpoint. It returns true
     * when any <login> element reports status SUCCESS. Errors are handled the same way as in
     * pSync_upload_data.
     */
    public boolean pSync_Login() {

        boolean login_check = false;
        HttpURLConnection urlConnection = null;
        // Same u and p scheme as uploads, plus d for the Android id and t for the stored push
        // token.
        String upload_link = URL_login_check + "?u=" + Uri.encode(String.valueOf(pserver_username)) + "&p=" + Uri.encode(String.valueOf(md5(pserver_password))) + "&d=" + Uri.encode(String.valueOf(android_id)) + "&t=" + Uri.encode(String.valueOf(fcm_token));


        try
        {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + URL_login_check);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");

            InputStream inputStream = urlConnection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();

            // Reuses the shared node list field for this call's <login> elements.
            nodelist_upload = doc.getElementsByTagName("login");

            Log.d("PSync", "Getting Login Result");

            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element eElement = (Element) nNode;
                        String cloud_msg;

                        // Any SUCCESS element makes the login count as passed. The server's
                        // message is only logged.
                        if (getNode("status", eElement).equals("SUCCESS"))
                        {
                            login_check = true;
                            cloud_msg = getNode("message", eElement);
                        }
                        else
                        {
                            cloud_msg = getNode("message", eElement);
                        }

                        Log.d("PSync", "Login Message: " + cloud_msg);

                    }
                }
                catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }
        }
        catch (MalformedURLException e) {Log.d("PSync", "URL Malformed ", e);e.printStackTrace();}
        catch (ProtocolException e) {Log.d("PSync", "Protocal Exception ", e);e.printStackTrace();}
        catch (IOException e) {Log.d("PSync", "IO Exception ", e);e.printStackTrace();}
        catch (ParserConfigurationException e) {Log.d("PSync", "Configuration Exception ", e);e.printStackTrace();}
        catch (SAXException e) {Log.d("PSync", "SAX Exception ", e);e.printStackTrace();}
        finally {if (urlConnection != null) {urlConnection.disconnect();}}

        return login_check;
    }





    /**
     * Finds the first descendant with the given tag and returns the value of that descendant's
     * first child node. It returns "" when the element has no children. If the tag is absent,
     * item(0) is null and a NullPointerException is thrown, which the callers' per-element catch
     * blocks absorb.
     */
    private static String getNode(String sTag, Element eElement)
    {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null)
        {
            return "";
        }
        else
        {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }

    /**
     * True when the system reports any active network. It says nothing about whether the server
     * can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex
     * characters. If the MD5 algorithm is unavailable, it returns "".
     */
    public final static String md5(final String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF stops sign extension. Byte -1 becomes "ff" instead of
                // "ffffffff", and byte 10 becomes "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }





    //============================================= pCloudSync INNER CLASS =============================================
    private class pCloudSyncCustomer extends AsyncTask<String, Integer, Void> {

        /**
         * login_status starts false and becomes true after a successful login. It is reset to
         * false on the first failed upload. sync_complete copies its final value and decides the
         * success or failure message.
         */
        boolean login_status;
        boolean sync_complete;

        /**
         * Runs on the UI thread before the work starts. It shows a non-cancelable horizontal
         * progress dialog and resets both flags, so a fresh task never inherits the previous
         * result.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");

            pDialog = new ProgressDialog(form_customer.this);
            pDialog.setTitle("PServer Customer Upload ");
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(0);
            pDialog.show();

            Log.d("PSync", "PreExecute Completed");

            login_status = false;
            sync_complete = false;

        }




        /**
         * Runs on the UI thread for each publishProgress call. Stage 0 shows "Connecting" and
         * stage 1 shows "Uploading"; other values change nothing.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (values[0].equals(0)) {pDialog.setMessage("Connecting");}
            if (values[0].equals(1)) {pDialog.setMessage("Uploading");}
        }




        /**
         * Logs in first. Only if that succeeds does it send the PENDING_SYNC rows, one request per
         * row, stopping at the first failure. The upload URL it uses comes from the activity, so
         * the Url arguments are not read.
         */
        @Override
        protected Void doInBackground(String... Url)
        {

            try
            {


                // Refreshes the shared timestamp fields in the device's default zone.
                final Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr + "-" +  String.format("%02d", (mon+1)) + "-" +  String.format("%02d", dy)  + " "  ;
                this_time_stamp = this_time_stamp   + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " " ;
                this_time_stamp_date = yr + "-" +  String.format("%02d", (mon+1)) + "-" +  String.format("%02d", dy) ;



                Log.d("PSync", "S1: Login");
                // Switches the dialog text to "Connecting" through onProgressUpdate.
                publishProgress(0);
                // Login is a single step, so the bar runs from 0 to 1 around it.
                pDialog.setMax(1);
                pDialog.setProgress(0);
                login_status = pSync_Login();
                pDialog.setProgress(1);
                // A failed login cancels this task. Once doInBackground returns, onCancelled runs
                // instead of onPostExecute, and the skipped block below leaves sync_complete
                // false.
                if (login_status == false) {Log.d("PSync", "Login Fail: Kick Out");mypCloudSyncCustomer.cancel(true);pDialog.dismiss();}


                if (login_status) {

                    //================================== SYNC UPLOAD ===================================
                    Cursor c_device_cus;

                    Log.d("PSync", "S2: Start Uploading");

                    if (login_status)
                    {
                        // Switches the dialog text to "Uploading".
                        publishProgress(1);

                            // ifnull makes a NULL mark compare as an empty string, so only rows
                            // explicitly marked PENDING_SYNC are selected.
                            c_device_cus = posDB.rawQuery("SELECT * FROM t_customer where ifnull(cus_sync_batch,'') ='PENDING_SYNC' ;", null);
                            if (c_device_cus != null && c_device_cus.getCount() > 0) {
                                // The bar's maximum becomes the number of pending rows. For
                                // example, with 3 rows the bar goes 1/3, 2/3, then 3/3.
                                pDialog.setMax(c_device_cus.getCount());
                                upload_counter = 0;

                                boolean upload_status;
                                c_device_cus.moveToFirst();
                                if (c_device_cus != null)
                                {
                                    do
                                    {

                                        // Maps local columns to the server's parameter names.
                                        // overwrite is always "YES". Latitude and longitude are
                                        // read from columns this form never writes.
                                        Map<String, String> data_hashmap = new HashMap<>();
                                        data_hashmap.put("overwrite", "YES");
                                        data_hashmap.put("code", c_device_cus.getString(c_device_cus.getColumnIndex("cus_code")));
                                        data_hashmap.put("name", c_device_cus.getString(c_device_cus.getColumnIndex("cus_name")));
                                        data_hashmap.put("gst_no", c_device_cus.getString(c_device_cus.getColumnIndex("cus_gst_no")));
                                        data_hashmap.put("ic_no", c_device_cus.getString(c_device_cus.getColumnIndex("cus_ic_no")));
                                        data_hashmap.put("status", c_device_cus.getString(c_device_cus.getColumnIndex("cus_status")));
                                        data_hashmap.put("credit_block", c_device_cus.getString(c_device_cus.getColumnIndex("cus_credit_block")));
                                        data_hashmap.put("discount_percentage", c_device_cus.getString(c_device_cus.getColumnIndex("cus_discount_percentage")));
                                        data_hashmap.put("address_billing", c_device_cus.getString(c_device_cus.getColumnIndex("cus_address_billing")));
                                        data_hashmap.put("address_delivery", c_device_cus.getString(c_device_cus.getColumnIndex("cus_address_delivery")));
                                        data_hashmap.put("group", c_device_cus.getString(c_device_cus.getColumnIndex("cus_group")));
                                        data_hashmap.put("latitude", c_device_cus.getString(c_device_cus.getColumnIndex("cus_latitude")));
                                        data_hashmap.put("longitude", c_device_cus.getString(c_device_cus.getColumnIndex("cus_longitude")));
                                        data_hashmap.put("validity_start", c_device_cus.getString(c_device_cus.getColumnIndex("cus_validity_start")));
                                        data_hashmap.put("validity_end", c_device_cus.getString(c_device_cus.getColumnIndex("cus_validity_end")));
                                        data_hashmap.put("device_id", android_id);
                                        data_hashmap.put("created_date", c_device_cus.getString(c_device_cus.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", c_device_cus.getString(c_device_cus.getColumnIndex("modified_date")));


                                        // The counter advances before the request, so the bar
                                        // shows the row currently being sent.
                                        upload_counter = upload_counter + 1;
                                        pDialog.setProgress(upload_counter);

                                        upload_status = pSync_upload_data(URL_sync_upload_customer, data_hashmap);
                                        // The first failed upload ends the pass. Rows already sent
                                        // stay cleared, and the rest keep PENDING_SYNC for the
                                        // next run. Setting login_status false is what makes
                                        // sync_complete false.
                                        if (!upload_status) {
                                            login_status = false;
                                            break;
                                        } else {
                                            // Clears the mark for this row only, so a later
                                            // failure leaves it out of the next pass.
                                            posDB.execSQL("update t_customer " +
                                                    "   set cus_sync_batch ='' " +
                                                    " where cus_id = '" + c_device_cus.getString(c_device_cus.getColumnIndex("cus_id")) + "' " + " ; ");
                                        }
                                    } while ((c_device_cus.moveToNext()));
                                }
                            }
                            // Closed whether or not any rows were pending.
                            c_device_cus.close();
                     }


                     // True only when login succeeded and every attempted upload succeeded. With
                     // zero pending rows, no upload is attempted, so this is also true.
                     sync_complete = login_status;
                    }


                }
                catch (Exception e)
                {
                    // Any unexpected error dismisses the dialog and returns. sync_complete keeps
                    // its value from before the error.
                    Log.d("PSync", "Exception Error 2",e);
                    pDialog.dismiss();
                }


            return null;
        }


        /**
         * Reached after the task cancels itself on a failed login. It shows "Login Fail" and
         * leaves the form open.
         */
        @Override
        protected void onCancelled()
        {
            if (login_status == false)
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Login Fail", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

        }

        /**
         * Runs on the UI thread when the task was not cancelled. Success shows a message and
         * closes the form. Failure shows a message and keeps the form open, so the user can retry
         * with the upload button.
         */
        @Override
        protected void onPostExecute(Void args)
        {
            Log.d("PSync", "PostExecute");

            pDialog.dismiss();

            if (sync_complete)
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Customer Upload Completed", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                toast.show();

                finish();
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Customer Upload Failed", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 10);
                toast.show();
            }


        }
    }

    //========================================= pCloudSync INNER CLASS END =============================================




}
