/*
 * Turns the cart in pcart_db into a posted ORDER document in pcart_transaction_db. onCreate loads
 * the active user, the settings and the cart customer into fields, then shows totals from
 * compute_totals. process_confirm reuses those fields and recomputes the totals, so it relies on
 * onCreate having run. It takes a document number, writes header, item, stock and add-on rows,
 * deletes the reservations the cart used, resets the cart tables, and may start printing on a
 * background thread before finishing. Both database handles live from onCreate until onDestroy.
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
 * Confirm screen of the ORDER operation mode (f_pos shows Confirm instead of Checkout when the
 * setting or the chosen document type is not "POS"). It shows the cart totals and, on Confirm,
 * posts the cart as an invoice with operation mode 'ORDER' and no payment: header, items with
 * stock, add-ons and released reservations, the same rows form_checkout writes for a sale. Then
 * the cart is cleared and, when auto print is on, the document is printed (drawer not opened).
 */
public class form_confirm extends AppCompatActivity {

    /**
     * posDB holds settings, products, the cart and reservations; tranDB receives the invoice and
     * stock-transaction rows.
     */
    SQLiteDatabase posDB, tranDB;

    TextView textView_total_amount;
    TextView textView_total_gst;
    TextView textView_total_amount_rounded;
    TextView textView_gst_amount;

    private int yr, mon, dy, hr, min, sec;

    String this_time_stamp = "";
    String set_printing_status = "";
    /**
     * Passed through Integer.valueOf when printing, so it must hold a whole number; a null column
     * falls back to "1".
     */
    String set_print_quantity = "1";
    String set_document_title = "";
    String set_document_code = "";
    String set_sales_doc_prefix = "";
    String set_default_device_code = "";
    String set_default_branch_code = "";
    String set_gst = "";
    String set_gst_computation = "";
    /**
     * A percentage: 6 means 6 %.
     */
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
     * Copies of the id and document number, written just before the print runnable starts, which
     * reads them from the background thread.
     */
    Long last_id_memory;
    String last_doc_no_memory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_confirm);

        posDB = this.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            // String.valueOf turns a null name into the text "null"; with no active-user row, the
            // name keeps its initial value.
            current_full_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
        }
        cursor_active.close();

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            set_document_title = cursor_setting.getString(cursor_setting.getColumnIndex("set_document_title"));
            set_sales_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_sales_doc_prefix"));
            set_default_device_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_default_device_code"));
            set_default_branch_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_default_branch_code"));
            set_printing_status = cursor_setting.getString(cursor_setting.getColumnIndex("set_auto_print_invoice"));
            set_print_quantity = cursor_setting.getString(cursor_setting.getColumnIndex("set_print_quantity"));
            if (set_print_quantity == null) {
                set_print_quantity = "1";
            }
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage")) + 0;
            device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
        }
        cursor_setting.close();

        Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
        if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
            customer_code = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_code"));
            customer_name = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_name"));
            customer_address_billing = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_address_billing"));
            customer_address_delivery = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_address_delivery"));
            customer_gst_no = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_gst_no"));
            customer_discount = cursor_cart_customer.getDouble(cursor_cart_customer.getColumnIndex("ctc_discount_percentage"));
        }
        cursor_cart_customer.close();

        textView_total_amount = (TextView) findViewById(R.id.txt_total_amount);
        textView_total_gst = (TextView) findViewById(R.id.txt_total_gst);
        textView_total_amount_rounded = (TextView) findViewById(R.id.txt_total_amount_rounded);
        textView_gst_amount = (TextView) findViewById(R.id.textView_gst_amount);

        // Array order is 0 before tax, 1 tax, 2 total, 3 total rounded, 4 discount total.
        double[] totals = compute_totals();
        textView_total_gst.setText(String.format("%.2f", roundTwoDecimals(totals[1])));
        textView_total_amount.setText(String.format("%.2f", roundTwoDecimals(totals[2])));
        textView_total_amount_rounded.setText(String.format("%.2f", roundTwoDecimals(totals[3])));
        // With tax off, both the tax label and its value are hidden, and compute_totals reports a
        // tax of 0.
        if (!set_gst.equals("YES")) {
            textView_gst_amount.setVisibility(View.GONE);
            textView_total_gst.setVisibility(View.GONE);
        }

        Button button_back = (Button) findViewById(R.id.btn_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the cart untouched, so the user can go back and edit it.
                form_confirm.this.finish();
            }
        });

        Button button_confirm = (Button) findViewById(R.id.btn_confirm);
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                process_confirm();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover the case where onCreate never assigned the handles.
        if (posDB != null) {
            posDB.close();
        }
        if (tranDB != null) {
            tranDB.close();
        }
    }

    /**
     * The cart totals as form_checkout computes them: before tax, tax, total, total rounded to
     * the nearest 0.05 and the cart's discount total.
     */
    double[] compute_totals() {
        // All sums are read with getFloat, so every total carries float precision before any
        // rounding.
        double before_gst_amount = 0, final_gst_amount = 0, final_amount = 0, final_amount_rounded = 0, discount_amount = 0;
        Cursor cursor = posDB.rawQuery("Select sum(crt_discount_total) as discount_amount," +
                "   sum(crt_total_before_gst) as before_gst_amount ," +
                "  sum(crt_gst_amount) as gst_amount," +
                "   sum(crt_total_amount) as total_amount  from t_cart ; ", null);
        if (cursor != null && cursor.moveToFirst()) {
            before_gst_amount = cursor.getFloat(cursor.getColumnIndex("before_gst_amount"));
            discount_amount = cursor.getFloat(cursor.getColumnIndex("discount_amount"));
            if (set_gst.equals("YES")) {
                // In HEADER mode the tax is charged once on the summed before-tax amount, and the
                // per-line tax columns are ignored: 100.00 at 6 % gives a tax of 6.00 and a total
                // of 106.00. Otherwise the line sums are used as stored.
                if (set_gst_computation.equals("HEADER")) {
                    final_gst_amount = before_gst_amount * (set_gst_percentage / 100);
                    final_amount = before_gst_amount + final_gst_amount;
                } else {
                    final_gst_amount = cursor.getFloat(cursor.getColumnIndex("gst_amount"));
                    final_amount = cursor.getFloat(cursor.getColumnIndex("total_amount"));
                }
            } else {
                final_gst_amount = 0;
                final_amount = cursor.getFloat(cursor.getColumnIndex("total_amount"));
            }
            //(5% Rounding)
            final_amount_rounded = (float) Math.round(final_amount * 20) / 20;
        }
        cursor.close();
        return new double[]{before_gst_amount, final_gst_amount, final_amount, final_amount_rounded, discount_amount};
    }

    public void process_confirm() {
        // Only the row count is needed. An empty cart stops here with a toast, and nothing is
        // written or numbered.
        Cursor cursor_count = posDB.rawQuery("select * from t_cart ", null);
        int cart_count = cursor_count.getCount();
        cursor_count.close();
        if (cart_count == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), "Nothing to Confirm", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
            return;
        }

        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        // The date alone goes into ivh_date and tra_date; the full stamp adds the time and a
        // trailing space for the created and modified columns.
        String this_date_stamp = String.valueOf(yr) + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        this_time_stamp = this_date_stamp + " " + String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";

        // Recomputed from t_cart at confirm time instead of reusing the values shown in onCreate.
        double[] totals = compute_totals();
        double before_gst_amount = totals[0];
        double final_gst_amount = totals[1];
        double final_amount = totals[2];
        double final_amount_rounded = totals[3];
        // The amount added or removed by rounding: 10.13 rounded to 10.15 stores 0.02, and 10.12
        // rounded to 10.10 stores -0.02.
        double rounding = roundTwoDecimals(final_amount_rounded - final_amount);

        // Running number and document number, as form_checkout makes them.
        Long lastId = 10000l;
        // set_next_no supplies the invoice id. A null, "" or 0 value starts the id at 10000;
        // otherwise the stored number is used and that number plus 1 is written back, so 10025
        // becomes the id and the setting becomes 10026. A non-numeric value would make
        // Long.valueOf throw.
        Cursor cursor_last_id = posDB.rawQuery("SELECT set_next_no from t_setting ; ", null);
        if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
            String slastId = cursor_last_id.getString(0);
            if (slastId != null && !slastId.equals("") && !Long.valueOf(slastId).equals(0L)) {
                lastId = Long.valueOf(slastId);
            }
            // The counter is only advanced when t_setting has a row.
            posDB.execSQL("update   t_setting  set  set_next_no = ?   ;", new Object[]{String.valueOf(lastId + 1)});
        }
        cursor_last_id.close();

        // The number is built as [branch]prefix[-device-]id; for example branch "KL", prefix
        // "INV", device "D1" and id 10025 give "KLINV-D1-10025".
        String this_doc_no = set_sales_doc_prefix;
        if (!set_default_branch_code.equals("")) {
            this_doc_no = set_default_branch_code + this_doc_no;
        }
        if (!set_default_device_code.equals("")) {
            this_doc_no = this_doc_no + "-" + set_default_device_code + "-";
        }
        this_doc_no = this_doc_no + String.valueOf(lastId);

        // When the cart has a document type that is also found in t_document_type, that type's
        // prefix and its own counter replace the default number. lastId is still used as ivh_id,
        // and set_next_no has already been advanced.
        Cursor cursor_document_type = posDB.rawQuery("select *    from t_cart_document_type    ", null);
        if (cursor_document_type != null && cursor_document_type.moveToFirst()) {
            Cursor cursor_document_type_info = posDB.rawQuery("select *   from t_document_type   where doc_title = ? ", new String[]{String.valueOf(cursor_document_type.getString(cursor_document_type.getColumnIndex("cdt_title")))});
            if (cursor_document_type_info != null && cursor_document_type_info.moveToFirst()) {
                set_document_title = cursor_document_type_info.getString(cursor_document_type_info.getColumnIndex("doc_title"));
                set_document_code = cursor_document_type_info.getString(cursor_document_type_info.getColumnIndex("doc_code"));
                Long nextId_by_type = cursor_document_type_info.getLong(cursor_document_type_info.getColumnIndex("doc_next_no"));

                // For example doc_prefix "DO" with doc_next_no 7 gives "DO7" plus any branch and
                // device parts, and the row's counter becomes 8.
                this_doc_no = cursor_document_type_info.getString(cursor_document_type_info.getColumnIndex("doc_prefix"));
                if (!set_default_branch_code.equals("")) {
                    this_doc_no = set_default_branch_code + this_doc_no;
                }
                if (!set_default_device_code.equals("")) {
                    this_doc_no = this_doc_no + "-" + set_default_device_code + "-";
                }
                this_doc_no = this_doc_no + String.valueOf(nextId_by_type);
                // Keyed by the title just read from the same row, so only that type's counter
                // moves.
                posDB.execSQL("update   t_document_type  set  doc_next_no = ?  where doc_title = ?   ;", new Object[]{String.valueOf(nextId_by_type + 1), set_document_title});
            }
            cursor_document_type_info.close();
        }
        cursor_document_type.close();

        // Header: operation mode ORDER, nothing paid yet.
        tranDB.execSQL("insert into t_invoice_header (" +
                "   ivh_id ,   ivh_doc_no ,   ivh_doc_title ,   ivh_doc_type ,   ivh_date ," +
                "   ivh_customer_code ,   ivh_customer_name ,   ivh_customer_address_billing ,   ivh_customer_address_delivery ," +
                "   ivh_customer_gst_no ,   ivh_customer_discount ,   ivh_discount_total,   ivh_total_before_gst,   ivh_gst_amount," +
                "   ivh_total_amount ,   ivh_rounding_amount,   ivh_total_amount_rounded,   ivh_payment_amount,   ivh_change_amount," +
                "   ivh_latitude,   ivh_longitude,   ivh_sync,   ivh_operation_mode,   ivh_partial_paid,   ivh_amount_paid," +
                "   ivh_status,   created_date,   modified_date    ) " +
                "values (   ?, ?, ?, ?, ?,   ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, '0', '0',   '0', '0', '', 'ORDER', '', '0',   'POSTED', ?, ? );",
                new Object[]{
                        String.valueOf(lastId), this_doc_no, String.valueOf(set_document_title), String.valueOf(set_document_code), this_date_stamp,
                        String.valueOf(customer_code), String.valueOf(customer_name), String.valueOf(customer_address_billing), String.valueOf(customer_address_delivery),
                        String.valueOf(customer_gst_no), String.valueOf(customer_discount), String.valueOf(totals[4]), String.valueOf(before_gst_amount), String.valueOf(final_gst_amount),
                        String.valueOf(final_amount), String.valueOf(rounding), String.valueOf(final_amount_rounded),
                        this_time_stamp, this_time_stamp});

        // Every cart row becomes one invoice item that shares the header's id (lastId) and
        // document number.
        Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart ", null);
        if (cursor_cart != null && cursor_cart.moveToFirst()) {
            do {
                tranDB.execSQL("insert into t_invoice_item (" +
                        "   ivi_header_id ,   ivi_doc_no ,   ivi_product_id ,   ivi_product_code,   ivi_product_barcode,   ivi_product_name," +
                        "   ivi_serial_no,   ivi_remark,   ivi_color,   ivi_size,   ivi_pattern,   ivi_price ,   ivi_cost,   ivi_quantity,   ivi_uom," +
                        "   ivi_discount_percentage,   ivi_discount_value,   ivi_discount_total,   ivi_total_before_gst,   ivi_gst_mode,   ivi_gst_code," +
                        "   ivi_gst_percentage,   ivi_gst_amount,   ivi_total_amount,   ivi_salesperson,   ivi_sync,   ivi_status,   created_date,   modified_date    ) " +
                        "values (   ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, '', 'POSTED', ?, ? );",
                        new Object[]{
                                String.valueOf(lastId), this_doc_no,
                                cart_value(cursor_cart, "crt_product_id"), cart_value(cursor_cart, "crt_product_code"), cart_value(cursor_cart, "crt_product_barcode"), cart_value(cursor_cart, "crt_product_name"),
                                cart_value(cursor_cart, "crt_serial_no"), cart_value(cursor_cart, "crt_remark"), cart_value(cursor_cart, "crt_color"), cart_value(cursor_cart, "crt_size"), cart_value(cursor_cart, "crt_pattern"),
                                cart_value(cursor_cart, "crt_price"), cart_value(cursor_cart, "crt_cost"), cart_value(cursor_cart, "crt_quantity"), cart_value(cursor_cart, "crt_uom"),
                                cart_value(cursor_cart, "crt_discount_percentage"), cart_value(cursor_cart, "crt_discount_value"), cart_value(cursor_cart, "crt_discount_total"), cart_value(cursor_cart, "crt_total_before_gst"),
                                cart_value(cursor_cart, "crt_gst_mode"), cart_value(cursor_cart, "crt_gst_code"), cart_value(cursor_cart, "crt_gst_percentage"), cart_value(cursor_cart, "crt_gst_amount"),
                                cart_value(cursor_cart, "crt_total_amount"), cart_value(cursor_cart, "crt_salesperson"),
                                this_time_stamp, this_time_stamp});

                // The highest rowid is taken as the id of the item just inserted. The add-on rows
                // and the ivi_total_addon update below are keyed by it, so this read must follow
                // the item insert.
                Long lastItemId = 0l;
                Cursor cursor_last_item_id = tranDB.rawQuery(" select rowid from t_invoice_item order by rowid desc limit 1; ", null);
                if (cursor_last_item_id != null && cursor_last_item_id.moveToFirst()) {
                    lastItemId = cursor_last_item_id.getLong(0);
                }
                cursor_last_item_id.close();

                // Stock goes out for products with inventory tracking, as on a sale.
                Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product        where pdt_id = ? ", new String[]{cart_value(cursor_cart, "crt_product_id")});
                if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {
                    // Only a positive quantity on a product with tracking "YES" moves stock. For
                    // example, a balance of 12 with a quantity of 3 stores 9, and the stock row
                    // records 12 before, 0 plus, 3 minus and 9 after.
                    double user_minus = cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_quantity"));
                    if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES") && user_minus > 0) {
                        double balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                        double balance_after = balance_before - user_minus;
                        posDB.execSQL("update t_product set pdt_balance = ?,       modified_date = ?  where pdt_id = ?  ;",
                                new Object[]{String.valueOf(balance_after), this_time_stamp, cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))});
                        // The movement goes to tranDB with the description "Sales: " followed by
                        // the document number, so it can be traced to this document.
                        tranDB.execSQL("insert into t_stock_transaction (   tra_date ,   tra_user ,   tra_description ,   tra_product_id ,   tra_product_code ," +
                                        "   tra_balance_before ,   tra_quantity_plus ,   tra_quantity_minus ,   tra_balance_after ,   tra_status ,   created_date ,   modified_date    ) " +
                                        "values (   ?, ?, ?, ?, ?,   ?, ?, ?, ?, 'POSTED', ?, ? );",
                                new Object[]{this_date_stamp, current_full_name, "Sales: " + this_doc_no,
                                        cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")), cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code")),
                                        String.valueOf(balance_before), String.valueOf(0.0), String.valueOf(user_minus), String.valueOf(balance_after),
                                        this_time_stamp, this_time_stamp});
                    }
                }
                cursor_pdt_balance.close();

                // Sums this item's add-on totals, so add-ons of 1.50 and 2.00 store 3.5 in
                // ivi_total_addon.
                float this_addon_sum = 0.0f;
                Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon    where crd_crt_id = ? ", new String[]{cart_value(cursor_cart, "crt_id")});
                if (cursor_addon != null && cursor_addon.moveToFirst()) {
                    do {
                        tranDB.execSQL("insert into t_invoice_item_addon (   ivd_header_id ,   ivd_doc_no ,   ivd_ivi_id ,   ivd_addon_id ,   ivd_addon_code ,   ivd_addon_name," +
                                        "   ivd_price,   ivd_cost,   ivd_quantity ,   ivd_uom,   ivd_total_amount,   ivd_sync,   created_date,   modified_date    ) " +
                                        "values (   ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, '', ?, ? );",
                                new Object[]{String.valueOf(lastId), this_doc_no, String.valueOf(lastItemId),
                                        cart_value(cursor_addon, "crd_addon_id"), cart_value(cursor_addon, "crd_addon_code"), cart_value(cursor_addon, "crd_addon_name"),
                                        cart_value(cursor_addon, "crd_price"), cart_value(cursor_addon, "crd_cost"), cart_value(cursor_addon, "crd_quantity"),
                                        cart_value(cursor_addon, "crd_uom"), cart_value(cursor_addon, "crd_total_amount"),
                                        this_time_stamp, this_time_stamp});
                        this_addon_sum = this_addon_sum + cursor_addon.getFloat(cursor_addon.getColumnIndex("crd_total_amount"));
                    } while (cursor_addon.moveToNext());
                }
                cursor_addon.close();
                // Runs even when the item has no add-ons, and then stores 0.0.
                tranDB.execSQL("update   t_invoice_item  set  ivi_total_addon = ?   where ivi_id = ?  ;", new Object[]{String.valueOf(this_addon_sum), String.valueOf(lastItemId)});

                // A recalled reservation is released once it is confirmed.
                posDB.execSQL("delete from    t_reserve  where rsv_id  = ?   ;", new Object[]{cart_value(cursor_cart, "crt_reserve_id")});
                // Runs for every cart row; when several rows come from one reservation, the first
                // pass removes it and later passes find nothing.
                posDB.execSQL("delete from    t_reserve_cart  where rcrt_reserve_id  = ?   ;", new Object[]{cart_value(cursor_cart, "crt_reserve_id")});
            } while (cursor_cart.moveToNext());
        }
        cursor_cart.close();

        // The cart is cleared only after every row has been posted. The customer row is reset to
        // cash defaults instead of deleted, so the table keeps one row for the next cart.
        posDB.execSQL("delete from t_cart_payment_info; ");
        posDB.execSQL("delete from t_cart; ");
        posDB.execSQL("delete from t_cart_addon; ");
        posDB.execSQL("update   t_cart_customer  set  ctc_code = 'CASH',  ctc_name = 'Cash Sales',  ctc_gst_no = '',  ctc_group = '',  ctc_discount_percentage = '0',  ctc_address_billing = '',  ctc_address_delivery = ''    ;");
        posDB.execSQL("delete from t_cart_staff; ");

        Toast.makeText(getApplicationContext(), "Confirmed with doc# " + this_doc_no, Toast.LENGTH_LONG).show();
        Log.d("Confirm", "Confirmed " + this_doc_no);

        // Printing starts only when auto print is "YES".
        if (set_printing_status.equals("YES")) {
            last_id_memory = lastId;
            last_doc_no_memory = this_doc_no;
            // AsyncTask.execute runs the runnable on a background executor, so printing does not
            // block the UI, and the finish() below runs at once. The application context is used
            // because the activity is closing.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The Bluetooth printer finds the invoice by its id, the built-in one by its
                    // document number.
                    if (device_type.equals("STANDARD")) {
                        print_invoice MyPrintInvoice = new print_invoice(getApplicationContext());
                        try {
                            MyPrintInvoice.openBT();
                            MyPrintInvoice.print(String.valueOf(last_id_memory), Integer.valueOf(set_print_quantity), "NO");
                            MyPrintInvoice.closeBT();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Device types other than these three print nothing.
                    if (device_type.equals("DORVINIX") || device_type.equals("SZICOD")) {
                        try {
                            print_invoice_aio MyPrintInvoice_AIO = new print_invoice_aio(getApplicationContext());
                            MyPrintInvoice_AIO.print(last_doc_no_memory, Integer.valueOf(set_print_quantity), "NO");
                            MyPrintInvoice_AIO.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // Closes the screen even while printing may still be running.
        finish();
    }

    /**
     * Reads any column as text; String.valueOf turns a null value into the text "null", which is
     * what gets stored in that case.
     */
    String cart_value(Cursor cursor, String column) {
        return String.valueOf(cursor.getString(cursor.getColumnIndex(column)));
    }

    /**
     * Formats with US symbols so the decimal separator is always '.', which Double.valueOf can
     * parse on any device locale. DecimalFormat rounds half-even by default, so 3.14159 becomes
     * 3.14 and 0.125 becomes 0.12.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }
}
