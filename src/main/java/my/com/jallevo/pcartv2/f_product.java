/*
 * Lists products from t_product in pcart_db and opens form_product to add or edit one. It also
 * prints the shown list on a printer chosen by the set_device_type value in t_setting.
 * onCreateView reads that device type, fills the list through display_product and sets up row
 * clicks, the add and print buttons, pull-to-refresh and the search box. For a STANDARD device it
 * also opens a Bluetooth connection in the background, which onDestroy closes. The current search
 * word is kept in user_search_word so printing uses the same filter as the list, and
 * display_product counts the rows into total_product_show for the print prompt.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class f_product extends Fragment  {

    SwipeRefreshLayout ProductSwipeRefreshLayout;
    SQLiteDatabase posDB;  //Create posDB Object
    ListView productList;


    /**
     * Used for STANDARD devices; created and connected in onCreateView and kept open between
     * prints.
     */
    print_product_list MyPrintProductList; // Print Product List (Standard Printer)
    /**
     * Created anew for each DORVINIX print and closed right after it.
     */
    print_product_list_aio MyPrintProductList_AIO; // Print Product List (Dorvinix Printer)

    /**
     * Stays empty when t_setting has no rows, in which case confirming a print sends nothing to a
     * printer.
     */
    String device_type = "";

    // If user is used the search, then to retain the search filter for the print
    String user_search_word = "" ;

    /**
     * Number of rows put into the list by the last display_product call, shown in the print
     * confirmation.
     */
    Integer total_product_show = 0;

    public static Fragment newInstance(Context context) {

        f_product f = new f_product();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_product, null);
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null); //Open Database
        productList = (ListView) view.findViewById(R.id.productList);

        // Get device type
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row is read; its set_device_type selects STANDARD or DORVINIX
        // printing below.
        if (c_setting != null) {
            if (c_setting.moveToFirst()) {
                device_type = c_setting.getString(c_setting.getColumnIndex("set_device_type"));
            }
            c_setting.close();
        }


        // Starts unfiltered; the search listeners and onResume update this, so the print button
        // reuses the list's filter.
        user_search_word = "";

        display_product(user_search_word);

        AdapterView.OnItemClickListener  itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id comes from the list_pdt_id text view that display_product filled from the
                // "id" key.
                TextView txt=(TextView)view.findViewById(R.id.list_pdt_id); //get the id label
                String pdt_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_product.class);
                act_open_entry.putExtra("ProductID", pdt_id_selected.toString());
                startActivity(act_open_entry);
            }
        };



        productList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_product = (ImageButton) view.findViewById(R.id.btn_product_add);
        button_add_product.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {


                Intent act_open_entry = new Intent(v.getContext(), form_product.class);
                // An empty ProductID is sent for the add button, while a row click sends the
                // chosen pdt_id.
                act_open_entry.putExtra("ProductID", "");
                startActivity(act_open_entry);


            }
        });

        ImageButton button_print_product = (ImageButton) view.findViewById(R.id.btn_product_print);
        button_print_product.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Asks for confirmation first, quoting total_product_show from the last
                // display_product call, for example "Print all 12 Product item(s)?".
                AlertDialog delete_confirmation_DialogBox =  new AlertDialog.Builder(f_product.this.getContext())

                        .setTitle("Print")
                        .setMessage("Print all " + total_product_show + " Product item(s)?")
                        // Yes button
                        .setPositiveButton("Print",  new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // STANDARD prints through the connection opened in the background
                                // at view creation, passing the active search word so the printout
                                // matches the shown list.
                                if(device_type.equals("STANDARD")){
                                    MyPrintProductList.print(user_search_word);
                                }

                                // DORVINIX builds a new print_product_list_aio for each print, and
                                // the inner finally closes it even when print throws. An
                                // IOException raised in this block is only logged. Any other
                                // device type prints nothing and just dismisses the dialog.
                                if(device_type.equals("DORVINIX")){

                                    try {
                                        MyPrintProductList_AIO = new print_product_list_aio(f_product.this.getContext());
                                        try {
                                            MyPrintProductList_AIO.print(user_search_word);
                                        } finally {
                                            MyPrintProductList_AIO.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }




                                dialog.dismiss(); // Close dialog


                            }
                        })

                        // Cancel button
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); // Cancel DialogBox

                            }
                        })


                        .create();

                delete_confirmation_DialogBox.show();






            }
        });



        ProductSwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        ProductSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Pulling down only stops the spinner through refresh_product; the list is
                        // not re-queried.
                        refresh_product();
                    }
                }
        );


        //Search
        SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Clearing the search also clears the stored word, so a later print covers all
                // products.
                user_search_word = "";

                f_product.this.display_product(user_search_word);

                return false;
            }


        });


        // Listening to user search  SEARCH button click
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String search_word) {

                // Stored before reloading so the print button uses the same filter as the
                // submitted search; onQueryTextChange below does not filter while typing.
                user_search_word = search_word;

                f_product.this.display_product(user_search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });



        // If this fragment already holds a printer from an earlier view, its Bluetooth link is
        // closed and dropped before a new one is made, so only one connection is held.
        if(MyPrintProductList != null){
            try {
                MyPrintProductList.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
            MyPrintProductList = null;
        }

        // Standard printer: open the Bluetooth connection in the background
        if(device_type.equals("STANDARD")){

            MyPrintProductList = new print_product_list(this.getContext());
            // openBT runs on AsyncTask's background executor so a Bluetooth connect does not block
            // the UI thread; failures are only logged.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyPrintProductList.openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the database opened in onCreateView, after super.onDestroyView has run.
        if (posDB != null) {
            posDB.close();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Pairs with the openBT started in onCreateView for STANDARD devices; it runs in onDestroy
        // rather than onDestroyView, so the connection lasts as long as the fragment instance.
        if(device_type.equals("STANDARD")){
            try {
                MyPrintProductList.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Resets the filter on each resume, so returning from form_product always shows, and
        // prints, the full list.
        user_search_word = "";
        display_product(user_search_word);

    }



    /**
     * Needs a non-null word, since it calls equals on it; callers pass either "" or the submitted
     * search text. An empty word lists all products. Any other word becomes %word% and is matched
     * against pdt_name, pdt_code and pdt_barcode, ignoring ASCII case as SQLite LIKE does.
     * total_product_show is reset first and raised once per row, and the list gets a new adapter
     * on each call.
     */
    public  void  display_product( String search_word){


        total_product_show = 0;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String>  map= new HashMap<String, String>();

        //Select All Records
        Cursor c;
        if(search_word.equals("")){
            // No search key word, list all products
            c = posDB.rawQuery("SELECT pdt_id,pdt_code ,pdt_name, pdt_price , pdt_uom,  pdt_barcode FROM t_product ", null);
        }else{
            // Search found that match with search key word
            String like_word = "%" + search_word + "%";
            c= posDB.rawQuery("SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  FROM t_product where (  pdt_name like ? or pdt_code like ?   or pdt_barcode like ?   )   ", new String[] { like_word, like_word, like_word });
        }



        //A good practice to check for null and ensure that cursor is not null
        if (c != null && c.getCount() > 0) {
            // Indexes are looked up once for the six selected columns and used for every row
            // below.
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");


            c.moveToFirst();
            if (c.getCount() > 0) {
                do {


                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // The price is read as a float and turned into text here, then parsed back for
                    // formatting below.
                    String pdt_price = String.valueOf(c.getFloat(Column3));
                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);

                    //create a hash map and fill it with data from db
                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    // Shows two decimals: a stored 12.5 becomes "12.5" above and "12.50" here.
                    // String.format uses the default locale, so the decimal mark follows the
                    // device settings.
                    map.put("price", String.format( "%.2f", Float.valueOf(pdt_price) ));
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    //add the created hash map into "mylist"
                    mylist.add(map);

                    // Counts exactly the rows added to mylist, which is the number the print
                    // prompt reports.
                    total_product_show = total_product_show + 1;

                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }

        SimpleAdapter productListAdapter;
        // The from keys and to ids pair by position across six columns; adding a field needs an
        // entry in both arrays and a matching view in row_product.
        productListAdapter = new SimpleAdapter(getActivity(), mylist , R.layout.row_product,
                new String[] {"id", "code", "name","price","uom","barcode"}, new int[] {R.id.list_pdt_id, R.id.list_pdt_code,R.id.list_pdt_name,R.id.list_pdt_price,R.id.list_pdt_uom,R.id.list_pdt_barcode});
        productList.setAdapter(productListAdapter);







    }




    private void refresh_product() {

        // Only ends the refresh animation when it is running.
        if (ProductSwipeRefreshLayout.isRefreshing()) {
            ProductSwipeRefreshLayout.setRefreshing(false);
        }

    }









}
