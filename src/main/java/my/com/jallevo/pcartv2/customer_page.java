/*
 * Shows one customer's profile screen: a header with the customer code and name, plus a tabbed
 * pager of customer fragments. onCreate sets orientation from the first t_setting row, reads the
 * "CustomerID" extra, fills the header, builds an ordered list of tab codes and titles, and gives
 * it to a FragmentPagerAdapter that maps each code to a fragment class. Every fragment gets the
 * customer code that display_header_info stored, so the header must load before the adapter is
 * attached. The edit icon opens form_customer for the same id, and onResume reloads the header
 * when the user comes back.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.content.Intent;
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
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class customer_page extends AppCompatActivity {
    SQLiteDatabase posDB;
    /**
     * The page count and the pager and tab views are static, so every instance of this activity
     * shares them; int_items is set from mytablist in onCreate.
     */
    public static int int_items = 0;
    public static ViewPager viewPager;
    public static TabLayout tabLayout;
    TextView textview_customer_code, textview_customer_name;
    String selected_customer_id, selected_customer_code;
    ArrayList<HashMap<String,String>> mytablist = new ArrayList<HashMap<String,String>>();
    HashMap<String,String> map = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_page);
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);


        //get UI instance
        textview_customer_code = (TextView) findViewById(R.id.textView_cus_code);
        textview_customer_name = (TextView) findViewById(R.id.textView_cus_name);

        // orientation
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is read, and only "PORTRAIT" or "LANDSCAPE" changes the
        // orientation.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            if(set_orientation.equals("PORTRAIT")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
            if(set_orientation.equals("LANDSCAPE")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
        }
        cursor_setting.close();

        //get intent from previous activity
        Bundle extras = getIntent().getExtras();
        // Without extras selected_customer_id stays null, so the header query finds no row and the
        // activity finishes.
        if (extras != null) {
            selected_customer_id = extras.getString("CustomerID");
            Log.d("Got item id", " " + selected_customer_id);
        }

        // display customer info
        display_header_info();

        //tab section

        // create list of tabs
        map = new HashMap<String,String>();
        // The order of these entries sets the tab order, and "code" picks the fragment in
        // MyAdapter.getItem.
        map.put("code","ABOUT");
        map.put("name","About");
        mytablist.add(map);
        map = new HashMap<String,String>();
        map.put("code","SALES");
        map.put("name","Sales");
        mytablist.add(map);
        map = new HashMap<String,String>();
        map.put("code","RETURN");
        map.put("name","Return");
        mytablist.add(map);
        map = new HashMap<String,String>();
        map.put("code","COLLECTION");
        map.put("name","Collection");
        mytablist.add(map);
        map = new HashMap<String,String>();
        map.put("code","PRODUCT");
        map.put("name","Product Purchased");
        mytablist.add(map);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        //Set number of tabs
        int_items = mytablist.size();
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // Keeps up to two pages on each side of the current one alive, so with five tabs most of
        // them stay built.
        viewPager.setOffscreenPageLimit(2);

        // attach the tabs to the pager once the layout has been posted
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays the link until the layout pass has run, after the adapter is
                // already set.
                tabLayout.setupWithViewPager(viewPager);
            }
        });


        //listener
        ImageButton btn_edit_customer = (ImageButton) findViewById(R.id.icon_edit);
        btn_edit_customer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent act_open_entry = new Intent(getApplicationContext(), form_customer.class);
                act_open_entry.putExtra("CustomerID",selected_customer_id);
                startActivity(act_open_entry);
            }
        });

    }

    public void display_header_info(){
        // If no customer has this id the activity finishes; otherwise selected_customer_code is
        // refreshed for the fragments.
        Cursor cursor = posDB.rawQuery("select * from t_customer where cus_id = ? ", new String[]{String.valueOf(selected_customer_id)});
        if (cursor != null && cursor.moveToFirst()) {
            selected_customer_code = cursor.getString(cursor.getColumnIndex("cus_code"));
            textview_customer_code.setText(cursor.getString(cursor.getColumnIndex("cus_code")));
            textview_customer_name.setText(cursor.getString(cursor.getColumnIndex("cus_name")));
        }
        else{
            //customer not found
            finish();
        }
        cursor.close();
    }

    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HashMap<String,String> tmpData = mytablist.get(position);
            // Matches the tab's code against the known codes; any code not matched here falls
            // through to the info tab.
            if (tmpData.get("code").equals("ABOUT")) {
                return new customer_page_tab_info(getApplicationContext(),selected_customer_code);
            }
            else if (tmpData.get("code").equals("OVERVIEW")) {
                return new customer_page_tab_overview(getApplicationContext(),selected_customer_code);
            }
            else if (tmpData.get("code").equals("SALES")) {
                return new customer_page_tab_sales(getApplicationContext(),selected_customer_code);
            }
            else if (tmpData.get("code").equals("RETURN")) {
                return new customer_page_tab_return(getApplicationContext(),selected_customer_code);
            }
            else if (tmpData.get("code").equals("COLLECTION")) {
                return new customer_page_tab_collection(getApplicationContext(),selected_customer_code);
            }
            else if (tmpData.get("code").equals("PRODUCT")) {
                return new customer_page_tab_product(getApplicationContext(),selected_customer_code);
            }
            else if (tmpData.get("code").equals("SOCIAL")) {
                return new customer_page_tab_info(getApplicationContext(),selected_customer_code);
            }
            return new customer_page_tab_info(getApplicationContext(),selected_customer_code);
        }

        @Override
        public int getCount() {

            // Returns the static count set in onCreate, which equals the size of mytablist.
            return int_items;

        }

        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the same list as the pages, so tab labels and fragments stay
            // aligned by position.
            return mytablist.get(position).get("name");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //after return from edit page
        display_header_info();
    }

    @Override
    protected void onDestroy() {
        // The static fields are cleared only when they still point at this instance's views, so
        // views held by a newer instance are left in place.
        if (viewPager != null && viewPager == findViewById(R.id.viewpager)) {
            viewPager = null;
        }
        if (tabLayout != null && tabLayout == findViewById(R.id.tabs)) {
            tabLayout = null;
        }
        posDB.close();
        super.onDestroy();
    }
}
