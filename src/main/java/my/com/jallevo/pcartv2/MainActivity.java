package my.com.jallevo.pcartv2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends AppCompatActivity {

    SQLiteDatabase posDB;

    // Menu entries: the title and the screen (fragment) each opens
    static final String[][] menu_entries = {
            {"POS", "f_pos"}, {"Return", "f_return"}, {"Money Collection", "f_money_collection"},
            {"Transactions", "f_transaction"}, {"Return Transactions", "f_transaction_return"},
            {"Collection Transactions", "f_transaction_collection"},
            {"Closing", "f_closing"}, {"Closing History", "f_closing_transaction"},
            {"Customers", "f_customer"}, {"Products", "f_product"}, {"Categories", "f_category"},
            {"Colours", "f_color"}, {"Sizes", "f_size"}, {"Patterns", "f_pattern"},
            {"Add-ons", "f_addon"}, {"Assign Add-ons", "f_assign_addon"}, {"GST", "f_gst"},
            {"Payment Modes", "f_payment_mode"}, {"Document Types", "f_document_type"},
            {"Staff", "f_staff"}, {"Users", "f_user"},
            {"Product Report", "f_report_product"}, {"Staff Report", "f_report_staff"},
            {"Month Summary", "f_summary_month"},
            {"Stock Count", "f_stock_count"}, {"Stock Transaction", "f_stock_transaction"},
            {"Stock Balance", "f_balance_display"}, {"Product Label Printing", "f_product_label_printing"},
            {"Mobile Orders", "f_mobile_order"}, {"Stock Delegation", "f_mobile_stock_delegation"},
            {"PCart Server Sync", "f_pserver_sync"}, {"Cloud Sync", "f_cloud_sync"},
            {"Backup", "f_backup"}, {"Export", "f_export"}, {"Archive", "f_archive"},
            {"Setting", "f_setting"}, {"Update", "f_update"}, {"My PCart ID", "f_my_pcart_id"},
            {"About", "f_about"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // No licence yet: the licence screen comes first
        Cursor cursor_setting = posDB.rawQuery("select ifnull(set_client_key,'') as set_client_key from t_setting ", null);
        String client_key = "";
        if (cursor_setting.moveToFirst()) {
            client_key = cursor_setting.getString(cursor_setting.getColumnIndex("set_client_key"));
        }
        cursor_setting.close();
        if (client_key.equals("")) {
            startActivity(new Intent(this, auth.class));
            finish();
            return;
        }

        permission_Request.getAllNeededPermission(this, 1);

        String[] menu_titles = new String[menu_entries.length];
        for (int i = 0; i < menu_entries.length; i++) {
            menu_titles[i] = menu_entries[i][0];
        }
        ListView menu_list = (ListView) findViewById(R.id.menu_list);
        menu_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menu_titles));
        menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open_screen(position);
            }
        });
    }

    public void open_screen(int position) {
        Fragment fragment = Fragment.instantiate(this, getPackageName() + "." + menu_entries[position][1]);
        setTitle(menu_entries[position][0]);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
