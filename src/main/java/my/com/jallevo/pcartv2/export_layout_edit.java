/*
 * Lets the user reorder the columns of the export layout by dragging rows, and saves that order
 * back to the database. On create and again on resume, compute_columns builds the map from field
 * code to label, and populate_list loads the t_export_layout rows in their stored order into
 * mItemArray. setupListRecyclerView then binds that list and the label map to a vertical
 * DragListView. Saving walks mItemArray in its current order and writes each position as
 * exp_sorting for the matching field, and the add button opens export_layout_add with a copy of
 * the label map.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class export_layout_edit extends AppCompatActivity {

    DragListView mDragListView;
    final Context context = this;
    ListView customerList;
    String cus_id_selected;
    SQLiteDatabase posDB;
    /**
     * Rows shown in the drag list. first is the row's position when it was loaded and second is
     * its exp_field_name code; ItemAdapter is handed this same list and the save handler reads its
     * order.
     */
    ArrayList<Pair<Long, String>> mItemArray;
    private int hr, min, sec;
    private int yr, mon, dy;
    String this_time_stamp = "";
    /**
     * Maps each export field code to its display label. It is filled only by put calls and never
     * cleared, so each later call overwrites keys rather than removing them.
     */
    Map<String, String> column_name = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_layout_edit);

        // The same private database name is opened by the other classes here; this screen reads
        // t_setting, t_export_layout and t_export_layout_blank from it.
        this.posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        /* SET ORIENTATION */
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row is read. Any value other than PORTRAIT or LANDSCAPE leaves
        // the requested orientation unchanged.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT"))
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (set_orientation.equals("LANDSCAPE"))
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        cursor_setting.close();

        mDragListView = (DragListView) findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Both drag callbacks are empty, so nothing is written while dragging; the new order
        // reaches the database only when save is pressed.
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }
        });
        // Order matters here. The labels must be in column_name before setupListRecyclerView hands
        // the map to ItemAdapter, and mItemArray must be a fresh list because populate_list only
        // appends to it.
        compute_columns();
        mItemArray = new ArrayList<>();
        populate_list();
        setupListRecyclerView();

        //SAVE
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_layout_save);
        button_save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                int column_counter = 0;
                // A row's position after dragging becomes its new sort key: a field dragged to the
                // top gets exp_sorting 0 and the next one gets 1. The update matches on field
                // code, so if a code appeared twice, both rows would end up with the later
                // position.
                for (Pair<Long, String> this_object : mItemArray) {
                    posDB.execSQL("update   t_export_layout " +
                            " set exp_sorting = '" + String.valueOf(column_counter) + "' " +
                            "  where exp_field_name  = '" + this_object.second.toString() + "'  " +

                            "  ;");
                    Log.d("PCartLayout", "Sort List: " + String.valueOf(column_counter) + " - ID: " + this_object.first.toString() + " : " + this_object.second.toString());
                    column_counter++;
                }

                Toast toast = Toast.makeText(getApplicationContext(), "Columns Sorting Saved", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }
        });

        //ADD BUTTON
        ImageButton button_add = (ImageButton) findViewById(R.id.btn_layout_add);
        button_add.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent act_add_layout = new Intent(v.getContext(), export_layout_add.class);
                // A copy of the label map goes into the extra, so the add screen receives the
                // current labels, including custom blank-column names.
                act_add_layout.putExtra("column_name", new HashMap<String, String>(column_name));
                startActivity(act_add_layout);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything is rebuilt on each resume so that rows added in export_layout_add appear.
        // onResume also runs right after onCreate, so the list is built twice on first start; the
        // new ArrayList keeps rows from doubling.
        mItemArray = new ArrayList<>();
        compute_columns();
        populate_list();
        setupListRecyclerView();
    }

    /**
     * Puts the fixed labels for the header (ivh_), detail (ivi_) and ten blank columns, then
     * overrides blank-column labels with any custom names from t_export_layout_blank. Because the
     * defaults are put first on every call, a blank_01 to blank_10 column whose custom row was
     * deleted returns to its default label.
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

        //Custom labels for the blank columns
        Cursor c = posDB.rawQuery("SELECT * FROM t_export_layout_blank  ", null);
        if (c != null && c.getCount() > 0) {
            // The count check guarantees that moveToFirst lands on a row, so the do-while reads at
            // least one.
            c.moveToFirst();
            if (c != null) {
                do {

                    String blk_field_name = c.getString(c.getColumnIndex("blk_field_name"));
                    String blk_field_value = c.getString(c.getColumnIndex("blk_field_value"));
                    column_name.put(blk_field_name, blk_field_value);

                } while (c.moveToNext());

            }
        }
        if (c != null) c.close();
    }

    /**
     * Appends one pair per t_export_layout row, ordered by exp_sorting with exp_field_name
     * breaking ties. The pair's first value is the 0-based load position, so three rows get ids 0,
     * 1 and 2 in that order. Saving does not change these ids.
     */
    public void populate_list() {


        int i = 0;
        Cursor c = posDB.rawQuery("SELECT * FROM t_export_layout order by exp_sorting, exp_field_name   ", null);
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {
                do {

                    String this_sorting = c.getString(c.getColumnIndex("exp_sorting"));
                    String this_field_code = c.getString(c.getColumnIndex("exp_field_name"));
                    String this_field_type = c.getString(c.getColumnIndex("exp_field_type"));

                    mItemArray.add(new Pair<>((long) i, this_field_code));

                    i++;

                } while (c.moveToNext());

            }
        }
        if (c != null) c.close();
    }

    /**
     * Vertical list that uses a custom floating view while dragging. Horizontal dragging is off,
     * so rows only move up and down.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(this));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.sortable_list_item, R.id.image, false, column_name);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(this, R.layout.sortable_list_item));
    }

    /**
     * Four-column grid that scrolls vertically. Items may move sideways, and because no custom
     * drag item is set, the library's default drag view is used.
     */
    private void setupGridVerticalRecyclerView() {
        mDragListView.setLayoutManager(new GridLayoutManager(this, 4));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.grid_item, R.id.item_layout, true, column_name);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    /**
     * Same as the vertical grid, except the four spans become rows and the grid scrolls
     * horizontally.
     */
    private void setupGridHorizontalRecyclerView() {
        mDragListView.setLayoutManager(new GridLayoutManager(this, 4, LinearLayoutManager.HORIZONTAL, false));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.grid_item, R.id.item_layout, true, column_name);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    /**
     * Returns true when Double.parseDouble accepts the text, for example "12.5" or "-3", and false
     * for "abc". Surrounding whitespace is accepted because parseDouble trims it.
     */
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Rounds by formatting to at most two decimals and parsing the result back: 3.14159 becomes
     * "3.14" and then 3.14, and 2.0 becomes "2" and then 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Floating view shown while a row is dragged, inflated from the same row layout as the list
     * items.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies both labels from the pressed row, so the floating copy reads the same as the
            // row it came from.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            CharSequence text_name = ((TextView) clickedView.findViewById(R.id.text_name)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            ((TextView) dragView.findViewById(R.id.text_name)).setText(text_name);

        }
    }
}
