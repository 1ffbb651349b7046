/*
 * Shows the saved end-of-day closing record for one batch and lets the user reprint it. onCreate
 * reads the first settings row from pcart_db to pick the screen orientation and the printer type,
 * then loads the t_closing row matching the "batch_no" extra from pcart_transaction_db into the
 * text views. For a STANDARD device it builds a print_closing helper and opens its Bluetooth link
 * on a background thread; a print click on that device then prints through the same helper, also
 * in the background. A DORVINIX device instead builds, uses and closes a print_closing_aio helper
 * inside each click. Back press and onDestroy both close the Bluetooth link, and onDestroy also
 * closes both databases.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;

public class closing_transaction_detail extends AppCompatActivity {
    /**
     * posDB supplies the t_setting row and tranDB supplies the t_closing row; both are opened in
     * onCreate and closed in onDestroy.
     */
    SQLiteDatabase posDB, tranDB;
    /**
     * Built only when device_type is "STANDARD", and only the STANDARD branches call it.
     */
    print_closing MyPrintClosing;
    print_closing_aio MyPrintClosing_AIO;
    /**
     * Each view shows one column of the closing row; the coin and note fields show amounts with
     * two decimals.
     */
    TextView fcls_batch_no, fcls_created_date, fcls_initial_cash, fcls_money_cents_1,  fcls_money_cents_5, fcls_money_cents_10, fcls_money_cents_20, fcls_money_cents_50 , fcls_money_notes_1, fcls_money_notes_5, fcls_money_notes_10, fcls_money_notes_20, fcls_money_notes_50, fcls_money_notes_100 , fcls_closing_cash, fcls_total_sales, fcls_total_sales_cash, fcls_total_sales_non_cash, fcls_total_collection, fcls_total_different;
    ListView itemList;
    String this_time_stamp = "";
    /**
     * Filled from the "batch_no" extra and from the matching row's cls_id; both stay empty when no
     * extra arrives or no row matches.
     */
    String selected_cls_id = "", selected_batch_no = "";
    String set_special_password = "", set_sales_doc_prefix = "", set_return_doc_prefix = "";
    /**
     * device_type picks the print path in the click listener, the Bluetooth setup and the two
     * close paths, so it must be read before any of them run.
     */
    String device_type = "", set_gst, set_gst_computation;
    float set_gst_percentage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.closing_transaction_detail);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        //get settings and current orientation
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first row of t_setting is read; if the table is empty every setting keeps its
        // default and no print branch runs.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
            set_sales_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_sales_doc_prefix"));
            set_return_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_return_doc_prefix"));
            device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = 0 + cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
            // Only the exact values "PORTRAIT" and "LANDSCAPE" change the orientation; any other
            // value leaves the activity's default.
            if(set_orientation.equals("PORTRAIT")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
            if(set_orientation.equals("LANDSCAPE")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
        }
        cursor_setting.close();

        //get UI id
        itemList = (ListView) findViewById(R.id.itemList);
        fcls_batch_no = (TextView) findViewById(R.id.txt_batch_no);
        fcls_created_date = (TextView) findViewById(R.id.txt_created_date);
        fcls_initial_cash = (TextView) findViewById(R.id.txt_initial_cash);
        fcls_money_cents_1 = (TextView) findViewById(R.id.txt_cents_1);
        fcls_money_cents_5 = (TextView) findViewById(R.id.txt_cents_5);
        fcls_money_cents_10 = (TextView) findViewById(R.id.txt_cents_10);
        fcls_money_cents_20 = (TextView) findViewById(R.id.txt_cents_20);
        fcls_money_cents_50 = (TextView) findViewById(R.id.txt_cents_50);
        fcls_money_notes_1 = (TextView) findViewById(R.id.txt_notes_1);
        fcls_money_notes_5 = (TextView) findViewById(R.id.txt_notes_5);
        fcls_money_notes_10 = (TextView) findViewById(R.id.txt_notes_10);
        fcls_money_notes_20 = (TextView) findViewById(R.id.txt_notes_20);
        fcls_money_notes_50 = (TextView) findViewById(R.id.txt_notes_50);
        fcls_money_notes_100 = (TextView) findViewById(R.id.txt_notes_100);
        fcls_closing_cash = (TextView) findViewById(R.id.txt_closing_cash);
        fcls_total_sales = (TextView) findViewById(R.id.txt_sales);
        fcls_total_sales_cash = (TextView) findViewById(R.id.txt_sales_cash);
        fcls_total_sales_non_cash = (TextView) findViewById(R.id.txt_sales_non_cash);
        fcls_total_different = (TextView) findViewById(R.id.txt_different);
        ImageButton button_print = (ImageButton) findViewById(R.id.btn_transaction_print);

        //get intent from previous activity
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is queried and the views keep their layout text, while printing
        // still uses the empty batch number.
        if (extras != null) {
            selected_batch_no = extras.getString("batch_no");
            Log.d("Got Doc No: ", " " + selected_batch_no);

            //get data
            Cursor cursor = tranDB.rawQuery("select * from t_closing where cls_batch = ? ", new String[]{String.valueOf(selected_batch_no)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_cls_id = cursor.getString(cursor.getColumnIndex("cls_id"));
                // UI
                fcls_created_date = (TextView) findViewById(R.id.txt_created_date);
                fcls_initial_cash = (TextView) findViewById(R.id.txt_initial_cash);
                fcls_money_cents_1 = (TextView) findViewById(R.id.txt_cents_1);
                fcls_money_cents_5 = (TextView) findViewById(R.id.txt_cents_5);
                fcls_money_cents_10 = (TextView) findViewById(R.id.txt_cents_10);
                fcls_money_cents_20 = (TextView) findViewById(R.id.txt_cents_20);
                fcls_money_cents_50 = (TextView) findViewById(R.id.txt_cents_50);
                fcls_money_notes_1 = (TextView) findViewById(R.id.txt_notes_1);
                fcls_money_notes_5 = (TextView) findViewById(R.id.txt_notes_5);
                fcls_money_notes_10 = (TextView) findViewById(R.id.txt_notes_10);
                fcls_money_notes_20 = (TextView) findViewById(R.id.txt_notes_20);
                fcls_money_notes_50 = (TextView) findViewById(R.id.txt_notes_50);
                fcls_money_notes_100 = (TextView) findViewById(R.id.txt_notes_100);
                fcls_closing_cash = (TextView) findViewById(R.id.txt_closing_cash);
                fcls_total_sales = (TextView) findViewById(R.id.txt_sales);
                fcls_total_different = (TextView) findViewById(R.id.txt_different);
                fcls_total_sales_cash = (TextView) findViewById(R.id.txt_sales_cash);
                fcls_total_sales_non_cash = (TextView) findViewById(R.id.txt_sales_non_cash);

                // Insert value
                fcls_batch_no.setText(selected_batch_no);
                fcls_created_date.setText(cursor.getString(cursor.getColumnIndex("created_date")));
                // "%.2f" rounds to two places using the default locale, so a stored 12.5 shows as
                // "12.50".
                fcls_money_cents_1.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_cents_1"))));
                fcls_money_cents_5.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_cents_5"))));
                fcls_money_cents_10.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_cents_10"))));
                fcls_money_cents_20.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_cents_20"))));
                fcls_money_cents_50.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_cents_50"))));
                fcls_money_notes_1.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_notes_1"))));
                fcls_money_notes_5.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_notes_5"))));
                fcls_money_notes_10.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_notes_10"))));
                fcls_money_notes_20.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_notes_20"))));
                fcls_money_notes_50.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_notes_50"))));
                fcls_money_notes_100.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_money_notes_100"))));
                // The initial cash is shown exactly as stored, without the two-decimal formatting
                // of the other amounts.
                fcls_initial_cash.setText(cursor.getString(cursor.getColumnIndex("cls_initial_cash")));
                fcls_closing_cash.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_closing_cash"))));
                fcls_total_sales.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_total_sales"))));
                fcls_total_sales_cash.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_total_sales_cash"))));
                fcls_total_sales_non_cash.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_total_sales_non_cash"))));
                fcls_total_different.setText(String.format("%.2f",cursor.getFloat(cursor.getColumnIndex("cls_total_different"))));
            }
            cursor.close();
        }

        // listener for clicking button
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Printing runs off the UI thread and relies on the connection that openBT opened
                // during setup.
                if (device_type.equals("STANDARD")) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            //print
                            MyPrintClosing.print(selected_batch_no);
                        }
                    });
                }
                // Each click makes a new print_closing_aio, and the finally block closes it even
                // when print throws.
                if (device_type.equals("DORVINIX")) {
                    try {
                        MyPrintClosing_AIO = new print_closing_aio(getApplicationContext());
                        try {
                            MyPrintClosing_AIO.print(String.valueOf(selected_batch_no));
                        } finally {
                            MyPrintClosing_AIO.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // An IOException from creating, printing or closing is only logged, so the
                        // screen stays open.
                        e.printStackTrace();
                    }
                }
            }
        });

        // bluetooth init
        if (device_type.equals("STANDARD")) {
            // The helper is created here, after the listener is attached; clicks reach it through
            // the MyPrintClosing field.
            MyPrintClosing = new print_closing(getApplicationContext());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // openBT runs in the background so connecting does not block the UI; a
                        // failure is only logged.
                        MyPrintClosing.openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (device_type.equals("STANDARD")) {
            // Any close error is swallowed so that finish always runs.
            try {MyPrintClosing.closeBT();} catch (Exception e) {}
        }
        finish();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // isOpen guards keep the databases from being closed twice.
        if (posDB.isOpen()) {posDB.close();}
        if (tranDB.isOpen()) {tranDB.close();}
        if (device_type.equals("STANDARD")) {
            // The link may already be closed by onBackPressed; any exception from this second
            // close is ignored.
            try {MyPrintClosing.closeBT();} catch (Exception e) {}
        }
    }

    // round 2 decimal
    double roundTwoDecimals(double d) {
        // "#.##" keeps at most two fraction digits and drops trailing zeros, so 3.14159 becomes
        // "3.14" and then 3.14, and 2.0 becomes "2" and then 2.0.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    //spinner select value
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        // Scans the adapter from position 0 and selects the first item equal to value; if none
        // matches, the selection is left unchanged.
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
}
