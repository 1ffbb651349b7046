/*
 * Shows one collection document, chosen by the "coh_doc_no" intent extra, with its header from
 * t_collection_header and its payment lines from t_collection_item in the transaction database.
 * The screen offers three actions: reject, resync and print. Reject passes through a confirmation
 * dialog and, when a special password is configured, a password prompt before reject_document
 * runs. That method marks the header REJECTED, reverses each line's amount on the paid invoice in
 * both the transaction and archive databases, then relaunches the screen to reload it. On STANDARD
 * devices the printer connection is opened in the background in onCreate and closed on back or
 * destroy.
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
 * Holds three database handles and the settings read in onCreate, which the button handlers and
 * reject_document use until onDestroy closes them.
 */
public class transaction_detail_collection extends AppCompatActivity {

    /**
     * Settings database; only t_setting is read from it here.
     */
    SQLiteDatabase posDB;
    /**
     * Transaction database holding collection headers, collection items and invoice headers; every
     * read and write of document data goes through it.
     */
    SQLiteDatabase tranDB;
    /**
     * Archive database; reject_document applies the same invoice adjustment here as in tranDB so
     * both copies of an invoice stay in step.
     */
    SQLiteDatabase archiveDB;

    ListView itemList;

    TextView fcoh_id;
    TextView fcoh_doc_no;
    TextView fcoh_cus_code;
    TextView fcoh_cus_name;
    TextView fcoh_cus_address_billing;
    TextView fcoh_cus_address_delivery;
    TextView fcoh_total;
    TextView fcoh_payment;
    TextView fcoh_change;
    TextView fcoh_date;
    TextView fcoh_payment_mode;
    TextView fcoh_gst;
    TextView fcoh_total_rounded;
    TextView fcoh_status;
    TextView fcoh_rounding;
    TextView fcoh_discount;
    TextView fcoh_before_gst;

    /**
     * Both selected_* values stay "" when the activity starts without extras or the document is
     * not found. The doc number drives resync and reject; coh_id is only passed to the printer.
     */
    String
            set_special_password = "",
            this_time_stamp = "",
            device_type = "",
            selected_coh_id ="",
            selected_coh_doc_no = "",
            set_gst,
            set_gst_computation;

    /**
     * Loaded from settings but not read anywhere else in this class.
     */
    float
            set_gst_percentage = 0.0f;

    private int yr, mon, dy, hr, min, sec;

    // Printing
    print_collection_receipt MyPrintCollectionReceipt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail_collection);

        // Each name opens the app-private database, creating an empty file if none exists yet.
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB = openOrCreateDatabase("pcart_archive_db", Context.MODE_PRIVATE, null);

        // Load settings
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row counts. With no row, device_type stays "", so printing is
        // skipped, and the special password stays "", so reject needs no password.
        if (cursor_setting != null  && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
            device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = 0f + cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));

            // Any orientation value other than PORTRAIT or LANDSCAPE leaves the system default in
            // place.
            if(set_orientation.equals("PORTRAIT")){ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            if(set_orientation.equals("LANDSCAPE")){ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
        }
        cursor_setting.close();


        itemList = (ListView) findViewById(R.id.itemList);

        fcoh_doc_no = (TextView) findViewById(R.id.txt_coh_doc_no);
        fcoh_cus_code = (TextView) findViewById(R.id.txt_coh_customer_code);
        fcoh_cus_name = (TextView) findViewById(R.id.txt_coh_customer_name);
        fcoh_cus_address_billing = (TextView) findViewById(R.id.txt_coh_customer_billing_address);
        fcoh_cus_address_delivery = (TextView) findViewById(R.id.txt_coh_customer_delivery_address);
        fcoh_status = (TextView) findViewById(R.id.txt_coh_status);
        fcoh_date = (TextView) findViewById(R.id.txt_coh_date);
        fcoh_total = (TextView) findViewById(R.id.txt_coh_total);
        fcoh_rounding = (TextView) findViewById(R.id.txt_coh_rounding);
        fcoh_total_rounded = (TextView) findViewById(R.id.txt_coh_total_rounded);
        fcoh_payment_mode = (TextView) findViewById(R.id.txt_coh_payment_mode);


        final ImageButton button_delete = (ImageButton) findViewById(R.id.btn_transaction_delete);
        ImageButton button_print = (ImageButton) findViewById(R.id.btn_transaction_print);
        ImageButton button_resync = (ImageButton) findViewById(R.id.btn_resync);

        // The extras carry the document number of the collection to show.
        final Bundle extras = getIntent().getExtras();


        if(extras !=null)
        {

            selected_coh_doc_no = extras.getString("coh_doc_no");

            Log.d("Got Doc No: ", " "  + selected_coh_doc_no);

            // The number is bound as a query argument, and only the first matching header row is
            // shown.
            Cursor cursor = tranDB.rawQuery("select * from t_collection_header where coh_doc_no = ? ", new String[] { String.valueOf(selected_coh_doc_no) });
            if (cursor != null && cursor.moveToFirst())
            {
                // The header's id, not its doc number, is what the print call later receives.
                selected_coh_id = cursor.getString(cursor.getColumnIndex("coh_id"));

                fcoh_doc_no.setText(cursor.getString(cursor.getColumnIndex("coh_doc_no")));
                fcoh_cus_code.setText(cursor.getString(cursor.getColumnIndex("coh_customer_code")));
                fcoh_cus_name.setText(cursor.getString(cursor.getColumnIndex("coh_customer_name")));
                fcoh_cus_address_billing.setText(cursor.getString(cursor.getColumnIndex("coh_customer_address_billing")));
                fcoh_cus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("coh_customer_address_delivery")));
                fcoh_status.setText(cursor.getString(cursor.getColumnIndex("coh_status")));
                fcoh_date.setText(cursor.getString(cursor.getColumnIndex("coh_date")));
                // Amounts get two decimals, so a stored 12.5 shows as "12.50"; String.format uses
                // the device's default locale for the decimal mark.
                fcoh_total.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("coh_total_amount"))));
                fcoh_rounding.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("coh_rounding_amount"))));
                fcoh_total_rounded.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("coh_total_amount_rounded"))));
                fcoh_payment_mode.setText(cursor.getString(cursor.getColumnIndex("coh_payment_mode")));




                /// Get collection items
                ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();
                // Items are matched to the header by document number (coi_doc_no), not by coh_id.
                Cursor c = tranDB.rawQuery("SELECT * FROM t_collection_item    where coi_doc_no = ?  " , new String[] { String.valueOf(selected_coh_doc_no) });
                Log.d("CollectionDetail", "Here0");
                // The count check keeps moveToFirst off an empty result; a document without items
                // simply shows an empty list.
                if(c != null  && c.getCount()>0){
                    Log.d("CollectionDetail", "Here1");
                    c.moveToFirst();
                    if (c != null) {
                        do {
                            Log.d("CollectionDetail", "Here2:" + c.getString(c.getColumnIndex("coi_id")));
                            // A fresh map per row is required, because reusing one map would make
                            // every list entry show the last row's values.
                            map = new HashMap<String, String>();
                            map.put("id", c.getString(c.getColumnIndex("coi_id")));
                            map.put("doc_no", c.getString(c.getColumnIndex("coi_pay_doc_no")));
                            map.put("doc_amount", c.getString(c.getColumnIndex("coi_pay_doc_amount")));
                            mylist.add(map);
                        } while (c.moveToNext());
                    }

                }
                c.close();



                // The key array and the view-id array pair up by position: "id" goes to list_id,
                // "doc_no" to list_doc_no, and "doc_amount" to list_amount.
                SimpleAdapter productListAdapter =
                        new SimpleAdapter(this, mylist, R.layout.row_collection_item,
                                new String[] {"id", "doc_no", "doc_amount"},
                                new int[] {R.id.list_id,R.id.list_doc_no,R.id.list_amount });
                itemList.setAdapter(productListAdapter);




                // Hide the reject button if already rejected
                if(cursor.getString(cursor.getColumnIndex("coh_status")).equals("REJECTED")){  button_delete.setVisibility(View.GONE); }

            }
            cursor.close();

        }









        // REJECT THIS RECORD
        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // A first confirmation; nothing is written until the positive button is pressed.
                final AlertDialog delete_confirmation_DialogBox =
                        new AlertDialog.Builder(transaction_detail_collection.this)
                                .setTitle("Reject Document")
                                .setMessage("Do you want to Reject this document?")

                                .setPositiveButton("Reject", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // With no special password configured, rejection goes
                                        // straight through; otherwise access_special_module asks
                                        // for it first.
                                        if(set_special_password.equals("")) {
                                            reject_document();
                                        }
                                        else
                                        {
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
                // The dialog has to be shown before getButton, since AlertDialog creates its
                // buttons only on show.
                delete_confirmation_DialogBox.show();


                //Change the text color
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));



            }
        });


        button_resync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // RESET SYNC STATUS
                tranDB.execSQL("update   t_collection_header  set coh_sync = ''  where coh_doc_no = ?  ;", new Object[] { String.valueOf(selected_coh_doc_no) });
                tranDB.execSQL("update   t_collection_item  set coi_sync = ''  where coi_doc_no = ?  ;", new Object[] { String.valueOf(selected_coh_doc_no) });

                Toast toast = Toast.makeText(getApplicationContext(), "Transaction marked for PServer Sync.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        });




        // Print collection receipt
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // MyPrintCollectionReceipt is only created when the device type is STANDARD, so
                // this check keeps the print call from running on a missing printer object.
                if(device_type.equals("STANDARD")) {
                    AsyncTask.execute(new Runnable() {
                        public void run() {
                            // Printing runs on a background thread so the UI thread does not wait
                            // on the printer.
                            MyPrintCollectionReceipt.print(selected_coh_id, 1, "NO");
                        }
                    });
                }
            }
        });



        // Printing Function

        if(device_type.equals("STANDARD")) {
            // Built with the application context, so it does not hold a reference to this
            // activity.
            MyPrintCollectionReceipt = new print_collection_receipt(getApplicationContext());

            AsyncTask.execute(new Runnable() {
                public void run() {

                    try {
                        // If opening the connection fails, the stack trace is printed and nothing
                        // else happens; later print calls go through the same object.
                        MyPrintCollectionReceipt.openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });


        }
    }

    /**
     * Reverses a collection. The header becomes REJECTED with a blank sync flag, and each paid
     * invoice gets its paid amount reduced by what this collection applied to it.
     */
    public void reject_document(){



        // MARK AS REJECTED AND RESET SYNC STATUS
        tranDB.execSQL("update   t_collection_header  set coh_status = 'REJECTED' ,      coh_sync = ''  where coh_doc_no = ?  ;", new Object[] { String.valueOf(selected_coh_doc_no) });


        // Get Payment Item




        Cursor c_document = tranDB.rawQuery("SELECT * FROM t_collection_item    where coi_doc_no = ?  " , new String[] { String.valueOf(selected_coh_doc_no) });
        // If the collection has no items, only the header status changes.
        if(c_document != null  && c_document.getCount()>0){

            c_document.moveToFirst();

            if (c_document != null) {
                // For each item, coi_pay_doc_amount is subtracted from the invoice whose ivh_id
                // equals coi_pay_doc_id, with a null paid amount counted as 0. For example, paid
                // 150 minus an item of 50 leaves 100. ivh_partial_paid is set to YES whatever the
                // result.
                do {

                    //UPDATE MOBILE DOCUMENT
                    tranDB.execSQL("update  t_invoice_header   set    ivh_amount_paid = ifnull(ivh_amount_paid,0) - ?  ,   ivh_partial_paid = 'YES'      where ivh_id  = ?   ;",
                            new Object[] { String.valueOf(c_document.getString(c_document.getColumnIndex("coi_pay_doc_amount"))), String.valueOf(c_document.getString(c_document.getColumnIndex("coi_pay_doc_id"))) });

                    //UPDATE MOBILE DOCUMENT ARCHIVE
                    archiveDB.execSQL("update  t_invoice_header   set    ivh_amount_paid = ifnull(ivh_amount_paid,0) - ?  ,   ivh_partial_paid = 'YES'      where ivh_id  = ?   ;",
                            new Object[] { String.valueOf(c_document.getString(c_document.getColumnIndex("coi_pay_doc_amount"))), String.valueOf(c_document.getString(c_document.getColumnIndex("coi_pay_doc_id"))) });



                } while (c_document.moveToNext());
            }

        }
        c_document.close();





        // REFRESH ACTIVITY

        Intent act_open_refresh = new Intent(this, transaction_detail_collection.class);
        // Starting a new copy with the same doc number makes onCreate reload the updated status,
        // and that hides the reject button.
        act_open_refresh.putExtra("coh_doc_no", selected_coh_doc_no );
        startActivity(act_open_refresh);
        // finish removes the old copy, so the back stack holds only the refreshed screen.
        finish();



    }

    /**
     * Password gate in front of reject_document, used only when a special password is set.
     */
    public void access_special_module() {


        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated layout supplies the special_password field that the Confirm handler reads
        // back from the dialog.
        final View promptPassword = factory.inflate(R.layout.prompt_special_password, null);


        final AlertDialog myAdminDialogBox = new AlertDialog.Builder(this)

                .setTitle("Reject Document")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)

                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Dialog dlg = (Dialog) dialog;

                        // The field is looked up through the dialog passed to the handler, since
                        // the inflated view is part of that dialog.
                        final EditText etxtName = (EditText)dlg.findViewById(R.id.special_password);
                        // Empty input skips the check, and no rejection happens.
                        if (etxtName.getText().toString().length() > 0)
                        {


                            // A typed value is compared exactly, case-sensitive, against the
                            // stored password; reject_document runs only on a match.
                            String input_pwd = etxtName.getText().toString();

                            // Reject only if the special password matches
                            if (input_pwd.equals(set_special_password)) {

                                // Dismissed before reject_document so the dialog is gone before
                                // that method finishes this activity.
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


        //Change the text color
        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent));


    }

    @Override
    public void onBackPressed()
    {

        // On STANDARD devices the printer connection is closed before leaving; a close failure is
        // printed and leaving continues.
        if(device_type.equals("STANDARD")) {
            // Close the printer connection before leaving
            try {
                MyPrintCollectionReceipt.closeBT();
            } catch (IOException e) {
                e.printStackTrace(); }
        }

        finish();

    }

    @Override
    protected void onDestroy() {
        // closeBT runs again here for the case where the activity ends without the back button,
        // and any exception from it is swallowed.
        super.onDestroy();

        if(device_type.equals("STANDARD")) {
            try {
                MyPrintCollectionReceipt.closeBT();
            } catch (Exception e) {
            }

        }
        // Closing the databases here ends the handles the click handlers use, so they must not run
        // after this.
        posDB.close();
        tranDB.close();
        archiveDB.close();
    }

    /**
     * Formats to at most two decimals and parses the result back, so 3.14159 becomes "3.14" and
     * then 3.14; whole values keep no trailing zeros. Nothing in this class calls it.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter position whose item equals value and stops there; with no match,
     * the spinner's selection is left unchanged.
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
