/*
 * Shows mobile orders split into four status tabs: New, Accepted, Delivered and Closed.
 * onCreateView opens pcart_db and pcart_transaction_db and loads the server login, address and FCM
 * token from the first t_setting row. It then builds the tab list and binds a ViewPager whose
 * adapter makes one mobile_order_tab_content page per status code. The tab list must be filled and
 * int_items set before the adapter is attached, because getCount and getItem read them. Both
 * databases are closed in onDestroyView.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class f_mobile_order extends Fragment {
    SwipeRefreshLayout  SwipeRefreshLayout;

    SQLiteDatabase posDB,tranDB;
    ListView transactionList;
    /**
     * These are filled from t_setting; they stay empty strings, and the address stays null, when
     * the table has no row.
     */
    String pserver_username ="", pserver_password ="", pserver_address;
String URL_get_order;
String fcm_token ="";
String android_id ="";
    public static Fragment newInstance(Context context) {
        f_mobile_order f = new f_mobile_order();


        return f;
    }
    /**
     * These are static, so they are shared by every instance of this fragment and can be read from
     * other classes; each onCreateView overwrites them.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static int int_items =0;

    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>() ;
    HashMap<String, String> map = new HashMap<String, String>();
    MyAdapter viewPagerAdapter ;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_mobile_order, null);

        android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if(cursor !=null) {
            // Only the first settings row is read.
            if (cursor.moveToFirst()) {
                pserver_username =cursor.getString(cursor.getColumnIndex("set_pserver_username"));
                pserver_password = cursor.getString(cursor.getColumnIndex("set_pserver_password"));
                pserver_address = cursor.getString(cursor.getColumnIndex("set_pserver_address"));
                fcm_token = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
            }
            cursor.close();
        }



        // The list is cleared first so that a recreated view does not append a second set of four
        // tabs to the same list.
        mytablist.clear();
        map = new HashMap<String, String>();
        // "code" is the status passed to each tab page, and "name" is its tab title.
        map.put("code", "NEW");
        map.put("name", "New");
        mytablist.add(map);
        map = new HashMap<String, String>();
        map.put("code", "ACCEPTED");
        map.put("name", "Accepted");
        mytablist.add(map);
        map = new HashMap<String, String>();
        map.put("code", "DELIVERED");
        map.put("name", "Delivered");
        mytablist.add(map);
        map = new HashMap<String, String>();
        map.put("code", "CLOSED");
        map.put("name", "Closed");
        mytablist.add(map);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // This is set to 4 here; getCount returns this value, so it must match mytablist before
        // setAdapter is called.
        int_items = mytablist.size();
        // The child fragment manager ties the tab pages to this fragment's lifecycle.
        viewPagerAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // Up to two pages on each side of the current one are kept alive, so with four tabs at
        // most one page falls outside that range.
        viewPager.setOffscreenPageLimit(2);

        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // This is posted to run after the current UI work, when the pager already has its
                // adapter, so the tab titles come from getPageTitle.
                tabLayout.setupWithViewPager(viewPager);
            }
        });





        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These closes pair with the opens in onCreateView, which reopens both databases when the
        // view is recreated.
        posDB.close();
        tranDB.close();
    }

    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

             HashMap<String, String>tmpData = mytablist.get(position);
// Each page gets its status code; for example, position 2 gives "DELIVERED".
return new mobile_order_tab_content(getContext(),tmpData.get("code"));
        }

        @Override
        public int getCount() {

            return int_items;
        }

        /**
         * This is the same lookup as getPageTitle but returns the code; for example, position 0
         * gives "NEW".
         */
        public String getPageCode(int position) {

            return mytablist.get(position).get("code");
        }
        @Override
        public String getPageTitle(int position) {

            return mytablist.get(position).get("name");
        }
    }


}
