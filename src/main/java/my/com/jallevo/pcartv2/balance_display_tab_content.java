/*
 * Fragment tab that lists inventory-tracked products from the local pcart_db with their stock
 * balance, filtered by a category code and an optional search word. display_product rebuilds the
 * query and the list adapter on first view, on resume, on search submit and on search close. It
 * takes the current filter from the selected_category and user_search_word fields. Pulling to
 * refresh starts a SETTING sync rather than reloading the list, and the database opened in
 * onCreateView is closed when the view or the fragment is destroyed.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class balance_display_tab_content extends Fragment {

    SQLiteDatabase posDB;
    String selected_category = "";
    String user_search_word = "";
    ListView productList;
    Toast toast;
    SwipeRefreshLayout ProductSwipeRefreshLayout;

    Context this_context;

    public balance_display_tab_content() {
    }

    /**
     * The category is also put into the arguments Bundle because the framework recreates fragments
     * through the empty constructor. onCreateView then restores selected_category from those
     * arguments.
     */
    public balance_display_tab_content(Context cnt, String cat_code) {

        selected_category = cat_code;
        this_context = cnt;
        Bundle args = new Bundle();
        args.putString("selected_category", cat_code);
        setArguments(args);

    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            selected_category = getArguments().getString("selected_category");
        }

        View view = inflater.inflate(R.layout.tab_balance_display, null);

        //Open POS DB
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        //Cursor
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        cursor.close();

        //INITIALIZE PRODUCT LIST
        productList = (ListView) view.findViewById(R.id.productList);
        AdapterView.OnItemClickListener mListClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

            }
        };

        productList.setOnItemClickListener(mListClickedHandler);

        //-----------------------------------PRODUCT LIST & PRODUCT SEARCH

        // Display Product List
        display_product(selected_category, "");
        // The search word starts empty, so the onResume that follows shows the unfiltered category
        // list.
        user_search_word = "";

        //PRODUCT Swipe TO REFRESH
        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        ProductSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh_product();
            }
        });

        //PRODUCT Search Listener Display New List// Display Product List
        final SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                // Returning false lets SearchView carry out its usual close behaviour after the
                // list has been reset to the whole category.
                user_search_word = "";
                display_product(selected_category, "");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                // The submitted word is kept so that onResume can show the same filtered list when
                // the user comes back to this tab.
                user_search_word = search_word;
                display_product(selected_category, search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; the list changes only when a query is submitted or
                // the search is closed.
                return false;
            }
        });

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both this method and onDestroy close the database; the isOpen check stops the second
        // call from closing it again.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }

    public void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }

    }

    public void onResume() {
        super.onResume();

        //  Display the latest data when focus change back
        display_product(selected_category, user_search_word);

    }

    /**
     * Builds the product query step by step and binds each value through ? placeholders, in the
     * order the clauses are appended: the category first when it is not ALL, then three copies of
     * the search pattern. For category DRINK and word cola the arguments are DRINK, %cola%,
     * %cola%, %cola%, which match a name, code or barcode containing cola. A null search word
     * skips the text filter, while an empty one still adds it with the pattern %%.
     */
    public void display_product(String category, String search_word) {

        //Array List For Binding Data
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        //bound query arguments
        ArrayList<String> query_args = new ArrayList<String>();

        String query = " SELECT * FROM t_product    where pdt_inventory_tracking ='YES'  ";
        if (!category.equals("ALL")) {
            query = query + " and  pdt_category_code =  ?  ";
            query_args.add(category);
        }

        //check if search exist
        if (search_word != null) {
            query = query + " and  (   pdt_name like ?  or pdt_code like ?    or pdt_barcode like ?    )  ";
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
            query_args.add("%" + search_word + "%");
        }

        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));
        // With no matching rows the list stays empty, but the adapter is still replaced below, so
        // earlier results are cleared.
        if (c != null && c.getCount() > 0) {

            final int Column1 = c.getColumnIndex("pdt_code");
            final int Column2 = c.getColumnIndex("pdt_name");
            final int Column3 = c.getColumnIndex("pdt_balance");

            //product selling unit
            final int Column4 = c.getColumnIndex("pdt_uom");
            final int Column5 = c.getColumnIndex("pdt_barcode");
            final int Column6 = c.getColumnIndex("pdt_id");


            c.moveToFirst();
            if (c != null) {
                do {
                    //product id /code
                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    String pdt_balance = String.valueOf(c.getFloat(Column3));
                    // pdt_decimal_quantity sets how many decimals the balance shows. For a balance
                    // of 4.75, 0 gives 5, 2 gives 4.75 and 3 gives 4.750; any other value keeps
                    // the plain float text 4.75.
                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                        pdt_balance = String.valueOf(String.format("%.0f", c.getFloat(Column3)));
                    }
                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                        pdt_balance = String.valueOf(String.format("%.1f", c.getFloat(Column3)));
                    }
                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                        pdt_balance = String.valueOf(String.format("%.2f", c.getFloat(Column3)));
                    }
                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                        pdt_balance = String.valueOf(String.format("%.3f", c.getFloat(Column3)));
                    }

                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);

                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("balance", pdt_balance);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);
                } while (c.moveToNext());
            }

        }

        c.close();

        //Adapter
        final SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_product_balance, new String[]{"id", "code", "name", "balance", "uom", "barcode"}, new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_balance, R.id.list_pdt_uom, R.id.list_pdt_barcode});

        // The adapter pairs its key array with its view id array by position, so id goes to
        // list_pdt_id, code to list_pdt_code, and so on. Both arrays must stay in the same order.
        productList.setAdapter(productListAdapter);

    }

    private void refresh_product() {

        // Acts only while the swipe layout reports a refresh in progress. It stops the spinner at
        // once, then runs a SETTING sync with this activity; the list itself is not reloaded here.
        if (ProductSwipeRefreshLayout.isRefreshing()) {
            ProductSwipeRefreshLayout.setRefreshing(false);

            String sync_selection = "SETTING";

            pcartserver_sync MyPcartserverSync = new pcartserver_sync(this.getContext(), getActivity());
            MyPcartserverSync.sync_now(sync_selection);
        }
    }
}
