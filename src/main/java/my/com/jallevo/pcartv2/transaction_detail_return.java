/*
 * Shows one stored return document from the transaction database and lets the user reject it,
 * queue it for resync, or print it. onCreate reads settings from posDB (orientation, special
 * password, device type, GST values). It then reads the header, payment rows and item rows for the
 * doc number passed as the Intent extra "rth_doc_no" and fills the views and the item list.
 * Rejection goes through a confirm dialog, plus a password prompt when a special password is set,
 * before reject_document updates the header and restarts the activity with the same extra. For
 * STANDARD devices a print_return link is opened in the background in onCreate and closed on back
 * press or destroy, and both databases stay open until onDestroy.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fields set in onCreate act as the screen's shared state: the click listeners, reject_document
 * and the lifecycle methods read them later instead of querying again.
 */
public class transaction_detail_return extends AppCompatActivity {
    /**
     * posDB holds the t_setting table and tranDB holds the return, addon and payment tables; both
     * are opened in onCreate and closed in onDestroy.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    private int yr, mon, dy, hr, min, sec;

    /**
     * An empty value means rejection needs no password. The constructor also sets it to empty, so
     * if t_setting has no row the prompt is skipped.
     */
    String set_special_password = "";
    String set_gst, set_gst_computation;
    float set_gst_percentage;

    /**
     * Compared with "STANDARD", "DORVINIX" and "SZICOD". Any other value, including the empty
     * default, means no printer object is made and the print button does nothing.
     */
    String device_type = "";

    String this_time_stamp = "";

    /**
     * The doc number is the key for every query and update on this screen, both here and in
     * reject_document and the resync listener.
     */
    String selected_rth_id = "", selected_rth_doc_no = "";
    TextView frth_id, frth_doc_no, frth_cus_code, frth_cus_name, frth_cus_address_billing, frth_cus_address_delivery,
            frth_status, frth_discount, frth_payment,frth_total, frth_change, frth_rounding,frth_before_gst, frth_gst, frth_total_rounded, frth_date, frth_payment_mode;

    ListView itemList;

    //DORVINIX OR SZICOD
    print_return_aio MyPrintReturn_AIO;

    //STANDARD
    print_return MyPrintReturn;

    public transaction_detail_return() {
        this.set_special_password = "";
        this.set_gst_percentage = 0;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail_return);

        // Both databases are created if absent. MODE_PRIVATE keeps them in this app's own storage.
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first settings row is read; any further rows are ignored.
        Cursor cursor_setting = this.posDB.rawQuery("select * from t_setting ", null);
        if ( (cursor_setting!=null) && (cursor_setting.moveToFirst()) ) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            this.set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
            this.device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));

            this.set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            this.set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            this.set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"))+0;

            // Orientation values other than PORTRAIT or LANDSCAPE leave the activity's default
            // orientation in place.
            if (set_orientation.equals("PORTRAIT")) {
                this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (set_orientation.equals("LANDSCAPE")) {
                this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        cursor_setting.close();
        itemList = (ListView) this.findViewById(R.id.itemList);

        this.frth_doc_no = (TextView) this.findViewById(R.id.txt_rth_doc_no);
        this.frth_cus_code = (TextView) this.findViewById(R.id.txt_rth_customer_code);
        this.frth_cus_name = (TextView) this.findViewById(R.id.txt_rth_customer_name);
        this.frth_cus_address_billing = (TextView) this.findViewById(R.id.txt_rth_customer_billing_address);
        this.frth_cus_address_delivery = (TextView) this.findViewById(R.id.txt_rth_customer_delivery_address);
        this.frth_status = (TextView) this.findViewById(R.id.txt_rth_status);

        this.frth_date = (TextView) this.findViewById(R.id.txt_rth_date);

        this.frth_discount = (TextView) this.findViewById(R.id.txt_rth_discount);

        this.frth_before_gst = (TextView) this.findViewById(R.id.txt_rth_before_gst);

        this.frth_gst = (TextView) this.findViewById(R.id.txt_rth_gst);
        this.frth_total = (TextView) this.findViewById(R.id.txt_rth_total);
        this.frth_rounding = (TextView) this.findViewById(R.id.txt_rth_rounding);
        this.frth_total_rounded = (TextView) this.findViewById(R.id.txt_rth_total_rounded);

        this.frth_payment = (TextView) this.findViewById(R.id.txt_rth_payment);
        this.frth_change = (TextView) this.findViewById(R.id.txt_rth_change);

        this.frth_payment_mode = (TextView) this.findViewById(R.id.txt_rth_payment_mode);

        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_transaction_delete);
        ImageButton button_print = (ImageButton) findViewById(R.id.btn_transaction_print);
        ImageButton button_resync = (ImageButton) findViewById(R.id.btn_resync);

        // Without extras the views keep their layout defaults and selected_rth_doc_no stays empty,
        // so later resync or reject updates use an empty string as the key.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            this.selected_rth_doc_no = extras.getString("rth_doc_no");
            Log.d("Got Doc No: ", " "+this.selected_rth_doc_no);

            // String.valueOf on a missing "rth_doc_no" extra yields the text "null", so the
            // queries then look for that literal doc number.
            String[] doc_no_args = new String[] { String.valueOf(this.selected_rth_doc_no) };

            Cursor cursor = this.tranDB.rawQuery("select * from t_return_header where rth_doc_no = ? ", doc_no_args);

            // Only the first header row with this doc number is shown. When none matches, the
            // payment, item and button logic inside this block is skipped.
            if ( (cursor!=null) && (cursor.moveToFirst()) ) {
                this.selected_rth_id = cursor.getString(cursor.getColumnIndex("rth_id"));

                this.frth_doc_no.setText(cursor.getString(cursor.getColumnIndex("rth_doc_no")));
                this.frth_cus_code.setText(cursor.getString(cursor.getColumnIndex("rth_customer_code")));
                this.frth_cus_name.setText(cursor.getString(cursor.getColumnIndex("rth_customer_name")));
                this.frth_cus_address_billing.setText(cursor.getString(cursor.getColumnIndex("rth_customer_address_billing")));
                this.frth_cus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("rth_customer_address_delivery")));
                this.frth_status.setText(cursor.getString(cursor.getColumnIndex("rth_status")));

                this.frth_date.setText(cursor.getString(cursor.getColumnIndex("rth_date")));

                // Every money field is shown with two decimals using the default locale, for
                // example a stored 5.5 is displayed as "5.50".
                this.frth_discount.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_discount_total")) )  );

                this.frth_before_gst.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_total_before_gst")) )  );

                this.frth_gst.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_gst_amount")) ) );
                this.frth_total.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_total_amount")) ) );
                this.frth_rounding.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_rounding_amount")) ) );
                this.frth_total_rounded.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_total_amount_rounded")) ) );

                this.frth_payment.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_payment_amount")) ) );
                this.frth_change.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("rth_change_amount")) ) );

                //************** Start : Get All Payment **************
                String payment_mode_text = "";
                // Each payment row is reduced to its net amount, amount minus change. For example,
                // 50.00 paid with 7.30 change shows 42.70. Rows come from the invoice payment
                // table keyed by the same doc number as the return.
                Cursor c_payment_mode = this.tranDB.rawQuery("" +
                        "SELECT ivp_payment_code , " +
                        "       ivp_amount - ivp_change as total " +
                        "       FROM t_invoice_payment " +
                        "       where ivp_doc_no  = ? " +
                        " ", doc_no_args);

                if ( (c_payment_mode!=null) && (c_payment_mode.getCount()>0) ) {
                    c_payment_mode.moveToFirst();
                    if(c_payment_mode != null)  {
                        do {
                            // Builds one line per payment in the form "(code) 42.70", and each
                            // line ends with a newline so the TextView lists them vertically.
                            payment_mode_text = payment_mode_text+"("+c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) +") ";
                            payment_mode_text = payment_mode_text +String.format("%.2f",c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")) );

                            payment_mode_text = payment_mode_text+"\n";

                        } while(c_payment_mode.moveToNext());
                    }
                }
                c_payment_mode.close();

                this.frth_payment_mode.setText(payment_mode_text);
                //************** End : Get All Payment **************

                //************** Start : Get All Items **************
                ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();

                final Cursor c = this.tranDB.rawQuery("" +
                        "SELECT * FROM t_return_item " +
                        "   where rti_doc_no = ? " +
                        " ", doc_no_args);

                // Each map uses keys that match the adapter's from-array below, so each value
                // lands in the same-position view id of row_invoice_item.
                if ( (c!=null) && (c.getCount()>0) ) {
                    c.moveToFirst();
                    if(c != null)  {
                        do {
                            String rti_id = c.getString(c.getColumnIndex("rti_id"));
                            String rti_name = c.getString(c.getColumnIndex("rti_product_name"));
                            String rti_code = c.getString(c.getColumnIndex("rti_product_code"));
                            String rti_barcode = c.getString(c.getColumnIndex("rti_product_barcode"));
                            String rti_quantity = c.getString(c.getColumnIndex("rti_quantity"));
                            String rti_uom = c.getString(c.getColumnIndex("rti_uom"));
                            String rti_amount = c.getString(c.getColumnIndex("rti_total_amount"));

                            map = new HashMap<String, String>();
                            map.put("id", rti_id);
                            map.put("code", rti_code);
                            map.put("name", rti_name);
                            map.put("barcode", rti_barcode);
                            // Quantity and unit of measure are joined with one space, for example
                            // "2" and a stored uom give "2 uom".
                            map.put("quantity", rti_quantity +" "+rti_uom);
                            // The total is stored as text and parsed here. A null value makes
                            // Float.valueOf throw NullPointerException, and non-numeric text
                            // throws NumberFormatException.
                            map.put("amount", String.format("%.2f",Float.valueOf(rti_amount)) );

                            mylist.add(map);

                        } while(c.moveToNext());
                    }
                }
                c.close();

                SimpleAdapter productListAdapter= new SimpleAdapter(this,
                        mylist, R.layout.row_invoice_item,
                        new String[] {"id", "code", "name", "amount", "quantity", "barcode"},
                        new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_barcode });

                itemList.setAdapter(productListAdapter);
                //************** End : Get All Items **************

                if(cursor.getString(cursor.getColumnIndex("rth_status")).equals("REJECTED") ) {
                    // A document already marked REJECTED loses its reject button, so the only way
                    // to reach reject_document is from a non-rejected document.
                    button_delete.setVisibility(View.GONE);
                }
            }
            cursor.close();
        }

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirm dialog only chooses a path; nothing is written until reject_document
                // runs.
                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(transaction_detail_return.this)
                        //set message and title
                        .setTitle("Reject Document")
                        .setMessage("Do you want to Reject this document?")

                        .setPositiveButton("Reject", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // With no special password configured the document is rejected at
                                // once; otherwise access_special_module asks for it and rejects
                                // only on an exact match.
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
                // getButton returns the buttons only after show(), which is why the colours are
                // set after the dialog is displayed.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
        });

        button_resync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four tables keyed by this doc number get their sync column set to empty, the
                // same value reject_document writes to rth_sync. Addon rows are cleared here even
                // though this screen never reads them.
                Object[] doc_no_args = new Object[] { String.valueOf(selected_rth_doc_no) };
                tranDB.execSQL("update   t_return_header  set rth_sync = ''  where rth_doc_no = ?  ;", doc_no_args);
                tranDB.execSQL("update   t_return_item  set rti_sync = ''  where rti_doc_no = ?  ;", doc_no_args);
                tranDB.execSQL("update   t_return_item_addon  set rtd_sync = ''  where rtd_doc_no = ?  ;", doc_no_args);
                tranDB.execSQL("update   t_invoice_payment  set ivp_sync = ''  where ivp_doc_no = ?  ;", doc_no_args);

                Toast toast = Toast.makeText(getApplicationContext(), "Transaction marked for PServer Sync.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        });

        button_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //STANDARD
                if (device_type.equals("STANDARD")) {
                    // Printing runs on a background thread and uses the print_return object made
                    // at the end of onCreate, passing 1 and "NO" as they stand.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            MyPrintReturn.print(selected_rth_doc_no, 1, "NO");
                        }
                    });
                }

                //DORVINIX OR SZICOD
                if (device_type.equals("DORVINIX") || device_type.equals("SZICOD")) {
                    // DORVINIX and SZICOD devices keep no connection open. Each tap builds a new
                    // printer object, prints on the UI thread and closes it.
                    try {
                        MyPrintReturn_AIO = new print_return_aio(getApplicationContext());

                        try {
                            MyPrintReturn_AIO.print(String.valueOf(selected_rth_doc_no),  1, "NO");
                        } finally {
                            // close runs in the finally block even when print throws. An
                            // IOException from the constructor, print or close is only logged, and
                            // the screen stays as it is.
                            MyPrintReturn_AIO.close();
                        }
                    }
                    catch (IOException e) { e.printStackTrace(); }
                }
            }
        });

        // MyPrintReturn is assigned here, after the print listener is set, but the listener only
        // reads it when tapped. openBT runs off the UI thread so the screen is not held up while
        // the connection opens.
        if (device_type.equals("STANDARD")) {
            MyPrintReturn = new print_return(getApplicationContext());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyPrintReturn.openBT();
                    }
                    catch (IOException e) { e.printStackTrace(); }
                }
            });
        }
    }

    /**
     * One statement sets status REJECTED and blanks rth_sync. The activity then starts a fresh
     * copy of itself with the same doc number and finishes, so the screen reloads from the
     * database and the reject button is hidden.
     */
    public void reject_document() {
        tranDB.execSQL("update   t_return_header  set rth_status = 'REJECTED' ,      rth_sync = ''  where rth_doc_no = ?  ;",
                new Object[] { String.valueOf(selected_rth_doc_no) });

        // Reopen this screen to show the updated status
        Intent act_open_refresh = new Intent(transaction_detail_return.this, transaction_detail_return.class);
        act_open_refresh.putExtra("rth_doc_no",  selected_rth_doc_no);
        startActivity(act_open_refresh);
        this.finish();
    }

    /**
     * Builds the password prompt from prompt_special_password and shows it as the dialog's view.
     */
    public void access_special_module() {
        View promptPassword = LayoutInflater.from(this).inflate(R.layout.prompt_special_password, null);

        AlertDialog myAdminDialogBox = new AlertDialog.Builder(transaction_detail_return.this)
                //set message and title
                .setTitle("Reject Document")
                .setMessage("Enter Special Password to Proceed")

                .setView(promptPassword)

                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Dialog dlg = (Dialog) arg0;
                        // The EditText lives in the inflated prompt view set on the dialog, so it
                        // is looked up through the dialog passed to the callback.
                        EditText etxtName = (EditText) dlg.findViewById(R.id.special_password);
                        // Both buttons of an AlertDialog.Builder dialog close it on tap, so an
                        // empty or wrong password ends the prompt without rejecting and without a
                        // message.
                        if ( etxtName.getText().toString().length() > 0) {
                            String input_pwd = etxtName.getText().toString();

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

        myAdminDialogBox.show();
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    /**
     * Closes the STANDARD printer link before finishing. onDestroy calls closeBT again, and any
     * exception from that second call is ignored.
     */
    public void onBackPressed() {
        //STANDARD
        if (device_type.equals("STANDARD")) {
            try { MyPrintReturn.closeBT(); }
            catch (IOException e) { e.printStackTrace(); }
        }

        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //STANDARD
        if (device_type.equals("STANDARD")) {
            // Catches every Exception, not only IOException, so a failed close cannot stop the
            // database close below.
            try { MyPrintReturn.closeBT(); } catch (Exception e) { }
        }
        // Databases close last. Listeners that use tranDB must not run after this point.
        posDB.close();
        tranDB.close();
    }

    /**
     * Formats with pattern "#.##", which uses DecimalFormat's default HALF_EVEN rounding, then
     * parses the text back. For example, 3.14159 becomes "3.14" and then 3.14, and 2.0 becomes "2"
     * and then 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    // Select the spinner item that equals the given value
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        // The first item equal to value is selected and the method returns. If nothing matches,
        // the current selection stays. Items are compared with equals, so String entries only
        // match a String value.
        for (int position = 0; position < adapter.getCount(); position++)
        {
            if(adapter.getItem(position).equals(value))
            {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
