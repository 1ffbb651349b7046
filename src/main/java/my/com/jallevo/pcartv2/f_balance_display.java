/*
 * Shows stock balances as one tab per product category, with a leading All tab, and prints the
 * balance of the tab on screen. onCreateView opens both databases, reads the device type from the
 * settings table, builds mytablist from t_category and hands it to MyAdapter, which turns each
 * entry into a balance_display_tab_content page. The print button counts inventory-tracked
 * products for the current tab, asks for confirmation, then prints through print_stock_balance or
 * print_stock_balance_aio depending on the device type. For STANDARD devices the Bluetooth port is
 * opened in the background when the view is created and closed in onDestroy, which also closes
 * both databases.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class f_balance_display extends Fragment {
    /**
     * Page count returned by MyAdapter.getCount. It is static and shared by all instances, so it
     * must be set from mytablist before the adapter is attached; otherwise the pager would report
     * whatever count was stored last.
     */
    public static int int_items = 0;
    /**
     * Product count shown in the print confirmation; it keeps its previous value if a count query
     * returns no row.
     */
    int total_product_show = 0;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Tab entries in display order, each a map with "code" and "name". Index 0 is always the
     * synthetic ALL entry, and tab positions index straight into this list.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String,String> map = new HashMap<String, String>();
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    MyAdapter viewPagerAdapter;
    String print_page_category = "";
    String device_type = "";
    print_stock_balance MyPrintStockBalance;
    print_stock_balance_aio MyPrintStockBalance_AIO;
    String email_to = "";

    public static Fragment newInstance(Context context) {
        f_balance_display f = new f_balance_display();

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Opened only when missing or closed, so a view recreated for the same fragment instance
        // reuses the handles that onDestroy later closes.
        if (posDB == null || !posDB.isOpen()) { posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE,null); }
        if (tranDB == null || !tranDB.isOpen()) { tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE,null); }

        View view = inflater.inflate(R.layout.f_balance_display, null);

        // Only the first settings row is read. With no row, device_type stays empty, and the print
        // button then confirms but prints nothing.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null)
        {
            if (c_setting.moveToFirst()) {
                device_type = c_setting.getString(c_setting.getColumnIndex("set_device_type"));
                email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
            }
        }
        c_setting.close();



        // Categories come back ordered by cat_sorting, which fixes the tab order after ALL.
        Cursor c = posDB.rawQuery("SELECT * FROM t_category   " +
                "  order by cat_sorting  ", null);
        // Cleared first so a second onCreateView on the same instance does not append duplicate
        // tabs.
        mytablist.clear();
        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All"); //include all for all category
        mytablist.add(map);

        if (c != null)
        {
            if (c.getCount() > 0) {
                int Column1 = c.getColumnIndex("cat_code");
                int Column2 = c.getColumnIndex("cat_name");

                if (c.moveToFirst()) {
                    do {

                        String cat_code = c.getString(Column1);
                        String cat_name = c.getString(Column2);

                        map = new HashMap<String, String>();
                        map.put("code", cat_code);
                        map.put("name", cat_name);

                        mytablist.add(map);
                    } while (c.moveToNext());
                }
            }
        }
        c.close();
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        int_items = mytablist.size();
        viewPagerAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps two pages on each side of the current tab alive, so neighbouring category pages
        // are not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(2);
        // Tab setup is posted to run after the current layout pass; setupWithViewPager then takes
        // each tab title from getPageTitle.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        //button print

        ImageButton btn_print = (ImageButton)view.findViewById(R.id.btn_print);
        btn_print.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // The current pager position maps to a mytablist entry, giving either ALL or a
                // category code, which both the count query and the printer use.
                print_page_category = viewPagerAdapter.getPageCode(viewPager.getCurrentItem());


                // ALL counts every product with inventory tracking; any other code also filters by
                // pdt_category_code, bound as a parameter. Example: on a tab whose code is C1 and
                // which has three tracked products, the dialog reads "Print all 3 Product(s)?".
                if (print_page_category.equals("ALL")){
                    Cursor c = posDB.rawQuery("Select count(pdt_id) as total " +
                            "  from t_product  where  pdt_inventory_tracking = 'YES'  ; ",null);

                    if(c != null && c.moveToFirst()){
                        total_product_show = Integer.valueOf(c.getString(c.getColumnIndex("total")));
                    }

                    c.close();
                }else{
                    Cursor c = posDB.rawQuery("Select count(pdt_id) as total " +
                            "  from t_product   where pdt_category_code = ?  and pdt_inventory_tracking = 'YES'  ; ",
                            new String[]{print_page_category});

                    if(c != null && c.moveToFirst()){
                        total_product_show = Integer.valueOf(c.getString(c.getColumnIndex("total")));
                    }
                    c.close();
                }

                AlertDialog print_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                        .setTitle("Print")
                        .setMessage("Print all " + String.valueOf(total_product_show) + " Product(s)?")
                        .setPositiveButton("Print", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // STANDARD uses the Bluetooth printer opened in onCreateView.
                                // DORVINIX opens and closes its own printer for each print. Any
                                // other device type prints nothing.
                                if (device_type.equals("STANDARD") )
                                {
                                    MyPrintStockBalance.print(print_page_category);
                                }

                                if(device_type.equals("DORVINIX")) {
                                    try {
                                        MyPrintStockBalance_AIO = new print_stock_balance_aio(getContext());
                                        try {
                                            MyPrintStockBalance_AIO.print(print_page_category);
                                        } finally {
                                            MyPrintStockBalance_AIO.close();
                                        }
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getContext(), "Print failed", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                dialog.dismiss();
                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                print_confirmation_DialogBox.show();
                // The dialog buttons exist only after show(), so the colouring must come after it.
                print_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));
                print_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(),R.color.colorAccent));

            }

        });

        //print bt
        if (device_type.equals("STANDARD") )
        {
            // The printer object is created only for STANDARD, which is also the only device type
            // whose dialog branch and onDestroy use it.
            MyPrintStockBalance = new print_stock_balance(getContext());
            //open BT port

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try
                    {

                        // Opening the Bluetooth port runs on a background thread through
                        // AsyncTask.execute, so the UI thread is not blocked. A failure is only
                        // logged, and the print button stays active.
                        MyPrintStockBalance.openBT();

                    }
                    catch (IOException e) {e.printStackTrace();}
                }
            });

        }

        return view;
    }

    @Override
    public  void onResume(){
        super.onResume();
    }

    @Override
    public  void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Uses the same STANDARD check as the place where the port is opened, so closeBT is only
        // called on a printer object that was created.
        if ((device_type.equals("STANDARD")) ){
            try{MyPrintStockBalance.closeBT();
            }catch (IOException e) {e.printStackTrace();}
        }

        // Both handles are closed here rather than in onDestroyView, which matches the
        // open-if-closed checks at the start of onCreateView.
        if(posDB.isOpen()){  posDB.close();}
        if(tranDB.isOpen()){ tranDB.close(); }

    }

    /**
     * Builds one balance_display_tab_content per mytablist entry and passes it that entry's code.
     * getPageCode and getPageTitle read the same list, so position n always means the same
     * category for page content, tab title and printing.
     */
    public  class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            HashMap<String, String> tmpData = mytablist.get(position);

            return new  balance_display_tab_content(getContext(), tmpData.get("code"));

        }

        @Override
        public int getCount(){
            return int_items;
        }

        public String getPageCode(int position)
        {

            HashMap<String, String> tmpData = mytablist.get(position);

            return tmpData.get("code");
        }

        @Override
        public String getPageTitle(int position){
            HashMap<String, String> tmpData = mytablist.get(position);

            return tmpData.get("name");
        }

    }

    //round function
    double roundTwoDecimals(double d) {
        // Formats to at most two decimals and parses the text back. For example, 3.14159 becomes
        // "3.14" and then 3.14; DecimalFormat rounds half-even by default.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

}
