/*
 * Lists one customer's return documents from the transaction database, and lets the user filter
 * them, refresh them and open one. Every path reloads the list through display_transaction, which
 * rebuilds the adapter from t_return_header. entered_search_word is the state these paths share:
 * submit sets it, closing the search clears it to null, and swipe and onResume reload with
 * whatever it holds. A tapped row's document number goes to transaction_detail_return as the
 * rth_doc_no extra.
 */
package my.com.jallevo.pcartv2;

import android.annotation.SuppressLint;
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

public class customer_page_tab_return extends Fragment
{
    Fragment this_parent_fragment;
    /**
     * In entered_search_word, null means no filter.
     */
    String selected_customer_code, entered_search_word;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    Activity this_parent_activity;
    Context this_context;
    SQLiteDatabase posDB, tranDB;
    ListView transactionList;

    public customer_page_tab_return()
    {

    }

    /**
     * The customer code is also kept in the arguments, so a fragment that Android rebuilds with the
     * no-argument constructor reads it back in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public customer_page_tab_return(Context current_context, String customer_code)
    {
        this.selected_customer_code = customer_code;
        Bundle args = new Bundle();
        args.putString("selected_customer_code", customer_code);
        setArguments(args);
        this.this_context = current_context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (selected_customer_code == null && getArguments() != null) {
            selected_customer_code = getArguments().getString("selected_customer_code");
        }

        posDB = this.getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this.getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.customer_page_tab_return, null);

        transactionList = view.findViewById(R.id.transactionList);

        // An empty string still takes the filtered branch. Its pattern "%%" matches every row
        // whose rth_id or rth_total_amount is not null.
        display_transaction("");

        TransactionSwipeRefreshLayout = view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        display_transaction(entered_search_word);
                        // The reload runs synchronously, so the spinner can be hidden as soon as
                        // it returns.
                        TransactionSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        SearchView searchView = view.findViewById(R.id.transactionSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Shows the unfiltered list and clears entered_search_word, so a later swipe or
                // resume does not reapply the closed search.
                entered_search_word = null;
                display_transaction("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                entered_search_word = search_word;
                display_transaction(entered_search_word);
                // Returning false lets the SearchView do its default submit handling after the
                // list is filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Typing does not filter. The list changes only on submit or close.
                return false;
            }
        });

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list_inv_no field holds the rth_doc_no value, because the adapter maps
                // "invoice_no" to that view.
                TextView txt = (TextView) view.findViewById(R.id.list_inv_no);
                String rth_doc_no_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(),transaction_detail_return.class);

                act_open_entry.putExtra("rth_doc_no", rth_doc_no_selected.toString());
                startActivity(act_open_entry);
            }
        };
        transactionList.setOnItemClickListener(itemClickListener);

        return view;
    }

    public void display_transaction(String search_word)
    {
        Cursor c = null;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // The filter matches on rth_id or the amount, not on the document number shown in the
        // list. For example, "12" matches id 12 or an amount of 120.50.
        if (search_word != null)
        {
            c = tranDB.rawQuery(
                    "SELECT *  FROM t_return_header  where rth_customer_code= ?   and (  rth_id like ? or rth_total_amount like ?    )   "
                    , new String[]{String.valueOf(selected_customer_code), "%" + search_word + "%", "%" + search_word + "%"});
        } else {
            c = tranDB.rawQuery(
                    "SELECT * FROM t_return_header  where rth_customer_code= ?  "
                    , new String[]{String.valueOf(selected_customer_code)});
        }

        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();

            if (c != null)
            {
                do
                {
                    // A new map per row is needed because SimpleAdapter keeps the references added
                    // to mylist.
                    map = new HashMap<String, String>();

                    map.put("invoice_no", c.getString(c.getColumnIndex("rth_doc_no")));
                    map.put("customer_name", c.getString(c.getColumnIndex("rth_customer_name")));
                    map.put("invoice_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("rth_status")));
                    // The keys reuse invoice names so the row_transaction layout can show returns.
                    // The amount is formatted to two decimals in the default locale.
                    map.put("invoice_amount", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("rth_total_amount")))));

                    mylist.add(map);

                } while (c.moveToNext());
            }

        }
        c.close();

        // A new adapter replaces the old one on each call, so the list always shows only the
        // latest query.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_transaction, new String[]{"invoice_no", "invoice_date", "invoice_amount", "customer_name", "status"}, new int[]{R.id.list_inv_no, R.id.list_inv_date, R.id.list_inv_amount, R.id.list_inv_cus_name, R.id.list_inv_status});

        transactionList.setAdapter(productListAdapter);

    }

    @Override
    public void onResume() {
        // Reloads before the fragment becomes visible, so changes made on the detail screen appear
        // on return. On first display this runs after onCreateView's load, with null as the word.
        display_transaction(entered_search_word);
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // onDestroy runs after this and checks isOpen so it does not act on an already closed
        // posDB. tranDB is closed only here.
        if (posDB.isOpen()) {
            posDB.close();
        }
        tranDB.close();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }
    }

}
