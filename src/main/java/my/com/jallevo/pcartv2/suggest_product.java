/*
 * Hosts tabs of suggested products for the customer passed in by the caller. onCreate reads
 * orientation, staff selection and GST settings from t_setting, takes customer, staff and document
 * mode from the intent extras, and builds a fixed list of four tab codes with their titles.
 * MyAdapter turns each tab entry into a suggest_tab_content fragment that gets the tab code and
 * the customer code, and the tab strip is linked to the pager once layout has run.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class suggest_product extends AppCompatActivity {
    SQLiteDatabase posDB;

    final Context context = this;

    String this_time_stamp="";

    String set_gst            = "";
    String set_gst_computation= "";
    /**
     * Read from t_setting in onCreate; stays 0 when no setting row exists.
     */
    float  set_gst_percentage = 0;

    String pass_over_selected_customer_code="";
    String pass_over_selected_staff_code="";
    /**
     * Starts as SALES, but whenever extras are present it is replaced by whatever getString
     * returns for document_mode.
     */
    String pass_over_document_mode="SALES";

    String set_select_staff="";

    /**
     * Static, so they refer to the views of the most recently created instance of this activity.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Set from mytablist's size and returned as the page count.
     */
    public static int int_items = 0;

    /**
     * Each entry pairs a code passed to the tab fragment with the title shown on its tab; list
     * order is tab order.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggest_product);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting;
        cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                String set_orientation  = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
                set_select_staff        = cursor_setting.getString(cursor_setting.getColumnIndex("set_select_staff"));
                if(set_orientation.equals("PORTRAIT"))  { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
                if(set_orientation.equals("LANDSCAPE")) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
            }
        }
        cursor_setting.close();

        // Get Calculation
        Cursor calculation_cursor;
        // The first t_setting row is read a second time, here for the GST values.
        calculation_cursor = posDB.rawQuery("select * from t_setting ", null);
        if (calculation_cursor != null) { if (calculation_cursor.moveToFirst()) {
            set_gst             = calculation_cursor.getString(calculation_cursor.getColumnIndex("set_gst"));
            set_gst_computation = calculation_cursor.getString(calculation_cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage  = calculation_cursor.getFloat(calculation_cursor.getColumnIndex("set_gst_percentage"))+0;
        } }
        calculation_cursor.close();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            pass_over_selected_customer_code = extras.getString("customer_code");
            pass_over_selected_staff_code = extras.getString("staff_code");
            pass_over_document_mode = extras.getString("document_mode");
        }

        map = new HashMap<String, String>(); map.put("code", "LAST");           map.put("name", "Last Purchase");  mytablist.add(map);
        map = new HashMap<String, String>(); map.put("code", "60D");            map.put("name", "Last 60 Days");   mytablist.add(map);
        map = new HashMap<String, String>(); map.put("code", "TOP20");          map.put("name", "Top 20 Order");   mytablist.add(map);
        map = new HashMap<String, String>(); map.put("code", "ALL_PURCHASED");  map.put("name", "All Purchased");  mytablist.add(map);

        tabLayout =      (TabLayout) findViewById(R.id.tabs);
        viewPager =        (ViewPager) findViewById(R.id.viewpager);

        int_items = mytablist.size();

        // With four pages, a limit of 3 keeps every page in memory from any position, so switching
        // tabs does not recreate the fragments.
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(3);
        // Posted so the tabs are linked after the views have been laid out.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        posDB.close();
    }

    /**
     * Adapter for the viewpager using FragmentPagerAdapter
     */
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        /** return the fragment corresponding to the selected page */
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the fragment manager does not already
            // hold that page's fragment, so a new fragment is built only then.
            HashMap<String, String> tmpData = mytablist.get(position);
            return new suggest_tab_content(getApplicationContext(), tmpData.get("code"), pass_over_selected_customer_code);
        }

        @Override
        public int getCount() { return int_items; }

        @Override
        public CharSequence getPageTitle(int position) { return mytablist.get(position).get("name");
        }
    }

    /**
     * Selects the first position whose item equals value and leaves the selection as it was when
     * nothing matches.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr,String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position); return; }
        }
    }

    /**
     * Like the value search, but the adapter must be a LinkedHashMapAdapter whose items are map
     * entries, and the match is on the entry key.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String key) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Map.Entry<String, String > item = (Map.Entry<String, String>) adapter.getItem(position);
            if (item.getKey().equals(key)) { spnr.setSelection(position); return; }
        }
    }

    /**
     * Rounds to at most two decimals by formatting and parsing back. For example, 1.239 becomes
     * "1.24" and then 1.24, while 4.0 becomes "4" and then 4.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

}
