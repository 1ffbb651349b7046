/*
 * Shows one customer's invoices from t_invoice_header as a list that can be searched, refreshed
 * and tapped. display_transaction is the single loader: onCreateView, pull-to-refresh, search
 * submit, search close and onResume all rebuild the adapter through it. They share
 * entered_search_word, which stays null until a search is submitted, so refresh and resume then
 * show every row. Both databases are opened in onCreateView and closed in onDestroyView, so
 * display_transaction only works between those two calls.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Invoice list tab for one customer, read from pcart_transaction_db. The customer code is set by
 * the two-argument constructor and kept in the arguments.
 */
public class customer_page_tab_sales extends Fragment {

    ListView transactionList;
    Activity this_parent_activity;
    Fragment this_parent_fragment;
    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    String entered_search_word;
    String selected_customer_code;
    Context this_context;

    /**
     * Android rebuilds the fragment with this constructor, and onCreateView then reads the
     * customer code back from the arguments.
     */
    public customer_page_tab_sales(){}

    /**
     * Besides filling the field, the customer code is copied into the arguments so that a fragment
     * rebuilt through the no-argument constructor can still find it.
     */
    public customer_page_tab_sales(Context context, String customer_code ){
        selected_customer_code = customer_code;
        Bundle args = new Bundle();
        args.putString("selected_customer_code", customer_code);
        setArguments(args);
        this_context = context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // After a rebuild the field is null but the arguments still hold the code; a code set by
        // the two-argument constructor is kept as is.
        if (selected_customer_code == null && getArguments() != null) {
            selected_customer_code = getArguments().getString("selected_customer_code");
        }

        // Opened on every view creation, because onDestroyView closes them.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        final View view = inflater.inflate(R.layout.customer_page_tab_sales, null);

        // Get Listview Object
        transactionList = (ListView) view.findViewById(R.id.transactionList);

        // display transaction
        display_transaction("");

        // Swipe Refresh Layout for transaction list view
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with the last submitted word, or unfiltered while it is null.
                display_transaction(entered_search_word);
                // The reload runs synchronously, so the spinner can be switched off straight after
                // it.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // Search bar
        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);
        searchView.setOnCloseListener( new SearchView.OnCloseListener(){
            @Override
            public boolean onClose() {
                // This shows every row and clears entered_search_word, so a later refresh or
                // resume does not apply the closed search again.
                entered_search_word = null;
                display_transaction("");
                // Returning false lets the SearchView do its own close handling as well.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                entered_search_word = search_word;
                display_transaction(entered_search_word);
                // False leaves the SearchView's default submit handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does not filter; only a submitted query does.
                return false;
            }
        });


        // Event - Listview Item Click
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id comes from the row view, which the adapter fills from "invoice_id", that
                // is, ivh_id: transaction_detail looks the invoice up by its "ivh_id" extra.
                TextView txt = (TextView) view.findViewById(R.id.list_inv_id);

                String ivh_doc_no_selected = txt.getText().toString() ;

                Intent act_open_entry = new Intent(view.getContext(), transaction_detail.class);
                act_open_entry.putExtra("ivh_id", ivh_doc_no_selected.toString() );
                startActivity(act_open_entry);
            }
        };
        transactionList.setOnItemClickListener(itemClickListener);



        return view;
    }

    /**
     * Any non-null word, the empty string included, takes the LIKE branch. With "" the patterns
     * are "%%", which match every row whose ivh_id or ivh_total_amount is non-null. For "12" the
     * patterns are "%12%", so ivh_id 312 or an amount of 120.5 both match. The customer filter is
     * always applied.
     */
    public void display_transaction(String search_word){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c ;

        if( search_word != null ){
            c = tranDB.rawQuery("SELECT *  FROM t_invoice_header  where ivh_customer_code= ? " +
                    "  and (  ivh_id like ? or ivh_total_amount like ?  " +
                    "  )   " , new String[] { String.valueOf(selected_customer_code), "%" + search_word + "%", "%" + search_word + "%" }) ;
        }else{
            c = tranDB.rawQuery("SELECT * FROM t_invoice_header  where ivh_customer_code= ? ", new String[] { String.valueOf(selected_customer_code) }) ;
        }

        // The do-while reads a row before moving, so an empty cursor must be skipped; the list
        // then gets an empty adapter and is cleared.
        if ( c != null && c.getCount() > 0 ) {
            c.moveToFirst();
            if (c != null) {
                do {

                    map = new HashMap<String, String>();

                    map.put("invoice_no", c.getString(c.getColumnIndex("ivh_doc_no") ) ) ;
                    map.put("invoice_id", c.getString(c.getColumnIndex("ivh_id") ) ) ;
                    map.put("customer_name", c.getString(c.getColumnIndex("ivh_customer_name") ) ) ;
                    map.put("invoice_date", c.getString(c.getColumnIndex("created_date"))) ;

                    map.put("status", c.getString(c.getColumnIndex("ivh_status") ) ) ;
                    // The amount is read as a float and formatted to two decimals, for example
                    // 12.5 becomes "12.50".
                    map.put("invoice_amount", String.valueOf(String.format("%.2f", c.getFloat( c.getColumnIndex("ivh_total_amount" ) ) ) ) ) ;

                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();
        // The key array and the view id array pair up by position, so "invoice_id" lands in
        // list_inv_id, which the click handler reads.
        SimpleAdapter productListAdapter =
                new SimpleAdapter(getActivity(), mylist, R.layout.row_transaction,
                        new String[] {"invoice_no", "invoice_date","invoice_amount", "customer_name","status", "invoice_id"},
                        new int[] {R.id.list_inv_no, R.id.list_inv_date, R.id.list_inv_amount, R.id.list_inv_cus_name, R.id.list_inv_status, R.id.list_inv_id });
        transactionList.setAdapter(productListAdapter);
    }

    public void onResume() {
        // Runs after onCreateView has loaded with "", so on first show the list is reloaded with
        // entered_search_word, which is still null then.
        display_transaction(entered_search_word);
        super.onResume();
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        // posDB is checked because onDestroy also closes it; tranDB is closed unconditionally and
        // reopened in the next onCreateView.
        if (posDB.isOpen())
        {
            posDB.close();
        }
        tranDB.close();
    }

    public void onDestroy()
    {
        super.onDestroy();
        if (posDB.isOpen())
        {
            posDB.close();
        }
    }

}
