/*
 * Turns the return cart into a posted return and shows its totals first. onCreate reads the active
 * user, the first t_setting row and the return-cart customer, then fills the screen from
 * compute_totals. Confirm runs process_confirm, which recomputes the same totals and takes the
 * next number from t_setting. It then writes one header to tranDB and, for each cart row, an item
 * row, a stock increase with its log row when the product is tracked, and that row's add-ons.
 * Afterwards it empties the cart tables in posDB, optionally prints on a background thread, and
 * closes the screen. Both database handles stay open from onCreate until onDestroy.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Confirm screen of f_return. It shows the return cart's totals and, on Confirm, posts the cart
 * as a return: header (numbered from set_next_return_no with set_return_doc_prefix), items with
 * their stock put back, and add-ons, the rows transaction_detail writes when it returns invoice
 * items. Then the return cart is cleared and, when auto print is on, the return is printed.
 */
public class form_confirm_return extends AppCompatActivity {

    /**
     * posDB holds settings, products and the return cart; tranDB receives the posted return and
     * its stock log. Both are opened in onCreate and closed in onDestroy.
     */
    SQLiteDatabase posDB, tranDB;

    TextView textView_total_amount;
    TextView textView_total_gst;
    TextView textView_total_amount_rounded;
    TextView textView_gst_amount;

    /**
     * Clock parts, filled by process_confirm just before it builds the date and time stamps.
     */
    private int yr, mon, dy, hr, min, sec;

    /**
     * Set by process_confirm as "yyyy-MM-dd HH:mm:ss " with a trailing space, and written as
     * created and modified date on every row of one return.
     */
    String this_time_stamp = "";
    String set_printing_status = "";
    /**
     * Copy count kept as text and parsed with Integer.valueOf only when printing, so it must hold
     * a whole number.
     */
    String set_print_quantity = "1";
    String set_return_doc_prefix = "";
    String set_default_device_code = "";
    String set_default_branch_code = "";
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;
    String device_type = "";
    String current_full_name = "";

    String customer_code = "";
    String customer_name = "";
    String customer_address_billing = "";
    String customer_address_delivery = "";
    String customer_gst_no = "";
    Double customer_discount = 0.0;

    /**
     * Document number handed to the background print task, which reads it after process_confirm
     * has already returned.
     */
    String last_doc_no_memory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_confirm_return);

        // Both databases are app-private files opened by name, so these handles see the same
        // tables as any other screen that opens these names.
        posDB = this.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row is read; its full name becomes tra_user on the stock log rows this
        // return writes.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_full_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
        }
        cursor_active.close();

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // All settings come from the first t_setting row; if there is none, the field defaults
        // above stay in place and set_gst stays "".
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            set_return_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_return_doc_prefix"));
            set_default_device_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_default_device_code"));
            set_default_branch_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_default_branch_code"));
            set_printing_status = cursor_setting.getString(cursor_setting.getColumnIndex("set_auto_print_invoice"));
            set_print_quantity = cursor_setting.getString(cursor_setting.getColumnIndex("set_print_quantity"));
            // A null print quantity falls back to one copy.
            if (set_print_quantity == null) {
                set_print_quantity = "1";
            }
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage")) + 0;
            device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
        }
        cursor_setting.close();

        // The first return-cart customer row supplies the header's customer fields; with no row
        // they stay empty and the discount stays 0.0.
        Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_return_customer ", null);
        if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
            customer_code = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctcr_code"));
            customer_name = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctcr_name"));
            customer_address_billing = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctcr_address_billing"));
            customer_address_delivery = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctcr_address_delivery"));
            customer_gst_no = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctcr_gst_no"));
            customer_discount = cursor_cart_customer.getDouble(cursor_cart_customer.getColumnIndex("ctcr_discount_percentage"));
        }
        cursor_cart_customer.close();

        textView_total_amount = (TextView) findViewById(R.id.txt_total_amount);
        textView_total_gst = (TextView) findViewById(R.id.txt_total_gst);
        textView_total_amount_rounded = (TextView) findViewById(R.id.txt_total_amount_rounded);
        textView_gst_amount = (TextView) findViewById(R.id.textView_gst_amount);

        // Index 1 is tax, 2 the total and 3 the rounded total; each is cut to two decimals by
        // roundTwoDecimals and then printed with "%.2f".
        double[] totals = compute_totals();
        textView_total_gst.setText(String.format("%.2f", roundTwoDecimals(totals[1])));
        textView_total_amount.setText(String.format("%.2f", roundTwoDecimals(totals[2])));
        textView_total_amount_rounded.setText(String.format("%.2f", roundTwoDecimals(totals[3])));
        // With tax off, both the tax label and its value are hidden; set_gst must not be null
        // here.
        if (!set_gst.equals("YES")) {
            textView_gst_amount.setVisibility(View.GONE);
            textView_total_gst.setVisibility(View.GONE);
        }

        Button button_back = (Button) findViewById(R.id.btn_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                form_confirm_return.this.finish();
            }
        });

        Button button_confirm = (Button) findViewById(R.id.btn_confirm);
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All posting runs on the UI thread inside this click; only printing is moved off
                // it.
                process_confirm();
            }
        });
    }

    /**
     * The return cart totals as f_return shows them: before tax, tax, total, total rounded to the
     * nearest 0.05 and the cart's discount total.
     */
    double[] compute_totals() {
        // All five start at zero, so they are still zero if the query returns no row.
        double before_gst_amount = 0, final_gst_amount = 0, final_amount = 0, final_amount_rounded = 0, discount_amount = 0;
        Cursor cursor = posDB.rawQuery("Select sum(crtr_discount_total) as discount_amount," +
                "   sum(crtr_total_before_gst) as before_gst_amount ," +
                "  sum(crtr_gst_amount) as gst_amount," +
                "   sum(crtr_total_amount) as total_amount  from t_cart_return ; ", null);
        // The SUM query returns one row even for an empty cart. The rounded total is reached by
        // multiplying by 20, rounding and dividing by 20: 12.33 gives 246.6, then 247, then 12.35;
        // 12.32 gives 246.4, then 246, then 12.30.
        if (cursor != null && cursor.moveToFirst()) {
            before_gst_amount = cursor.getFloat(cursor.getColumnIndex("before_gst_amount"));
            discount_amount = cursor.getFloat(cursor.getColumnIndex("discount_amount"));
            if (set_gst.equals("YES")) {
                // HEADER mode taxes the summed before-tax amount once: 100.00 at 6 percent gives
                // tax 6.00 and total 106.00, and the per-line tax columns are ignored. Any other
                // mode adds up the per-line tax and totals as stored.
                if (set_gst_computation.equals("HEADER")) {
                    final_gst_amount = before_gst_amount * (set_gst_percentage / 100);
                    final_amount = before_gst_amount + final_gst_amount;
                } else {
                    final_gst_amount = cursor.getFloat(cursor.getColumnIndex("gst_amount"));
                    final_amount = cursor.getFloat(cursor.getColumnIndex("total_amount"));
                }
            } else {
                // With tax off, the tax is zero and the total is the plain sum of
                // crtr_total_amount.
                final_gst_amount = 0;
                final_amount = cursor.getFloat(cursor.getColumnIndex("total_amount"));
            }
            //(5% Rounding)
            final_amount_rounded = (float) Math.round(final_amount * 20) / 20;
        }
        cursor.close();
        // The order is before tax, tax, total, rounded total, discount; both callers read it by
        // position.
        return new double[]{before_gst_amount, final_gst_amount, final_amount, final_amount_rounded, discount_amount};
    }

    public void process_confirm() {
        // Rows are counted only to stop an empty cart before any number is taken or any row is
        // written.
        Cursor cursor_count = posDB.rawQuery("select * from t_cart_return ", null);
        int cart_count = cursor_count.getCount();
        cursor_count.close();
        if (cart_count == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), "Nothing to Confirm", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
            return;
        }

        // Calendar months are zero-based, hence the +1 below. One reading of the clock feeds every
        // stamp of this return.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        // Date only, as yyyy-MM-dd, used for rth_date and tra_date.
        String this_date_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        this_time_stamp = this_date_stamp + " " + String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";

        // The totals are recomputed rather than read from the screen, so they match the cart at
        // the moment of confirming.
        double[] totals = compute_totals();
        double final_amount = totals[2];
        double final_amount_rounded = totals[3];
        // Rounding adjustment. A total of 12.33 rounded to 12.35 stores 0.02, and 12.32 rounded to
        // 12.30 stores -0.02.
        double rounding = roundTwoDecimals(final_amount_rounded - final_amount);

        // Return number: set_next_return_no is this return's id and is stored plus one; an empty
        // or 0 value starts the series at 10000.
        Long lastId = 10000l;
        // A stored "10005" gives this return id 10005 and leaves "10006" behind. If t_setting has
        // no row, 10000 is used and nothing is stored. The counter is advanced before any return
        // row is written.
        Cursor cursor_last_id = posDB.rawQuery("SELECT set_next_return_no from t_setting ; ", null);
        if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
            String slastId = cursor_last_id.getString(0);
            // Long.valueOf needs a numeric string here; "", null and 0 all keep the 10000 start.
            if (slastId != null && !slastId.equals("") && !Long.valueOf(slastId).equals(0L)) {
                lastId = Long.valueOf(slastId);
            }
            posDB.execSQL("update   t_setting  set  set_next_return_no = ?   ;", new Object[]{String.valueOf(lastId + 1)});
        }
        cursor_last_id.close();

        // With prefix "RT", branch "B1", device "D2" and id 10000, the number goes "B1RT", then
        // "B1RT-D2-", then "B1RT-D2-10000". With no device code it is "B1RT10000".
        String this_doc_no = set_return_doc_prefix;
        if (!set_default_branch_code.equals("")) {
            this_doc_no = set_default_branch_code + this_doc_no;
        }
        if (!set_default_device_code.equals("")) {
            this_doc_no = this_doc_no + "-" + set_default_device_code + "-";
        }
        this_doc_no = this_doc_no + String.valueOf(lastId);

        // Header: nothing is paid on a return.
        tranDB.execSQL("insert into t_return_header (" +
                "   rth_id ,   rth_doc_no ,   rth_invoice_doc_no ,   rth_date ," +
                "   rth_customer_code ,   rth_customer_name ,   rth_customer_address_billing ,   rth_customer_address_delivery ," +
                "   rth_customer_gst_no ,   rth_customer_discount ,   rth_discount_total,   rth_total_before_gst,   rth_gst_amount," +
                "   rth_total_amount ,   rth_rounding_amount,   rth_total_amount_rounded,   rth_payment_amount,   rth_change_amount," +
                "   rth_latitude,   rth_longitude,   rth_sync,   rth_operation_mode,   rth_status,   created_date,   modified_date    ) " +
                "values (   ?, ?, '', ?,   ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, '0', '0',   '0', '0', '', 'POS', 'POSTED', ?, ? );",
                new Object[]{
                        String.valueOf(lastId), this_doc_no, this_date_stamp,
                        String.valueOf(customer_code), String.valueOf(customer_name), String.valueOf(customer_address_billing), String.valueOf(customer_address_delivery),
                        String.valueOf(customer_gst_no), String.valueOf(customer_discount), String.valueOf(roundTwoDecimals(totals[4])), String.valueOf(roundTwoDecimals(totals[0])), String.valueOf(roundTwoDecimals(totals[1])),
                        String.valueOf(roundTwoDecimals(final_amount)), String.valueOf(rounding), String.valueOf(roundTwoDecimals(final_amount_rounded)),
                        this_time_stamp, this_time_stamp});

        // Each cart row becomes one t_return_item row, linked to the header by rti_header_id (the
        // return id) and rti_doc_no. Every value is copied as text through cart_value.
        Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart_return ", null);
        if (cursor_cart != null && cursor_cart.moveToFirst()) {
            do {
                // Sync is left as '' and status as 'POSTED', matching the header.
                tranDB.execSQL("insert into t_return_item (" +
                        "   rti_header_id ,   rti_doc_no ,   rti_product_id ,   rti_product_code,   rti_product_barcode,   rti_product_name," +
                        "   rti_serial_no,   rti_remark,   rti_color,   rti_size,   rti_pattern,   rti_price ,   rti_cost,   rti_quantity,   rti_uom," +
                        "   rti_discount_percentage,   rti_discount_value,   rti_discount_total,   rti_total_addon,   rti_total_before_gst,   rti_gst_mode,   rti_gst_code," +
                        "   rti_gst_percentage,   rti_gst_amount,   rti_total_amount,   rti_salesperson,   rti_sync,   rti_status,   created_date,   modified_date    ) " +
                        "values (   ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, '', 'POSTED', ?, ? );",
                        new Object[]{
                                String.valueOf(lastId), this_doc_no,
                                cart_value(cursor_cart, "crtr_product_id"), cart_value(cursor_cart, "crtr_product_code"), cart_value(cursor_cart, "crtr_product_barcode"), cart_value(cursor_cart, "crtr_product_name"),
                                cart_value(cursor_cart, "crtr_serial_no"), cart_value(cursor_cart, "crtr_remark"), cart_value(cursor_cart, "crtr_color"), cart_value(cursor_cart, "crtr_size"), cart_value(cursor_cart, "crtr_pattern"),
                                cart_value(cursor_cart, "crtr_price"), cart_value(cursor_cart, "crtr_cost"), cart_value(cursor_cart, "crtr_quantity"), cart_value(cursor_cart, "crtr_uom"),
                                cart_value(cursor_cart, "crtr_discount_percentage"), cart_value(cursor_cart, "crtr_discount_value"), cart_value(cursor_cart, "crtr_discount_total"), cart_value(cursor_cart, "crtr_total_addon"), cart_value(cursor_cart, "crtr_total_before_gst"),
                                cart_value(cursor_cart, "crtr_gst_mode"), cart_value(cursor_cart, "crtr_gst_code"), cart_value(cursor_cart, "crtr_gst_percentage"), cart_value(cursor_cart, "crtr_gst_amount"),
                                cart_value(cursor_cart, "crtr_total_amount"), cart_value(cursor_cart, "crtr_salesperson"),
                                this_time_stamp, this_time_stamp});

                // After the insert, the highest rowid in t_return_item is taken as this item's id
                // and stored as rtd_rti_id on its add-ons. It stays 0 if the query finds no row.
                Long lastItemId = 0l;
                Cursor cursor_last_item_id = tranDB.rawQuery(" select rowid from t_return_item order by rowid desc limit 1; ", null);
                if (cursor_last_item_id != null && cursor_last_item_id.moveToFirst()) {
                    lastItemId = cursor_last_item_id.getLong(0);
                }
                cursor_last_item_id.close();

                // Stock comes back for products with inventory tracking.
                Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product        where pdt_id = ? ", new String[]{cart_value(cursor_cart, "crtr_product_id")});
                // Stock comes back only when the product row exists, its tracking column is "YES"
                // and the quantity is above zero. For example, a balance of 5 plus 2 returned
                // gives 7, logged with 2 as plus and 0.0 as minus.
                if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {
                    double user_plus = cursor_cart.getDouble(cursor_cart.getColumnIndex("crtr_quantity"));
                    if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES") && user_plus > 0) {
                        double balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                        double balance_after = balance_before + user_plus;
                        // The product balance in posDB and the log row in tranDB are separate
                        // statements in two databases, written one after the other.
                        posDB.execSQL("update t_product set pdt_balance = ?,       modified_date = ?  where pdt_id = ?  ;",
                                new Object[]{String.valueOf(balance_after), this_time_stamp, cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))});
                        tranDB.execSQL("insert into t_stock_transaction (   tra_date ,   tra_user ,   tra_description ,   tra_product_id ,   tra_product_code ," +
                                        "   tra_balance_before ,   tra_quantity_plus ,   tra_quantity_minus ,   tra_balance_after ,   tra_status ,   created_date ,   modified_date    ) " +
                                        "values (   ?, ?, ?, ?, ?,   ?, ?, ?, ?, 'POSTED', ?, ? );",
                                new Object[]{this_date_stamp, current_full_name, "Return: " + this_doc_no,
                                        cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")), cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")),
                                        String.valueOf(balance_before), String.valueOf(user_plus), String.valueOf(0.0), String.valueOf(balance_after),
                                        this_time_stamp, this_time_stamp});
                    }
                }
                cursor_pdt_balance.close();

                // Add-ons are matched to this cart row by crdr_crt_id = crtr_id. Each one is
                // copied under the same header id, document number and item id.
                Cursor cursor_addon = posDB.rawQuery("select * from t_cart_return_addon    where crdr_crt_id = ? ", new String[]{cart_value(cursor_cart, "crtr_id")});
                if (cursor_addon != null && cursor_addon.moveToFirst()) {
                    do {
                        tranDB.execSQL("insert into t_return_item_addon (   rtd_header_id ,   rtd_doc_no ,   rtd_rti_id ,   rtd_addon_id ,   rtd_addon_code ,   rtd_addon_name," +
                                        "   rtd_price,   rtd_cost,   rtd_quantity ,   rtd_uom,   rtd_total_amount,   rtd_sync,   created_date,   modified_date    ) " +
                                        "values (   ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, '', ?, ? );",
                                new Object[]{String.valueOf(lastId), this_doc_no, String.valueOf(lastItemId),
                                        cart_value(cursor_addon, "crdr_addon_id"), cart_value(cursor_addon, "crdr_addon_code"), cart_value(cursor_addon, "crdr_addon_name"),
                                        cart_value(cursor_addon, "crdr_price"), cart_value(cursor_addon, "crdr_cost"), cart_value(cursor_addon, "crdr_quantity"),
                                        cart_value(cursor_addon, "crdr_uom"), cart_value(cursor_addon, "crdr_total_amount"),
                                        this_time_stamp, this_time_stamp});
                    } while (cursor_addon.moveToNext());
                }
                cursor_addon.close();
            } while (cursor_cart.moveToNext());
        }
        cursor_cart.close();

        // The cart is cleared only after every row is posted. The customer row is reset to CASH /
        // "Sales Return" rather than deleted, so the next return starts from it.
        posDB.execSQL("delete from t_cart_return; ");
        posDB.execSQL("delete from t_cart_return_addon; ");
        posDB.execSQL("update   t_cart_return_customer  set  ctcr_code = 'CASH',  ctcr_name = 'Sales Return',  ctcr_gst_no = '',  ctcr_group = '',  ctcr_discount_percentage = '0',  ctcr_address_billing = '',  ctcr_address_delivery = ''    ;");
        // The staff selection for returns is emptied along with the cart.
        posDB.execSQL("delete from t_cart_staff_return; ");

        Toast.makeText(getApplicationContext(), "Return Transaction Created with doc# " + this_doc_no, Toast.LENGTH_LONG).show();
        Log.d("ConfirmReturn", "Confirmed " + this_doc_no);

        // Printing starts only when auto print equals "YES".
        if (set_printing_status.equals("YES")) {
            last_doc_no_memory = this_doc_no;
            // The task runs on a background thread and may still be printing after finish() below
            // has closed the screen.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Both printers find the return by its document number.
                    if (device_type.equals("STANDARD")) {
                        // STANDARD devices call openBT, then print; closeBT sits in finally so it
                        // runs even when print throws. An IOException from any of these is only
                        // logged.
                        print_return MyPrintReturn = new print_return(getApplicationContext());
                        try {
                            MyPrintReturn.openBT();
                            try {
                                MyPrintReturn.print(last_doc_no_memory, Integer.valueOf(set_print_quantity), "NO");
                            } finally {
                                MyPrintReturn.closeBT();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // DORVINIX and SZICOD devices use print_return_aio, which is closed in
                    // finally. Any other device type prints nothing.
                    if (device_type.equals("DORVINIX") || device_type.equals("SZICOD")) {
                        try {
                            print_return_aio MyPrintReturn_AIO = new print_return_aio(getApplicationContext());
                            try {
                                MyPrintReturn_AIO.print(last_doc_no_memory, Integer.valueOf(set_print_quantity), "NO");
                            } finally {
                                MyPrintReturn_AIO.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // The screen closes right away, whether or not printing was started.
        finish();
    }

    @Override
    protected void onDestroy() {
        posDB.close();
        tranDB.close();
        super.onDestroy();
    }

    /**
     * Reads a column as text. A SQL NULL comes back as the string "null", because String.valueOf
     * receives a null reference.
     */
    String cart_value(Cursor cursor, String column) {
        return String.valueOf(cursor.getString(cursor.getColumnIndex(column)));
    }

    /**
     * Rounds to at most two decimals by formatting: 12.3456 becomes "12.35" and 1.5 stays "1.5".
     * Locale.US keeps the decimal mark a '.', which Double.valueOf needs to read the text back.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }
}
