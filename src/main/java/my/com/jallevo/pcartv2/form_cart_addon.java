/*
 * Shows the addons assigned to the product of one cart line and lets the user step each addon's
 * quantity up or down, saving every change in the local SQLite database "pcart_db". onCreate reads
 * display and GST settings from t_setting, finds the cart line's product from the "CrtID" extra,
 * and builds the list from t_addon_assignment rows matched by hand to active t_addon rows. As the
 * adapter draws each row, it reads the current quantity from t_cart_addon and attaches plus and
 * minus handlers. Each handler inserts or updates that addon's row and then calls
 * re_calculate_cart_item, which rewrites the cart line's addon, discount, GST and final totals in
 * t_cart. All of these steps share one database handle and a set of scratch fields on the
 * activity.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity whose database handle is opened in onCreate and closed in onDestroy; every other method
 * here uses it in between.
 */
public class form_cart_addon extends AppCompatActivity {

    ListView AddonList;
    SQLiteDatabase posDB;
    TextView fpdt_barcode, fpdt_code, fpdt_gst_mode, fpdt_gst_code, fpdt_gst_percentage, fpdt_uom, fpdt_gst_amount, fpdt_name, fpdt_total_amount;
    EditText fpdt_quantity, fpdt_price, fpdt_discount_value, fpdt_discount_percentage;
    /**
     * Shared by every row's plus and minus handlers; each click reloads it from that row's
     * quantity text before changing it, so nothing from an earlier click or another row carries
     * over.
     */
    int this_qty;
    /**
     * Calendar parts written by each time stamp build and read back only within that same build.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Time stamp of the latest change, as year-month-day hour:minute:second followed by a trailing
     * space; rebuilt before each write to t_cart_addon or t_cart.
     */
    String this_time_stamp = "";
    /**
     * selected_crt_id comes from the "CrtID" extra and keys both the cart line and its addon rows;
     * selected_pdt_id is that line's crt_product_id and decides which addon assignments are
     * listed.
     */
    String selected_crt_id = "", selected_pdt_id = "";
    /**
     * Copied from t_setting in onCreate; re_calculate_cart_item adds GST only when set_gst is
     * "YES" and set_gst_computation is "ITEM". If no settings row exists, both keep their initial
     * value and no GST is computed.
     */
    String set_gst = "", set_gst_computation = "";
    /**
     * Line total for the addon just changed: the new quantity times the addon's current add_price.
     */
    double this_addon_total_amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart_addon);

        // The handle stays open for the activity's whole life because the adapter's handlers query
        // it long after onCreate returns.
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting;
        // Only the first settings row is read. An orientation value other than PORTRAIT or
        // LANDSCAPE leaves the system's choice in place.
        cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));

            if (set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        cursor_setting.close();

        // Without extras, both ids keep their initial values and the product lookup is skipped.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_crt_id = extras.getString("CrtID");

            Log.d("CartAddon", " " + selected_crt_id);

            Cursor cursor;
            // Takes the product of the first matching cart row; if none matches, selected_pdt_id
            // keeps its earlier value.
            cursor = posDB.rawQuery("select * from t_cart " +
                    "where crt_id = ? ", new String[]{String.valueOf(selected_crt_id)});
            if (cursor != null && cursor.moveToFirst()) {
                selected_pdt_id = cursor.getString(cursor.getColumnIndex("crt_product_id"));
            }
            cursor.close();
        }

        AddonList = (ListView) findViewById(R.id.listView_addon);
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        //Addon Listing
        Cursor c;
        Log.d("CartAddon", "Start");
        // Each assignment row names one addon id for the product; the addon itself is looked up
        // separately so its name and code can be shown.
        c = posDB.rawQuery("select * from t_addon_assignment " +
                "       where asg_product_id = ? ", new String[]{String.valueOf(selected_pdt_id)});
        Log.d("CartAddon", "select * from t_addon_assignment " +
                "       where asg_product_id = '" + selected_pdt_id + "' ");
        if (c != null && c.getCount() > 0) {
            Log.d("CartAddon", "Total " + String.valueOf(c.getCount()));
            c.moveToFirst();
            if (c != null) {
                do {

                    Log.d("CartAddon", "Looping " + c.getString(c.getColumnIndex("asg_addon_id")));

                    //Fetch Addon
                    Cursor cursor_addon;
                    // Only ACTIVE addons reach the list; assignments pointing at an inactive or
                    // absent addon are skipped without error.
                    cursor_addon = posDB.rawQuery("select * from t_addon " +
                            "   where add_id  = ? and add_status = 'ACTIVE'  ",
                            new String[]{String.valueOf(c.getString(c.getColumnIndex("asg_addon_id")))});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {
                        Log.d("CartAddon", "Inside Looping " + c.getString(c.getColumnIndex("asg_addon_id")));
                        String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                        String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                        String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                        // A fresh map per addon is needed because the list stores references;
                        // reusing one map would make every entry show the last addon.
                        map = new HashMap<String, String>();
                        map.put("id", add_id);
                        map.put("name", add_name);
                        map.put("code", add_code);

                        // The "code" key is stored but not bound to any row view.
                        mylist.add(map);
                    }
                    cursor_addon.close();
                } while (c.moveToNext());
            }
        }
        c.close();

        // Only id and name are bound to row views; getView later reads the id text view back as
        // the key for the quantity lookup and for both handlers.
        MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(getApplicationContext(), mylist,
                R.layout.row_addon_selection, new String[]{"id", "name"},
                new int[]{R.id.list_addon_id, R.id.list_addon_name});
        AddonList.setAdapter(addonListAdapter);

        // Done only closes the screen; the plus and minus handlers have already saved every
        // quantity change, so nothing is written here.
        ImageButton button_addon_done = (ImageButton) findViewById(R.id.btn_addon_done);
        button_addon_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy; no handler from this screen may run after this point,
        // since they all use posDB.
        posDB.close();
        super.onDestroy();
    }

    /**
     * SimpleAdapter that fills id and name from each map, then adds the row's stored quantity and
     * wires its plus and minus buttons.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {
        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the row view of the current item
            View view = super.getView(position, convertView, parent);

            // The addon id is read back from the bound text view rather than from the data list,
            // so it depends on super.getView having bound the id first.
            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            String addon_id_selected = txt.getText().toString();

            TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);
            Cursor cursor_cart_default;
            // Queried on every getView call, so a recycled row always shows the quantity stored
            // for the addon it now displays, not the one from its previous addon.
            cursor_cart_default = posDB.rawQuery("select * from t_cart_addon " +
                    "   where crd_crt_id = ?  " +
                    " and crd_addon_id = ? ", new String[]{String.valueOf(selected_crt_id), addon_id_selected});
            // When the cart line has no row for this addon, the qty text is set to 0, which keeps
            // it numeric for the plus and minus handlers.
            if (cursor_cart_default != null && cursor_cart_default.moveToFirst()) {
                qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("crd_quantity"))));
            } else {
                qty.setText("0");
            }
            cursor_cart_default.close();

            // Listeners are replaced on each getView call, so a recycled row's buttons act on the
            // addon it shows now; the handlers capture qty and addon_id_selected from this call.
            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Integer.valueOf needs whole-number text, which the stored quantity or the
                    // "0" default supplies.
                    this_qty = Integer.valueOf(qty.getText().toString());

                    //Generate Time Stamp
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH counts from 0, hence the +1; %02d pads to two digits, so
                    // month index 2 and day 7 give "03" and "07", and hour 9, minute 5, second 30
                    // give "09:05:30".
                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    Cursor cursor_addon;
                    // The addon must still exist in t_addon, active or not, for anything to
                    // change; otherwise the click does nothing and the shown quantity stays.
                    cursor_addon = posDB.rawQuery("select * from t_addon " +
                            "   where add_id  = ? ", new String[]{addon_id_selected});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {
                        // The text view is updated before the database write, so the row shows the
                        // new quantity at once.
                        this_qty = this_qty + 1;
                        qty.setText(String.valueOf(this_qty));
                        // Uses the addon's current add_price, parsed from text: with a price of
                        // 1.50 and the quantity going from 2 to 3, the line total is 4.5.
                        this_addon_total_amount = this_qty * Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));

                        Cursor cursor_cart;
                        // Looks for an existing row for this cart line and addon; if found it is
                        // rewritten in place, otherwise a new row is inserted, so these handlers
                        // never add a second row for the same pair.
                        cursor_cart = posDB.rawQuery("select * from t_cart_addon " +
                                "   where crd_crt_id = ?  " +
                                " and crd_addon_id = ? ", new String[]{String.valueOf(selected_crt_id), addon_id_selected});
                        if (cursor_cart != null && cursor_cart.moveToFirst()) {
                            // Copies code, name, price, cost and unit from t_addon again, so a
                            // price change in t_addon since the last click is carried into this
                            // row; created_date is left untouched.
                            posDB.execSQL("update t_cart_addon" +
                                    " set    crd_crt_id = ?, " +
                                    "    crd_addon_id = ?, " +
                                    "  crd_addon_code = ? , " +
                                    "  crd_addon_name = ?, " +
                                    "   crd_price =?, " +
                                    "   crd_cost = ?, " +
                                    "   crd_quantity =?, " +
                                    "   crd_uom = ?, " +
                                    "   crd_total_amount= ?, " +
                                    "   modified_date = ? " +
                                    " where crd_id=? ;", new Object[]{
                                    selected_crt_id,
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                    String.valueOf(this_qty),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                    String.valueOf(this_addon_total_amount),
                                    this_time_stamp,
                                    cursor_cart.getString(cursor_cart.getColumnIndex("crd_id"))});
                        } else {
                            // On insert, created_date and modified_date both get the same time
                            // stamp, and crd_cart_id is given the literal '1'.
                            posDB.execSQL("insert into t_cart_addon ( " +
                                    "  crd_cart_id , " +
                                    "  crd_crt_id , " +
                                    "  crd_addon_id , " +
                                    "  crd_addon_code , " +
                                    "  crd_addon_name, " +
                                    "   crd_price, " +
                                    "   crd_cost, " +
                                    "   crd_quantity , " +
                                    "   crd_uom, " +
                                    "   crd_total_amount, " +
                                    "   created_date, " +
                                    "   modified_date " +
                                    "   ) values ( " +
                                    " '1', " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    " ? " +
                                    " );", new Object[]{
                                    selected_crt_id,
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                    String.valueOf(this_qty),
                                    cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                    String.valueOf(this_addon_total_amount),
                                    this_time_stamp,
                                    this_time_stamp});
                        }
                        cursor_cart.close();
                        Log.d("AddonBug", "Total Addon Amount=" + String.valueOf(this_addon_total_amount));
                        // Runs after the addon row is saved because it sums crd_total_amount from
                        // t_cart_addon; calling it earlier would miss this click. selected_crt_id
                        // must be numeric text, or Integer.valueOf throws.
                        re_calculate_cart_item(Integer.valueOf(selected_crt_id));
                    }
                    cursor_addon.close();
                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());

                    //Generate Time Stamp
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    Cursor cursor_addon;
                    cursor_addon = posDB.rawQuery("select * from t_addon " +
                            "   where add_id  = ? ", new String[]{addon_id_selected});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {
                        // At zero the minus button does nothing, so quantities never go below 0. A
                        // row that reaches 0 stays in t_cart_addon with a total of 0 and is not
                        // deleted.
                        if (this_qty > 0) {
                            this_qty = this_qty - 1;
                            qty.setText(String.valueOf(this_qty));
                            // Same price-times-quantity rule as the plus handler: a price of 1.50
                            // going from 3 to 2 gives 3.0.
                            this_addon_total_amount = this_qty * Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));

                            Cursor cursor_cart;
                            // Same insert-or-update as the plus handler, keyed by cart line and
                            // addon.
                            cursor_cart = posDB.rawQuery("select * from t_cart_addon " +
                                    "   where crd_crt_id = ?  " +
                                    " and crd_addon_id = ? ", new String[]{String.valueOf(selected_crt_id), addon_id_selected});
                            if (cursor_cart != null && cursor_cart.moveToFirst()) {
                                posDB.execSQL("update t_cart_addon" +
                                        " set    crd_crt_id = ?, " +
                                        "    crd_addon_id = ?, " +
                                        "  crd_addon_code = ? , " +
                                        "  crd_addon_name = ?, " +
                                        "   crd_price =?, " +
                                        "   crd_cost = ?, " +
                                        "   crd_quantity =?, " +
                                        "   crd_uom = ?, " +
                                        "   crd_total_amount= ?, " +
                                        "   modified_date = ? " +
                                        " where crd_id=? ;", new Object[]{
                                        selected_crt_id,
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                        String.valueOf(this_qty),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                        String.valueOf(this_addon_total_amount),
                                        this_time_stamp,
                                        cursor_cart.getString(cursor_cart.getColumnIndex("crd_id"))});
                            } else {
                                posDB.execSQL("insert into t_cart_addon ( " +
                                        "  crd_cart_id , " +
                                        "  crd_crt_id , " +
                                        "  crd_addon_id , " +
                                        "  crd_addon_code , " +
                                        "  crd_addon_name, " +
                                        "   crd_price, " +
                                        "   crd_cost, " +
                                        "   crd_quantity , " +
                                        "   crd_uom, " +
                                        "   crd_total_amount, " +
                                        "   created_date, " +
                                        "   modified_date " +
                                        "   ) values ( " +
                                        " '1', " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        " ? " +
                                        " );", new Object[]{
                                        selected_crt_id,
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                        String.valueOf(this_qty),
                                        cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                        String.valueOf(this_addon_total_amount),
                                        this_time_stamp,
                                        this_time_stamp});
                            }
                            cursor_cart.close();
                            Log.d("AddonBug", "Total Addon Amount=" + String.valueOf(this_addon_total_amount));
                            // Recalculates after every decrement, including one that brings the
                            // addon to 0.
                            re_calculate_cart_item(Integer.valueOf(selected_crt_id));

                        }
                    }
                    cursor_addon.close();
                }
            });
            return view;
        }

    }

    /**
     * Reads the cart line, sums its addon totals, applies the percentage and fixed discounts,
     * optionally adds GST, and writes the results back to t_cart with a fresh time stamp. Nothing
     * is written if the cart row or its product row is missing.
     */
    public void re_calculate_cart_item(int crt_id) {
        Log.d("CartAddon", " re_calculate_cart_item(" + String.valueOf(crt_id) + ") ");

        Cursor cursor_cart, cursor_product, cursor_addon;
        cursor_cart = posDB.rawQuery("select * from t_cart " +
                "       where crt_id = ? ", new String[]{String.valueOf(crt_id)});
        if (cursor_cart != null && cursor_cart.moveToFirst()) {
            // The product row is only checked for existence; none of its columns are read.
            cursor_product = posDB.rawQuery("select * from t_product " +
                    "   where pdt_id = ? ",
                    new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id")))});
            if (cursor_product != null && cursor_product.moveToFirst()) {

                //Addon Total
                double total_addon_amount = 0;
                cursor_addon = posDB.rawQuery("select * from t_cart_addon " +
                        "   where crd_crt_id = ? ",
                        new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                    cursor_addon.moveToFirst();
                    if (cursor_addon != null) {
                        do {
                            Log.d("AddonBug", "ID: " + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_id")));
                            Log.d("AddonBug", "Addon ID: " + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_addon_id")));
                            Log.d("AddonBug", "Quantity: " + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_quantity")));
                            Log.d("AddonBug", "Addon Code: " + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_addon_code")));
                            Log.d("AddonBug", "Total Amount: " + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount")));
                            // Sums the stored line totals rather than quantity times price, so
                            // each row counts at the price from its last change. Rows totalling
                            // 4.5 and 3.0 give 7.5; with no rows the sum stays 0.
                            total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                        } while (cursor_addon.moveToNext());
                    }
                }
                cursor_addon.close();

                Log.d("AddonBug", "Bottom Total Addon Amount = " + String.valueOf(total_addon_amount));

                //Cart Total Amount
                double total_amount = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price")))
                        * Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")));
                total_amount = total_amount + total_addon_amount;

                // The percentage discount applies to the total including addons, and then the
                // fixed value is added: 10% of 25 plus 1 gives 3.5. The sum is rounded to two
                // places before it is subtracted, so total_before_gst becomes 21.5.
                double total_discount = ((Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage")))
                        * total_amount) / 100)
                        + Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value")));
                total_discount = roundTwoDecimals(total_discount);
                double total_before_gst = total_amount - total_discount;

                // Both start at zero; without item-level GST, gst_amount stays 0 and the after-GST
                // total is just the rounded before-GST total.
                double gst_amount = 0.00;
                double total_amount_after_gst = 0.00;
                double gst_percentage = cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_gst_percentage"));
                String gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                if (set_gst.equals("YES")) {
                    if (set_gst_computation.equals("ITEM")) {
                        if (gst_mode.equals("INCLUSIVE")) {
                            // Inclusive GST is taken out of the amount already charged: at 6% on
                            // 21.5, 21.5 × 6 / 106 ≈ 1.2170 rounds to 1.22, the total stays 21.5,
                            // and the before-GST figure becomes about 20.28, which is not rounded
                            // again.
                            gst_amount = roundTwoDecimals(total_before_gst * gst_percentage / (gst_percentage + 100));
                            total_amount_after_gst = roundTwoDecimals(total_before_gst);
                            total_before_gst = total_amount_after_gst - gst_amount;
                        } else {
                            // Exclusive GST is added on top: 6% of 21.5 is 1.29, giving 22.79.
                            gst_amount = roundTwoDecimals(total_before_gst * gst_percentage / 100);
                            total_amount_after_gst = roundTwoDecimals(total_before_gst + gst_amount);
                        }
                    } else {
                        // Computation modes other than ITEM add no GST at the line level, so
                        // gst_amount is written as 0.
                        total_amount_after_gst = roundTwoDecimals(total_before_gst);
                    }
                } else {
                    total_amount_after_gst = roundTwoDecimals(total_before_gst);
                }

                //Generate Time Stamp
                final Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                // Overwrites only the derived totals and modified_date; the line's price,
                // quantity, discount inputs and GST fields stay as they were.
                posDB.execSQL("update t_cart " +
                        "set    crt_total_addon = ?, " +
                        "   crt_discount_total = ?, " +
                        "   crt_total_before_gst= ?, " +
                        "   crt_gst_amount= ?, " +
                        "   crt_total_amount= ?, " +
                        "   modified_date = ?   " +
                        "where crt_id = ?", new Object[]{
                        String.valueOf(total_addon_amount),
                        String.valueOf(total_discount),
                        String.valueOf(total_before_gst),
                        String.valueOf(gst_amount),
                        String.valueOf(total_amount_after_gst),
                        this_time_stamp,
                        String.valueOf(crt_id)});
            }
            cursor_product.close();
        }
        cursor_cart.close();
    }

    /**
     * DecimalFormat "#.##" rounds half-even by default and drops trailing zeros, so 0.125 becomes
     * "0.12" and 2.50 becomes "2.5". The text is parsed back with Double.valueOf, which accepts
     * only '.' as the decimal mark, so the format uses US symbols whatever the default locale.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        // Rounds to at most two decimals and returns a double again: 1.216981 gives 1.22, and
        // 22.79 stays 22.79.
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value and stops there; if no item matches, the
     * spinner's selection is not changed. The spinner's adapter must be an ArrayAdapter, or the
     * cast fails.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
