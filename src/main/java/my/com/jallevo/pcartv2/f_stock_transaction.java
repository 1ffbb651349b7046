/*
 * Shows stock-transaction pages in tabs: an "All" tab plus one per t_category row in cat_sorting
 * order. Each page is a stock_transaction_tab_content given that tab's code. Before building the
 * tabs, the code reads set_device_type and set_email from the first t_setting row into fields. The
 * adapter is kept in viewPagerAdapter, so the code for a position can be looked up later through
 * getPageCode. The tab strip, the pager and the tab count live in static fields shared by all
 * instances.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class f_stock_transaction extends Fragment {

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Static, so they hold the most recent view's tabs, pager and tab count for every instance.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static int int_items = 0;
    /**
     * These stay empty strings when t_setting has no rows.
     */
    String device_type = "";
    String email_to = "";

    MyAdapter viewPagerAdapter;

    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    public static Fragment newInstance(Context context) {

        f_stock_transaction f = new f_stock_transaction();

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (posDB == null || !posDB.isOpen()) {
            posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        }
        if (tranDB == null || !tranDB.isOpen()) {
            tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        }

        View view = inflater.inflate(R.layout.f_stock_transaction, null);

        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);

        if (c_setting != null) {
            // Only the first row of t_setting is read; any further rows are ignored.
            if (c_setting.moveToFirst()) {
                device_type = c_setting.getString(c_setting.getColumnIndex("set_device_type"));
                email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
            }
        }
        c_setting.close();


        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);

        // Cleared so that a recreated view does not append a second set of tabs to this instance's
        // list.
        mytablist.clear();
        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        // The "ALL" entry is always added first, so position 0 is the all-categories page and
        // int_items is at least 1 even when t_category is empty.
        mytablist.add(map);

        if (c != null && c.getCount() > 0) {
            int Column1;
            int Column2;
            Column1 = c.getColumnIndex("cat_code");
            Column2 = c.getColumnIndex("cat_name");
            c.moveToFirst();
            if (c != null) {
                do {
                    // creating new HashMap
                    map = new HashMap<String, String>();
                    // adding each child node to HashMap key => value
                    map.put("code", c.getString(c.getColumnIndex("cat_code")));
                    map.put("name", c.getString(c.getColumnIndex("cat_name")));
                    mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();


        //inititate view
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // set max page
        int_items = mytablist.size();

        // Held in a field so that getPageCode can be reached after setup; int_items is already set
        // above, which getCount relies on.
        viewPagerAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);

        // keep neighbouring pages in memory
        viewPager.setOffscreenPageLimit(2);

        // Linking the tabs to the pager runs on a later pass of the UI thread's queue, after the
        // view has been returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Handles are closed only if still open; onCreateView opens them again for a new view.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    /**
     * Rounds by formatting: 7.126 gives "7.13", which parses back to 7.13. Trailing zeros are
     * dropped by "#", so 4.10 formats as "4.1".
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HashMap<String, String> tmpData = mytablist.get(position);
            // FragmentPagerAdapter calls this when it needs a page not yet created, and each new
            // page gets its tab's code, with "ALL" at position 0.
            return new stock_transaction_tab_content(getContext(), tmpData.get("code"));

        }

        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * Returns the category code behind a tab, "ALL" for position 0, which is the same value
         * getItem passes to the page.
         */
        public String getPageCode(int position) {
            return mytablist.get(position).get("code");
        }

        /**
         * Tab labels come from the "name" key, with "All" at position 0.
         */
        @Override
        public String getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }

    }

}
