/*
 * Lists products that track inventory, filtered by one category and an optional search word, and
 * opens the stock movement screen for a tapped product. onCreateView opens pcart_db, wires the
 * list click, pull-to-refresh and search box, and loads the list; onResume loads it again with the
 * last submitted word, so balances are current after returning. display_product builds one
 * t_product query with bound arguments and maps each row into the list adapter. The database is
 * reopened for each new view and closed when the view or the fragment is destroyed.
 */
package my.com.jallevo.pcartv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * When the system recreates this fragment it uses the empty constructor, so this_context is then
 * null; selected_category comes back from the arguments.
 */
@SuppressLint("ValidFragment")
public class stock_transaction_tab_content extends Fragment {

    ListView productList;
    SQLiteDatabase posDB;
    /**
     * "ALL" turns off the category filter in display_product; any other value must equal
     * pdt_category_code.
     */
    String selected_category = "";
    /**
     * Last submitted search word, reused by onResume; reset to empty when the search box closes.
     */
    String user_search_word = "";
    Toast toast;
    SwipeRefreshLayout ProductSwipeRefreshLayout;
    Context this_context;

    public stock_transaction_tab_content() { }

    /**
     * Putting the category into the arguments lets onCreateView read it back after the system
     * recreates the fragment.
     */
    public stock_transaction_tab_content(Context context, String cat_code) {
        selected_category = cat_code;
        this_context = context;
        Bundle args = new Bundle();
        args.putString("selected_category", cat_code);
        setArguments(args);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When arguments exist they override the value set by the constructor.
        if (getArguments() != null) {
            selected_category = getArguments().getString("selected_category");
        }

        View view = inflater.inflate(R.layout.tab_stock_transaction, null);

        // Local SQLITE Database
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        Cursor cursor;
        cursor = posDB.rawQuery("select * from t_setting ", null);
        if(cursor!=null) { if(cursor.moveToFirst()){ } }
        cursor.close();

        productList = (ListView) view.findViewById(R.id.productList);

        // ListView Item Click Listener
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The product id is read from the row's list_pdt_id view, which the adapter fills
                // from the id key.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                String pdt_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), stock_transaction_detail.class);
                // stock_transaction_detail reads this ProductID extra to load the product and its
                // movements.
                act_open_entry.putExtra("ProductID", pdt_id_selected.toString());
                startActivity(act_open_entry);
            }
        };
        // Set ListView OnItemClickListener
        productList.setOnItemClickListener(itemClickListener);

        // Loads the list once here; onResume then runs and queries again with user_search_word,
        // which is also empty at this point.
        display_product(selected_category, "");
        user_search_word = "";

        // Pull to refresh
        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        ProductSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_product();
                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.productSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box clears the filter and lists the whole category again.
                user_search_word = "";
                display_product(selected_category, "");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word)
            {
                // Only a submitted word filters the list; onQueryTextChange returns false without
                // querying, so typing alone leaves the list unchanged.
                user_search_word = search_word;
                display_product(selected_category, search_word);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isOpen check stops the later close in onDestroy from acting on a database that is
        // already closed.
        if(posDB.isOpen()) posDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(posDB.isOpen()) posDB.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the query each time the screen returns, keeping the category and the last
        // submitted word.
        display_product(selected_category, user_search_word);
    }

    /**
     * Each ? in the query is matched in order by one added argument: one for the category, then
     * three for the search word.
     */
    public void display_product(String category, String search_word)
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // Category and search text are passed as bound arguments
        ArrayList<String> query_args = new ArrayList<String>();
        String query = " SELECT * FROM t_product    where pdt_inventory_tracking ='YES'  ";
        if(category.equals("ALL") ==false){ query += " and  pdt_category_code =  ?  "; query_args.add(category); }
        // Any non-null word adds the filter; an empty word gives %%, which LIKE matches against
        // any non-null name, code or barcode.
        if(search_word != null){
            query += " and  (   pdt_name like ?  or pdt_code like ?   " +
                    " or pdt_barcode like ?   )  ";
            // Wraps the word for a contains match: "tea" becomes %tea% and matches any name, code
            // or barcode with tea anywhere in it. A % or _ typed by the user also acts as a LIKE
            // wildcard.
            String like_word = "%" + search_word + "%";
            query_args.add(like_word);
            query_args.add(like_word);
            query_args.add(like_word);
        }

        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));

        if (c != null && c.getCount()>0)
        {
            // These column indexes are looked up once before the loop, while pdt_decimal_quantity
            // is looked up again for each row.
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_balance");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");
            c.moveToFirst();
            if (c!=null) {
                do
                {
                    String pdt_code  = c.getString(Column1);
                    String pdt_name  = c.getString(Column2);

                    // pdt_decimal_quantity "0" to "3" sets the number of decimals shown, so a
                    // balance of 10 shows as 10, 10.0, 10.00 or 10.000. Any other value keeps the
                    // default float text 10.0.
                    String pdt_balance  = String.valueOf(c.getFloat(Column3));
                    if(c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("0")){
                        pdt_balance = String.valueOf(String.format("%.0f", c.getFloat(Column3))); }
                    if(c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("1")){
                        pdt_balance = String.valueOf(String.format("%.1f", c.getFloat(Column3))); }
                    if(c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("2")){
                        pdt_balance = String.valueOf(String.format("%.2f", c.getFloat(Column3))); }
                    if(c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("3")){
                        pdt_balance = String.valueOf(String.format("%.3f", c.getFloat(Column3))); }

                    String pdt_uom  = c.getString(Column4);
                    String pdt_barcode  = c.getString(Column5);
                    String pdt_id  = c.getString(Column6);

                    // A new map for each row; reusing one map would make every row show the last
                    // product.
                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("balance", pdt_balance);
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);

                    mylist.add(map);
                }
                while (c.moveToNext());
            }
        }
        c.close();
        // Keys and view ids pair by position, so id fills list_pdt_id, which the click listener
        // reads back.
        SimpleAdapter productListAdapter =
                new SimpleAdapter(
                        this.getActivity(),
                        mylist,
                        R.layout.row_product_stock_transaction,
                        new String[] { "id", "code", "name", "balance","uom","barcode" },
                        new int[] { R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_balance,R.id.list_pdt_uom,R.id.list_pdt_barcode}
                );
        productList.setAdapter(productListAdapter);
    }

    // Pull to refresh: stop the refresh indicator
    private void refresh_product() {
        // Only stops the indicator; the list is not queried again here. That happens in onResume
        // or on a submitted search.
        if (ProductSwipeRefreshLayout.isRefreshing())  { ProductSwipeRefreshLayout.setRefreshing(false); }
    }

}
