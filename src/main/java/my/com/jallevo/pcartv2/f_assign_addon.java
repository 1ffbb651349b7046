/*
 * Lists active add-ons from pcart_db, filtered by a search word, and opens assign_addon_product
 * for the one tapped. display_addon rebuilds the whole list each time it is called: when the view
 * is created, when a search is submitted and when the search view closes. The tapped row's add_id
 * text goes to the next activity as the "add_id" extra.
 */
package my.com.jallevo.pcartv2;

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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class f_assign_addon extends Fragment {

    ListView addonList;
    SQLiteDatabase posDB;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        f_assign_addon f = new f_assign_addon();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ll = inflater.inflate(R.layout.f_assign_addon, null);
        // Opened here and closed in onDestroyView. display_addon relies on this handle being open.
        posDB = getActivity().openOrCreateDatabase("pcart_db",Context.MODE_PRIVATE,null);
        addonList = (ListView) ll.findViewById(R.id.addonList);
        // An empty word makes both LIKE patterns "%%". That shows every active add-on whose code
        // or name is non-null.
        display_addon("");

        // Create an OnItemClickListener
        AdapterView.OnItemClickListener listViewItemListener
                = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The id is read back from the row's text view, which SimpleAdapter filled from
                // the add_id key.
                TextView txt = (TextView)v.findViewById(R.id.list_addon_id);
                String add_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(v.getContext(), assign_addon_product.class);
                act_open_entry.putExtra("add_id",add_id_selected.toString());
                startActivity(act_open_entry);

            }
        };

        addonList.setOnItemClickListener(listViewItemListener);

        SearchView searchView = (SearchView) ll.findViewById(R.id.addonSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_addon("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_addon(search_word);
                return false;
            }

            // Typing alone does not filter. The list changes only on submit or close.
            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });

        TransactionSwipeRefreshLayout = (SwipeRefreshLayout)  ll.findViewById(R.id.transaction_swipe_refresh_layout);

        TransactionSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Only stops the refresh spinner. The list is not queried again.
                        TransactionSwipeRefreshLayout.setRefreshing(false);

                    }
                }
        );
        return ll;
    }

    /**
     * Builds one map per matching row and binds the maps to row_addon_assign, replacing the
     * previous adapter.
     */
    public void display_addon(String search_word)
    {
        ArrayList<HashMap<String,String>> mylist =
                new ArrayList<HashMap<String,String>>();
        new HashMap<String,String>();

        Cursor c;

        if ( search_word != null )
        {
            // The word is bound as a parameter and wrapped in % so it matches anywhere in the code
            // or name. For example, "ic" matches "RICE", since SQLite LIKE ignores ASCII case.
            c = posDB.rawQuery(
                    "SELECT * "
                            + " FROM t_addon "
                            + "   where ( add_code like ? or add_name like ?   ) "
                            + "  and add_status = 'ACTIVE' "
                    ,new String[] { "%" + search_word + "%", "%" + search_word + "%" });
        }else
        {

            c = posDB.rawQuery(
                    "SELECT * "
                            + " FROM t_addon "
                            + "   where add_status ='ACTIVE' "
                    ,null);
        }

        // With no rows, mylist stays empty, and the empty adapter still replaces the old list.
        if ( c != null && c.getCount() > 0 ) {


            c.moveToFirst();

            if (c != null) {
                // Loop through all Results
                do {

                    HashMap<String,String> map = new HashMap<String,String>();

                    map.put("add_id", c.getString(c.getColumnIndex("add_id")));
                    map.put("add_code", c.getString(c.getColumnIndex("add_code")));
                    map.put("add_name", c.getString(c.getColumnIndex("add_name")));
                    // The price is shown with two decimals, so 4.5 becomes "4.50".
                    map.put("add_price", String.format("%.2f", c.getFloat(c.getColumnIndex("add_price"))));
                    map.put("add_uom", c.getString(c.getColumnIndex("add_uom")));

                    mylist.add(map);

                } while (c.moveToNext());
            }

        }
        if (c != null) c.close();
        // Keys and view ids pair up by position, so both arrays must keep the same order.
        ListAdapter productListAdapter = new SimpleAdapter(
                getActivity(), mylist, R.layout.row_addon_assign,
                new String[] { "add_id","add_code","add_name","add_price","add_uom" },
                new int[] {
                        R.id.list_addon_id, R.id.list_addon_code, R.id.list_addon_name, R.id.list_addon_price,R.id.list_addon_uom });


        addonList.setAdapter(productListAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB != null) posDB.close();
    }

}
