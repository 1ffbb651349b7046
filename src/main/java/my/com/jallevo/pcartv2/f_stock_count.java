/*
 * Builds a tabbed pager of stock-count pages: one "All" tab, then one tab per t_category row in
 * cat_sorting order. Each page is a stock_count_tab_content created with that tab's code.
 * onCreateView fills mytablist, stores its size in int_items, and only then sets the adapter,
 * which reads both for page count, titles and content. Linking the tabs to the pager is posted to
 * run after the view is returned. Both database handles are reopened if closed when the view is
 * created, and closed in onDestroy.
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

public class f_stock_count extends Fragment {

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * These static fields are shared by every instance of this class, and each run of onCreateView
     * overwrites them.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static int int_items = 0;

    /**
     * Tab data indexed by pager position: index 0 is the "ALL" entry, and later indexes follow
     * cat_sorting.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    public static Fragment newInstance(Context context) {

        f_stock_count f = new f_stock_count();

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

        View view = inflater.inflate(R.layout.f_stock_count, null);
        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);

        // Cleared first because this instance, and so this list, can outlive its view; without it
        // a recreated view would append a second set of tabs.
        mytablist.clear();
        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);

        // For example, with categories "Drinks" and "Food" the list ends as All, Drinks, Food,
        // giving three tabs, and with no categories only the All tab remains.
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
        // The pager found here gets its adapter only after int_items is set from mytablist,
        // because getCount returns int_items. The child fragment manager ties the pages to this
        // fragment rather than the activity.
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // set max page
        int_items = mytablist.size();

        //set viewpager adapter
        viewPager.setAdapter(new f_stock_count.MyAdapter(getChildFragmentManager()));

        // keep neighbouring pages in memory
        viewPager.setOffscreenPageLimit(2);

        // Defers linking the tabs to the pager to a later pass of the UI thread's message queue,
        // after this method has returned.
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
    public void onDestroy() {
        super.onDestroy();

        // Each handle is closed only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    /**
     * Rounds through text: 12.3456 formats as "12.35" and parses back to 12.35. DecimalFormat
     * rounds half-even by default, and "#" drops trailing zeros, so 2.50 formats as "2.5".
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
        public Fragment getItem( int position){
            // Position 0 gives the code "ALL"; every other position gives a cat_code.
            HashMap<String, String> tmpData = mytablist.get(position);
            return new stock_count_tab_content(getContext(), tmpData.get("code"));
        }

        @Override
        public int getCount(){
            return int_items;
        }

        @Override
        public CharSequence getPageTitle ( int position){
            return mytablist.get(position).get("name");
        }

    }
}
