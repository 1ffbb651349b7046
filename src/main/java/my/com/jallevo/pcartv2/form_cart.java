/*
 * Android screen for editing one cart line, whose id comes from the "crt_id" intent extra.
 * onCreate reads the first t_setting row for orientation, staff and GST options, fills the staff
 * spinner from t_staff and wires the save, delete and add-on buttons. load_item_data copies the
 * t_cart row into the fields, and it runs again in onResume so add-on totals changed in
 * form_cart_addon are shown on return. Saving checks the staff choice and the quantity's decimal
 * places against the product, then works out add-ons, discount and GST, writes the t_cart row and
 * closes the screen.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Button;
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

public class form_cart extends AppCompatActivity {
    TextView fpdt_code;
    TextView fpdt_barcode;
    TextView fpdt_name;
    EditText fpdt_quantity;
    EditText fpdt_price;
    EditText fpdt_discount_percentage;
    EditText fpdt_discount_value;
    TextView fpdt_uom;
    TextView fpdt_addon_amount;
    TextView fpdt_gst_amount;
    TextView fpdt_total_amount;
    TextView fpdt_gst_percentage;
    TextView fpdt_gst_code;
    TextView fpdt_gst_mode;
    TextView fpdt_serial_no;
    TextView fpdt_remark;
    Spinner fpdt_salesperson;

    /**
     * Opened once in onCreate; every query, update and delete in this class goes through this one
     * handle.
     */
    SQLiteDatabase posDB;
    /**
     * Set only in the save handler, just before they are joined into this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Written as "yyyy-MM-dd HH:mm:ss " with a trailing space, where the month is Calendar.MONTH +
     * 1 so it runs 01 to 12, and then stored as modified_date.
     */
    String this_time_stamp = "";
    /**
     * Keys every cart read, update and delete here and is passed on to the add-on screen; it stays
     * empty when the activity starts without extras.
     */
    String selected_crt_id = "";
    /**
     * Taken from t_cart.crt_product_id; the save handler uses it to find the product's
     * pdt_decimal_quantity rule.
     */
    String selected_product_id = "";

    /**
     * Copied from the first t_setting row and compared against "YES", "ITEM" and "YES"; if
     * t_setting has no rows they stay empty, so GST and the staff check are off.
     */
    String set_gst = "";
    String set_gst_computation = "";
    String set_select_staff = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cart);

        // Opens or creates the private database "pcart_db" that holds the settings, staff, product
        // and cart tables.
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);

        // Only the first settings row is read; an orientation other than PORTRAIT or LANDSCAPE
        // leaves the system default in place.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_select_staff = cursor_setting.getString(cursor_setting.getColumnIndex("set_select_staff"));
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

        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        cursor.close();

        fpdt_code = (TextView) findViewById(R.id.pdt_code);
        fpdt_barcode = (TextView) findViewById(R.id.pdt_barcode);
        fpdt_name = (TextView) findViewById(R.id.pay_approval_no);
        fpdt_remark = (TextView) findViewById(R.id.pdt_remark);
        fpdt_serial_no = (TextView) findViewById(R.id.pdt_serial_no);

        fpdt_salesperson = (Spinner) findViewById(R.id.pdt_salesperson);
        // LinkedHashMap keeps insertion order, so the placeholder with the empty key is always
        // position 0 and staff follow in query order; a repeated stf_code replaces the earlier
        // name but keeps its first position.
        LinkedHashMap mapData_staff = new LinkedHashMap();
        mapData_staff.put("", "--Select Staff--");
        Cursor cursor_staff = posDB.rawQuery("SELECT * FROM t_staff   ", null);
        // The getCount check guards the do-while, which reads the current row before moving and
        // would fail on an empty cursor.
        if (cursor_staff != null && cursor_staff.getCount() > 0) {
            cursor_staff.moveToFirst();

            if (cursor_staff != null) {
                do {
                    mapData_staff.put(cursor_staff.getString(cursor_staff.getColumnIndex("stf_code")), cursor_staff.getString(cursor_staff.getColumnIndex("stf_name")));
                } while (cursor_staff.moveToNext());
            }
        }
        cursor_staff.close();
        // The adapter's items are Map.Entry pairs of staff code to name, which the save handler
        // and SelectSpinnerItemByKey cast back to read the key.
        LinkedHashMapAdapter staff_adapter = new LinkedHashMapAdapter(this, android.R.layout.simple_spinner_item, mapData_staff);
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

        ImageButton button_addon = (ImageButton) findViewById(R.id.btn_product_addon);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_product_save);
        ImageButton button_delete = (ImageButton) findViewById(R.id.btn_product_delete);

        // Without extras, no cart row or product id is loaded here, and the fields stay as the
        // layout set them until onResume.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_crt_id = extras.getString("crt_id");
            Log.d("Got item id", " " + selected_crt_id);

            Cursor cursor_cart = posDB.rawQuery("select * from t_cart    where crt_id = ? ", new String[]{selected_crt_id});
            if (cursor_cart != null && cursor_cart.moveToFirst()) {
                selected_product_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id"));
            }
            cursor_cart.close();
            // onResume also calls load_item_data, so on first start the row is loaded twice; the
            // second load is harmless because it just rewrites the same values.
            load_item_data();
        }

        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each failed check shows its own toast and sets this flag, so every problem is
                // reported in one tap and nothing is written unless all pass.
                boolean save_error = false;

                // A staff choice is required only when set_select_staff is "YES"; the
                // placeholder's empty key means nobody was picked.
                if (set_select_staff.equals("YES")) {
                    Map.Entry<String, String> item_staff = (Map.Entry<String, String>) fpdt_salesperson.getSelectedItem();
                    if (item_staff.getKey().equals("")) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Staff not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                        save_error = true;
                    }
                }

                Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[]{selected_product_id});
                if (cursor_pdt != null && cursor_pdt.moveToFirst()) {
                    // Counts digits after the first dot: "2.50" has its dot at index 1 and length
                    // 4, so decimalPlaces = 4 - 1 - 1 = 2; "5" has no dot, so it stays 0.
                    String text = String.valueOf(fpdt_quantity.getText().toString());
                    int integerPlaces = text.indexOf('.');
                    int decimalPlaces = 0;

                    if (integerPlaces >= 0) {
                        decimalPlaces = text.length() - integerPlaces - 1;

                        // A leading dot as in ".5" gives index 0, so the field is rewritten as
                        // "0.5"; decimalPlaces was already taken from the original text and is 1.
                        if (integerPlaces <= 0) {
                            fpdt_quantity.setText("0" + text);
                        }
                    }

                    // pdt_decimal_quantity "0" to "3" is the largest number of decimal places
                    // allowed; any other value skips the check.
                    if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                        if (decimalPlaces > 0) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            save_error = true;
                        }
                    } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                        if (decimalPlaces > 1) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            save_error = true;
                        }
                    } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                        if (decimalPlaces > 2) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            save_error = true;
                        }
                    } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                        if (decimalPlaces > 3) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            save_error = true;
                        }
                    }
                }
                cursor_pdt.close();

                // The timestamp and every amount below are computed only once all checks have
                // passed.
                if (save_error == false) {
                    final Calendar calendar = Calendar.getInstance();
                    yr = calendar.get(Calendar.YEAR);
                    mon = calendar.get(Calendar.MONTH);
                    dy = calendar.get(Calendar.DAY_OF_MONTH);
                    hr = calendar.get(Calendar.HOUR_OF_DAY);
                    min = calendar.get(Calendar.MINUTE);
                    sec = calendar.get(Calendar.SECOND);

                    this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";

                    double input_price;
                    double input_quantity;
                    double input_discount_percentage;
                    double input_discount_value;
                    double total_discount;
                    double total_addon_amount;
                    double before_gst_amount;
                    double gst_amount;
                    double total_amount;

                    // An empty field counts as 0; text that is not a number makes Double.valueOf
                    // throw NumberFormatException.
                    if (fpdt_price.getText().toString().equals("")) {
                        input_price = 0.00;
                    } else {
                        input_price = Double.valueOf(fpdt_price.getText().toString());
                    }

                    if (fpdt_quantity.getText().toString().equals("")) {
                        input_quantity = 0.00;
                    } else {
                        input_quantity = Double.valueOf(fpdt_quantity.getText().toString());
                    }

                    if (fpdt_discount_percentage.getText().toString().equals("")) {
                        input_discount_percentage = 0.00;
                    } else {
                        input_discount_percentage = Double.valueOf(fpdt_discount_percentage.getText().toString());
                    }

                    if (fpdt_discount_value.getText().toString().equals("")) {
                        input_discount_value = 0.00;
                    } else {
                        input_discount_value = Double.valueOf(fpdt_discount_value.getText().toString());
                    }

                    // Adds up crd_total_amount for every add-on row linked to this cart line; with
                    // no add-on rows the total stays 0.
                    total_addon_amount = 0.00;
                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon    where crd_crt_id = ? ", new String[]{selected_crt_id});
                    if (cursor_addon != null && cursor_addon.getCount() > 0) {
                        cursor_addon.moveToFirst();
                        if (cursor_addon != null) {
                            do {
                                total_addon_amount = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                            } while (cursor_addon.moveToNext());
                        }
                    }
                    cursor_addon.close();

                    // Line amount is price times quantity plus add-ons: price 10, quantity 3 and
                    // add-ons 2 give 32.
                    before_gst_amount = (input_price * input_quantity);
                    before_gst_amount = before_gst_amount + total_addon_amount;

                    // Percentage and fixed discount are added together and rounded; 10% of 32 plus
                    // 1 gives 4.2, leaving 27.8 before GST.
                    total_discount = roundTwoDecimals((before_gst_amount * input_discount_percentage / 100) + input_discount_value);
                    before_gst_amount = before_gst_amount - total_discount;

                    // The rate is parsed from the label that load_item_data filled from
                    // crt_gst_percentage; empty text makes Double.valueOf throw.
                    double gst_percentage = Double.valueOf(fpdt_gst_percentage.getText().toString());
                    String gst_mode = String.valueOf(fpdt_gst_mode.getText().toString());
                    String gst_code = String.valueOf(fpdt_gst_code.getText().toString());

                    Log.d("GSTBug", "Here1");
                    if (set_gst.equals("YES")) {
                        Log.d("GSTBug", "GST Enabled");
                        if (set_gst_computation.equals("ITEM")) {
                            Log.d("GSTBug", "GST Item Level");
                            // GST is worked out per line only when GST is on and the computation
                            // mode is ITEM; every other setting stores a zero GST amount and the
                            // rounded net amount.
                            if (gst_mode.equals("INCLUSIVE")) {
                                Log.d("GSTBug", "GST Inclusive");
                                // Inclusive mode takes the tax out of the amount: 27.8 at 6% gives
                                // 27.8 × 6 / 106 ≈ 1.5736, rounded to 1.57; the total stays 27.8
                                // and the net part becomes about 26.23, left unrounded.
                                gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (100 + gst_percentage));
                                total_amount = roundTwoDecimals(before_gst_amount);
                                before_gst_amount = total_amount - gst_amount;
                            } else {
                                // Exclusive mode adds the tax on top: 27.8 at 6% gives 1.668,
                                // rounded to 1.67, for a total of 29.47.
                                gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / 100);
                                total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                            }
                        } else {
                            gst_amount = 0.00;
                            total_amount = roundTwoDecimals(before_gst_amount);
                        }
                    } else {
                        gst_amount = 0.00;
                        total_amount = roundTwoDecimals(before_gst_amount);
                    }

                    // The spinner key is stored whether or not staff is required, so it can be the
                    // placeholder's empty string.
                    Map.Entry<String, String> item = (Map.Entry<String, String>) fpdt_salesperson.getSelectedItem();
                    String staff_code = item.getKey();

                    // The numbers are written into the SQL text through String.valueOf, so 3 is
                    // stored as "3.0"; serial number, remark, staff, timestamp and id are bound as
                    // parameters.
                    posDB.execSQL(
                            "update t_cart set " +
                                    "crt_quantity = '" + String.valueOf(input_quantity) + "', " +
                                    "      crt_price = '" + String.valueOf(input_price) + "', " +
                                    "      crt_total_addon = '" + String.valueOf(total_addon_amount) + "', " +
                                    "      crt_total_before_gst = '" + String.valueOf(before_gst_amount) + "', " +
                                    "      crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "', " +
                                    "      crt_discount_value = '" + String.valueOf(input_discount_value) + "', " +
                                    "      crt_discount_total = '" + String.valueOf(total_discount) + "', " +
                                    "      crt_gst_amount = '" + String.valueOf(gst_amount) + "', " +
                                    "      crt_total_amount = '" + String.valueOf(total_amount) + "', " +
                                    "      crt_serial_no = ?, " +
                                    "      crt_remark = ?, " +
                                    "      crt_salesperson = ?, " +
                                    "      modified_date = ?  where crt_id = ?  ;",
                            new Object[]{fpdt_serial_no.getText().toString(), fpdt_remark.getText().toString(), staff_code, this_time_stamp, selected_crt_id});

                    // Closes this screen only after a successful write; if any check failed, the
                    // user stays here to correct the input.
                    finish();
                }
            }
        });

        button_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The delete runs only from the dialog's positive button; Cancel just dismisses
                // the dialog.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(form_cart.this)
                        .setTitle("Delete")
                        .setMessage("Do you want to Delete this item?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removes the line and then its add-on rows, both matched on the
                                // same cart id.
                                posDB.execSQL("delete from  t_cart where crt_id = ?  ;", new Object[]{selected_crt_id});
                                posDB.execSQL("delete from  t_cart_addon where crd_crt_id = ?  ;", new Object[]{selected_crt_id});

                                // When this was the last line in the cart, clear_info resets the
                                // staff and customer data tied to the sale.
                                Cursor c_cart_check = posDB.rawQuery("Select * from t_cart  ", null);
                                if (c_cart_check == null || c_cart_check.getCount() <= 0) {
                                    clear_info();
                                }
                                c_cart_check.close();

                                dialog.dismiss();

                                finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                delete_confirmation_DialogBox.show();

                // getButton is called after show(), because the dialog's buttons exist only once
                // it has been shown.
                Button nbutton = delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE);
                nbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

                Button pbutton = delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE);
                pbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }
        });

        button_addon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the cart id under the key "CrtID"; the totals that screen changes are
                // picked up by load_item_data when this activity resumes.
                Intent act_open_entry = new Intent(getApplicationContext(), form_cart_addon.class);
                act_open_entry.putExtra("CrtID", selected_crt_id);
                startActivity(act_open_entry);
            }
        });
    }

    /**
     * Deletes every row of t_cart_staff and resets every t_cart_customer row to the CASH / Cash
     * Sales customer with empty details and zero discount.
     */
    public void clear_info() {
        posDB.execSQL("delete from t_cart_staff; ");
        posDB.execSQL("update   t_cart_customer  set  ctc_code = 'CASH',  ctc_name = 'Cash Sales',  ctc_gst_no = '',  ctc_group = '',  ctc_discount_percentage = '0',  ctc_address_billing = '',  ctc_address_delivery = ''    ;");
    }


    /**
     * Copies one t_cart row into the form and decides from the product whether price and discounts
     * may be edited; if no row matches selected_crt_id the fields are left untouched.
     */
    public void load_item_data() {
        Cursor cursor = posDB.rawQuery("select * from t_cart where crt_id = ? ", new String[]{selected_crt_id});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String pdt_discount_allow = "";

                // lookup disable discount field or not
                Cursor cursor_product = posDB.rawQuery("select * from t_product where pdt_code  = ? ", new String[]{cursor.getString(cursor.getColumnIndex("crt_product_code"))});
                if (cursor_product != null) {
                    if (cursor_product.moveToFirst()) {
                        pdt_discount_allow = cursor_product.getString(cursor_product.getColumnIndex("pdt_discount_allow"));
                    }
                }
                cursor_product.close();

                fpdt_code.setText(cursor.getString(cursor.getColumnIndex("crt_product_code")));
                fpdt_barcode.setText(cursor.getString(cursor.getColumnIndex("crt_product_barcode")));
                fpdt_name.setText(cursor.getString(cursor.getColumnIndex("crt_product_name")));
                fpdt_remark.setText(cursor.getString(cursor.getColumnIndex("crt_remark")));
                fpdt_serial_no.setText(cursor.getString(cursor.getColumnIndex("crt_serial_no")));
                // Selects the spinner entry whose staff code matches crt_salesperson; with no
                // match the current selection stays.
                SelectSpinnerItemByKey(fpdt_salesperson, cursor.getString(cursor.getColumnIndex("crt_salesperson")));
                fpdt_uom.setText(cursor.getString(cursor.getColumnIndex("crt_uom")));
                fpdt_addon_amount.setText(cursor.getString(cursor.getColumnIndex("crt_total_addon")));
                fpdt_gst_mode.setText(cursor.getString(cursor.getColumnIndex("crt_gst_mode")));
                fpdt_gst_code.setText(cursor.getString(cursor.getColumnIndex("crt_gst_code")));
                fpdt_gst_percentage.setText(cursor.getString(cursor.getColumnIndex("crt_gst_percentage")));
                fpdt_price.setText(cursor.getString(cursor.getColumnIndex("crt_price")));
                fpdt_quantity.setText(cursor.getString(cursor.getColumnIndex("crt_quantity")));
                fpdt_discount_percentage.setText(cursor.getString(cursor.getColumnIndex("crt_discount_percentage")));
                fpdt_discount_value.setText(cursor.getString(cursor.getColumnIndex("crt_discount_value")));
                fpdt_gst_amount.setText(cursor.getString(cursor.getColumnIndex("crt_gst_amount")));
                fpdt_total_amount.setText(cursor.getString(cursor.getColumnIndex("crt_total_amount")));

                // Only "YES" makes price and both discount fields editable; any other value,
                // including a product that was not found, locks them.
                if (pdt_discount_allow.equals("YES")) {
                    fpdt_discount_percentage.setFocusable(true);
                    fpdt_discount_value.setFocusable(true);
                    fpdt_price.setFocusable(true);
                    fpdt_discount_percentage.setEnabled(true);
                    fpdt_discount_value.setEnabled(true);
                    fpdt_price.setEnabled(true);
                } else {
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
    }

    /**
     * Runs after onCreate and after every return from another screen, so add-on totals changed in
     * form_cart_addon show here.
     */
    public void onResume() {
        super.onResume();
        load_item_data();
    }

    /**
     * DecimalFormat rounds half-even by default, so 0.125 becomes 0.12, and "#.##" drops trailing
     * zeros, so 4.50 becomes 4.5. Double.valueOf parses the formatted text, which requires '.' as
     * the decimal separator, so the format uses US symbols whatever the default locale.
     */
    double roundTwoDecimals(double value) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(value));
    }

    /**
     * Selects the first position whose adapter item equals value using equals(); with no match the
     * selection is unchanged.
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

    /**
     * Selects the first entry whose key equals value; a null value matches nothing, and an empty
     * string matches the "--Select Staff--" placeholder.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String> item = (Map.Entry<String, String>) adapter.getItem(position);
            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
