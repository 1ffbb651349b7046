/*
 * Lists every product as a check-box row, ticks the ones already paired with the add-on, and on
 * save rewrites that add-on's assignment rows from the ticked positions. onCreate reads the
 * orientation setting, then the add-on's code and name for the title, then the products ordered by
 * pdt_code. It fills product_id_list and the adapter's text list in the same loop, so list
 * position i and product_id_list index i name the same product. The save listener depends on that
 * shared index and on posDB staying open until onDestroy closes it.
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Assigns one add-on (the "add_id" extra from f_assign_addon and form_addon) to products. Every
 * product is listed with a check box, ticked where t_addon_assignment already pairs it with the
 * add-on; saving replaces that add-on's rows in t_addon_assignment with the ticked products.
 */
public class assign_addon_product extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; the save listener uses it in between.
     */
    SQLiteDatabase posDB;
    ListView productList;
    /**
     * Overwritten on each save and used only to build this_time_stamp.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp = "";
    /**
     * Keeps its initial value when the intent carries no extras.
     */
    String selected_addon_id = "";

    // pdt_id of each list row, in the list's order.
    ArrayList<String> product_id_list = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assign_addon_product);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // When t_setting has no row, the requested orientation is left unchanged.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if (set_orientation.equals("PORTRAIT")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (set_orientation.equals("LANDSCAPE")) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        cursor_setting.close();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_addon_id = extras.getString("add_id");
            Log.d("Got item id", " " + selected_addon_id);
        }

        TextView addon_title = (TextView) findViewById(R.id.assign_addon_name);
        Cursor cursor_addon = posDB.rawQuery("select * from t_addon where add_id = ? ", new String[]{String.valueOf(selected_addon_id)});
        if (cursor_addon != null && cursor_addon.moveToFirst()) {
            addon_title.setText(cursor_addon.getString(cursor_addon.getColumnIndex("add_code")) + " " + cursor_addon.getString(cursor_addon.getColumnIndex("add_name")));
        }
        cursor_addon.close();

        productList = (ListView) findViewById(R.id.assign_product_list);
        // Multiple choice mode, together with the simple_list_item_multiple_choice row layout,
        // makes the ListView keep a checked flag per position, which the save loop reads back with
        // isItemChecked.
        productList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ArrayList<String> product_text_list = new ArrayList<String>();
        Cursor c = posDB.rawQuery("select * from t_product order by pdt_code ", null);
        if (c != null && c.moveToFirst()) {
            do {
                // Both lists grow together in this loop; adding to one without the other would
                // shift every later position.
                product_id_list.add(c.getString(c.getColumnIndex("pdt_id")));
                product_text_list.add(c.getString(c.getColumnIndex("pdt_code")) + "  " + c.getString(c.getColumnIndex("pdt_name")));
            } while (c.moveToNext());
        }
        c.close();

        ArrayAdapter<String> productListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, product_text_list);
        productList.setAdapter(productListAdapter);

        // Tick the products this add-on is already assigned to.
        for (int position = 0; position < product_id_list.size(); position++) {
            // Runs one query per product, and any matching row ticks that position. With three
            // products and the add-on paired only with the second, only position 1 is ticked.
            Cursor cursor_assigned = posDB.rawQuery("select * from t_addon_assignment where asg_addon_id = ? and asg_product_id = ? ",
                    new String[]{String.valueOf(selected_addon_id), product_id_list.get(position)});
            if (cursor_assigned != null && cursor_assigned.moveToFirst()) {
                productList.setItemChecked(position, true);
            }
            cursor_assigned.close();
        }

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_assign_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.MONTH counts from 0, hence mon + 1; each part is zero-padded to
                // "yyyy-MM-dd HH:mm:ss " with a trailing space, so month index 2 is written as
                // "03".
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", (sec)) + " ";

                // All of this add-on's rows are deleted before the ticked ones are inserted, so
                // unticked products lose their pairing and ticked ones are not stored twice. With
                // nothing ticked, the add-on ends up with no assignments.
                posDB.execSQL("delete from t_addon_assignment where asg_addon_id = ? ;", new Object[]{selected_addon_id});
                for (int position = 0; position < product_id_list.size(); position++) {
                    if (productList.isItemChecked(position)) {
                        posDB.execSQL("INSERT INTO t_addon_assignment  (  asg_addon_id, asg_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);",
                                new Object[]{selected_addon_id, product_id_list.get(position), this_time_stamp, this_time_stamp});
                    }
                }

                // Closes the screen once the rows are written; the new state is only read again
                // when the screen is reopened.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handle that onCreate opened.
        posDB.close();
    }
}
