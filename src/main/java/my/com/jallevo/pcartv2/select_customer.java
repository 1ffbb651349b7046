/*
 * Lets the user choose the customer for the current document, either by tapping a row in a list or
 * grid or by scanning a customer code, and records that choice. onCreate reads settings from
 * t_setting in the local pcart_db database, picks the list or grid layout, fills it through
 * display_customer, and makes the search box refill it each time the query changes. A tap or a
 * scan is checked against the customer's validity dates when that setting is YES. In SALES or
 * RETURN mode the pick is written into that mode's cart customer table; in the deposit modes the
 * customer code is returned to the caller as the activity result, and the activity then finishes.
 * The database handle opened in onCreate is shared by the listeners, scan_check_customer and
 * display_customer, and is closed in onDestroy.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Settings and the document mode live in fields that onCreate fills before the first list is
 * drawn. The click listener, the key handler and display_customer read them later, so they must be
 * set first.
 */
public class select_customer extends AppCompatActivity     {

    final Context context = this;  // Context
    /**
     * Opened in onCreate and closed in onDestroy; every query in this class goes through this one
     * handle.
     */
    SQLiteDatabase posDB; // Database
    /**
     * Only one of customerList and customerList_grid is assigned, chosen by
     * set_customer_picker_mode, and the other stays null. Code that touches either one tests the
     * picker mode first.
     */
    ListView customerList;
    GridView customerList_grid;
    /**
     * Text of the hidden list_cus_id view in the tapped row. The value "0" marks the Cash Sales
     * row that display_customer adds in SALES and RETURN modes.
     */
    String cus_id_selected;

    // Timestamp
    String this_time_stamp = "";
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    // setting variable
    String set_customer_validity_check = "";
    /**
     * Buffer of characters typed by a scanner or keyboard, built up in dispatchKeyEvent and
     * cleared on each Enter.
     */
    String barcode_scan = "";
    /**
     * "PORTRAIT" or "LANDSCAPE" locks the screen and sets the grid column count. Any other value
     * leaves both as the system and the layout decide.
     */
    String set_orientation = "";
    /**
     * "GRID" selects the grid layout and blanks the addresses in each cell; any other value,
     * including empty, gives the address list.
     */
    String set_customer_picker_mode = "";

    // Passover Variable
    String pass_over_document_mode = "SALES";

    /**
     * display_customer reads "ROUTE" and "SEARCHABLE"; any other value, such as the STANDARD
     * default, gives the plain active-customer query.
     */
    String set_customer_visibility = "";
    /**
     * Matched against cus_route_code in ROUTE mode, and in SEARCHABLE mode while the search word
     * is empty.
     */
    String set_default_route_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Open Database
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read. It has to come before setContentView because
        // the picker mode decides which layout is inflated.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {

            set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_customer_validity_check = cursor_setting.getString(cursor_setting.getColumnIndex("set_customer_validity_check"));
            set_customer_picker_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_customer_picker_mode"));
            // The orientation is requested before the content view is set, so the layout is built
            // in the locked orientation.
            if (set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            set_customer_visibility =  cursor_setting.getString(cursor_setting.getColumnIndex("set_customer_visibility"));
            set_default_route_code =  cursor_setting.getString(cursor_setting.getColumnIndex("set_default_route_code"));


        } else {
            // With no settings row, the picker mode, orientation and validity check stay empty
            // strings. The list layout is then used and no date check runs.
            set_customer_visibility = "STANDARD";
            set_default_route_code = "";
        }
        cursor_setting.close();

        // Pass over variables
        Bundle extras = getIntent().getExtras();
        // Without extras the mode stays SALES. Otherwise it is taken from the document_mode extra,
        // which decides where a pick is written.
        if (extras != null) {
            pass_over_document_mode = extras.getString("document_mode");
        }

        // The grid shows 4 columns in portrait and 8 in landscape; with any other orientation
        // setting the layout's own column count stands.
        if(set_customer_picker_mode.equals("GRID")) {
            setContentView(R.layout.select_customer_grid);
            customerList_grid = (GridView) findViewById(R.id.customerList);
            if (set_orientation.equals("PORTRAIT")) {
                customerList_grid.setNumColumns(4);
            }
            if (set_orientation.equals("LANDSCAPE")) {
                customerList_grid.setNumColumns(8);
            }
        }else{
            setContentView(R.layout.select_customer);
            customerList = (ListView) findViewById(R.id.customerList);
        }

        // The first fill uses an empty search word, so the unfiltered set for the current
        // visibility setting is shown before anything is typed.
        display_customer("");

        // A single listener serves both the list and the grid. It reads the customer id from the
        // row view, which SimpleAdapter filled from the map key "id" in display_customer.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView txt = (TextView) view.findViewById(R.id.list_cus_id);
                cus_id_selected = txt.getText().toString();

                // The customer is looked up by cus_id. When no customer row matches, the else-if
                // branch below handles the Cash Sales row, whose id is "0".
                Cursor cursor_customer = posDB.rawQuery("select * from t_customer" +
                        "        where cus_id = '" + cus_id_selected + "' ", null);
                if (cursor_customer != null && cursor_customer.moveToFirst()) {

                    // Stays true when the validity check is off, so every found customer is
                    // accepted.
                    boolean in_valid_range = true;

                    // Check Validity Date
                    if (set_customer_validity_check.equals("YES")) {
                        Calendar toDayCalendar = Calendar.getInstance();
                        Date date1 = toDayCalendar.getTime();

                        // Start Date
                        String start_dt = cursor_customer.getString(cursor_customer.getColumnIndex("cus_validity_start"));
                        Log.d("DateChecking", "Start: " + start_dt);
                        // A missing or empty start date becomes 2000-01-01, so the start test
                        // passes for any current date after it.
                        if (start_dt == null || start_dt.equals("")) {
                            start_dt = "2000-01-01";
                        }
                        Date date_start = null;
                        DateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            date_start = formatter1.parse(start_dt);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // End Date
                        String end_dt = cursor_customer.getString(cursor_customer.getColumnIndex("cus_validity_end"));
                        // A missing, empty or 0000-00-00 end date becomes 9999-12-31, which leaves
                        // the validity open ended.
                        if (end_dt == null || end_dt.equals("") || end_dt.equals("0000-00-00")) {
                            end_dt = "9999-12-31";
                        }
                        Date date_end = null;
                        DateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            date_end = formatter2.parse(end_dt);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The parsed dates fall at local midnight while date1 holds the current
                        // time. So the start day itself passes, and the end day fails once its
                        // midnight has gone by.
                        if (date1.before(date_start)) {
                            in_valid_range = false;
                        }
                        if (date1.after(date_end)) {
                            in_valid_range = false;
                        }

                    }

                    if (in_valid_range) {
                        // The picked customer's values for the cart customer table. String.valueOf keeps a
                        // missing value as the text null, which the screens reading that table expect.
                        Object[] cart_customer_values = new Object[]{
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_code"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_name"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_gst_no"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_group"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_discount_percentage"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_billing"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_delivery")))};
                        // The update has no where clause, so it rewrites every row and keeps the
                        // table as one current customer. The insert runs only when the table is
                        // empty, and both statements bind cart_customer_values in column order.
                        if (pass_over_document_mode.equals("RETURN")) {
                            Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_return_customer ", null);
                            if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                                posDB.execSQL("update   t_cart_return_customer  " +
                                        "set  ctcr_code = ?,  " +
                                        "ctcr_name = ?,  " +
                                        "ctcr_gst_no = ?,  " +
                                        "ctcr_group = ?,  " +
                                        "ctcr_discount_percentage = ?,  " +
                                        "ctcr_address_billing = ?,  " +
                                        "ctcr_address_delivery = ?    ;", cart_customer_values);
                            } else {
                                posDB.execSQL("INSERT INTO t_cart_return_customer (ctcr_code,ctcr_name,ctcr_gst_no,ctcr_group,ctcr_discount_percentage,ctcr_address_billing,ctcr_address_delivery)  " +
                                        "VALUES  " +
                                        "(?," +
                                        "?," +
                                        "?," +
                                        "?," +
                                        "?," +
                                        "?," +
                                        "? );", cart_customer_values);
                            }
                        }

                        // Same pattern as RETURN, but for the sales cart's t_cart_customer. The
                        // log lines show whether the update or the insert branch ran.
                        if (pass_over_document_mode.equals("SALES")) {
                            Log.d("CustomerSelect", "here");
                            Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                            if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                                Log.d("CustomerSelect", "here2");
                                posDB.execSQL("update   t_cart_customer  " +
                                        "set  ctc_code = ?,  " +
                                        "ctc_name = ?,  " +
                                        "ctc_gst_no = ?,  " +
                                        "ctc_group = ?,  " +
                                        "ctc_discount_percentage = ?,  " +
                                        "ctc_address_billing = ?,  " +
                                        "ctc_address_delivery = ?    ;", cart_customer_values);

                            } else {
                                Log.d("CustomerSelect", "here1");
                                posDB.execSQL("INSERT INTO t_cart_customer (ctc_code,ctc_name,ctc_gst_no,ctc_group,ctc_discount_percentage,ctc_address_billing,ctc_address_delivery)  " +
                                        "VALUES  (?," +
                                        "?," +
                                        "?," +
                                        "?," +
                                        "?," +
                                        "?," +
                                        "? );", cart_customer_values);
                            }
                        }

                        // The deposit modes write no cart table. They hand cus_code back to the
                        // calling activity through the CUSTOMER_CODE extra with RESULT_OK.
                        if (pass_over_document_mode.equals("DEPOSIT_COLLECTION")) {
                            Intent intent = new Intent();
                            intent.putExtra("CUSTOMER_CODE", cursor_customer.getString(cursor_customer.getColumnIndex("cus_code")));
                            setResult(Activity.RESULT_OK, intent);
                        }

                        if (pass_over_document_mode.equals("DEPOSIT_REFUND")) {
                            Intent intent = new Intent();
                            intent.putExtra("CUSTOMER_CODE", cursor_customer.getString(cursor_customer.getColumnIndex("cus_code")));
                            setResult(Activity.RESULT_OK, intent);
                        }

                        // Runs after every valid pick whatever the mode. For a mode that matches
                        // none of the four checks, the activity just closes without writing
                        // anything.
                        finish();

                    } else {
                        // A rejected customer leaves the picker open so that another one can be
                        // chosen.
                        Context context = getApplicationContext();
                        CharSequence text = "Customer Validity date range not qualified";
                        int duration = Toast.LENGTH_SHORT;
                        Toast toast2 = Toast.makeText(context, text, duration);
                        toast2.setGravity(Gravity.CENTER, 0, 10);
                        toast2.show();
                    }

                } else if (cus_id_selected.equals("0")) {

                    // Fixed values for the Cash Sales row. Here the update writes the name Sales
                    // Return, while the insert used on an empty table writes Cash Sales.
                    if (pass_over_document_mode.equals("RETURN")) {
                        Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_return_customer ", null);
                        if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                            posDB.execSQL("update   t_cart_return_customer  " +
                                    "set  ctcr_code = 'CASH',  " +
                                    "ctcr_name = 'Sales Return',  " +
                                    "ctcr_gst_no = '',  " +
                                    "ctcr_group = '',  " +
                                    "ctcr_discount_percentage = '0',  " +
                                    "ctcr_address_billing = '',  " +
                                    "ctcr_address_delivery = ''    ;");
                        } else {
                            posDB.execSQL("INSERT INTO t_cart_return_customer (ctcr_code,ctcr_name,ctcr_gst_no,ctcr_group,ctcr_discount_percentage,ctcr_address_billing,ctcr_address_delivery)  " +
                                    "VALUES  " +
                                    "('CASH'," +
                                    "'Cash Sales'," +
                                    "'','','0','','' );");
                        }
                    }

                    // Sets the sales cart customer to the fixed CASH entry with a zero discount
                    // and empty GST number, group and addresses.
                    if (pass_over_document_mode.equals("SALES")) {
                        Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                        if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                            posDB.execSQL("update   t_cart_customer  " +
                                    "set  ctc_code = 'CASH',  " +
                                    "ctc_name = 'Cash Sales',  " +
                                    "ctc_gst_no = '',  " +
                                    "ctc_group = '',  " +
                                    "ctc_discount_percentage = '0',  " +
                                    "ctc_address_billing = '',  " +
                                    "ctc_address_delivery = ''    ;");
                        } else {
                            posDB.execSQL("INSERT INTO t_cart_customer (ctc_code,ctc_name,ctc_gst_no,ctc_group,ctc_discount_percentage,ctc_address_billing,ctc_address_delivery)  " +
                                    "VALUES  " +
                                    "('CASH'," +
                                    "'Cash Sales'," +
                                    "'','','0','','' );");
                        }
                    }

                    if (pass_over_document_mode.equals("DEPOSIT_COLLECTION")) {
                        Intent intent = new Intent();
                        intent.putExtra("CUSTOMER_CODE", cursor_customer.getString(cursor_customer.getColumnIndex("cus_code")));
                        setResult(Activity.RESULT_OK, intent);
                    }

                    if (pass_over_document_mode.equals("DEPOSIT_REFUND")) {
                        Intent intent = new Intent();
                        intent.putExtra("CUSTOMER_CODE", cursor_customer.getString(cursor_customer.getColumnIndex("cus_code")));
                        setResult(Activity.RESULT_OK, intent);
                    }

                    // After the cash entry is recorded the picker closes.
                    finish();

                }

            }
        };

        // The listener is attached to whichever of the two views onCreate created.
        if(set_customer_picker_mode.equals("GRID")) {
            customerList_grid.setOnItemClickListener(itemClickListener);
        }else{
            customerList.setOnItemClickListener(itemClickListener);
        }

        // Customer Search
        SearchView searchView = (SearchView) findViewById(R.id.customerSearch);
        // Focus goes to the search box at start so typed text filters the list at once.
        searchView.requestFocusFromTouch();
        searchView.requestFocus();
        // Closing the search restores the unfiltered list. Returning false lets SearchView carry
        // on with its own close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_customer("");
                return false;
            }
        });

        // Submit and every text change both requery through display_customer, so the list follows
        // each keystroke. Returning false keeps SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_customer(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                display_customer(newText);
                return false;
            }

        });
    }


    /**
     * Turns scanner keystrokes into a customer lookup. On each key release the character is
     * appended and everything but digits and dots is stripped. Enter passes the buffer to
     * scan_check_customer and clears it. Example: releases of A, 1, 2, Enter give the buffer "",
     * then "1", then "12", and the scan looks up "12". Enter events return false and are not
     * dispatched further; all others go on to the normal dispatch, so they still reach the search
     * box.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                // An Enter with an empty buffer does no lookup, so a lone Enter press does nothing
                // here.
                if (!barcode_scan.equals("")) {
                    // Get cus_code
                    Log.d("BARCODE_SCAN", "Entered " + barcode_scan);
                    scan_check_customer(barcode_scan);

                }
                barcode_scan = "";

            } else {
                // getUnicodeChar gives 0 for keys without a printable character, and the regex
                // then removes that character along with letters.
                barcode_scan = barcode_scan + (char) event.getUnicodeChar();
                barcode_scan = barcode_scan.replaceAll("[^\\d.]", "");
            }
        }
        // Both the down and the up event of Enter are stopped here, not only the release that
        // triggers the lookup.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Looks up a scanned value by cus_code rather than by cus_id, then runs the same validity
     * check and cart write as a tap. A toast reports a code with no matching customer. The scan
     * buffer keeps only digits and dots, so this path never reaches the Cash Sales entry.
     */
    public void scan_check_customer(String barcode) {

        Log.d("BARCODE_SCAN", "Checking " + barcode);
        Cursor cursor_customer = posDB.rawQuery("select * from t_customer" +
                "        where cus_code = '" + barcode + "' ", null);
        if (cursor_customer != null && cursor_customer.moveToFirst()) {

            Log.d("BARCODE_SCAN", "Customer Found ");

            boolean in_valid_range = true;

            // Check Validity Date
            if (set_customer_validity_check.equals("YES")) {
                Calendar toDayCalendar = Calendar.getInstance();
                Date date1 = toDayCalendar.getTime();

                // Start Date
                String start_dt = cursor_customer.getString(cursor_customer.getColumnIndex("cus_validity_start"));
                if (start_dt == null || start_dt.equals("")) {
                    start_dt = "2000-01-01";
                }
                Date date_start = null;
                DateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    date_start = formatter1.parse(start_dt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // End Date
                String end_dt = cursor_customer.getString(cursor_customer.getColumnIndex("cus_validity_end"));
                if (end_dt == null || end_dt.equals("") || end_dt.equals("0000-00-00")) {
                    end_dt = "9999-12-31";
                }
                Date date_end = null;
                DateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    date_end = formatter2.parse(end_dt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (date1.before(date_start)) {
                    in_valid_range = false;
                }
                if (date1.after(date_end)) {
                    in_valid_range = false;
                }

            }

            if (in_valid_range) {
                // The picked customer's values for the cart customer table. String.valueOf keeps a
                // missing value as the text null, which the screens reading that table expect.
                Object[] cart_customer_values = new Object[]{
                        String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_code"))),
                        String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_name"))),
                        String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_gst_no"))),
                        String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_group"))),
                        String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_discount_percentage"))),
                        String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_billing"))),
                        String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_delivery")))};
                if (pass_over_document_mode.equals("RETURN")) {
                    Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_return_customer ", null);
                    if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                        posDB.execSQL("update   t_cart_return_customer  " +
                                "set  ctcr_code = ?,  " +
                                "ctcr_name = ?,  " +
                                "ctcr_gst_no = ?,  " +
                                "ctcr_group = ?,  " +
                                "ctcr_discount_percentage = ?,  " +
                                "ctcr_address_billing = ?,  " +
                                "ctcr_address_delivery = ?    ;", cart_customer_values);
                    } else {
                        posDB.execSQL("INSERT INTO t_cart_return_customer (ctcr_code,ctcr_name,ctcr_gst_no,ctcr_group,ctcr_discount_percentage,ctcr_address_billing,ctcr_address_delivery)  " +
                                "VALUES  " +
                                "(?," +
                                "?," +
                                "?," +
                                "?," +
                                "?," +
                                "?," +
                                "? );", cart_customer_values);
                    }
                }

                if (pass_over_document_mode.equals("SALES")) {
                    Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                    if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                        posDB.execSQL("update   t_cart_customer  " +
                                "set  ctc_code = ?,  " +
                                "ctc_name = ?,  " +
                                "ctc_gst_no = ?,  " +
                                "ctc_group = ?,  " +
                                "ctc_discount_percentage = ?,  " +
                                "ctc_address_billing = ?,  " +
                                "ctc_address_delivery = ?    ;", cart_customer_values);
                    } else {
                        posDB.execSQL("INSERT INTO t_cart_customer (ctc_code,ctc_name,ctc_gst_no,ctc_group,ctc_discount_percentage,ctc_address_billing,ctc_address_delivery)  " +
                                "VALUES  " +
                                "(?," +
                                "?," +
                                "?," +
                                "?," +
                                "?," +
                                "?," +
                                "? );", cart_customer_values);
                    }
                }

                // Both deposit modes share one branch here because they return the same
                // CUSTOMER_CODE result.
                if (pass_over_document_mode.equals("DEPOSIT_COLLECTION") || pass_over_document_mode.equals("DEPOSIT_REFUND")) {
                    Intent intent = new Intent();
                    intent.putExtra("CUSTOMER_CODE", cursor_customer.getString(cursor_customer.getColumnIndex("cus_code")));
                    setResult(Activity.RESULT_OK, intent);
                }

                finish();

            } else {
                Context context = getApplicationContext();
                CharSequence text = "Customer Validity date range not qualified";
                int duration = Toast.LENGTH_SHORT;
                Toast toast2 = Toast.makeText(context, text, duration);
                toast2.setGravity(Gravity.CENTER, 0, 10);
                toast2.show();
            }

        } else {

            // An unknown code keeps the picker open, and the next scan starts from an empty
            // buffer.
            Log.d("BARCODE_SCAN", "Customer not Found ");

            Context context = getApplicationContext();
            CharSequence text = "No customer found with code: " + barcode;
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }

    }

    /**
     * Rebuilds the whole adapter for a search word. In SALES and RETURN modes a Cash Sales entry
     * with id "0" comes first, followed by matching customers. The base query keeps active
     * customers that are not credit-blocked. ROUTE adds the route filter. SEARCHABLE drops the
     * route filter when a word is given, capping results at 20, and uses only the route filter
     * when it is empty. Each later block replaces this_query entirely rather than extending it.
     */
    public void display_customer(String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        if (pass_over_document_mode.equals("SALES")) {
            map = new HashMap<String, String>();
            map.put("code", "CASH");
            map.put("name", "Cash Sales");
            map.put("address_billing", "");
            map.put("address_delivery", "");
            map.put("id", "0");
            mylist.add(map);
        }

        if (pass_over_document_mode.equals("RETURN")) {
            map = new HashMap<String, String>();
            map.put("code", "CASH");
            map.put("name", "Cash Sales");
            map.put("address_billing", "");
            map.put("address_delivery", "");
            map.put("id", "0");
            mylist.add(map);
        }


        // Under SQL null rules, not cus_credit_block = 'YES' is null when the column is null, so
        // such customers are left out as well.
        String this_query = "select cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  from t_customer ";
        this_query = this_query + "   where cus_status = 'ACTIVE' ";
        this_query = this_query + "   and not cus_credit_block = 'YES' ";
        if (!search_word.equals("")) {
            // A search word matches against the name, the code or the IC number.
            this_query = this_query + " and (  cus_name like ? or cus_code like ?    or cus_ic_no like ?   )";
        }

        if (set_customer_visibility.equals("ROUTE")) {
            this_query = "select cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  from t_customer ";
            this_query = this_query + "   where cus_status = 'ACTIVE' ";
            this_query = this_query + "   and not cus_credit_block = 'YES' ";
            this_query = this_query + "   and cus_route_code  ='" + set_default_route_code + "'   ";
            if (!search_word.equals("")) {
                this_query = this_query + " and (  cus_name like ? or cus_code like ?    or cus_ic_no like ?   )";
            }
        }

        if (set_customer_visibility.equals("SEARCHABLE")) {
            this_query = "select cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  from t_customer ";
            this_query = this_query + "   where cus_status = 'ACTIVE' ";
            this_query = this_query + "   and not cus_credit_block = 'YES' ";

            if (!search_word.equals("")) {
                this_query = this_query + " and   (  cus_name like ? or cus_code like ?    or cus_ic_no like ?   )";
                // Limit 0, 20 means no offset and at most 20 rows.
                this_query = this_query + "  limit 0, 20 ; ";

            } else {
                this_query = this_query + " and cus_route_code  ='" + set_default_route_code + "'   ";
            }

        }

        // The search word is bound to the three "like" placeholders
        String like_word = "%" + search_word + "%";
        // Every branch adds its three placeholders exactly when the search word is non-empty, so
        // the argument array is null only when there are none to bind. Example: "ali" binds
        // "%ali%" three times. SQLite's LIKE ignores case for ASCII letters.
        Cursor c = posDB.rawQuery(this_query, search_word.equals("") ? null : new String[]{like_word, like_word, like_word});

        // With no rows the list holds only the Cash Sales entry, or is empty in the other modes.
        if (c != null && c.getCount() > 0) {

            int Column1 = c.getColumnIndex("cus_code");
            int Column2 = c.getColumnIndex("cus_name");
            int Column3 = c.getColumnIndex("cus_address_billing");
            int Column4 = c.getColumnIndex("cus_address_delivery");
            int Column5 = c.getColumnIndex("cus_id");

            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    String cus_code = c.getString(Column1);
                    String cus_name = c.getString(Column2);
                    String cus_address_billing = c.getString(Column3);
                    String cus_address_delivery = c.getString(Column4);
                    String cus_id = c.getString(Column5);
                    map = new HashMap<String, String>();
                    map.put("code", cus_code);
                    map.put("name", cus_name);
                    // Grid cells have their addresses blanked, so they show just the code and the
                    // name.
                    if(set_customer_picker_mode.equals("GRID")) {
                        map.put("address_billing", "");
                        map.put("address_delivery", "");
                    }else{
                        map.put("address_billing", cus_address_billing);
                        map.put("address_delivery", cus_address_delivery);
                    }
                    map.put("id", cus_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        SimpleAdapter productListAdapter;
        // The key array maps onto the view ids in the same order. "id" goes into list_cus_id,
        // which the click listener reads back.
        if(set_customer_picker_mode.equals("GRID")) {
            productListAdapter = new SimpleAdapter(this, mylist, R.layout.row_customer_grid,
                    new String[]{"id", "code", "name", "address_billing", "address_delivery"},
                    new int[]{R.id.list_cus_id, R.id.list_cus_code, R.id.list_cus_name, R.id.list_cus_billing_address, R.id.list_cus_delivery_address});
            // Setting a fresh adapter on each call replaces the whole previous list rather than
            // merging into it.
            customerList_grid.setAdapter(productListAdapter);
        }else{
            productListAdapter = new SimpleAdapter(this, mylist, R.layout.row_customer,
                    new String[]{"id", "code", "name", "address_billing", "address_delivery"},
                    new int[]{R.id.list_cus_id, R.id.list_cus_code, R.id.list_cus_name, R.id.list_cus_billing_address, R.id.list_cus_delivery_address});
            customerList.setAdapter(productListAdapter);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared handle; no query in this class can run after this.
        posDB.close();
    }

    /**
     * True when Double.parseDouble accepts the text, for example "12", "1.5" or "1e3"; "abc" gives
     * false. A null argument throws NullPointerException, which the catch here does not handle.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Formats to at most two decimals and parses the text back. Example: 1.256 becomes "1.26" and
     * then 1.26, while 3.0 becomes "3" and then 3.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


}
