/*
 * Edits or deletes one line of a sales-return cart, kept in the local SQLite table t_cart_return
 * and picked by the crtr_id extra of the launching intent. onCreate reads display and tax settings
 * from t_setting, fills the staff spinner from t_staff, binds the form through load_item_data and
 * wires the save, delete and add-on buttons. Save checks staff and quantity precision, recomputes
 * add-on, discount and GST totals, writes them back to the row and closes the screen. Delete
 * removes the row and its add-ons, and onResume reloads the row so totals changed on the add-on
 * screen show on return.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class form_cart_return extends AppCompatActivity {

    /**
     * Form views bound in onCreate; load_item_data fills them from the cart row, and the save
     * handler reads price, quantity, discounts, GST mode and percentage, serial number, remark and
     * staff back from them.
     */
    TextView fpdt_code;
    TextView fpdt_barcode;
    TextView fpdt_name;
    TextView fpdt_remark;
    TextView fpdt_serial_no;
    Spinner fpdt_salesperson;
    TextView fpdt_uom;
    TextView fpdt_addon_amount;
    TextView fpdt_gst_mode;
    TextView fpdt_gst_code;
    TextView fpdt_gst_percentage;
    EditText fpdt_price;
    EditText fpdt_quantity;
    EditText fpdt_discount_percentage;
    EditText fpdt_discount_value;
    TextView fpdt_gst_amount;
    TextView fpdt_total_amount;

    /**
     * One handle shared by onCreate, the button handlers, clear_info and load_item_data; it is
     * opened once in onCreate and every query and update goes through it.
     */
    SQLiteDatabase posDB;
    /**
     * Clock parts, filled only when save builds this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "";
    /**
     * Key of the cart row being edited; it stays "" when the intent carries no extras, and save,
     * delete and the add-on screen all use it as the row key.
     */
    String selected_crtr_id = "";
    /**
     * Product id taken from the cart row in onCreate; save uses it to look up the product's
     * allowed quantity decimals.
     */
    String selected_product_id = "";
    /**
     * Settings flags compared with "YES" or "ITEM"; if t_setting has no row they stay "", so the
     * non-YES branches apply.
     */
    String set_gst = "";
    String set_gst_computation = "";
    String set_select_staff = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_cart_return);

        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // Only the first settings row is read.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null) ;
        if (cursor_setting != null && cursor_setting.moveToFirst())
        {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_select_staff = cursor_setting.getString(cursor_setting.getColumnIndex("set_select_staff"));
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));

            // Any orientation value other than these two leaves the system default in place.
            if (set_orientation.equals("PORTRAIT"))
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (set_orientation.equals("LANDSCAPE"))
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        cursor_setting.close();

        Cursor cursor = posDB.rawQuery("select * from t_setting " , null) ;
        if(cursor!=null)
        {
            cursor.moveToFirst();

        }
        cursor.close();

        fpdt_code = (TextView) findViewById(R.id.pdt_code);
        fpdt_barcode = (TextView) findViewById(R.id.pdt_barcode);
        fpdt_name = (TextView) findViewById(R.id.pay_approval_no);
        fpdt_remark = (TextView) findViewById(R.id.pdt_remark);
        fpdt_serial_no = (TextView) findViewById(R.id.pdt_serial_no);

        fpdt_salesperson = (Spinner)findViewById(R.id.pdt_salesperson);
        // The placeholder with key "" goes in first so it sits at spinner position 0 and stands
        // for "no staff chosen".
        LinkedHashMap<String, String> mapData_staff = new LinkedHashMap<String, String>();
        mapData_staff.put("", "--Select Staff--");
        Cursor c2 = posDB.rawQuery("SELECT * FROM t_staff   ", null);
        if (c2 != null && c2.getCount() > 0) {
            c2.moveToFirst();
            if (c2 != null) {

                do {
                    // LinkedHashMap keeps t_staff rows in query order after the placeholder; a
                    // repeated stf_code replaces the name but keeps the position of its first
                    // entry.
                    mapData_staff.put(c2.getString(c2.getColumnIndex("stf_code")), c2.getString(c2.getColumnIndex("stf_name")));
                }while(c2.moveToNext());

            }
        }
        c2.close();
        // This adapter hands out Map.Entry items, which is why the handlers cast getSelectedItem
        // to Map.Entry and read the staff code from getKey.
        LinkedHashMapAdapter<String, String> staff_adapter = new LinkedHashMapAdapter<String, String>(this, android.R.layout.simple_spinner_item, mapData_staff);
        staff_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fpdt_salesperson.setAdapter(staff_adapter);

        fpdt_uom = (TextView) findViewById(R.id.pdt_uom);
        fpdt_addon_amount = (TextView) findViewById(R.id.pdt_addon_amount);
        fpdt_gst_mode = (TextView) findViewById(R.id.pdt_gst_mode);
        fpdt_gst_code = (TextView) findViewById(R.id.pdt_gst_code);
        fpdt_gst_percentage = (TextView) findViewById(R.id.pdt_gst_percentage);
        fpdt_price = (EditText) findViewById(R.id.pdt_price);
        fpdt_quantity = (EditText) findViewById(R.id.pdt_quantity);
        fpdt_discount_percentage = (EditText) findViewById(R.id.pdt_discount_percentage);
        fpdt_discount_value = (EditText) findViewById(R.id.pdt_discount_value);
        fpdt_gst_amount = (TextView) findViewById(R.id.pdt_gst_amount);
        fpdt_total_amount = (TextView) findViewById(R.id.pdt_total_amount);

        ImageButton button_addon =(ImageButton) findViewById(R.id.btn_product_addon);
        ImageButton button_save =(ImageButton) findViewById(R.id.btn_product_save);
        ImageButton button_delete =(ImageButton) findViewById(R.id.btn_product_delete);

        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            selected_crtr_id = extras.getString("crtr_id");
            Log.d("Got item id", " " + selected_crtr_id);
            // The product id is read here once; load_item_data later matches the product by code
            // instead.
            Cursor cursor_cart = posDB.rawQuery("select * from t_cart_return     where crtr_id = ? " , new String[]{ selected_crtr_id }) ;
            if (cursor_cart != null  && cursor_cart.moveToFirst() )
            {
                selected_product_id = cursor_cart.getString(cursor_cart.getColumnIndex("crtr_product_id"));
            }
            cursor_cart.close();
            // Fills the form now; onResume, which follows onCreate, loads the same row again.
            load_item_data();
        }

        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Every check runs even after one fails, so several toasts can show for one tap;
                // the row is written only if none set this flag.
                boolean save_error = false;

                if(set_select_staff.equals("YES"))
                {
                    // The placeholder entry has key "", so leaving the spinner on "--Select
                    // Staff--" fails this check when staff is required.
                    Map.Entry<String,String> item_staff = (Map.Entry<String, String>) fpdt_salesperson.getSelectedItem();
                    if(item_staff.getKey().equals("") ){
                        Toast toast =  Toast.makeText(getApplicationContext(), "Staff not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                        toast.show();
                        save_error = true;
                    }
                }

                Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? " , new String[]{ selected_product_id }) ;
                // The quantity precision checks run only when the product row is found; otherwise
                // quantity is saved without them.
                if(cursor_pdt!=null && cursor_pdt.moveToFirst())
                {
                    String text = String.valueOf(fpdt_quantity.getText().toString());
                    // Counts digits after the first dot: "2.50" gives index 1 and 4 - 1 - 1 = 2
                    // places; "12" has no dot and gives 0.
                    int integerPlaces = text.indexOf('.');
                    int decimalPlaces = 0;
                    if (integerPlaces >= 0) {
                        decimalPlaces = text.length() - integerPlaces - 1;
                        // A leading dot such as ".5" is shown as "0.5"; the place count was
                        // already taken from the original text, giving 1.
                        if(integerPlaces <=0){
                            fpdt_quantity.setText("0"+ text);
                        }
                    }

                    // pdt_decimal_quantity sets the allowed decimals from 0 to 3; any other value
                    // puts no limit on the quantity.
                    if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0"))
                    {
                        if(decimalPlaces > 0)
                        {
                            Toast toast =  Toast.makeText(getApplicationContext(), "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                            toast.show();
                            save_error = true;
                        }
                    }
                    else
                    {
                        if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1"))
                        {
                            if(decimalPlaces > 1)
                            {
                                Toast toast =  Toast.makeText(getApplicationContext(), "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                                toast.show();
                                save_error = true;
                            }
                        }
                        else if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2"))
                        {
                            if(decimalPlaces > 2)
                            {
                                Toast toast =  Toast.makeText(getApplicationContext(), "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                                toast.show();
                                save_error = true;
                            }
                        }
                        else if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3"))
                        {
                            if(decimalPlaces > 3)
                            {
                                Toast toast =  Toast.makeText(getApplicationContext(), "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                                toast.show();
                                save_error = true;
                            }
                        }
                    }
                }
                cursor_pdt.close();

                // From here on the row is recomputed entirely from the form and its add-ons.
                if(save_error == false )
                {
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH counts from 0, hence the +1; the result has the form
                    // yyyy-MM-dd HH:mm:ss followed by a space.
                    this_time_stamp = yr + "-" + String.format("%02d",mon+1)  + "-" + String.format("%02d",dy)+ " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr+0)+ ":" + String.format("%02d",min+0)+ ":" + String.format("%02d",sec)+ " ";

                    double input_price = 0;
                    double input_quantity = 0;
                    double input_discount_percentage = 0;
                    double input_discount_value = 0;
                    double total_addon_amount = 0;

                    // An empty field counts as zero; text that is not a number makes
                    // Double.valueOf throw.
                    if(fpdt_price.getText().toString().equals("") == false)
                    {
                        input_price = Double.valueOf(fpdt_price.getText().toString());
                    }

                    if(fpdt_quantity.getText().toString().equals("")== false)
                    {
                        input_quantity = Double.valueOf(fpdt_quantity.getText().toString());
                    }

                    if(fpdt_discount_percentage.getText().toString().equals("")== false)
                    {
                        input_discount_percentage = Double.valueOf(fpdt_discount_percentage.getText().toString());
                    }

                    if(fpdt_discount_value.getText().toString().equals("") == false)
                    {
                        input_discount_value = Double.valueOf(fpdt_discount_value.getText().toString());
                    }

                    // Add-ons are linked to the cart row by crdr_crt_id and their
                    // crdr_total_amount values are summed; with no add-on rows the sum stays 0.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_return_addon    where crdr_crt_id = ? " , new String[]{ selected_crtr_id }) ;
                    if (cursor_addon != null  && cursor_addon.getCount() > 0 )
                    {
                        cursor_addon.moveToFirst();
                                if (cursor_addon != null) {

                                    do {
                                        total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crdr_total_amount"));
                                    }while(cursor_addon.moveToNext());

                                }
                    }
                    cursor_addon.close();

                    double product_amount = 0;
                    // Example: price 10 and quantity 3 give 30, and add-ons worth 5 make 35.
                    product_amount = input_price * input_quantity;
                    product_amount = product_amount + total_addon_amount;

                    double total_discount = 0;
                    double before_gst_amount = 0;
                    double gst_amount = 0;
                    double total_amount = 0;

                    // The percentage applies to price times quantity plus add-ons, then the fixed
                    // value is added: 10% of 35 is 3.5, plus 2 gives 5.5, leaving 29.5 before GST.
                    total_discount = (product_amount * input_discount_percentage / 100) + input_discount_value;
                    total_discount = roundTwoDecimals(total_discount);
                    before_gst_amount = product_amount - total_discount;

                    // Parsed without an empty check, so it depends on load_item_data having filled
                    // this view from crtr_gst_percentage.
                    double gst_percentage = Double.valueOf(fpdt_gst_percentage.getText().toString()) ;
                    String gst_mode = String.valueOf(fpdt_gst_mode.getText().toString() ) ;
                    String gst_code = String.valueOf(fpdt_gst_code.getText().toString() ) ;

                    if(set_gst.equals("YES"))
                    {
                        if(set_gst_computation.equals("ITEM"))
                        {
                            // Inclusive GST is taken out of the amount: 106 at 6% gives 106 × 6 /
                            // 106 = 6.00 GST and a total of 106.
                            if(gst_mode.equals("INCLUSIVE")){
                                gst_amount = (before_gst_amount * gst_percentage) / (100 + gst_percentage);
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount= roundTwoDecimals(before_gst_amount);
                                // The pre-tax amount is rederived from the rounded figures so that
                                // stored pre-tax plus GST adds up exactly to the stored total,
                                // here 106 - 6 = 100.
                                before_gst_amount = total_amount - gst_amount;
                            }
                            else
                            {
                                // Exclusive GST is added on top: 100 at 6% gives 6.00 GST and a
                                // total of 106.
                                gst_amount = (before_gst_amount * gst_percentage)/100;
                                gst_amount = roundTwoDecimals(gst_amount);
                                total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                            }
                        }
                        else
                        {
                            // With computation other than ITEM no GST is worked out per line:
                            // gst_amount stays 0 and the total is the rounded pre-tax amount.
                            total_amount= roundTwoDecimals(before_gst_amount);
                        }
                    }
                    else
                    {
                        total_amount = roundTwoDecimals(before_gst_amount);
                    }

                    // When staff selection is not required the placeholder may still be selected,
                    // and its key "" is saved as the salesperson.
                    Map.Entry<String,String> item = (Map.Entry<String, String>) fpdt_salesperson.getSelectedItem();
                    String staff_code = item.getKey();

                    // Free-text fields are bound as arguments so quotes in them cannot break the statement
                    posDB.execSQL( "update t_cart_return  set crtr_quantity = '" + String.valueOf(input_quantity) + "', " +
                            "      crtr_price = '" + String.valueOf(input_price) + "', " +
                            "      crtr_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                            "      crtr_total_before_gst = '" + String.valueOf(before_gst_amount) + "', " +
                            "      crtr_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                            "      crtr_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                            "      crtr_discount_total = '" + String.valueOf(total_discount) + "', " +
                            "      crtr_gst_amount = '" + String.valueOf(gst_amount) + "', " +
                            "      crtr_total_amount = '" + String.valueOf(total_amount) + "', " +
                            "      crtr_serial_no = ?, " +
                            "      crtr_remark = ?, " +
                            "      crtr_salesperson = ?, " +
                            "      modified_date = '" + this_time_stamp + "'  where crtr_id = ?  ;",
                            new Object[]{ fpdt_serial_no.getText().toString(), fpdt_remark.getText().toString(), staff_code, selected_crtr_id });

                    // Returns to the calling screen only after a successful update; on errors the
                    // form stays open for correction.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Nothing is deleted until the user confirms in this dialog.
                final AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_cart_return.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The cart row and its add-ons are removed with the same key, so
                                // no add-on rows stay pointing at the deleted line.
                                posDB.execSQL( "delete from  t_cart_return  where crtr_id = ?  ;", new Object[]{ selected_crtr_id });
                                posDB.execSQL( "delete from  t_cart_return_addon  where crdr_crt_id = ?  ;", new Object[]{ selected_crtr_id });

                                // If this was the last return line, clear_info resets the shared
                                // staff and customer state of the return cart.
                                Cursor c_cart_check = posDB.rawQuery("Select * from t_cart_return  " , null) ;
                                if (c_cart_check == null || (c_cart_check != null && c_cart_check.getCount() <= 0 ))
                                {
                                    clear_info();
                                }
                                c_cart_check.close();

                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                delete_confirmation_DialogBox.show();
                // The dialog's buttons can be fetched only once it has been shown, so the colours
                // are set after show.
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
        });

        button_addon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The add-on screen receives the cart row key as "CrtID"; when it closes, onResume
                // reloads this row.
                Intent act_open_entry = new Intent(getApplicationContext(), form_cart_return_addon.class);
                act_open_entry.putExtra("CrtID", selected_crtr_id);
                startActivity(act_open_entry);
            }
        });
    }

    /**
     * Empties t_cart_staff_return and sets every t_cart_return_customer row back to the CASH code
     * with name "Sales Return", blank GST number, group and addresses, and discount 0.
     */
    public void clear_info()
    {
        posDB.execSQL("delete from t_cart_staff_return; ");
        posDB.execSQL("update   t_cart_return_customer  set  ctcr_code = 'CASH',  ctcr_name = 'Sales Return',  ctcr_gst_no = '',  ctcr_group = '',  ctcr_discount_percentage = '0',  ctcr_address_billing = '',  ctcr_address_delivery = ''    ;");

    }

    /**
     * Copies the cart row with key selected_crtr_id into the form, picks its salesperson in the
     * spinner and unlocks price and discount fields only for products whose pdt_discount_allow is
     * "YES"; with no matching row the form is left as it was.
     */
    public void load_item_data()
    {
        Cursor cursor = posDB.rawQuery("select * from t_cart_return where crtr_id = ? " , new String[]{ selected_crtr_id }) ;
        if (cursor != null && cursor.moveToFirst() ) {

            String pdt_discount_allow = "";
            // The product is matched by code here, while save matches it by id.
            Cursor cursor_product = posDB.rawQuery("select * from t_product where pdt_code  = ? " , new String[]{ cursor.getString(cursor.getColumnIndex("crtr_product_code")) }) ;
            if (cursor_product != null && cursor_product.moveToFirst() )
            {
                pdt_discount_allow = cursor_product.getString(cursor_product.getColumnIndex("pdt_discount_allow"));
            }
            cursor_product.close();

            fpdt_code.setText(cursor.getString(cursor.getColumnIndex("crtr_product_code")));
            fpdt_barcode.setText(cursor.getString(cursor.getColumnIndex("crtr_product_barcode")));
            fpdt_name.setText(cursor.getString(cursor.getColumnIndex("crtr_product_name")));
            fpdt_remark.setText(cursor.getString(cursor.getColumnIndex("crtr_remark")));
            fpdt_serial_no.setText(cursor.getString(cursor.getColumnIndex("crtr_serial_no")));
            SelectSpinnerItemByKey(fpdt_salesperson, cursor.getString(cursor.getColumnIndex("crtr_salesperson")));
            fpdt_uom.setText(cursor.getString(cursor.getColumnIndex("crtr_uom")));
            fpdt_addon_amount.setText(cursor.getString(cursor.getColumnIndex("crtr_total_addon")));
            fpdt_gst_mode.setText(cursor.getString(cursor.getColumnIndex("crtr_gst_mode")));
            fpdt_gst_code.setText(cursor.getString(cursor.getColumnIndex("crtr_gst_code")));
            fpdt_gst_percentage.setText(cursor.getString(cursor.getColumnIndex("crtr_gst_percentage")));
            fpdt_price.setText(cursor.getString(cursor.getColumnIndex("crtr_price")));
            fpdt_quantity.setText(cursor.getString(cursor.getColumnIndex("crtr_quantity")));
            fpdt_discount_percentage.setText(cursor.getString(cursor.getColumnIndex("crtr_discount_percentage")));
            fpdt_discount_value.setText(cursor.getString(cursor.getColumnIndex("crtr_discount_value")));
            fpdt_gst_amount.setText(cursor.getString(cursor.getColumnIndex("crtr_gst_amount")));
            fpdt_total_amount.setText(cursor.getString(cursor.getColumnIndex("crtr_total_amount")));

            // Only "YES" unlocks the fields; any other value, or a product not found
            // (pdt_discount_allow stays ""), locks price and both discount fields.
            if (pdt_discount_allow.equals("YES"))
            {
                fpdt_discount_percentage.setFocusable(true);
                fpdt_discount_value.setFocusable(true);
                fpdt_price.setFocusable(true);
                fpdt_discount_percentage.setEnabled(true);
                fpdt_discount_value.setEnabled(true);
                fpdt_price.setEnabled(true);
            }
            else
            {
                fpdt_discount_percentage.setFocusable(false);
                fpdt_discount_value.setFocusable(false);
                fpdt_price.setFocusable(false);
                fpdt_discount_percentage.setEnabled(false);
                fpdt_discount_value.setEnabled(false);
                fpdt_price.setEnabled(false);
            }
        }
        cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        load_item_data();
    }

    double roundTwoDecimals(double d)
    {
        // Locale.US fixes the decimal separator to '.', which Double.valueOf needs to parse the
        // formatted text.
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        // Selects the first item of a plain ArrayAdapter whose equals matches the given value; if
        // none matches the selection is left unchanged.
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        // Selects the first entry whose key equals the given value; if none matches, or value is
        // null, the current selection stays as it is.
        LinkedHashMapAdapter<String, String> adapter = (LinkedHashMapAdapter<String, String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {

            Map.Entry<String,String> item = adapter.getItem(position);

            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

}
