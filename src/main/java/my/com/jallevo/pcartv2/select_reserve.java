/*
 * Lists the reservations kept in the local "pcart_db" SQLite database, with a fixed "New Entry"
 * row first, and opens a full-screen dialog for the tapped row. That dialog shows either the live
 * cart (new entry) or the reservation's stored lines. Every dialog button shares the
 * CustomListener class, which switches on the view id to save the cart as a reservation, update a
 * reservation's header, print it, copy its lines back into the cart, delete it or close. The row
 * tap sets rsv_id_selected and the prompt view that the buttons later read, and yr/mon/dy are
 * shared by the dialog setup, the date picker and each button's timestamp. onCreate must open
 * posDB and read the t_setting row before the list, the buttons or the print path run, and
 * onDestroy closes the database and the print handles.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity whose fields carry the state passed between the list tap, the date picker and the
 * dialog buttons for one visit to the screen.
 */
public class select_reserve extends AppCompatActivity {


    /**
     * Kept as a field so the anonymous item-click listener can hand the activity, not the listener
     * object, to LayoutInflater and AlertDialog.Builder.
     */
    final Context context = this;
    /**
     * mon holds Calendar's zero-based month, which is why every date string built from it adds 1.
     * These fields are 0 until something sets them, and they are overwritten by the New Entry tap,
     * by the date picker (date only) and by every dialog button click. The picker opens on
     * whatever yr/mon/dy last held, so for a saved reservation it does not start from the stored
     * rsv_date.
     */
    private int yr, mon, dy,hr,min, sec;

    /**
     * Opened in onCreate and closed in onDestroy; every query and write in this activity runs
     * through it on the UI thread.
     */
    SQLiteDatabase posDB;
    ListView reserveList;
    /**
     * A field rather than a local because dateListener writes the picked date into it; each row
     * tap and the save button point it at the current dialog's date box.
     */
    EditText reserve_date;

    LinkedHashMap mapData_pattern;
    LinkedHashMap mapData_size;
    LinkedHashMap mapData_color;
    LinkedHashMap mapData_staff;

    /**
     * "0" marks the New Entry row; any other value is a t_reserve rsv_id read from the tapped row.
     * Saving a new entry replaces "0" with the id of the inserted row before the cart lines are
     * copied under it.
     */
    String rsv_id_selected;
    /**
     * Always in year-MM-dd form with zero-padded month and day, either built from yr/mon/dy or
     * taken from a stored rsv_date.
     */
    String selected_date;

    /**
     * Rebuilt at the start of every dialog button click and written to the created_date and
     * modified_date columns; the format is year-MM-dd HH:mm:ss followed by a trailing space.
     */
    String this_time_stamp = "";
    /**
     * Filled from the first t_setting row in onCreate; the empty strings and 0 remain when that
     * table has no row.
     */
    String set_gst = "", set_gst_computation = "";
    float set_gst_percentage = 0;

    /**
     * Created only when device_type is "STANDARD", so it stays null for other device types; the
     * print, back-press and destroy paths test the same value before touching it.
     */
    print_reserve MyPrintReserve;
    /**
     * Built anew for each print press on the second recognised device type and closed right after
     * that print.
     */
    print_reserve_aio MyPrintReserve_AIO;
    /**
     * Created in onCreate for every device type; onDestroy calls its unregister_usb_receiver.
     */
    print_vfd MyPrintVFD;

    /**
     * Filled from the "staff_code" intent extra and stored as rsv_salesperson_code on both insert
     * and update; stays empty when the activity is started without extras.
     */
    String pass_over_selected_staff_code="";
    String set_select_staff="";
    /**
     * Read from set_device_type in onCreate; only "STANDARD" and one other exact value select a
     * printer path, and the empty default selects none.
     */
    String device_type = "";
    int this_qty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are read first, then the intent extra, then the list and its listeners are
        // built, and the print connection is opened last, off the UI thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_reserve);

        // Initialize or Open Database
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        // Check orientation setting
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                // Only the first t_setting row is read; the same row also supplies the
                // staff-selection flag and the device type used by the print paths.
                String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation")) ;
                set_select_staff  = cursor_setting.getString(cursor_setting.getColumnIndex("set_select_staff")) ;
                device_type  = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type")) ;

                // Check orientation setting
                if (set_orientation.equals("PORTRAIT")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (set_orientation.equals("LANDSCAPE")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
        cursor_setting.close();

        // Call GST mode data
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        // Look for record
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
                set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
                set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            }
        }
        cursor.close();

        // Get the Intent extras
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Bundle.getString returns null when extras exist but hold no "staff_code", so the
            // field can become null as well as empty.
            pass_over_selected_staff_code = extras.getString("staff_code");
        }

        reserveList = (ListView) findViewById(R.id.reserveList);
        // An empty search word still goes through the LIKE branch with pattern "%%", which matches
        // every reservation whose name, mobile number or remark is non-null.
        display_reserve("");

        // Add ItemClickListener
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get rsv_id
                TextView txt = (TextView) view.findViewById(R.id.list_rsv_id);
                // The id comes from the row's list_rsv_id view, which display_reserve binds to the
                // "id" key, so the New Entry row yields "0".
                rsv_id_selected = txt.getText().toString();

                //Dialog Here
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                // Inflating against the list with attachToRoot false only borrows its layout
                // parameters; the view is then handed to the dialog instead of being added to the
                // list.
                final View promptView = layoutInflater.inflate(R.layout.prompt_reserve, parent, false);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptView);

                // These locals belong to this tap's prompt; the save button looks the same views
                // up again from the prompt view it was given.
                final EditText reserve_name = (EditText) promptView.findViewById(R.id.rsv_name);
                final EditText reserve_mobile_no = (EditText) promptView.findViewById(R.id.rsv_mobile_no);
                final EditText reserve_remark= (EditText) promptView.findViewById(R.id.rsv_remark);
                reserve_date = (EditText) promptView.findViewById(R.id.rsv_date);

                final TextView reserve_total_item = (TextView) promptView.findViewById(R.id.rsv_total_item);
                final ListView item_listview = (ListView) promptView.findViewById(R.id.listView_item);

                // New entry: the dialog previews the live t_cart contents and pre-fills the name
                // from the cart customer, because saving copies that cart into a new reservation.
                if (rsv_id_selected.equals("0") ){

                    String customer_name = "";
                    // Only the first t_cart_customer row is used; when the table is empty the name
                    // box stays blank.
                    Cursor cursor_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                    if ( cursor_customer != null ) {
                        if (cursor_customer.moveToFirst()) {
                            customer_name = cursor_customer.getString(cursor_customer.getColumnIndex("ctc_name"));
                        }
                    }
                    cursor_customer.close();
                    // Today's date becomes both the default reservation date and the starting
                    // point of the date picker.
                    Calendar cal = Calendar.getInstance();
                    yr = cal.get(Calendar.YEAR);
                    mon = cal.get(Calendar.MONTH);
                    dy = cal.get(Calendar.DAY_OF_MONTH);
                    hr = cal.get(Calendar.HOUR_OF_DAY);
                    min = cal.get(Calendar.MINUTE);
                    sec = cal.get(Calendar.SECOND);
                    // The month is padded after adding 1, so month index 2 and day 5 give "-03-05"
                    // after the four-digit year.
                    selected_date = (yr) + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy);

                    reserve_name.setText(customer_name);
                    reserve_date.setText(selected_date);
                    // For a new entry the label only introduces the list; no count is shown,
                    // unlike a saved reservation.
                    reserve_total_item.setText("Current item(s) in cart:");

                    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

                    HashMap<String, String> map = new HashMap<String, String>();
                    // crt_count gives each line a 1-based position shown in the "count" column;
                    // item_count adds up the quantities as rows are read.
                    int crt_count = 0;
                    int item_count = 0;
                    Cursor c = posDB.rawQuery("SELECT * FROM t_cart  ", null);
                    // The count check keeps the do-while from reading an empty cursor, since a
                    // do-while runs its body at least once.
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        if (c != null) {
                            do {


                                crt_count++;
                                item_count = item_count + c.getInt(c.getColumnIndex("crt_quantity"));


                                String crt_id = c.getString(c.getColumnIndex("crt_id"));
                                String crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                                String crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                                String crt_barcode = c.getString(c.getColumnIndex("crt_product_barcode"));
                                String crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                                String crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                                String crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));

                                // Each optional field adds one "Label: value" line only when it is
                                // not empty, so a line with size "L" and color "Red" and nothing
                                // else gets "Size: L\nColor: Red\n".
                                String crt_more_text = "";
                                // Serial
                                if ( !c.getString(c.getColumnIndex("crt_serial_no")).equals("")) {
                                    crt_more_text = crt_more_text + "Serial No.: " +  c.getString(c.getColumnIndex("crt_serial_no")) + "\n" ;
                                }
                                // Size
                                if ( !c.getString(c.getColumnIndex("crt_size")).equals("")) {
                                    crt_more_text = crt_more_text + "Size: " +  c.getString(c.getColumnIndex("crt_size")) + "\n" ;
                                }
                                // Color
                                if ( !c.getString(c.getColumnIndex("crt_color")).equals("")) {
                                    crt_more_text = crt_more_text + "Color: " +  c.getString(c.getColumnIndex("crt_color")) + "\n" ;
                                }
                                // Pattern
                                if ( !c.getString(c.getColumnIndex("crt_pattern")).equals("")) {
                                    crt_more_text = crt_more_text + "Pattern: " +  c.getString(c.getColumnIndex("crt_pattern")) + "\n" ;
                                }
                                // Discount
                                if ( !c.getString(c.getColumnIndex("crt_discount_total")).equals("0")) {
                                    // The discount line is skipped only when the stored text is
                                    // exactly "0"; a value such as "0.00" still shows as "Discount
                                    // Amount: 0.00".
                                    crt_more_text = crt_more_text + "Discount Amount: " +  c.getString(c.getColumnIndex("crt_discount_total")) + "\n" ;
                                }
                                // Salesperson
                                if ( !c.getString(c.getColumnIndex("crt_salesperson")).equals("")) {
                                    crt_more_text = crt_more_text + "Sales Person: " +  c.getString(c.getColumnIndex("crt_salesperson")) + "\n" ;
                                }


                                HashMap<String, String> map2 = new HashMap<String, String>();
                                map2.put("id", crt_id);
                                map2.put("code", crt_code);
                                map2.put("name", crt_name);
                                map2.put("barcode", crt_barcode);
                                // Quantity and unit are shown as one string, so "2" and "PCS" give
                                // "2 PCS".
                                map2.put("quantity", crt_quantity + " " + crt_uom);
                                // The stored total is parsed and re-printed with two decimals, so
                                // "12.5" shows as "12.50"; text that is not a number makes
                                // Float.valueOf throw NumberFormatException.
                                map2.put("amount", String.format("%.2f", Float.valueOf(crt_amount)  ));
                                map2.put("text", crt_more_text );
                                map2.put("count", String.valueOf(crt_count) );

                                mylist.add(map2);


                            } while (c.moveToNext());
                        }
                    }
                    c.close();



                    // SimpleAdapter pairs the key array with the view-id array by position, so
                    // both arrays must keep the same order and length. The saved-reservation
                    // branch repeats the same pairing so both cases share row_reserve_cart.
                    SimpleAdapter productListAdapter = new SimpleAdapter(
                            getApplicationContext(),
                            mylist,
                            R.layout.row_reserve_cart,
                            new String[]{
                                    "id",
                                    "code",
                                    "name",
                                    "amount",
                                    "quantity",
                                    "barcode",
                                    "text",
                                    "count"
                            },
                            new int[]{
                                    R.id.list_pdt_id,
                                    R.id.list_pdt_code,
                                    R.id.list_pdt_name,
                                    R.id.list_pdt_amount,
                                    R.id.list_pdt_quantity,
                                    R.id.list_pdt_barcode,
                                    R.id.list_text,
                                    R.id.list_pdt_count
                            });

                    // The dialog list is a preview only; no click handling is attached to it.
                    item_listview.setAdapter(productListAdapter);


                } else {

                    // Saved reservation: the form is filled from its t_reserve row and the list
                    // from its t_reserve_cart lines, and the live cart is left alone. If no row
                    // matches the id, the fields stay empty and no list adapter is set.
                    Cursor cursor_get = posDB.rawQuery("select * from   t_reserve   where rsv_id = ?  ", new String[]{ rsv_id_selected });
                    if ( cursor_get != null ) {
                        if (cursor_get.moveToFirst()) {

                            // Taken from the stored date, while yr/mon/dy keep whatever values
                            // they already had.
                            selected_date = cursor_get.getString(cursor_get.getColumnIndex("rsv_date"));

                            // Unlike the new-entry path, mobile number and remark are filled here
                            // from the stored row.
                            reserve_name.setText( cursor_get.getString(cursor_get.getColumnIndex("rsv_name")) );
                            reserve_mobile_no.setText( cursor_get.getString(cursor_get.getColumnIndex("rsv_mobile_no")) );
                            reserve_remark.setText( cursor_get.getString(cursor_get.getColumnIndex("rsv_remark")) );
                            reserve_date.setText( cursor_get.getString(cursor_get.getColumnIndex("rsv_date")) );

                            // item total
                            Cursor cursor_count = posDB.rawQuery("select count(rcrt_id) as total    from t_reserve_cart  where rcrt_reserve_id  = ? ; ", new String[]{ rsv_id_selected });
                            if ( cursor_count != null ) {
                                if (cursor_count.moveToFirst()) {
                                    reserve_total_item.setText("Total Item Reserved: "  +  cursor_count.getString(cursor_count.getColumnIndex("total")) );
                                }
                            }
                            cursor_count.close();

                            // item list

                            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

                            HashMap<String, String> map = new HashMap<String, String>();
                            int crt_count = 0;
                            int item_count = 0;
                            // Mirrors the cart preview above with the rcrt_ columns, filling the
                            // same map keys so the same row layout and adapter pairing can be
                            // reused.
                            Cursor c = posDB.rawQuery("SELECT * FROM t_reserve_cart    where rcrt_reserve_id  = ? ", new String[]{ rsv_id_selected });
                            if (c != null && c.getCount() > 0) {
                                c.moveToFirst();
                                if (c != null) {
                                    do {

                                        crt_count++;
                                        item_count = item_count + c.getInt(c.getColumnIndex("rcrt_quantity"));

                                        String crt_id = c.getString(c.getColumnIndex("rcrt_id"));
                                        String crt_name = c.getString(c.getColumnIndex("rcrt_product_name"));
                                        String crt_code = c.getString(c.getColumnIndex("rcrt_product_code"));
                                        String crt_barcode = c.getString(c.getColumnIndex("rcrt_product_barcode"));
                                        String crt_quantity = c.getString(c.getColumnIndex("rcrt_quantity"));
                                        String crt_uom = c.getString(c.getColumnIndex("rcrt_uom"));
                                        String crt_amount = c.getString(c.getColumnIndex("rcrt_total_amount"));

                                        String crt_more_text = "";
                                        // Serial
                                        if ( !c.getString(c.getColumnIndex("rcrt_serial_no")).equals("")) {
                                            crt_more_text = crt_more_text + "Serial No.: " +  c.getString(c.getColumnIndex("rcrt_serial_no")) + "\n" ;
                                        }
                                        // Size
                                        if ( !c.getString(c.getColumnIndex("rcrt_size")).equals("")) {
                                            crt_more_text = crt_more_text + "Size: " +  c.getString(c.getColumnIndex("rcrt_size")) + "\n" ;
                                        }
                                        // Color
                                        if ( !c.getString(c.getColumnIndex("rcrt_color")).equals("")) {
                                            crt_more_text = crt_more_text + "Color: " +  c.getString(c.getColumnIndex("rcrt_color")) + "\n" ;
                                        }
                                        // Pattern
                                        if ( !c.getString(c.getColumnIndex("rcrt_pattern")).equals("")) {
                                            crt_more_text = crt_more_text + "Pattern: " +  c.getString(c.getColumnIndex("rcrt_pattern")) + "\n" ;
                                        }
                                        // Discount
                                        if ( !c.getString(c.getColumnIndex("rcrt_discount_total")).equals("0")) {
                                            crt_more_text = crt_more_text + "Discount Amount: " +  c.getString(c.getColumnIndex("rcrt_discount_total")) + "\n" ;
                                        }
                                        // Salesperson
                                        if ( !c.getString(c.getColumnIndex("rcrt_salesperson")).equals("")) {
                                            crt_more_text = crt_more_text + "Sales Person: " +  c.getString(c.getColumnIndex("rcrt_salesperson")) + "\n" ;
                                        }

                                        HashMap<String, String> map2 = new HashMap<String, String>();
                                        map2.put("id", crt_id);
                                        map2.put("code", crt_code);
                                        map2.put("name", crt_name);
                                        map2.put("barcode", crt_barcode);
                                        map2.put("quantity", crt_quantity + " " + crt_uom);
                                        map2.put("amount", String.format("%.2f", Float.valueOf(crt_amount)  ));
                                        map2.put("text", crt_more_text );
                                        map2.put("count", String.valueOf(crt_count) );

                                        mylist.add(map2);


                                    } while (c.moveToNext());
                                }
                            }
                            c.close();



                            SimpleAdapter productListAdapter = new SimpleAdapter(
                                    getApplicationContext(),
                                    mylist,
                                    R.layout.row_reserve_cart,
                                    new String[]{
                                            "id",
                                            "code",
                                            "name",
                                            "amount",
                                            "quantity",
                                            "barcode",
                                            "text",
                                            "count"
                                    },
                                    new int[]{
                                            R.id.list_pdt_id,
                                            R.id.list_pdt_code,
                                            R.id.list_pdt_name,
                                            R.id.list_pdt_amount,
                                            R.id.list_pdt_quantity,
                                            R.id.list_pdt_barcode,
                                            R.id.list_text,
                                            R.id.list_pdt_count
                                    });

                            item_listview.setAdapter(productListAdapter);


                        }
                    }
                    cursor_get.close();

                }
                // End check : is it a new entry / saved entry?



                ImageButton btn_choose_date = (ImageButton) promptView.findViewById(R.id.btn_date_picker);
                btn_choose_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker's result goes to dateListener, which updates selected_date
                        // and the date box of the dialog opened most recently.
                        Dialog dateDialog = new DatePickerDialog(select_reserve.this, R.style.datepicker, dateListener, yr, mon, dy);
                        dateDialog.show();
                    }
                });


                // The back key and outside taps do not dismiss this dialog; it goes away through
                // the close button or when save, load or delete finish the activity.
                alertDialogBuilder.setCancelable(false);
                AlertDialog alertD = alertDialogBuilder.create();

                // "Pinning" this dialog so the soft keyboard can be shown
                alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                //Set dialog width = 100%
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window w = alertD.getWindow();
                lp.copyFrom(w.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                w.setAttributes(lp);
                alertD.show();

                ImageButton button_save = (ImageButton) promptView.findViewById(R.id.button_save);
                // Each button gets its own CustomListener holding this dialog and its prompt view;
                // onClick tells the buttons apart by view id.
                button_save.setOnClickListener(new CustomListener(alertD, promptView));

                ImageButton button_print = (ImageButton) promptView.findViewById(R.id.button_print);
                button_print.setOnClickListener(new CustomListener(alertD, promptView));

                ImageButton button_load = (ImageButton) promptView.findViewById(R.id.button_load);
                button_load.setOnClickListener(new CustomListener(alertD, promptView));

                ImageButton button_delete = (ImageButton) promptView.findViewById(R.id.button_delete);
                button_delete.setOnClickListener(new CustomListener(alertD, promptView));

                ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
                button_close.setOnClickListener(new CustomListener(alertD, promptView));


            }
        };
        // Attached once; later display_reserve calls replace only the adapter, so this listener
        // keeps working on the filtered lists.
        reserveList.setOnItemClickListener(itemClickListener);

        SearchView searchView = (SearchView) findViewById(R.id.reserveSearch);
        // Closing the search view restores the unfiltered list through the same empty-word path
        // used at start-up.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                                          @Override
                                          public boolean onClose() {
                                              display_reserve("");
                                              return false;
                                          }
                                      }
        );
        // Filtering runs on every text change as well as on submit, each time re-querying
        // t_reserve and rebuilding the adapter; returning false leaves the SearchView's own
        // default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_reserve(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                display_reserve(newText);
                return false;
            }
        });


        MyPrintVFD = new print_vfd(select_reserve.this);


        // Only the "STANDARD" device type keeps a print connection open for the activity's
        // lifetime. It is opened through AsyncTask.execute so onCreate does not wait for it, and
        // an IOException there is only logged.
        if ( device_type.equals("STANDARD") ) {
            MyPrintReserve = new print_reserve(getApplicationContext());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyPrintReserve.openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    } // on create end

    // DATE TIME PICKER START --------------------------------------------------------------------------------------------------------------------
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // Stores the picked date so a reopened picker starts from it, until the next button
            // click resets these fields to now; monthOfYear is zero-based, so index 11 writes "12"
            // in the month position.
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            selected_date = (yr) + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy);
            // Writes into the date box of the dialog opened most recently, because reserve_date is
            // reassigned on each row tap.
            reserve_date.setText(selected_date);


        }

    };

    // DATE TIME PICKER END --------------------------------------------------------------------------------------------------------------------

    class CustomListener implements View.OnClickListener {
        /**
         * Only the close button uses this dialog; save, load and delete end the activity instead.
         */
        private final Dialog dialog;
        /**
         * Source of the form fields the save button reads at press time.
         */
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        /**
         * Every button press, close included, first resets yr/mon/dy/hr/min/sec to now and
         * rebuilds this_time_stamp, so a picked date no longer lives in yr/mon/dy after any click;
         * the text already in the date box is not changed.
         */
        @Override
        public void onClick(View v) {

            // record the datetime
            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);

            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            this_time_stamp = (yr) + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy)  + " ";
            // Each part is zero-padded, so a time of 9:05:07 gives "09:05:07 " (with the trailing
            // space) after the date and a separating space.
            this_time_stamp = this_time_stamp + String.format("%02d", (hr+0))  + ":" + String.format("%02d", (min+0))  + ":" + String.format("%02d", (sec)) + " ";

            // Dispatch by view id; an id other than the five buttons matches no case and only the
            // timestamp is updated.
            switch (v.getId()) {

                case R.id.button_save: {

                    // Saving reads whatever the form holds at press time, including a date typed
                    // by hand rather than picked.
                    final  EditText reserve_name = (EditText) promptView.findViewById(R.id.rsv_name);
                    final  EditText reserve_mobile_no = (EditText) promptView.findViewById(R.id.rsv_mobile_no);
                    final  EditText reserve_remark= (EditText) promptView.findViewById(R.id.rsv_remark);
                    reserve_date = (EditText) promptView.findViewById(R.id.rsv_date);

                    String customer_code = "";
                    // The customer code comes from the cart customer at save time, so the
                    // reservation records whoever is selected for the cart then, or an empty code
                    // if t_cart_customer has no row.
                    Cursor cursor_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                    if ( cursor_customer != null ) {
                        if (cursor_customer.moveToFirst()) {
                            customer_code = cursor_customer.getString(cursor_customer.getColumnIndex("ctc_code"));
                        }
                    }
                    cursor_customer.close();


                    // The choice between insert and update rests on rsv_id_selected as set by the
                    // row tap.
                    if (rsv_id_selected.equals("0") ) {
                        // New insert record
                        Log.d("reserverdebug", "New entry");

                        // Values are bound as parameters, so quotes in the name or remark do not
                        // break the statement. rsv_id is not supplied and is read back below;
                        // created_date and modified_date receive the same timestamp.
                        posDB.execSQL(  "insert into t_reserve ("  +
                                "   rsv_name ,   "  +
                                "   rsv_mobile_no ,   "  +
                                "   rsv_remark ,   "  +
                                "   rsv_date ,   "  +
                                "   rsv_customer_code ,   "  +
                                "   rsv_salesperson_code ,   "  +
                                "   created_date,    "  +
                                "   modified_date    ) values ("   +
                                "  ?,   "  +
                                "   ?,   "  +
                                "   ?,   "  +
                                "   ?,   "  +
                                "   ?,   "  +
                                "   ?,   "  +
                                "   ?,  ?  );",
                                new Object[]{
                                        reserve_name.getText().toString(),
                                        reserve_mobile_no.getText().toString(),
                                        reserve_remark.getText().toString(),
                                        reserve_date.getText().toString(),
                                        customer_code,
                                        pass_over_selected_staff_code,
                                        this_time_stamp,
                                        this_time_stamp
                                } ) ;

                        Long lastReserveId = 0L;
                        // The new id is taken as the largest ROWID in t_reserve, which relies on
                        // the row just inserted having the highest ROWID; if the query returns no
                        // row the id falls back to "0".
                        String query_last_item_id = "SELECT ROWID from t_reserve order by ROWID DESC limit 1; ";
                        Cursor cursor_last_item_id = posDB.rawQuery(query_last_item_id, null);
                        if ( cursor_last_item_id != null ) {
                            if (cursor_last_item_id.moveToFirst()) {
                               lastReserveId = cursor_last_item_id.getLong(0);
                            }
                        }
                        cursor_last_item_id.close();
                        rsv_id_selected = String.valueOf(lastReserveId) ;

                        // Clears any lines already filed under the new id before copying, so the
                        // reservation ends up holding exactly the current cart lines.
                        posDB.execSQL(  " delete  " +
                                " from t_reserve_cart    where rcrt_reserve_id = ? ", new Object[]{ rsv_id_selected });

                        // Each cart row becomes one t_reserve_cart row: the 35 placeholders take
                        // the new reservation id, 32 copied cart columns in listed order, then the
                        // timestamp twice. An empty cart copies nothing, yet the reservation
                        // header is still saved.
                        Cursor c_cart = posDB.rawQuery("SELECT * FROM t_cart ", null);
                        if (c_cart != null && c_cart.getCount() > 0) {
                            c_cart.moveToFirst();
                            if (c_cart != null) {
                                do {


                                    posDB.execSQL("insert into t_reserve_cart ("  +
                                            "   rcrt_reserve_id ,   "  +
                                            "   rcrt_cart_id ,   "  +
                                            "   rcrt_customer_code ,   "  +
                                            "   rcrt_customer_name ,   "  +
                                            "   rcrt_customer_address_billing ,   "  +
                                            "   rcrt_customer_address_delivery ,   "  +
                                            "   rcrt_customer_gst_no ,   "  +
                                            "   rcrt_customer_discount ,   "  +
                                            "   rcrt_product_id ,   "  +
                                            "   rcrt_product_code ,   "  +
                                            "   rcrt_product_barcode ,   "  +
                                            "   rcrt_product_name ,   "  +
                                            "   rcrt_serial_no ,   "  +
                                            "   rcrt_remark ,   "  +
                                            "   rcrt_price ,   "  +
                                            "   rcrt_cost ,   "  +
                                            "   rcrt_quantity ,   "  +
                                            "   rcrt_uom ,   "  +
                                            "   rcrt_total_addon ,   "  +
                                            "   rcrt_attribute ,  "  +
                                            "   rcrt_size ,  "  +
                                            "   rcrt_color ,  "  +
                                            "   rcrt_pattern ,  "  +
                                            "   rcrt_discount_percentage ,   "  +
                                            "   rcrt_discount_value ,   "  +
                                            "   rcrt_discount_total ,   "  +
                                            "   rcrt_total_before_gst ,   "  +
                                            "   rcrt_gst_mode ,   "  +
                                            "   rcrt_gst_code ,   "  +
                                            "   rcrt_gst_percentage ,   "  +
                                            "   rcrt_gst_amount ,   "  +
                                            "   rcrt_total_amount ,   "  +
                                            "   rcrt_salesperson ,   "  +
                                            "   created_date,    "  +
                                            "   modified_date    ) values (  " +
                                            "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  " +
                                            "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  " +
                                            "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  " +
                                            "  ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                                    rsv_id_selected,
                                                    c_cart.getString(c_cart.getColumnIndex("crt_cart_id")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_customer_code")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_customer_name")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_customer_address_billing")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_customer_address_delivery")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_customer_gst_no")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_customer_discount")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_product_id")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_product_code")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_product_barcode")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_product_name")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_serial_no")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_remark")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_price")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_cost")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_quantity")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_uom")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_total_addon")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_attribute")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_size")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_color")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_pattern")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_discount_percentage")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_discount_value")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_discount_total")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_total_before_gst")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_gst_mode")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_gst_code")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_gst_percentage")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_gst_amount")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_total_amount")),
                                                    c_cart.getString(c_cart.getColumnIndex("crt_salesperson")),
                                                    this_time_stamp,
                                                    this_time_stamp
                                            } ) ;

                                } while (c_cart.moveToNext());
                            }
                        }
                        c_cart.close();


                        // After the copy the cart is emptied and the cart customer reset to the
                        // cash-sales defaults, so the saved reservation takes over the cart
                        // contents; only the new-entry branch does this.
                        posDB.execSQL(  " delete  " +
                                " from t_cart   ");
                        // Having no WHERE clause, this rewrites every t_cart_customer row, the
                        // same table whose first row supplied the name and code above.
                        posDB.execSQL(   "update   t_cart_customer  set  " +
                                "ctc_code = 'CASH',  " +
                                "ctc_name = 'Cash Sales',  " +
                                "ctc_gst_no = '',  " +
                                "ctc_group = '',  " +
                                "ctc_discount_percentage = '0',  " +
                                "ctc_address_billing = '',  " +
                                "ctc_address_delivery = ''    ;"  );


                    }  else {
                        // Update existing recordset
                        Log.d("reserverdebug", "Update entry: [" + rsv_id_selected + "]");

                        // Updating rewrites only the header row; its lines in t_reserve_cart and
                        // the live cart stay as they are. The customer and staff codes are
                        // replaced with the current cart customer and the staff code passed to
                        // this activity, and created_date keeps its first value.
                        posDB.execSQL(   "update t_reserve set  " +
                                " rsv_name = ?,  " +
                                " rsv_mobile_no = ?, " +
                                " rsv_remark = ? , " +
                                " rsv_date = ? , " +
                                " rsv_customer_code = ?, " +
                                " rsv_salesperson_code = ? , " +
                                " modified_date = ? " +
                                "  where rsv_id = ?  ;",
                                new Object[]{
                                        reserve_name.getText().toString(),
                                        reserve_mobile_no.getText().toString(),
                                        reserve_remark.getText().toString(),
                                        reserve_date.getText().toString(),
                                        customer_code,
                                        pass_over_selected_staff_code,
                                        this_time_stamp,
                                        rsv_id_selected
                                } ) ;
                    }

                    rsv_id_selected.equals("0");

                    Toast toast = Toast.makeText(getApplicationContext(), "Reservation Info Saved", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                    // Save, load and delete all end the activity after their toast, so this list
                    // is rebuilt only when the screen is opened again.
                    finish();


                }
                break;

                case R.id.button_print: {

                    // device_type picks the printer path. "STANDARD" uses the Bluetooth connection
                    // opened in onCreate, and "DORVINIX" opens and closes its own printer for each
                    // print. For any other value, pressing print does nothing.
                    if ( device_type.equals("STANDARD") ) {

                        // The id passed is rsv_id_selected as it stands, so printing from the New
                        // Entry row passes "0". Unlike save, load and delete, printing does not
                        // finish the activity and the dialog stays open.
                        MyPrintReserve.print(String.valueOf(rsv_id_selected), 1, "NO");

                    }
                    if ( device_type.equals("DORVINIX") ) {

                        try {

                            // The finally block closes this printer whether or not print throws;
                            // an IOException from creating, printing or closing is only logged.
                            MyPrintReserve_AIO = new print_reserve_aio(getApplicationContext());

                            try {
                                MyPrintReserve_AIO.print(String.valueOf(rsv_id_selected), 1, "NO");
                            } finally {
                                MyPrintReserve_AIO.close();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }


                }
                break;

                case R.id.button_load: {

                    // The New Entry row has no stored reservation to load, so the press ends here
                    // with no toast and the dialog stays open.
                    if (rsv_id_selected.equals("0")) break;
                    Cursor cursor_get = posDB.rawQuery("select * from t_reserve where rsv_id = ? ", new String[]{ rsv_id_selected });
                    if ( cursor_get != null ) {
                        if (cursor_get.moveToFirst()) {

                            // Get customer selected
                            Cursor cursor_customer_load = posDB.rawQuery("select * from t_customer " +
                                    "        where cus_code = ? ",
                                    new String[]{ cursor_get.getString(cursor_get.getColumnIndex("rsv_customer_code")) });
                            // The reservation's customer code is looked up in t_customer; a match
                            // is copied into the cart customer, and a code with no match falls
                            // back to the cash-sales defaults.
                            if ( cursor_customer_load != null ) {
                                if (cursor_customer_load.moveToFirst()) {

                                    // With no WHERE clause, every t_cart_customer row receives the
                                    // found customer's details.
                                    posDB.execSQL(   "update   t_cart_customer  set  " +
                                            "ctc_code = ?,  " +
                                            "ctc_name = ?,  " +
                                            "ctc_gst_no = ?,  " +
                                            "ctc_group = ?,  " +
                                            "ctc_discount_percentage = ?,  " +
                                            "ctc_address_billing = ?,  " +
                                            "ctc_address_delivery = ?    ;",
                                            new Object[]{
                                                    cursor_customer_load.getString(cursor_customer_load.getColumnIndex("cus_code")),
                                                    cursor_customer_load.getString(cursor_customer_load.getColumnIndex("cus_name")),
                                                    cursor_customer_load.getString(cursor_customer_load.getColumnIndex("cus_gst_no")),
                                                    cursor_customer_load.getString(cursor_customer_load.getColumnIndex("cus_group")),
                                                    cursor_customer_load.getString(cursor_customer_load.getColumnIndex("cus_discount_percentage")),
                                                    cursor_customer_load.getString(cursor_customer_load.getColumnIndex("cus_address_billing")),
                                                    cursor_customer_load.getString(cursor_customer_load.getColumnIndex("cus_address_delivery"))
                                            } );
                                } else {
                                    // direct to Cash Sales
                                    posDB.execSQL(   "update   t_cart_customer  set  " +
                                            "ctc_code = 'CASH',  " +
                                            "ctc_name = 'Cash Sales',  " +
                                            "ctc_gst_no = '',  " +
                                            "ctc_group = '',  " +
                                            "ctc_discount_percentage = '0',  " +
                                            "ctc_address_billing = '',  " +
                                            "ctc_address_delivery = ''    ;"  );

                                }
                            }
                            cursor_customer_load.close();

                        }
                    }
                    cursor_get.close();

                    // Clear Cart
                    posDB.execSQL(  " delete  " +
                            " from t_cart   ");

                    // Get details
                    Cursor c_rcart = posDB.rawQuery("SELECT *        FROM t_reserve_cart  where rcrt_reserve_id = ?  ", new String[]{ rsv_id_selected });
                    // The cart is emptied even when the reservation row was not found, then
                    // refilled from the reservation's lines. The reservation and its lines stay
                    // stored, so the same reservation can be loaded again.
                    if (c_rcart != null && c_rcart.getCount() > 0) {
                        c_rcart.moveToFirst();
                        if (c_rcart != null) {
                            do {

                                // Copies the columns in the reverse direction of save and also
                                // fills crt_reserve_id from rcrt_reserve_id, so each cart line
                                // keeps the reservation it came from; the 35 values are 32 copied
                                // columns, that id, then the timestamp twice.
                                posDB.execSQL("insert into t_cart ("  +
                                        "   crt_cart_id ,   "  +
                                        "   crt_customer_code ,   "  +
                                        "   crt_customer_name ,   "  +
                                        "   crt_customer_address_billing ,   "  +
                                        "   crt_customer_address_delivery ,   "  +
                                        "   crt_customer_gst_no ,   "  +
                                        "   crt_customer_discount ,   "  +
                                        "   crt_product_id ,   "  +
                                        "   crt_product_code ,   "  +
                                        "   crt_product_barcode ,   "  +
                                        "   crt_product_name ,   "  +
                                        "   crt_serial_no ,   "  +
                                        "   crt_remark ,   "  +
                                        "   crt_price ,   "  +
                                        "   crt_cost ,   "  +
                                        "   crt_quantity ,   "  +
                                        "   crt_uom ,   "  +
                                        "   crt_total_addon ,   "  +
                                        "   crt_attribute ,  "  +
                                        "   crt_size ,  "  +
                                        "   crt_color ,  "  +
                                        "   crt_pattern ,  "  +
                                        "   crt_discount_percentage ,   "  +
                                        "   crt_discount_value ,   "  +
                                        "   crt_discount_total ,   "  +
                                        "   crt_total_before_gst ,   "  +
                                        "   crt_gst_mode ,   "  +
                                        "   crt_gst_code ,   "  +
                                        "   crt_gst_percentage ,   "  +
                                        "   crt_gst_amount ,   "  +
                                        "   crt_total_amount ,   "  +
                                        "   crt_salesperson ,   "  +
                                        "   crt_reserve_id ,   "  +
                                        "   created_date,    "  +
                                        "   modified_date    ) values (  " +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  " +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  " +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  " +
                                        "  ?, ?, ?, ?, ?  );",
                                        new Object[]{
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_cart_id")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_customer_code")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_customer_name")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_customer_address_billing")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_customer_address_delivery")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_customer_gst_no")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_customer_discount")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_product_id")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_product_code")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_product_barcode")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_product_name")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_serial_no")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_remark")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_price")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_cost")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_quantity")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_uom")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_total_addon")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_attribute")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_size")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_color")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_pattern")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_discount_percentage")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_discount_value")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_discount_total")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_total_before_gst")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_gst_mode")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_gst_code")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_gst_percentage")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_gst_amount")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_total_amount")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_salesperson")),
                                                c_rcart.getString(c_rcart.getColumnIndex("rcrt_reserve_id")),
                                                this_time_stamp,
                                                this_time_stamp
                                        } ) ;

                            } while (c_rcart.moveToNext());
                        }
                    }
                    c_rcart.close();

                    Toast toast = Toast.makeText(getApplicationContext(), "Reservation Loaded to Cart", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                    finish();

                }
                break;


                case R.id.button_delete: {

                    // Removes the header and then every line filed under the same id; the live
                    // cart is not touched.
                    posDB.execSQL(   "delete   from t_reserve where rsv_id = ?   ", new Object[]{ rsv_id_selected });
                    posDB.execSQL(   "delete   from t_reserve_cart   where rcrt_reserve_id = ?   ", new Object[]{ rsv_id_selected });

                    Toast toast = Toast.makeText(getApplicationContext(), "Reservation Info Deleted", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                    finish();

                }
                break;

                case R.id.button_close: {
                    // cancel dismisses only the dialog; the activity and its list stay as they
                    // were, and the next tap builds a new dialog.
                    dialog.cancel();
                }
                break;

            }

        }
    }


    /**
     * Rebuilds the whole adapter on each call: the New Entry row first with id "0", then one row
     * per matching reservation with its lines summarised. A null word lists every reservation; any
     * other word, even empty, filters on name, mobile number and remark.
     */
    public void display_reserve(String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // Add New Entry Item
        map = new HashMap<String, String>();
        map.put("name", "New Entry");
        map.put("mobile_no", "");
        map.put("remark", "Tap here to Save as new entry");
        map.put("date", "");
        map.put("id", "0");

        mylist.add(map);

        Cursor c ;

        if (search_word != null) {
            // The word is wrapped in % on both sides and bound three times, so "ali" matches a
            // reservation when any of the three fields contains it; SQLite's LIKE ignores case for
            // ASCII letters, and a typed % or _ keeps its wildcard meaning.
            String like_word = "%" + search_word + "%";
            c = posDB.rawQuery("SELECT *  FROM t_reserve where (  rsv_name like ? or rsv_mobile_no like ?   or rsv_remark like ?   )   ",
                    new String[]{ like_word, like_word, like_word });
        }else {
            // Reached only for a null word; the start-up and search-close calls pass "", so they
            // take the LIKE branch above.
            c = posDB.rawQuery("SELECT * FROM t_reserve  ", null);
        }

        // The count check keeps the do-while from reading an empty cursor; with no reservations
        // the list holds only the New Entry row.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {

                    map = new HashMap<String, String>();
                    map.put("name",  c.getString(c.getColumnIndex("rsv_name")) );
                    map.put("mobile_no",  c.getString(c.getColumnIndex("rsv_mobile_no")) );
                    map.put("remark",  c.getString(c.getColumnIndex("rsv_remark")) );
                    map.put("date", c.getString(c.getColumnIndex("rsv_date")) );
                    map.put("id",  c.getString(c.getColumnIndex("rsv_id")) );


                    // Check content
                    String item_content = "";
                    // One extra query runs for each listed reservation to collect its lines.
                    Cursor c_rcart = posDB.rawQuery("SELECT *        FROM t_reserve_cart  where rcrt_reserve_id = ?  ",
                            new String[]{ c.getString(c.getColumnIndex("rsv_id")) });
                    if (c_rcart != null && c_rcart.getCount() > 0) {
                        c_rcart.moveToFirst();
                        if (c_rcart != null) {
                            do {

                                // Name and quantity are joined with no separator and each line
                                // ends in a newline, so "Shirt" with quantity "2" adds "Shirt2\n";
                                // a reservation without lines gets an empty "item".
                                item_content = item_content + c_rcart.getString(c_rcart.getColumnIndex("rcrt_product_name"));
                                item_content = item_content + c_rcart.getString(c_rcart.getColumnIndex("rcrt_quantity"));
                                item_content = item_content + "\n";

                            } while (c_rcart.moveToNext());
                        }
                    }
                    c_rcart.close();

                    map.put("item", item_content );

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        // The "id" key fills list_rsv_id, which the item-click handler reads back to know which
        // reservation was tapped.
        SimpleAdapter reserveListAdapter = new SimpleAdapter(
                this,
                mylist,
                R.layout.row_reserve,
                new String[]{
                        "id",
                        "name",
                        "mobile_no",
                        "remark",
                        "date",
                        "item"

                },
                new int[]{
                        R.id.list_rsv_id,
                        R.id.list_rsv_name,
                        R.id.list_rsv_mobile_no,
                        R.id.list_rsv_remark,
                        R.id.list_rsv_date,
                        R.id.list_rsv_item
                });

        // Replacing the adapter keeps the click listener set in onCreate in effect.
        reserveList.setAdapter(reserveListAdapter);

    }


    /** Called when leaving the activity */
    @Override
    public void onBackPressed() {

        // Closes the print connection opened in onCreate before finishing; an IOException is only
        // logged.
        if ( device_type.equals("STANDARD") ) {
            try {
                MyPrintReserve.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // finish is called directly in place of the default back handling.
        finish();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        // closeBT runs here even after a back press has already called it; any exception is
        // discarded so the database and receiver cleanup below still run.
        if ( device_type.equals("STANDARD") ) {
            try {
                MyPrintReserve.closeBT();
            } catch (Exception e) {
            }
        }
        // Closed after the print connection; no query in this activity can run after this point.
        posDB.close();
        MyPrintVFD.unregister_usb_receiver();
    }



    // fill spinner with string selected
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        // Linear scan of the spinner's ArrayAdapter for the first item equal to value; if none
        // matches, the selection is left unchanged. The cast throws ClassCastException when the
        // spinner uses another adapter type.
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    // fill spinner with Map selected
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        // Same scan for a LinkedHashMapAdapter, whose items are cast to Map.Entry and matched on
        // the key rather than the value; the first matching key wins and a missing key changes
        // nothing.
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = (Map.Entry<String, String>) adapter.getItem(position);
            if(item.getKey().equals(value)) {

                spnr.setSelection(position);

                return;
            }
        }
    }


    double roundTwoDecimals(double d) {
        // "#.##" keeps at most two decimals and drops trailing zeros, rounding with
        // DecimalFormat's default HALF_EVEN mode; 3.14159 formats as "3.14" and parses back to
        // 3.14, and 2.0 formats as "2".
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

}
