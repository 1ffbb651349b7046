package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opened from export_layout_edit: lists the fields not yet in t_export_layout. A tap adds the field
 * after the last column (exp_sorting = highest + 1). A blank column first asks for the text it writes
 * on every row, kept in t_export_layout_blank. Returning to export_layout_edit shows the new column.
 */
public class export_layout_add extends AppCompatActivity {

    SQLiteDatabase posDB;
    String this_time_stamp = "";
    private int yr, mon, dy, hr, min, sec;
    Map<String, String> column_name = new LinkedHashMap<String, String>();
    ArrayList<String> field_codes = new ArrayList<>();
    ArrayList<String> field_labels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_layout_add);

        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        compute_columns();

        // Fields already in the layout are left out, since the layout holds each field once.
        for (Map.Entry<String, String> entry : column_name.entrySet()) {
            Cursor c = posDB.rawQuery("SELECT exp_id FROM t_export_layout where exp_field_name = ? ", new String[]{entry.getKey()});
            if (c.getCount() == 0) {
                field_codes.add(entry.getKey());
                field_labels.add(entry.getValue());
            }
            c.close();
        }

        ListView list_field = (ListView) findViewById(R.id.list_export_field);
        list_field.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, field_labels));
        list_field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String field_code = field_codes.get(position);
                if (!field_code.startsWith("blank_")) {
                    add_field(field_code, null);
                    return;
                }
                final EditText blank_value = new EditText(export_layout_add.this);
                blank_value.setId(R.id.blank_field_value);
                blank_value.setText(field_labels.get(position));
                new AlertDialog.Builder(export_layout_add.this)
                        .setTitle("Blank Column")
                        .setMessage("Text written in this column on every row")
                        .setView(blank_value)
                        .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                add_field(field_code, blank_value.getText().toString());
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
    }

    /**
     * Same field codes and labels as export_layout_edit and export_data, with the custom blank
     * labels from t_export_layout_blank.
     */
    public void compute_columns() {
        column_name.put("ivh_doc_no", "Header: Document No.");
        column_name.put("ivh_doc_title", "Header: Document Title");
        column_name.put("ivh_customer_code", "Header: Customer Code");
        column_name.put("ivh_customer_name", "Header: Customer Name");
        column_name.put("ivh_customer_address_billing", "Header: Customer Billing Address");
        column_name.put("ivh_customer_address_delivery", "Header: Customer Delivery Address");
        column_name.put("ivh_customer_gst_no", "Header: Customer GST No.");
        column_name.put("ivh_date", "Header: Document Date");
        column_name.put("ivh_discount_total", "Header: Discount Amount");
        column_name.put("ivh_total_before_gst", "Header: Before GST Amount");
        column_name.put("ivh_total_amount", "Header: Total Amount");
        column_name.put("ivh_rounding_amount", "Header: Rounding Amount");
        column_name.put("ivh_total_amount_rounded", "Header: Total Amount Rounded");
        column_name.put("ivh_payment_amount", "Header: Total Payment Amount");
        column_name.put("ivh_change_amount", "Header: Change Amount");
        column_name.put("ivh_status", "Header: Document Status");

        column_name.put("ivi_product_code", "Detail: Product Code");
        column_name.put("ivi_product_barcode", "Detail: Product Barcode");
        column_name.put("ivi_product_name", "Detail: Product Name");
        column_name.put("ivi_serial_no", "Detail: Serial No.");
        column_name.put("ivi_remark", "Detail: Remark");
        column_name.put("ivi_salesperson", "Detail: Sales Person");
        column_name.put("ivi_size", "Detail: Size");
        column_name.put("ivi_color", "Detail: Color");
        column_name.put("ivi_pattern", "Detail: Pattern");
        column_name.put("ivi_price", "Detail: Unit Price");
        column_name.put("ivi_cost", "Detail: Unit Cost");
        column_name.put("ivi_quantity", "Detail: Quantity");
        column_name.put("ivi_uom", "Detail: UOM");
        column_name.put("ivi_total_addon", "Detail: Addon Amount");
        column_name.put("ivi_discount_percentage", "Detail: Discount Percentage");
        column_name.put("ivi_discount_value", "Detail: Discount Amount");
        column_name.put("ivi_discount_total", "Detail: Total Discount");
        column_name.put("ivi_total_before_gst", "Detail: Total Before GST");
        column_name.put("ivi_gst_mode", "Detail: GST Mode");
        column_name.put("ivi_gst_code", "Detail: GST Tax Code");
        column_name.put("ivi_gst_percentage", "Detail: GST Percentage");
        column_name.put("ivi_gst_amount", "Detail: GST Amount");
        column_name.put("ivi_total_amount", "Detail: Total Amount");

        column_name.put("blank_01", "Blank Column 1");
        column_name.put("blank_02", "Blank Column 2");
        column_name.put("blank_03", "Blank Column 3");
        column_name.put("blank_04", "Blank Column 4");
        column_name.put("blank_05", "Blank Column 5");
        column_name.put("blank_06", "Blank Column 6");
        column_name.put("blank_07", "Blank Column 7");
        column_name.put("blank_08", "Blank Column 8");
        column_name.put("blank_09", "Blank Column 9");
        column_name.put("blank_10", "Blank Column 10");

        Cursor c = posDB.rawQuery("SELECT * FROM t_export_layout_blank  ", null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                column_name.put(c.getString(c.getColumnIndex("blk_field_name")), c.getString(c.getColumnIndex("blk_field_value")));
            } while (c.moveToNext());
        }
    }

    /**
     * exp_field_type follows the code's prefix: HEADER (ivh_), DETAIL (ivi_) or BLANK (blank_), the
     * split export_data makes when it picks its query.
     */
    public void add_field(String field_code, String blank_value) {
        final Calendar cal = Calendar.getInstance();
        yr = cal.get(Calendar.YEAR);
        mon = cal.get(Calendar.MONTH);
        dy = cal.get(Calendar.DAY_OF_MONTH);
        hr = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
        this_time_stamp = this_time_stamp + String.format("%02d", hr) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec) + " ";

        String field_type = field_code.startsWith("ivh_") ? "HEADER" : field_code.startsWith("ivi_") ? "DETAIL" : "BLANK";

        posDB.execSQL("insert into t_export_layout ( exp_sorting, exp_field_name, exp_field_type, created_date, modified_date ) " +
                        " values ( (select ifnull(max(exp_sorting), -1) + 1 from t_export_layout), ?, ?, ?, ? );",
                new Object[]{field_code, field_type, this_time_stamp, this_time_stamp});

        if (blank_value != null) {
            posDB.execSQL("delete from t_export_layout_blank where blk_field_name = ? ;", new Object[]{field_code});
            posDB.execSQL("insert into t_export_layout_blank ( blk_field_name, blk_field_value, created_date, modified_date ) values ( ?, ?, ?, ? );",
                    new Object[]{field_code, blank_value, this_time_stamp, this_time_stamp});
        }

        Toast toast = Toast.makeText(getApplicationContext(), "Column Added", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 10);
        toast.show();
        finish();
    }
}
