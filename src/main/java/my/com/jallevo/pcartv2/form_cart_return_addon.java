/*
 * Shows the add-ons assigned to the product of one cart-return line, lets the user raise or lower
 * each add-on's quantity, and writes every change straight to SQLite. onCreate reads orientation
 * and GST settings from t_setting. It then resolves the return line passed in the CrtID extra to
 * its product and lists that product's active add-ons. The row adapter preloads each quantity from
 * t_cart_return_addon. Its plus and minus handlers update or insert the add-on row, then call
 * re_calculate_cart_item, which re-sums add-on totals and rewrites the line's discount, GST and
 * total in t_cart_return. Activity fields hold the shared ids, settings and per-click scratch
 * values used across these steps.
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
 * Holds one open database handle plus the ids and settings loaded in onCreate. The inner adapter
 * and re_calculate_cart_item read these fields, so onCreate must finish loading them before any
 * row button can act on the right line.
 */
public class form_cart_return_addon extends AppCompatActivity {

    /**
     * Opened once in onCreate and used by the adapter's queries and handlers and by
     * re_calculate_cart_item.
     */
    SQLiteDatabase posDB;
    ListView AddonList;

    /**
     * Scratch values: the clock parts, the formatted timestamp, the new quantity and the add-on
     * line total. They are rewritten on each plus or minus click and on each recalculation. Every
     * row shares them, so each handler sets them before it reads them.
     */
    String this_time_stamp = "";
    private int yr,mon,dy,hr,min,sec;

    int this_qty;
    double this_addon_total_amount;

    /**
     * Key of the t_cart_return line being edited, taken from the CrtID extra. The handlers pass it
     * through Integer.valueOf, so it must hold numeric text by the time a button is pressed.
     */
    String selected_crtr_id = "";
    /**
     * Product of that return line, read from crtr_product_id; it decides which add-ons are listed.
     */
    String selected_pdt_id = "";


    TextView fpdt_name;
    TextView fpdt_code;
    TextView fpdt_barcode;
    TextView fpdt_gst_mode;
    TextView fpdt_gst_code;
    TextView fpdt_gst_amount;
    TextView fpdt_total_amount;
    TextView fpdt_gst_percentage;
    TextView fpdt_uom;
    EditText fpdt_price;
    EditText fpdt_quantity;
    EditText fpdt_discount_percentage;
    EditText fpdt_discount_value;

    /**
     * Copies of set_gst and set_gst_computation, filled in onCreate and read only by
     * re_calculate_cart_item to choose the GST branch.
     */
    String set_gst = "";
    String set_gst_computation = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart_return_addon);


        // Only the first t_setting row is read. Orientation is forced for PORTRAIT or LANDSCAPE,
        // and any other value leaves the system default.
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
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


        // Without extras, both selected ids keep their initial values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            selected_crtr_id = extras.getString("CrtID");
            Log.d("CartAddon", " " + selected_crtr_id);

            // Looks up the return line to learn its product. If no row matches, selected_pdt_id is
            // left unchanged, and with several rows only the first is used.
            Cursor cursor = posDB.rawQuery("select * from t_cart_return where crtr_id = ? ", new String[]{String.valueOf(selected_crtr_id)});
            if (cursor != null && cursor.moveToFirst()) {

                selected_pdt_id = cursor.getString(cursor.getColumnIndex("crtr_product_id"));


            }
            cursor.close();
        }


        /* List Addon */
        AddonList = (ListView) findViewById(R.id.listView_addon);
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        Log.d("CartAddon", "Start");

        // Lists the assignment rows for the line's product; each one names a single add-on id.
        Cursor c = posDB.rawQuery("select * from t_addon_assignment        where asg_product_id = ? ",
                new String[]{String.valueOf(selected_pdt_id)});

        Log.d("CartAddon", "select * from t_addon_assignment        where asg_product_id = '" + selected_pdt_id + "' ");

        if (c != null && c.getCount() > 0) {

            Log.d("CartAddon", "Total " + String.valueOf(c.getCount()));

            c.moveToFirst();
            if (c != null) {
                do {

                    Log.d("CartAddon", "Looping " + c.getString(c.getColumnIndex("asg_addon_id")));

                    // Fetches the assigned add-on on its own, so only ACTIVE add-ons become list
                    // rows; a missing or inactive add-on is skipped without notice.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id  = ? and add_status = 'ACTIVE'  ",
                            new String[]{String.valueOf(c.getString(c.getColumnIndex("asg_addon_id")))});

                    if (cursor_addon != null && cursor_addon.moveToFirst()) {

                        Log.d("CartAddon", "Inside Looping " + c.getString(c.getColumnIndex("asg_addon_id")));

                        String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                        String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                        String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                        // Each map is one list row, and its keys must match the from array given
                        // to the adapter below.
                        map = new HashMap<String, String>();
                        map.put("id", add_id);
                        map.put("name", add_name);
                        map.put("code", add_code);

                        mylist.add(map);

                    }
                    cursor_addon.close();

                } while (c.moveToNext());
            }
        }
        c.close();


        // Only id and name are bound to views. The id view matters because getView reads the
        // add-on id back from its text.
        String increment_row_label[] = new String[]{"id", "name"};
        int increment_row_id[] = new int[]{R.id.list_addon_id, R.id.list_addon_name};
        MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(getApplicationContext(), mylist, R.layout.row_addon_selection, increment_row_label, increment_row_id);
        AddonList.setAdapter(addonListAdapter);
        /* End List Addon */


        ImageButton button_addon_done = (ImageButton) findViewById(R.id.btn_addon_done);
        // Every click has already been written to the database, so closing the screen needs no
        // save step.
        button_addon_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                form_cart_return_addon.this.finish();

            }
        });

    }

    /**
     * SimpleAdapter that, after binding each row, shows the stored quantity and attaches plus and
     * minus handlers. Those handlers close over the row's quantity view and add-on id.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView must run first: it fills list_addon_id, whose text is read back next
            // as the key for every query on this row.
            final View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            final String addon_id_selected = txt.getText().toString();

            //This will fill qty each addon
            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);

            // Preloads the shown quantity from any stored addon row for this line. When none
            // exists, the quantity shows 0.
            Cursor cursor_cart_default = posDB.rawQuery("select * from t_cart_return_addon    where crdr_crt_id = ?   and crdr_addon_id = ? ",
                    new String[]{String.valueOf(selected_crtr_id), addon_id_selected});
            if(cursor_cart_default != null && cursor_cart_default.moveToFirst()){
                qty.setText(String.valueOf(cursor_cart_default.getString(cursor_cart_default.getColumnIndex("crdr_quantity"))));
            } else {
                qty.setText("0");
            }
            cursor_cart_default.close();

            //PLUS BUTTON
            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The quantity text view is the running count between clicks. It starts from
                    // crdr_quantity or 0, and each click parses it, changes it and writes it back.
                    this_qty = Integer.valueOf(qty.getText().toString());

                    // Builds a local-time stamp as year-MM-dd HH:mm:ss followed by a space.
                    // Calendar.MONTH is zero-based, hence mon + 1, so January prints as 01.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    // Re-reads the add-on on each click, without the ACTIVE filter, so price,
                    // code, name, cost and uom are the values current at click time. If the add-on
                    // row is gone, the click changes nothing.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id  = ? ", new String[]{addon_id_selected});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {

                        this_qty = this_qty + 1;
                        qty.setText(String.valueOf(this_qty));

                        // The line total is the new quantity times add_price. For example, going
                        // from 2 to 3 at a price of 1.50 gives 4.5. It is not rounded here.
                        this_addon_total_amount = this_qty * Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));

                        Cursor cursor_cart = posDB.rawQuery("select * from t_cart_return_addon    where crdr_crt_id = ?   and crdr_addon_id = ? ",
                                new String[]{String.valueOf(selected_crtr_id), addon_id_selected});
                        // Keeps one row per pair of return line and add-on. A row found by
                        // crdr_crt_id and crdr_addon_id is updated by its crdr_id, the first match
                        // if several exist; otherwise a new row is inserted.
                        if (cursor_cart != null && cursor_cart.moveToFirst()) {

                            posDB.execSQL("update t_cart_return_addon set    "
                                    + "crdr_crt_id = ?,    "
                                    + "crdr_addon_id = ?,   "
                                    + "crdr_addon_code = ? ,   "
                                    + "crdr_addon_name = ?,    "
                                    + "crdr_price = ?,    "
                                    + "crdr_cost = ?,    "
                                    + "crdr_quantity = ?,    "
                                    + "crdr_uom = ?,    "
                                    + "crdr_total_amount = ?,    "
                                    + "modified_date = ?  "
                                    + "where crdr_id = ? ;",
                                    new Object[]{
                                            String.valueOf(selected_crtr_id),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                            String.valueOf(this_qty),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                            String.valueOf(this_addon_total_amount),
                                            this_time_stamp,
                                            cursor_cart.getString(cursor_cart.getColumnIndex("crdr_id"))
                                    });

                        } else {

                            // The insert writes the literal '1' into crdr_cart_id and the same
                            // timestamp into both created_date and modified_date.
                            posDB.execSQL("insert into t_cart_return_addon (   crdr_cart_id ,   crdr_crt_id ,   "
                                    + "crdr_addon_id ,   crdr_addon_code ,   crdr_addon_name,    "
                                    + "crdr_price,    crdr_cost,    crdr_quantity ,    crdr_uom,    "
                                    + "crdr_total_amount,    created_date,    "
                                    + "modified_date"
                                    + "    ) values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                    new Object[]{
                                            String.valueOf(selected_crtr_id),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                            String.valueOf(this_qty),
                                            cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                            String.valueOf(this_addon_total_amount),
                                            this_time_stamp,
                                            this_time_stamp
                                    });

                        }

                        // Must run after the write above, because the recalculation re-sums
                        // crdr_total_amount from the table.
                        re_calculate_cart_item(Integer.valueOf(selected_crtr_id));
                        cursor_cart.close();


                    }
                    cursor_addon.close();

                }
            });


            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id  = ? ", new String[]{addon_id_selected});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {

                        // At quantity 0 the click does nothing: no write and no recalculation, so
                        // the count never goes below zero. Going from 1 to 0 keeps the row, with
                        // quantity 0 and total 0, which then adds nothing to the line's add-on
                        // sum.
                        if(this_qty>0) {
                            this_qty = this_qty - 1;
                            qty.setText(String.valueOf(this_qty));

                            // For example, 3 at 1.50 drops to 2, for a total of 3.0.
                            this_addon_total_amount = this_qty * Double.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("add_price")));

                            Cursor cursor_cart = posDB.rawQuery("select * from t_cart_return_addon    where crdr_crt_id = ?   and crdr_addon_id = ? ",
                                    new String[]{String.valueOf(selected_crtr_id), addon_id_selected});
                            if (cursor_cart != null && cursor_cart.moveToFirst()) {

                                posDB.execSQL("update t_cart_return_addon set    "
                                        + "crdr_crt_id = ?,    "
                                        + "crdr_addon_id = ?,   "
                                        + "crdr_addon_code = ? ,   "
                                        + "crdr_addon_name = ?,    "
                                        + "crdr_price = ?,    "
                                        + "crdr_cost = ?,    "
                                        + "crdr_quantity = ?,    "
                                        + "crdr_uom = ?,    "
                                        + "crdr_total_amount = ?,    "
                                        + "modified_date = ?  "
                                        + "where crdr_id = ? ;",
                                        new Object[]{
                                                String.valueOf(selected_crtr_id),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                                String.valueOf(this_qty),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                                String.valueOf(this_addon_total_amount),
                                                this_time_stamp,
                                                cursor_cart.getString(cursor_cart.getColumnIndex("crdr_id"))
                                        });

                            } else {

                                // Reached only when the view shows a positive count but no stored
                                // row exists; it records the reduced quantity as a new row.
                                posDB.execSQL("insert into t_cart_return_addon (   crdr_cart_id ,   crdr_crt_id ,   "
                                        + "crdr_addon_id ,   crdr_addon_code ,   crdr_addon_name,    "
                                        + "crdr_price,    crdr_cost,    crdr_quantity ,    crdr_uom,    "
                                        + "crdr_total_amount,    created_date,    "
                                        + "modified_date"
                                        + "    ) values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                        new Object[]{
                                                String.valueOf(selected_crtr_id),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_id")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_code")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_name")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_price")),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_cost")),
                                                String.valueOf(this_qty),
                                                cursor_addon.getString(cursor_addon.getColumnIndex("add_uom")),
                                                String.valueOf(this_addon_total_amount),
                                                this_time_stamp,
                                                this_time_stamp
                                        });

                            }

                            // Same ordering rule as in the plus handler: the recalculation must
                            // follow the write.
                            re_calculate_cart_item(Integer.valueOf(selected_crtr_id));
                            cursor_cart.close();
                        }
                    }
                    cursor_addon.close();

                }
            });

            return view;
        }
    }


    /**
     * Rebuilds the stored money figures of one t_cart_return line from its price, quantity,
     * discounts, the GST settings and the sum of its add-on rows. It writes only when both the
     * line and its t_product row exist; the product row is checked for existence but none of its
     * columns are read.
     */
    public void re_calculate_cart_item(int crtr_id) {

        Log.d("CartAddon", " re_calculate_cart_item(" + String.valueOf(crtr_id) + ") ");

        Cursor cursor_cart = posDB.rawQuery("select * from t_cart_return        where crtr_id = ? ",
                new String[]{String.valueOf(crtr_id)});
        if (cursor_cart != null && cursor_cart.moveToFirst()) {

            Cursor cursor_product = posDB.rawQuery("select * from t_product    where pdt_id = ? ",
                    new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crtr_product_id")))});
            if (cursor_product != null && cursor_product.moveToFirst()) {


                    // Sums crdr_total_amount over every add-on row of this line, zero-quantity
                    // rows included. With no rows the sum stays 0.
                    double total_addon_amount = 0;

                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_return_addon    where crdr_crt_id = ? ",
                            new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crtr_id")))});
                    if (cursor_addon != null && cursor_addon.getCount() > 0) {

                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {

                                total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crdr_total_amount"));

                            } while (cursor_addon.moveToNext());
                        }
                    }
                    cursor_addon.close();


                    /* Calculation */
                    double total_discount = 0.00;
                    double total_amount = 0.00;
                    double before_gst_amount = 0.00;
                    double gst_amount = 0.00;

                    // The base amount is unit price times quantity plus the add-on sum, for
                    // example 10 x 2 + 3 = 23. Price and quantity are stored as text and parsed
                    // here.
                    double product_amount = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crtr_price"))) * Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crtr_quantity")));
                        product_amount = product_amount + total_addon_amount;

                        // The discount is a percentage of that base plus a fixed value, then
                        // rounded. For example, 10% of 23 plus 1 gives 3.3, leaving 19.7 before
                        // GST.
                        total_discount = roundTwoDecimals((Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crtr_discount_percentage"))) * product_amount / 100) + Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crtr_discount_value"))));
                        before_gst_amount = product_amount - total_discount;

                        double gst_percentage = cursor_cart.getDouble(cursor_cart.getColumnIndex("crtr_gst_percentage"));
                        String gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crtr_gst_mode"));

                        // GST is computed only when set_gst is YES and set_gst_computation is
                        // ITEM. In every other case gst_amount stays 0 and the total is the
                        // rounded pre-GST amount.
                        if (set_gst.equals("YES")) {
                            //Compute Item
                            if (set_gst_computation.equals("ITEM")) {

                                // Inclusive mode extracts the tax already inside the amount. At 6%
                                // on 19.7, 19.7 x 6 / 106 = 1.115..., which rounds to 1.12, and
                                // the total stays 19.7.
                                if (gst_mode.equals("INCLUSIVE")) {
                                    gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (100 + gst_percentage));

                                    total_amount = roundTwoDecimals(before_gst_amount);
                                    // Derived by subtraction and not rounded again. In inclusive
                                    // mode the stored pre-GST figure is therefore net of the
                                    // extracted tax, for example 19.7 - 1.12 = 18.58.
                                    before_gst_amount = total_amount - gst_amount;
                                } else {

                                    // Exclusive mode adds tax on top. At 6% on 19.7 the tax is
                                    // 1.182, rounded to 1.18, so the total is 20.88 while
                                    // before_gst_amount keeps 19.7.
                                    gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / 100);

                                    total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                                }
                            } else {
                                total_amount = roundTwoDecimals(before_gst_amount);
                            }
                        } else {
                            total_amount = roundTwoDecimals(before_gst_amount);
                        }
                        /* </Calculation> */


                        Calendar c = Calendar.getInstance();
                        // Same timestamp format as the click handlers; it overwrites the shared
                        // this_time_stamp.
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);

                        this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";


                    // Only the derived columns and modified_date are written. The line's price,
                    // quantity, discount inputs and GST mode are left as they were.
                    posDB.execSQL("update t_cart_return set    "
                            + "crtr_total_addon = ?,    "
                            + "crtr_discount_total = ?,    "
                            + "crtr_total_before_gst= ?,    "
                            + "crtr_gst_amount= ?,    "
                            + "crtr_total_amount= ?,    "
                            + "modified_date = ?   "
                            + "where crtr_id = ?",
                            new Object[]{
                                    String.valueOf(total_addon_amount),
                                    String.valueOf(total_discount),
                                    String.valueOf(before_gst_amount),
                                    String.valueOf(gst_amount),
                                    String.valueOf(total_amount),
                                    this_time_stamp,
                                    String.valueOf(crtr_id)
                            });


            }
            cursor_product.close();
        }
        cursor_cart.close();

    }

    double roundTwoDecimals(double d) {
        // "#.##" keeps at most two decimals, drops trailing zeros and rounds with DecimalFormat's
        // default HALF_EVEN, so 0.125 becomes 0.12. Double.valueOf reads the text back, so the
        // format always writes '.' as the decimal mark.
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value by equals. When none matches, the spinner's
     * selection is left unchanged. The spinner's adapter must be an ArrayAdapter, or the cast
     * fails.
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
