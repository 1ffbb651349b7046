/*
 * Shows the rows of the t_size table from the pcart_db database in a list that a search box can
 * filter. Tapping a row opens form_size with that row's siz_id as the "SizeID" extra, and the add
 * button opens it with an empty "SizeID". The database handle is opened when the view is created
 * and closed when the view is destroyed, so display_size only works between those two calls. The
 * list is rebuilt from the database in onCreateView, on every onResume, and whenever a search is
 * submitted or closed.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class f_size extends Fragment {

    /**
     * Opened in onCreateView and closed in onDestroyView; every query in display_size runs on it.
     */
    SQLiteDatabase posDB;
    SwipeRefreshLayout SizeSwipeRefreshLayout;
    ListView sizeList;

    public static Fragment newInstance(Context context) {

        f_size f = new f_size();

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_size, null);

        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // size list
        sizeList = (ListView) view.findViewById(R.id.sizeList);
        // Loads the sizes before the listeners are attached; the empty search word becomes the
        // pattern "%%", which matches any row whose name or code is not null.
        display_size("");
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the id back from the row's list_size_id view, which the adapter in
                // display_size filled from the "id" key, so that mapping must stay in step with
                // this lookup.
                TextView txt = (TextView) view.findViewById(R.id.list_size_id);
                String siz_id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), form_size.class);
                act_open_entry.putExtra("SizeID", siz_id_selected.toString());
                startActivity(act_open_entry);
            }

        };
        // activate onclick listener
        sizeList.setOnItemClickListener(itemClickListener);


        // add button
        ImageButton button_add_addon = (ImageButton) view.findViewById(R.id.btn_size_add);
        button_add_addon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_size.class);
                // An empty SizeID is what this fragment sends to form_size for a new size, as
                // opposed to an existing siz_id.
                act_open_entry.putExtra("SizeID", "");
                startActivity(act_open_entry);

            }
        });

        // swipe refresh
        //show on pull refresh
        SizeSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.size_swipe_refresh_layout);
        SizeSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only hides the spinner; the list itself is reloaded in onResume or by a search.
                refresh_size();
            }
        });


        SearchView searchView = (SearchView) view.findViewById(R.id.sizeSearch); // inititate a search view
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search box resets the list to all sizes.
                display_size("");
                return false;
            }

        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_size(search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; the list only changes on submit.
                return false;
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads so that changes made in form_size show when this fragment comes back into view.
        display_size("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If the view is recreated, onCreateView opens posDB again.
        posDB.close();
    }

    /**
     * Rebuilds the list from scratch on each call. Each t_size row becomes a map with keys "code",
     * "name" and "id", and the whole list replaces the ListView's adapter. For example, the search
     * word "L" is bound as "%L%" to both placeholders, so a row with code "XL" or name "Large" is
     * kept, since SQLite's LIKE ignores case for ASCII letters. Passing the word as a bound
     * argument keeps quote characters in it from changing the SQL.
     */
    public void display_size(String search_word) {
        // getting db
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        Cursor c;
        HashMap<String, String> map = new HashMap<String, String>();

        if (search_word != null) {
            c = posDB.rawQuery("SELECT *  FROM t_size where (  siz_name like ? or siz_code like ?    )   ", new String[]{"%" + search_word + "%", "%" + search_word + "%"});

        } else {
            c = posDB.rawQuery("SELECT * FROM t_size ", null);

        }
        // looping size list

        if (c != null && c.getCount() > 0) {
            // The count check above guarantees at least one row, so moving to the first row and
            // looping with do-while reads each row once.
            c.moveToFirst();
            if (c != null) {
                do {
                    String siz_code = c.getString(c.getColumnIndex("siz_code"));
                    String siz_name = c.getString(c.getColumnIndex("siz_name"));
                    String siz_id = c.getString(c.getColumnIndex("siz_id"));

                    // creating new HashMap
                    map = new HashMap<String, String>();
                    // adding each child node to HashMap key => value
                    map.put("code", siz_code);
                    map.put("name", siz_name);
                    map.put("id", siz_id);

                    // adding HashList to ArrayList
                    mylist.add(map);


                } while (c.moveToNext());
            }
        }


        // Every value has already been copied into the maps, so the cursor can be closed before
        // the adapter is built.
        if (c != null) {
            c.close();
        }

        // The "from" keys and "to" view ids pair up by position: "id" fills list_size_id, "code"
        // fills list_size_code and "name" fills list_size_name.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_size,
                new String[]{"id", "code", "name"}, new int[]{R.id.list_size_id, R.id.list_size_code, R.id.list_size_name});
        sizeList.setAdapter(productListAdapter);

    }

    private void refresh_size() {
        // stop the refresh spinner
        if (SizeSwipeRefreshLayout.isRefreshing()) {
            SizeSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
