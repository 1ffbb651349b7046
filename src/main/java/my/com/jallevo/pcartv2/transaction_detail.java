/*
 * Shows one saved invoice, chosen by the "ivh_id" intent extra, by reading its header, payment
 * rows and item rows from the transaction database and the device settings from the main database.
 * Buttons on the screen reject the invoice (behind a password prompt when one is set), clear its
 * sync flags, open a PDF view, print it, or build a return document from chosen items. The return
 * flow keeps its selection in a draft table in posDB, which the row adapter, the item click
 * listener and the confirm handler all read and write. On confirm, the chosen lines and their
 * addons are copied into return tables, tracked stock is added back with a log row, and the return
 * header gets totals rounded to the nearest 0.05. The setting, id and user fields filled in
 * onCreate are read by every later handler, so every handler depends on onCreate having loaded
 * them first.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inner classes reach the two database handles and the setting fields through the enclosing
 * instance, so they must only run while this activity is alive and its databases are open.
 */
public class transaction_detail extends AppCompatActivity {

    /**
     * posDB holds settings, the active user, products and the draft return selection. tranDB holds
     * invoices, returns and stock transaction rows. Both are opened in onCreate and closed only in
     * onDestroy.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * An empty value makes the reject button act at once; otherwise access_special_module asks for
     * a password and compares the typed text against this value exactly.
     */
    String set_special_password = "";
    /**
     * Set by the return confirm handler in the form "yyyy-MM-dd HH:mm:ss " (with a trailing
     * space). It becomes the created and modified dates of the return rows, the product update and
     * the stock log row.
     */
    String this_time_stamp = "";
    /**
     * Date part only, "yyyy-MM-dd", written to tra_date of the stock log row.
     */
    String this_time_stamp_date = "";
    /**
     * Stays empty when the intent has no extras; every query, update and child activity on this
     * screen is keyed by this value.
     */
    String selected_ivh_id = "";
    /**
     * Kept because the AIO print path prints by document number, while every other path uses the
     * id.
     */
    String selected_ivh_doc_no = "";
    String set_sales_doc_prefix = "";
    /**
     * Prefixed to the return number to form the document number of the return header, its items,
     * their addons and the stock log text; for example a prefix "R" and number 10005 give
     * "R10005".
     */
    String set_return_doc_prefix = "";
    /**
     * "YES" turns on the GST branch when return totals are computed; any other value treats the
     * return as having no GST.
     */
    String set_gst;
    /**
     * "HEADER" recomputes GST from the summed before-GST amount; any other value takes the GST and
     * totals already summed from the items.
     */
    String set_gst_computation;
    /**
     * A percentage such as 6 for 6%, divided by 100 before use; only the HEADER computation reads
     * it.
     */
    float   set_gst_percentage = 0;
    /**
     * The active user's name, recorded as tra_user on each stock log row written for a return.
     */
    String current_full_name = "";
    /**
     * Chooses which printer class is used and whether the STANDARD printer is created and opened
     * at the end of onCreate.
     */
    String  device_type = "";

    /**
     * Each view is filled once in onCreate from the header row and is not refreshed afterwards;
     * reject_document reloads the whole activity instead.
     */
    TextView
            fivh_doc_no,
            fivh_cus_code,
            fivh_cus_name,
            fivh_cus_address_billing,
            fivh_cus_address_delivery,
            fivh_id,
            fivh_status,
            fivh_date,
            fivh_discount,
            fivh_before_gst,
            fivh_gst,
            fivh_total,
            fivh_rounding,
            fivh_total_rounded,
            fivh_payment,
            fivh_change,
            fivh_payment_mode,
            fivh_partial_paid,
            fivh_amount_paid;

    /**
     * Written by the return confirm handler just before the timestamps are built; all six are
     * overwritten on each press, so no earlier value leaks into a new return.
     */
    private int yr , mon , dy, hr, min, sec;

    /**
     * The invoice item list on the main screen; select_return_item declares a local of the same
     * name for the list inside its dialog.
     */
    ListView itemList;

    /**
     * Created only in onCreate when device_type is STANDARD and null otherwise, which is why
     * printing and every closeBT call check the same device_type value first.
     */
    print_invoice           MyPrintInvoice;
    /**
     * Replaced by a new instance on each print press for the AIO device types and closed again in
     * the same press.
     */
    print_invoice_aio       MyPrintInvoice_AIO;

    /**
     * Scans the spinner's adapter from position 0 and selects the first item equal to value, then
     * stops; with no match the selection is left unchanged. The spinner must use an ArrayAdapter
     * or the cast fails.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++){
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Settings must be read before the buttons are wired, because device_type decides both the
     * print path and the printer setup at the end of this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail);

        // openOrCreateDatabase opens the named database in app-private mode, creating an empty one
        // when no file exists.
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read. On an empty table every setting keeps its
        // initial value, and device_type stays "".
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null );
        if(cursor_setting != null ) {
            if (cursor_setting.moveToFirst()) {
                // Only the exact values "PORTRAIT" and "LANDSCAPE" force an orientation; any other
                // value leaves the system default in place.
                String  set_orientation  = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
                set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
                set_sales_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_sales_doc_prefix"));
                set_return_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_return_doc_prefix"));
                device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
                set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
                set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage")) + 0.0F;

                if (set_orientation.equals("PORTRAIT")){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (set_orientation.equals("LANDSCAPE")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
        cursor_setting.close();

        // Only the first row of t_user_active is read. String.valueOf turns a null name column
        // into the text "null", which would then be written as tra_user.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null );
        if(cursor_active != null ) {
            if (cursor_active.moveToFirst()) {
                current_full_name = (String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"))));

            }
        }
        cursor_active.close();

        itemList = (ListView) findViewById(R.id.itemList);

        // All header views are bound before the header query runs, since they are filled inside
        // the query block below.
        fivh_doc_no = (TextView) findViewById(R.id.txt_ivh_doc_no);
        fivh_cus_code = (TextView) findViewById(R.id.txt_ivh_customer_code);
        fivh_cus_name = (TextView) findViewById(R.id.txt_ivh_customer_name);
        fivh_cus_address_billing = (TextView) findViewById(R.id.txt_ivh_customer_billing_address);
        fivh_cus_address_delivery = (TextView) findViewById(R.id.txt_ivh_customer_delivery_address);
        fivh_status = (TextView) findViewById(R.id.txt_ivh_status);
        fivh_date = (TextView) findViewById(R.id.txt_ivh_date);
        fivh_discount = (TextView) findViewById(R.id.txt_ivh_discount);
        fivh_before_gst = (TextView) findViewById(R.id.txt_ivh_before_gst);
        fivh_gst = (TextView) findViewById(R.id.txt_ivh_gst);
        fivh_total = (TextView) findViewById(R.id.txt_ivh_total);
        fivh_rounding = (TextView) findViewById(R.id.txt_ivh_rounding);
        fivh_total_rounded = (TextView) findViewById(R.id.txt_ivh_total_rounded);
        fivh_payment = (TextView) findViewById(R.id.txt_ivh_payment);
        fivh_change = (TextView) findViewById(R.id.txt_ivh_change);
        fivh_payment_mode = (TextView) findViewById(R.id.txt_ivh_payment_mode);
        fivh_amount_paid = (TextView) findViewById(R.id.txt_ivh_amount_paid);
        fivh_partial_paid = (TextView) findViewById(R.id.txt_ivh_partial_paid);

        // The buttons are locals captured by the listeners below; button_delete is also hidden
        // further down when the invoice is already rejected.
        ImageButton button_delete;
        button_delete = (ImageButton) findViewById(R.id.btn_transaction_delete);

        ImageButton button_print;
        button_print = (ImageButton) findViewById(R.id.btn_transaction_print);


        ImageButton button_pdf;
        button_pdf = (ImageButton) findViewById(R.id.btn_pdf);

        ImageButton button_resync;
        button_resync = (ImageButton) findViewById(R.id.btn_resync);

        ImageButton button_return;
        button_return = (ImageButton) findViewById(R.id.btn_return);

        // Without extras nothing is loaded and selected_ivh_id stays empty, yet every button below
        // still gets its listener and acts on that empty id.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            selected_ivh_id = extras.getString("ivh_id");
            Log.d("Got Doc Id: " ," "+ selected_ivh_id);

            // The id is passed as a bound argument, and only the first matching row is shown.
            Cursor cursor = tranDB.rawQuery("select * from t_invoice_header where ivh_id = ? ", new String[] { String.valueOf(selected_ivh_id) } );
            if(cursor != null ) {
                if (cursor.moveToFirst()) {

                    // Saved for the AIO print path, which needs the document number rather than
                    // the id.
                    selected_ivh_doc_no = cursor.getString(cursor.getColumnIndex("ivh_doc_no"));

                    fivh_doc_no.setText( cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
                    fivh_cus_code.setText( cursor.getString(cursor.getColumnIndex("ivh_customer_code")));
                    fivh_cus_name.setText( cursor.getString(cursor.getColumnIndex("ivh_customer_name")));
                    fivh_cus_address_billing.setText( cursor.getString(cursor.getColumnIndex("ivh_customer_address_billing")));
                    fivh_cus_address_delivery.setText( cursor.getString(cursor.getColumnIndex("ivh_customer_address_delivery")));
                    fivh_status.setText( cursor.getString(cursor.getColumnIndex("ivh_status")));
                    fivh_date.setText( cursor.getString(cursor.getColumnIndex("ivh_date")));
                    // Money values are shown with two decimals using the default locale, so 12.5
                    // is shown as "12.50" (or with a comma in locales that use one).
                    fivh_discount.setText( String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_discount_total"))));
                    fivh_before_gst.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_before_gst"))));
                    fivh_gst.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_gst_amount"))));
                    fivh_total.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount"))));
                    fivh_rounding.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_rounding_amount"))));
                    fivh_total_rounded.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_total_amount_rounded"))));
                    fivh_payment.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_payment_amount"))));
                    fivh_change.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_change_amount"))));

                    fivh_amount_paid.setText(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("ivh_amount_paid"))));
                    // The partial-paid column is shown as stored text, not formatted as money.
                    fivh_partial_paid.setText(cursor.getString(cursor.getColumnIndex("ivh_partial_paid")));

                    // ========================================== Load Multi Payment ====================================
                    String payment_mode_text = "";

                    // The SQL computes each payment row's net amount as amount minus change; for
                    // example amount 50.00 with change 7.50 gives 42.50.
                    Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code ,        ivp_amount - ivp_change as total        FROM t_invoice_payment        where ivp_ivh_id  = ?  ", new String[] { String.valueOf(selected_ivh_id) });
                    // The do-while below reads before it checks, so the loop is entered only when
                    // at least one payment row exists.
                    if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                        c_payment_mode.moveToFirst();
                        if (c_payment_mode != null) {
                            do {

                                String ivp_payment_code = c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code"));
                                String ivp_amount = String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));

                                // Each payment becomes one line "(CODE) amount" followed by a
                                // newline, for example "(CASH) 42.50\n"; with no payments the view
                                // is set to an empty string.
                                payment_mode_text   = payment_mode_text + "("+ivp_payment_code+") ";
                                payment_mode_text   = payment_mode_text + ivp_amount;
                                payment_mode_text = payment_mode_text + "\n";

                            } while (c_payment_mode.moveToNext());
                        }
                    }
                    c_payment_mode.close();
                    fivh_payment_mode.setText(payment_mode_text);
                    // ========================================== Load Multi Payment ====================================

                    // ========================================== Load Item List ====================================
                    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> map;

                    Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item    where ivi_header_id = ?  ", new String[] { String.valueOf(selected_ivh_id) });
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        if (c != null) {
                            do {

                                String ivi_id    = c.getString(c.getColumnIndex("ivi_id"));
                                String ivi_name  = c.getString(c.getColumnIndex("ivi_product_name"));
                                String ivi_code  = c.getString(c.getColumnIndex("ivi_product_code"));
                                String ivi_barcode = c.getString(c.getColumnIndex("ivi_product_barcode"));
                                String ivi_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                                String ivi_uom      = c.getString(c.getColumnIndex("ivi_uom"));
                                // The total is read as text and parsed as a float for formatting,
                                // so "19.9" is shown as "19.90".
                                String ivi_amount   = c.getString(c.getColumnIndex("ivi_total_amount"));

                                map = new HashMap<String, String>();
                                map.put("id",  ivi_id);
                                map.put("code",  ivi_code);
                                map.put("name",  ivi_name);
                                map.put("barcode",  ivi_barcode);
                                // Quantity and unit are joined with one space, for example "2
                                // PCS".
                                map.put("quantity",  ivi_quantity +" "+ ivi_uom);
                                map.put("amount",     String.format("%.2f", Float.valueOf(ivi_amount)   ));

                                mylist.add(map);

                            } while (c.moveToNext());
                        }
                    }
                    c.close();
                    // SimpleAdapter pairs the from keys with the view ids by position ("id" with
                    // list_pdt_id, "code" with list_pdt_code, and so on), so both arrays must keep
                    // the same length and order.
                    SimpleAdapter productListAdapter = new SimpleAdapter(this, mylist, R.layout.row_invoice_item,
                            new String[] {"id", "code", "name", "amount", "quantity", "barcode" },
                            new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount , R.id.list_pdt_quantity, R.id.list_pdt_barcode }
                    );

                    itemList.setAdapter(productListAdapter);
                    // ========================================== Load Item List ====================================

                    // hide the reject button if ivh_status = REJECTED
                    if (cursor.getString(cursor.getColumnIndex("ivh_status")).equals("REJECTED")){
                        // The status is compared exactly, so any spelling other than "REJECTED"
                        // leaves the reject button visible.
                        button_delete.setVisibility(View.GONE);
                    }

                }
            }
            cursor.close();
        }

        // reject button
        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The Reject choice either rejects at once or asks for the special password first,
                // depending on whether set_special_password is empty.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(transaction_detail.this)
                        //set message and title
                        .setTitle("Reject Document")
                        .setMessage("Do you want to Reject this document?")

                        .setPositiveButton("Reject", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // This dialog is closed first so that the password prompt or the
                                // reloaded activity appears without it still showing.
                                dialog.dismiss();

                                if (set_special_password.equals("")) {
                                    reject_document();
                                } else {
                                    access_special_module();
                                }

                            }
                        })



                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }
                        })
                        .create();

                delete_confirmation_DialogBox.show();

                // AlertDialog returns its buttons only after show() has built the dialog, so the
                // button colours are set after show().
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
        });

        button_resync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears the sync column of the header and of its item, addon and payment rows; ''
                // is the same value that reject_document and new return rows write, so all four
                // tables are flagged the same way again.
                tranDB.execSQL("update   t_invoice_header  set ivh_sync = ''  where ivh_id = ?  ;", new Object[] { selected_ivh_id });
                tranDB.execSQL("update   t_invoice_item  set ivi_sync = ''  where ivi_header_id = ?  ;", new Object[] { selected_ivh_id });
                tranDB.execSQL("update   t_invoice_item_addon  set ivd_sync = ''  where ivd_header_id = ?  ;", new Object[] { selected_ivh_id });
                tranDB.execSQL("update   t_invoice_payment  set ivp_sync = ''  where ivp_ivh_id = ?  ;", new Object[] { selected_ivh_id });

                Toast toast = Toast.makeText(getApplicationContext(),"Transaction marked for PServer Sync." , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER  , 0, 10);
                toast.show();

            }
        });


        button_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //open the PDF view for this invoice
                Intent act_open_pdf = new Intent(getApplicationContext(), transaction_detail_pdf.class);
                // The PDF screen receives the same "ivh_id" extra key that this activity reads.
                act_open_pdf.putExtra("ivh_id", selected_ivh_id);
                startActivity(act_open_pdf);

            }
        });

        button_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Printing depends on set_device_type. STANDARD prints by ivh_id on a background
                // thread with the printer opened in onCreate. DORVINIX and SZICOD print by doc no
                // with a new print_invoice_aio per press. Any other type prints nothing.
                if (device_type.equals("STANDARD")){
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            // Runs on AsyncTask's shared background executor so the UI thread does
                            // not wait for printing; it uses the instance created and opened at
                            // the end of onCreate.
                            MyPrintInvoice.print(selected_ivh_id, 1, "NO");

                        }
                    });
                }
                if (device_type.equals("DORVINIX") || device_type.equals("SZICOD")){
                    try{
                        // The finally block closes the new instance even when print throws; an
                        // IOException from the constructor, from print or from close is only
                        // logged and the user sees no message.
                        MyPrintInvoice_AIO = new print_invoice_aio(getApplicationContext());
                        try {
                            MyPrintInvoice_AIO.print(String.valueOf(selected_ivh_doc_no), 1, "NO");      //AIO
                        } finally {
                            MyPrintInvoice_AIO.close();
                        }
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }
        });

        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The return dialog is rebuilt each time the button is pressed.
                select_return_item();

            }
        });

        // The printer is set up last, after device_type is known; openBT runs in the background so
        // onCreate returns without waiting, and a failure is only logged.
        if (device_type.equals("STANDARD")){

            MyPrintInvoice = new print_invoice(getApplicationContext());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyPrintInvoice.openBT();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        }


    }

    /**
     * Sets the status to REJECTED and clears ivh_sync in one update, then starts a new copy of
     * this screen for the same id and finishes this one. The new copy reloads the header, so it
     * shows the new status and hides the reject button.
     */
    public void reject_document() {
        //update transaction as rejected

        tranDB.execSQL("update   t_invoice_header  set ivh_status = 'REJECTED' ,      ivh_sync = ''  where ivh_id = ?  ;", new Object[] { selected_ivh_id });

        Intent act_open_refresh = new Intent(this, transaction_detail.class);
        act_open_refresh.putExtra("ivh_id", selected_ivh_id);
        startActivity(act_open_refresh);

        // Finishing after starting the new copy removes the stale screen, so going back from the
        // new screen does not return to the old values.
        finish();
    }


    /**
     * Shows a password prompt; rejection happens only when the typed text is not empty and equals
     * set_special_password.
     */
    public void access_special_module() {

        LayoutInflater li = LayoutInflater.from(this);
        final View promptPassword = li.inflate(R.layout.prompt_special_password, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)
                //set message and title
                .setTitle("Reject Document")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)

                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1)
                    {

                        // The EditText lives in the inflated view set on the dialog, so it is
                        // looked up through the dialog passed to the click handler.
                        Dialog dlg = (Dialog) arg0;

                        String input_pwd;

                        EditText etxtName = (EditText) dlg.findViewById(R.id.special_password);

                        // Empty or wrong input neither rejects nor shows a message; the dialog
                        // still closes, because AlertDialog's own buttons dismiss it after the
                        // click handler returns.
                        if(etxtName.getText().toString().length() >0 ){
                            input_pwd = etxtName.getText().toString();


                            // The comparison is exact and case-sensitive.
                            if (input_pwd.equals(set_special_password)) {

                                dlg.dismiss();

                                reject_document();

                            }
                        }
                    }

                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                })
                .create();

        //show it
        myAdminDialogBox.show();

        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    /**
     * Closes the STANDARD printer before finishing; super is not called, so finishing here is what
     * leaves the screen. onDestroy will call closeBT again, and there any exception is ignored.
     */
    @Override
    public void onBackPressed() {


        if (device_type.equals("STANDARD")){

            try {
                MyPrintInvoice.closeBT();
            }catch (IOException e) {
                e.printStackTrace();
            }

        }

        this.finish();
    }

    /**
     * Both database handles are closed last, after the printer, since nothing here uses them once
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (device_type.equals("STANDARD")){
            try {
                MyPrintInvoice.closeBT();
            }catch (Exception e){

            }

        }
        posDB.close();
        tranDB.close();
    }

    /**
     * Formats with pattern "#.##" and US symbols so the decimal separator is always '.', then
     * parses the text back; DecimalFormat rounds half-even by default. For example 0.0099999
     * becomes "0.01" and so 0.01, while 3.0 becomes "3" and so 3.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }





    //=============================================== start return =======================================================
    public class ReturnProductSimpleAdapter extends SimpleAdapter {

        public ReturnProductSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // The parent binds the row texts first, so list_ivi_id already holds this row's item
            // id when it is read below.
            View view = super.getView(position, convertView, parent);

            // tick the row if the item is already in the draft selection
            CheckBox this_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);

            // One query runs each time a row is drawn; because rows are recycled, reading the
            // table each time keeps a reused view from showing the previous row's tick.
            Cursor cursor_check = posDB.rawQuery("select * from t_draft_select_return_item    where dri_ivi_id  = ?  ", new String[] { this_ivi_id.getText().toString() } );
            if(cursor_check != null && cursor_check.moveToFirst()) {
                this_checkbox.setChecked(true);
            } else {
                this_checkbox.setChecked(false);
            }
            if (cursor_check != null) {
                cursor_check.close();
            }

            return view;
        }
    }

    public void select_return_item() {

        //clear the draft selection table
        posDB.execSQL("delete from  t_draft_select_return_item  ;" );
        // ====================== show dialog box for selecting return items ======================
        LayoutInflater linf = LayoutInflater.from(this);
        final View promptView = linf.inflate(R.layout.pop_select_return_item, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        //add the title
        TextView txt_title = (TextView) promptView.findViewById(R.id.textView_title);
        txt_title.setText("Select Return Item(s)");

        // This local list is the one inside the dialog, not the main screen's itemList field.
        ListView itemList = (ListView) promptView.findViewById(R.id.listView_item);

        // ========================================== Load Item List ====================================
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // Same item query as onCreate, but the "id" key is bound to list_ivi_id so that the
        // adapter and the click listener can read each row's item id.
        Cursor c = tranDB.rawQuery("SELECT * FROM t_invoice_item    where ivi_header_id = ?  ", new String[] { String.valueOf(selected_ivh_id) });
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {

                    String ivi_id    = c.getString(c.getColumnIndex("ivi_id"));
                    String ivi_name  = c.getString(c.getColumnIndex("ivi_product_name"));
                    String ivi_code  = c.getString(c.getColumnIndex("ivi_product_code"));
                    String ivi_barcode = c.getString(c.getColumnIndex("ivi_product_barcode"));
                    String ivi_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                    String ivi_uom      = c.getString(c.getColumnIndex("ivi_uom"));
                    String ivi_amount   = c.getString(c.getColumnIndex("ivi_total_amount"));

                    map = new HashMap<String, String>();
                    map.put("id",  ivi_id);
                    map.put("code",  ivi_code);
                    map.put("name",  ivi_name);
                    map.put("barcode",  ivi_barcode);
                    map.put("quantity",  ivi_quantity  +" "+ ivi_uom);
                    map.put("amount",     String.format("%.2f", Float.valueOf(ivi_amount )));

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        ReturnProductSimpleAdapter returnProductListAdapter = new ReturnProductSimpleAdapter(this, mylist, R.layout.row_select_return_item,

                new String[] {"id", "code", "name", "amount", "quantity", "barcode" },
                new int[] {R.id.list_ivi_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount , R.id.list_pdt_quantity, R.id.list_pdt_barcode }
        );

        itemList.setAdapter(returnProductListAdapter);
        // ========================================== Load Item List ====================================

        alertDialogBuilder
                .setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets views inside the dialog take focus and use the keyboard, and
        // the soft-input mode asks for the keyboard to be shown.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The current window attributes are copied and then widened to match the parent in both
        // directions, so the dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // A tap toggles the row: a ticked box deletes its item id from the draft, an unticked one
        // inserts it. The checkbox is set to match right away, and the adapter re-reads the table
        // when the row is redrawn.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //get value from txt_view from row
                TextView this_ivi_id = (TextView) view.findViewById(R.id.list_ivi_id);
                CheckBox chkbox = (CheckBox) view.findViewById(R.id.row_checkbox);

                String ivi_id_selected = this_ivi_id.getText().toString();

                if (chkbox.isChecked()) {
                    posDB.execSQL("delete from  t_draft_select_return_item where  dri_ivi_id  =  ?  ;", new Object[] { ivi_id_selected } );
                    chkbox.setChecked(false);
                } else {
                    posDB.execSQL("insert into t_draft_select_return_item ( dri_ivi_id   ) values ( ?  );", new Object[] { ivi_id_selected } );
                    chkbox.setChecked(true);
                }

            }

        };

        itemList.setOnItemClickListener(itemClickListener);


        //show it
        alertD.show();

        // Both buttons share one listener class, which tells them apart by view id and holds the
        // dialog so it can close it.
        final ImageButton button_confirm_return = (ImageButton) promptView.findViewById(R.id.button_confirm_return);
        button_confirm_return.setOnClickListener(new transaction_detail.SelectReturnItemCustomListener(alertD, promptView));

        final ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new transaction_detail.SelectReturnItemCustomListener(alertD, promptView));



    }

    /**
     * Handles the close and confirm buttons of the return dialog; confirm builds the whole return
     * from the draft selection.
     */
    class SelectReturnItemCustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public SelectReturnItemCustomListener(Dialog dialog, View promptView) {

            this.dialog = dialog;
            this.promptView = promptView;

        }

        @Override
        public void onClick(View v) {

            // Ids other than the two buttons fall through the switch and do nothing.
            switch (v.getId()) {

                case R.id.button_close:

                    // Cancel leaves the draft rows in place; they are cleared when the dialog is
                    // next opened.
                    dialog.cancel();

                    break;

                case R.id.button_confirm_return:

                    //get the current date from device
                    Calendar c = Calendar.getInstance();

                    yr = c.get(Calendar.YEAR);
                    // Calendar months start at 0, which is why mon + 1 is written below.
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Each part is zero-padded to two digits, giving "yyyy-MM-dd HH:mm:ss " with a
                    // trailing space.
                    this_time_stamp = yr+"-"+ String.format("%02d",mon+1)+"-"+ String.format("%02d",dy)
                            +" " ;
                    this_time_stamp = this_time_stamp+ (String.format("%02d",hr+0) +":"+ String.format("%02d",min+0)+":"+ String.format("%02d",sec) ) +" ";

                    this_time_stamp_date = yr+"-"+ String.format("%02d",mon+1)+"-"+ String.format("%02d",dy);

                    // Same text as this_time_stamp_date; used as the return header's date.
                    String this_date_stamp = yr +"-"+ String.format("%02d",mon+1) + "-" + String.format("%02d",dy);

                    //check draf table for item
                    Cursor cursor_draf = posDB.rawQuery("SELECT * FROM t_draft_select_return_item ", null );
                    // With an empty draft a "No Item Selected" message is shown and the dialog
                    // stays open.
                    if(cursor_draf != null && cursor_draf.getCount() > 0 ) {

                        //===============================  retrieve old transaction header information
                        Cursor cursor_get_ivh = tranDB.rawQuery("select * from t_invoice_header        where ivh_id = ? ", new String[] { String.valueOf(selected_ivh_id) } );
                        if(cursor_get_ivh != null ) {
                            if (cursor_get_ivh.moveToFirst()) {

                                //================================ Get Return ID ====================================================
                                Long lastId = Long.valueOf(10000);
                                String query_last_id = "SELECT set_next_return_no from t_setting ; ";
                                Cursor cursor_last_id = posDB.rawQuery(query_last_id, null );
                                if(cursor_last_id != null ) {
                                    if (cursor_last_id.moveToFirst()) {

                                        String  slastId  = cursor_last_id.getString(0);

                                        if (slastId.equals("")) {
                                            lastId = Long.valueOf(10000);
                                            Long nextId = lastId + 1;

                                            posDB.execSQL("update   t_setting  set  set_next_return_no = '" + nextId + "'   ;");
                                        } else {
                                            lastId = Long.valueOf(slastId);

                                            if (lastId.equals(0L))  {
                                                //reset id to start at 10000
                                                lastId = Long.valueOf(10000);
                                                Long nextId = lastId + 1;

                                                posDB.execSQL("update   t_setting  set  set_next_return_no = '" + nextId + "'   ;");
                                            } else {
                                                Long nextId = lastId + 1;

                                                posDB.execSQL("update   t_setting  set  set_next_return_no = '" + nextId + "'   ;");
                                            }
                                        }

                                    }
                                }
                                cursor_last_id.close();

                                String return_doc_customer_name;
                                //if customer is "Cash Sales", add return description
                                if (cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_customer_name")).equals("Cash Sales")){
                                    return_doc_customer_name = "Cash Sales Return";
                                } else {
                                    return_doc_customer_name = cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_customer_name"));
                                }

                                //doc no is using lastId

                                String Query_insert_t_return_header = "insert into t_return_header ("
                                        + "   rth_id "
                                        + ",   rth_doc_no "

                                        + ",   rth_invoice_doc_no "
                                        + ",    rth_date "

                                        + ",   rth_customer_code "
                                        + ",   rth_customer_name "

                                        + ",   rth_customer_address_billing "
                                        + ",   rth_customer_address_delivery "

                                        + ",   rth_customer_gst_no "
                                        + ",   rth_customer_discount "

                                        + ",   rth_sync"
                                        + ",   rth_status"

                                        + ",   created_date "
                                        + ",    modified_date "

                                        + "   ) values ("
                                        + "  ? "
                                        + ",   ? "       //rth_doc_no

                                        + ",   ? "
                                        + ",   ? "

                                        + ",   ? "
                                        + ",   ? "

                                        + ",   ? "
                                        + ",   ? "

                                        + ",   ? "
                                        + ",   ? "

                                        + ",   '' "
                                        + ",   'POSTED' "

                                        + ",   ? "
                                        + ",  ? "

                                        + "  );";

                                // The twelve values match the twelve placeholders in column order;
                                // rth_invoice_doc_no receives the invoice's ivh_id value.
                                tranDB.execSQL(Query_insert_t_return_header, new Object[] {
                                        String.valueOf(lastId),
                                        set_return_doc_prefix + lastId,
                                        cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_id")),
                                        this_date_stamp,
                                        cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_customer_code")),
                                        return_doc_customer_name,
                                        cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_customer_address_billing")),
                                        cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_customer_address_delivery")),
                                        cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_customer_gst_no")),
                                        cursor_get_ivh.getString(cursor_get_ivh.getColumnIndex("ivh_customer_discount")),
                                        this_time_stamp,
                                        this_time_stamp
                                });

                                //reset before looping through t_draft_select_return_item
                                cursor_draf.moveToFirst();

                                //=============================== START ========================================================

                                if (cursor_draf != null ) {

                                    // One pass per draft row; a draft id with no matching invoice
                                    // line is skipped without writing anything.
                                    do {

                                        Cursor cursor_get_ivi = tranDB.rawQuery("select * from t_invoice_item        where ivi_id  = ? ", new String[] { String.valueOf(cursor_draf.getString(cursor_draf.getColumnIndex("dri_ivi_id"))) } );
                                        if(cursor_get_ivi != null ) {
                                            if (cursor_get_ivi.moveToFirst()) {

                                                // Every value is copied from the invoice line as
                                                // stored, including its whole quantity and amounts,
                                                // so a return always takes back the full line.
                                                String Query_insert_t_return_item = "insert into t_return_item ("
                                                        + "   rti_header_id "
                                                        + ",   rti_doc_no "
                                                        + ",   rti_product_id "
                                                        + ",   rti_product_code"
                                                        + ",    rti_product_barcode"
                                                        + ",    rti_product_name"
                                                        + ",    rti_serial_no"
                                                        + ",    rti_remark"
                                                        + ",    rti_color"
                                                        + ",    rti_size"
                                                        + ",    rti_pattern"
                                                        + ",    rti_price "
                                                        + ",    rti_cost"
                                                        + ",    rti_quantity"
                                                        + ",    rti_uom"
                                                        + ",    rti_discount_percentage"
                                                        + ",    rti_discount_value"
                                                        + ",    rti_discount_total"
                                                        + ",    rti_total_addon"
                                                        + ",    rti_total_before_gst"
                                                        + ",    rti_gst_mode"
                                                        + ",    rti_gst_code"
                                                        + ",    rti_gst_percentage"
                                                        + ",    rti_gst_amount"
                                                        + ",    rti_total_amount"
                                                        + ",    rti_salesperson"

                                                        + ",    rti_sync"
                                                        + ",    rti_status"

                                                        + ",    created_date "
                                                        + ",    modified_date "
                                                        + "   ) values ("
                                                        + "  ? "                                                  // rti_header_id
                                                        + ",   ? "      //rti_doc_no
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "
                                                        + ",   ? "

                                                        + ",   '' "
                                                        + ",  'POSTED' "

                                                        + ",  ? "
                                                        + ",  ? "

                                                        + "  );";

                                                // Twenty-eight values: the return number, the return
                                                // document number, twenty-four invoice line columns
                                                // and the timestamp twice.
                                                tranDB.execSQL(Query_insert_t_return_item, new Object[] {
                                                        String.valueOf(lastId),
                                                        set_return_doc_prefix + lastId,
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_product_id")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_product_code")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_product_barcode")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_product_name")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_serial_no")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_remark")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_color")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_size")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_pattern")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_price")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_cost")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_quantity")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_uom")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_discount_percentage")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_discount_value")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_discount_total")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_total_addon")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_total_before_gst")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_gst_mode")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_gst_code")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_gst_percentage")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_gst_amount")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_total_amount")),
                                                        cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_salesperson")),
                                                        this_time_stamp,
                                                        this_time_stamp
                                                });
                                                //============================ END =====================================

                                                //Get last inserted row id
                                                Long lastItemId = Long.valueOf(0);
                                                String Query_last_item_id = "SELECT ROWID from t_return_item order by ROWID DESC limit 1; ";
                                                Cursor cursor_last_item_id = tranDB.rawQuery(Query_last_item_id, null );
                                                if(cursor_last_item_id != null ) {
                                                    if (cursor_last_item_id.moveToFirst()) {
                                                        lastItemId = Long.valueOf(cursor_last_item_id.getLong(0));
                                                    }
                                                }
                                                cursor_last_item_id.close();

                                                // ============================= Update stock balance in posDB =======================

                                                Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product        where pdt_id = ? ", new String[] { String.valueOf(cursor_get_ivi.getString(cursor_get_ivi.getColumnIndex("ivi_product_id"))) } );
                                                if(cursor_pdt_balance != null ) {
                                                    if (cursor_pdt_balance.moveToFirst()) {

                                                        if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES")) {

                                                            // The returned quantity is added to stock and
                                                            // nothing is removed. For example, balance 8 with
                                                            // quantity 3 gives 11, and the log records before 8,
                                                            // plus 3, minus 0, after 11.
                                                            double user_plus  = cursor_get_ivi.getDouble(cursor_get_ivi.getColumnIndex("ivi_quantity"));       //return to stock

                                                            double user_minus = 0;

                                                            double balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                                                            double balance_after  = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance")) + user_plus;

                                                            // A zero or negative quantity skips both the balance
                                                            // update and the log row, since user_minus is always
                                                            // 0.
                                                            if (user_plus > 0 || user_minus > 0) {

                                                                // The new balance is stored as the text of a double,
                                                                // so 11 is written as "11.0".
                                                                posDB.execSQL("update t_product set pdt_balance = ?,       modified_date = ?  where pdt_id = ?  ;", new Object[] {
                                                                        String.valueOf(balance_after),
                                                                        this_time_stamp,
                                                                        cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))
                                                                });

                                                                // The log row is written to tranDB while the balance
                                                                // lives in posDB; its description is "Return: "
                                                                // followed by the return document number.
                                                                tranDB.execSQL("insert into t_stock_transaction ("
                                                                        + "   tra_date "
                                                                        + ",   tra_user"
                                                                        + ",   tra_description"

                                                                        + ",   tra_product_id "
                                                                        + ",   tra_product_code "

                                                                        + ",   tra_balance_before"

                                                                        + ",   tra_quantity_plus "
                                                                        + ",   tra_quantity_minus "

                                                                        + ",   tra_balance_after"

                                                                        + ",   tra_status"

                                                                        + ",   created_date "
                                                                        + ",   modified_date "

                                                                        + "   ) values ("

                                                                        + "  ? "
                                                                        + ",   ? "
                                                                        + ",   ? "

                                                                        + ",   ? "
                                                                        + ",   ? "

                                                                        + ",   ? "

                                                                        + ",   ? "
                                                                        + ",   ? "

                                                                        + ",   ? "

                                                                        + ",   'POSTED' "
                                                                        + ",   ? "
                                                                        + ",   ? "

                                                                        + "   );", new Object[] {
                                                                        this_time_stamp_date,
                                                                        current_full_name,
                                                                        String.valueOf("Return: "+set_return_doc_prefix + lastId),
                                                                        cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")),
                                                                        cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")),
                                                                        String.valueOf(balance_before),
                                                                        String.valueOf(user_plus),
                                                                        String.valueOf(user_minus),
                                                                        String.valueOf(balance_after),
                                                                        this_time_stamp,
                                                                        this_time_stamp
                                                                });

                                                            }
                                                        }
                                                    }
                                                }
                                                cursor_pdt_balance.close();

                                                // copy the addons of the returned item

                                                Cursor cursor_addon = tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ? ", new String[] { String.valueOf(cursor_draf.getString(cursor_draf.getColumnIndex("dri_ivi_id"))) } );
                                                if(cursor_addon != null  && cursor_addon.getCount() > 0 ) {
                                                    cursor_addon.moveToFirst();
                                                    if (cursor_addon != null ) {
                                                        do {

                                                            String Query_insert_t_return_item_addon = "insert into t_return_item_addon ("
                                                                    + "   rtd_header_id "
                                                                    + ",   rtd_doc_no "

                                                                    + ",   rtd_rti_id "

                                                                    + ",   rtd_addon_id "
                                                                    + ",   rtd_addon_code "
                                                                    + ",   rtd_addon_name"
                                                                    + ",    rtd_price"
                                                                    + ",    rtd_cost"

                                                                    + ",    rtd_quantity "
                                                                    + ",    rtd_uom"

                                                                    + ",    rtd_total_amount"

                                                                    + ",    rtd_sync"

                                                                    + ",    created_date "
                                                                    + ",    modified_date "
                                                                    + "   ) values ("

                                                                    + "  ? "
                                                                    + ",  ?"

                                                                    + ",   ? "


                                                                    + ",   ? "
                                                                    + ",   ? "
                                                                    + ",   ? "
                                                                    + ",   ? "
                                                                    + ",   ? "

                                                                    + ",   ? "
                                                                    + ",   ? "

                                                                    + ",   ? "

                                                                    + ",   ''"

                                                                    + ",  ? "
                                                                    + ",  ? "

                                                                    + "  );";

                                                            // Thirteen values in column order: return number,
                                                            // return document number, return line id, eight
                                                            // addon columns and the timestamp twice.
                                                            tranDB.execSQL(Query_insert_t_return_item_addon, new Object[] {
                                                                    String.valueOf(lastId),
                                                                    set_return_doc_prefix + lastId,
                                                                    String.valueOf(lastItemId),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_addon_id")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_addon_code")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_addon_name")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_price")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_cost")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_quantity")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_uom")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("ivd_total_amount")),
                                                                    this_time_stamp,
                                                                    this_time_stamp
                                                            });


                                                        } while (cursor_addon.moveToNext());

                                                    }
                                                }
                                                cursor_addon.close();
                                            }
                                            cursor_get_ivi.close();
                                        }
                                    } while (cursor_draf.moveToNext());
                                }
                                //=============================== End Create Return Item ========================================================

                                // ============================= Update Return Header =======================
                                //Update table with the sum data from item

                                String discount_amount = "0";
                                String before_gst_amount = "0";
                                String gst_amount = "0";
                                String total_amount = "0";

                                //Query database for item value
                                String Query_sum = "Select sum(rti_discount_total) as discount_amount,   sum(rti_total_before_gst) as before_gst_amount ,  sum(rti_gst_amount) as gst_amount,   sum(rti_total_amount) as total_amount  from t_return_item  where rti_header_id = '"+lastId+"'  ; ";
                                Cursor cursor_sum = tranDB.rawQuery(Query_sum, null );
                                if(cursor_sum != null ) {
                                    if (cursor_sum.moveToFirst()) {

                                        discount_amount     = cursor_sum.getString(cursor_sum.getColumnIndex("discount_amount"));

                                        before_gst_amount   = String.valueOf(cursor_sum.getString(cursor_sum.getColumnIndex("before_gst_amount")));
                                        gst_amount          = String.valueOf(cursor_sum.getString(cursor_sum.getColumnIndex("gst_amount")));
                                        total_amount        = String.valueOf(cursor_sum.getString(cursor_sum.getColumnIndex("total_amount")));

                                    }
                                }
                                cursor_sum.close();

                                //here is the computation for GST
                                //if GST is enabled
                                double final_gst_amount = 0;
                                double final_amount     = 0;
                                double before_gst = 0;

                                double total_mutiply_by_20 = 0;
                                long total_divide_by_20 = 0;
                                double total_rounded = 0;
                                double rounding = 0;

                                // Parsed as a float and then widened, so "12.34" becomes
                                // 12.340000152587891; this is why every stored total passes
                                // through roundTwoDecimals.
                                double discount_amount_value = Float.valueOf(discount_amount);

                                // The total is rounded to the nearest 0.05 by multiplying by 20,
                                // rounding to a whole number and dividing by 20. For example 12.37
                                // becomes 247.4, which rounds to 247 and gives 12.35.
                                if (set_gst.equals("YES")) {
                                    //if GST COMPUTATION IS = HEADER
                                    if (set_gst_computation.equals("HEADER"))   {
                                        // In HEADER mode the GST is recomputed from the summed
                                        // before-GST amount. For example 10.33 at 6% gives GST
                                        // 0.6198 and a total of 10.9498; that times 20 is 218.996,
                                        // which rounds to 219, and 219 / 20 gives 10.95.
                                        before_gst = Float.valueOf(before_gst_amount);
                                        final_gst_amount = before_gst * (set_gst_percentage/100);
                                        final_amount = before_gst + final_gst_amount;
                                        total_mutiply_by_20 = 20 * final_amount;
                                        // Math.round of a double returns the nearest long, with
                                        // halves rounded up.
                                        total_divide_by_20  = Math.round(total_mutiply_by_20);
                                        total_rounded = Float.valueOf(total_divide_by_20) / 20;

                                        Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));

                                    } else {    //if GST COMPUTATION IS = DETAILS
                                        // In item mode the GST and the total are taken from the
                                        // summed item columns; before-GST is read the same way in
                                        // all three branches.
                                        before_gst = Float.valueOf(before_gst_amount);
                                        final_gst_amount = Float.valueOf(gst_amount);
                                        final_amount = Float.valueOf(total_amount);
                                        total_rounded = Float.valueOf( Math.round(20 * final_amount) ) / 20;
                                    }
                                } else {
                                    // With GST off, the header GST is 0 even if the items carry
                                    // GST amounts, while the total still comes from the summed
                                    // item totals.
                                    before_gst = Float.valueOf(before_gst_amount);
                                    final_gst_amount = 0;
                                    final_amount = Float.valueOf(total_amount);
                                    total_rounded = Float.valueOf( Math.round(20 * final_amount) ) / 20;
                                }

                                // The rounding is the rounded total minus the exact total, so it
                                // is negative when rounded down; for example 12.35 - 12.37 gives
                                // -0.02.
                                rounding = roundTwoDecimals(total_rounded - final_amount);

                                // Each total is rounded to two places and written as text, so 3 is
                                // stored as "3.0" and 12.35 as "12.35"; the row is found by rth_id
                                // equal to the return number.
                                String Query_update_t_return_header = "update  t_return_header  "

                                        + "  set  "

                                        + "   rth_discount_total = '"                  +   String.valueOf(roundTwoDecimals(discount_amount_value))   +"',"
                                        + "   rth_total_before_gst ='"                 +   String.valueOf(roundTwoDecimals(before_gst))+"',"
                                        + "   rth_gst_amount ='"                       +   String.valueOf(roundTwoDecimals(final_gst_amount))+"',"
                                        + "   rth_total_amount ='"                     +   String.valueOf(roundTwoDecimals(final_amount))+"',"

                                        + "   rth_rounding_amount = '"                 +  String.valueOf(roundTwoDecimals(rounding))+"',"
                                        + "   rth_total_amount_rounded = '"            +  String.valueOf(roundTwoDecimals(total_rounded))+"'"

                                        + "  "
                                        + "   where rth_id = '"+ lastId +"' "
                                        + " ;";

                                tranDB.execSQL(Query_update_t_return_header);


                                // ============================= END Update Return Header =========================

                                Toast toast = Toast.makeText(getApplicationContext(),"Return Transaction Created" , Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER  , 0, 10);
                                toast.show();

                                // The dialog closes only on this path, after the return is
                                // written. If the source header is missing, nothing is written and
                                // the dialog stays open.
                                dialog.dismiss();

                            }
                            cursor_get_ivh.close();
                        }
                        //===============================  END retrieve old transaction information

                    } else {

                        Toast toast = Toast.makeText(getApplicationContext(),"No Item Selected" , Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER  , 0, 10);
                        toast.show();

                    }

                    // The draft rows are not deleted here; they stay until the dialog is next
                    // opened.
                    cursor_draf.close();

                    break;

            }

        }

    }
    //=============================================== end return =======================================================


}
