/*
 * Shows the stock movement history of one product between two dates and can print it. onCreate
 * reads orientation, password and device type from t_setting in pcart_db, loads the product named
 * by the ProductID extra from t_product, sets the range to the first of the current month through
 * today, and fills the list from t_stock_transaction in pcart_transaction_db. Each date picker
 * changes one end of the range and reloads the list through display_transaction. The print button
 * sends the product id and current range to the printer class matching the device type; a STANDARD
 * printer is opened in the background at start and closed on back or destroy.
 */
package my.com.jallevo.pcartv2;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class stock_transaction_detail extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy; tranDB holds the stock movements, posDB the
     * settings and products.
     */
    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;

    ListView itemList;

    TextView fpdt_code;
    TextView fpdt_name;

    TextView textview_selected_date_start;
    TextView textview_selected_date_end;

    /**
     * Read from t_setting; only "STANDARD" and "DORVINIX" make the print button do anything, and
     * any other value leaves it without effect.
     */
    String device_type = "";

    /**
     * Kept as yyyy-MM-dd with zero-padded month and day, so the SQL string comparison against
     * tra_date orders them as dates.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    print_stock_transaction_aio MyPrintStockTransaction_AIO;
    /**
     * Created in onCreate only when device_type is STANDARD, so it stays null for every other
     * device type.
     */
    print_stock_transaction MyPrintStockTransaction;

    String selected_pdt_id="";

    String set_special_password = "";

    // date search variable
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Picker state for the end date; mon2 is zero-based like Calendar.MONTH, so the date strings
     * add 1 to it.
     */
    private int yr2;
    private int mon2;
    private int dy2;

    String this_time_stamp="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stock_transaction_detail);
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting;
        // Only the first t_setting row is read.
        cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
                set_special_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_special_password"));
                device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
                // An orientation value other than PORTRAIT or LANDSCAPE leaves the requested
                // orientation unchanged.
                if(set_orientation.equals("PORTRAIT")){ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
                if(set_orientation.equals("LANDSCAPE")){ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
            }
        }
        cursor_setting.close();

        itemList = (ListView)findViewById(R.id.itemList);
        fpdt_code = (TextView) findViewById(R.id.txt_product_code);
        fpdt_name = (TextView) findViewById(R.id.txt_product_name);
        textview_selected_date_start = (TextView) findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) findViewById(R.id.txt_selected_date_end);

        ImageButton button_print = (ImageButton) findViewById(R.id.btn_transaction_print);
        ImageButton btn_choose_date_start = (ImageButton) findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the stored start fields, so the picker shows the current start of the
                // range.
                new DatePickerDialog(stock_transaction_detail.this, R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(stock_transaction_detail.this, R.style.datepicker, dateListener2, yr2, mon2, dy2).show();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            selected_pdt_id = extras.getString("ProductID");
            Log.d("Got Doc No: "," "+selected_pdt_id);

            Cursor cursor;
            cursor = posDB.rawQuery("select * from t_product where pdt_id = '"+selected_pdt_id+"' ", null);
            if(cursor!=null)
            {
                if(cursor.moveToFirst()){

                    fpdt_code.setText(cursor.getString(cursor.getColumnIndex("pdt_code")));
                    fpdt_name.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));

                    // The range fields are set only when the product row is found.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = 1;

                    yr2 = c.get(Calendar.YEAR);
                    mon2 = c.get(Calendar.MONTH);
                    dy2 = c.get(Calendar.DAY_OF_MONTH);

                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar months count from 0, hence mon+1. For example, month index 2 with
                    // dy 1 gives "03" and "01", so the start string ends in -03-01, and the end
                    // string uses today's day the same way.
                    report_selected_date_start = yr + "-" + String.format("%02d", mon+1) + "-" +  String.format("%02d", dy   );
                    report_selected_date_end   = yr2 + "-" + String.format("%02d", mon2+1) + "-" +  String.format("%02d", dy2   );

                    // First load of the list; if the product row is missing, nothing is listed
                    // until a date is picked.
                    display_transaction(report_selected_date_start, report_selected_date_end);

                }
            }
            cursor.close();

        }

        // STANDARD prints on a background thread, using the instance created below. DORVINIX
        // creates, prints and closes its printer on each click, on the UI thread.
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Two separate checks; with any other device type a click does nothing.
                if (device_type.equals("STANDARD")) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread so a slow Bluetooth write does not block the
                            // screen; it uses the range as it stands at click time.
                            MyPrintStockTransaction.print(selected_pdt_id, report_selected_date_start, report_selected_date_end);
                        }
                    });
                }
                if (device_type.equals("DORVINIX")) {
                    try {
                        // The finally block closes the printer even when print throws; an
                        // IOException from creation, printing or closing is only logged.
                        MyPrintStockTransaction_AIO = new print_stock_transaction_aio(getApplicationContext());
                        try {
                            MyPrintStockTransaction_AIO.print(selected_pdt_id, report_selected_date_start, report_selected_date_end);
                        } finally {
                            MyPrintStockTransaction_AIO.close();
                        }
                    } catch (IOException e) { e.printStackTrace(); }
                }
            }
        });

        // Clicks are delivered only after onCreate returns, so the STANDARD branch of the print
        // listener finds this instance already set.
        if (device_type.equals("STANDARD")) {
            MyPrintStockTransaction = new print_stock_transaction(getApplicationContext());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opening the Bluetooth connection can block, so it runs on a background
                        // thread; a failure is only logged, and later prints still use the same
                        // instance.
                        MyPrintStockTransaction.openBT();
                    } catch (IOException e) {e.printStackTrace();  }
                }
            });
        }
    }

    // Date Picker Code From Here
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // Stores the picked date so the next picker opens on it, rebuilds the start string and
            // reloads with the current end.
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date_start = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy)  ;
            display_transaction(report_selected_date_start, report_selected_date_end);
        }
    };

    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // Same as the start listener, but for the end of the range. The two ends are not
            // checked against each other, so a start after the end lists no rows.
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end = yr2 + "-" + String.format("%02d",mon2+1) + "-" + String.format("%02d",dy2)   ;
            display_transaction(report_selected_date_start, report_selected_date_end);
        }
    };

    /**
     * The labels show the fields while the query uses the arguments; every caller here passes the
     * fields, so both agree. Rows come in created_date order, and each becomes a map whose seven
     * keys pair by position with the seven view ids of row_stock_transaction_item.
     */
    public void display_transaction(String start_date, String end_date) {

        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c = tranDB.rawQuery("SELECT * FROM t_stock_transaction  where tra_product_id = '"+selected_pdt_id+"'  and tra_date >= '"+start_date+"'  and tra_date <= '"+end_date+"'  order by created_date  ", null);

        // With no rows the adapter gets an empty list, which clears any earlier results.
        if (c != null && c.getCount()>0)
        {
            c.moveToFirst();
            if (c!=null) {
                do
                {
                    map = new HashMap<String, String>();
                    map.put("id", c.getString(c.getColumnIndex("tra_id")));
                    map.put("date", c.getString(c.getColumnIndex("created_date")));
                    map.put("desc", c.getString(c.getColumnIndex("tra_description")));
                    map.put("before", c.getString(c.getColumnIndex("tra_balance_before")));
                    map.put("plus", c.getString(c.getColumnIndex("tra_quantity_plus")));
                    map.put("minus", c.getString(c.getColumnIndex("tra_quantity_minus")));
                    map.put("after", c.getString(c.getColumnIndex("tra_balance_after")));
                    mylist.add(map);
                }
                while (c.moveToNext());
            }
        }
        c.close();
        SimpleAdapter productListAdapter =
                new SimpleAdapter(
                        this,
                        mylist,
                        R.layout.row_stock_transaction_item,
                        new String[] { "id", "date", "desc", "before","plus","minus","after" },
                        new int[] { R.id.list_tran_id, R.id.list_date, R.id.list_desc, R.id.list_balance_before,R.id.list_plus,R.id.list_minus,R.id.list_balance_after}
                );
        itemList.setAdapter(productListAdapter);
    }

    @Override
    public void onBackPressed() {
        // closeBT runs here and again in onDestroy, so a back press on a STANDARD device calls it
        // twice.
        if (device_type.equals("STANDARD")) {
            try { MyPrintStockTransaction.closeBT(); } catch (IOException e) { e.printStackTrace(); }
        }
        finish();
    }

@Override
    protected void onDestroy() {
        super.onDestroy();
        if (device_type.equals("STANDARD")) {
            try { MyPrintStockTransaction.closeBT(); } catch (IOException e) { e.printStackTrace(); }
        }
        // These closes match the two opens in onCreate.
        posDB.close();
        tranDB.close();
    }

    /**
     * Formats to at most two decimals and parses the text back. For example, 3.14159 becomes
     * "3.14" and then 3.14, while 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter position whose item equals value; with no match the selection is
     * left as it was. The spinner's adapter must be an ArrayAdapter or the cast fails.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) { spnr.setSelection(position); return; }
        }
    }

}
