/*
 * Lists t_staff rows from pcart_db with a search filter. It opens form_staff either for a tapped
 * row, passing its stf_id as "StaffID", or for a new entry, passing an empty "StaffID". posDB is
 * opened in onCreateView and closed in onDestroyView. display_staff rebuilds the list when the
 * view is created, on every onResume, and on each submitted or closed search. staffList is
 * assigned in onCreateView before the first display_staff call, and display_staff depends on that
 * order.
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

public class f_staff extends Fragment {

    /**
     * Shared by every query in display_staff; it is valid only between onCreateView and
     * onDestroyView.
     */
    SQLiteDatabase posDB;
    ListView staffList;
    SwipeRefreshLayout staffSwipeRefreshLayout;

    public static Fragment newInstance(Context context) {

        f_staff f = new f_staff();

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_staff, null);

        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // staff List
        staffList = (ListView) view.findViewById(R.id.staffList);
        // The empty search word becomes "%%", so all staff with a non-null code or name are shown
        // at first.
        display_staff("");
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id comes from the row's list_staff_id text, which the adapter in
                // display_staff fills from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_staff_id);
                String staff_id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), form_staff.class);
                act_open_entry.putExtra("StaffID", staff_id_selected.toString());
                startActivity(act_open_entry);
            }

        };
        // activate onclick listener
        staffList.setOnItemClickListener(itemClickListener);


        // add button
        ImageButton button_add_staff = (ImageButton) view.findViewById(R.id.btn_staff_add);
        button_add_staff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_staff.class);
                // An empty StaffID marks a new entry for form_staff.
                act_open_entry.putExtra("StaffID", "");
                startActivity(act_open_entry);

            }
        });

        // swipe refresh
        //show on pull refresh
        staffSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.staff_swipe_refresh_layout);
        staffSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the spinner only; fresh data comes from onResume or a search.
                refresh_staff();
            }
        });


        SearchView searchView = (SearchView) view.findViewById(R.id.staffSearch); // inititate a search view
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search resets the list to all staff.
                display_staff("");
                return false;
            }

        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_staff(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // There is no live filtering: the list only changes when a query is submitted.
                return false;
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries again so that edits made in form_staff appear when returning to this screen.
        display_staff("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check skips the close when posDB was never assigned.
        if (posDB != null) {
            posDB.close();
        }
    }

    /**
     * Replaces the ListView's adapter with a fresh one built from t_staff, where each row becomes
     * a map with "code", "name" and "id". A search word such as "ali" is wrapped as "%ali%" and
     * bound to both placeholders. A staff row then matches when its stf_code or stf_name contains
     * that text anywhere, ignoring ASCII case under SQLite's LIKE.
     */
    public void display_staff(String search_word) {
        // getting db
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        Cursor c;
        HashMap<String, String> map = new HashMap<String, String>();
        int Column1;
        int Column2;
        int Column3;

        if (search_word != null) {
            c = posDB.rawQuery("SELECT  *  FROM t_staff where (  stf_code like ? or stf_name like ?    )   ", new String[]{"%" + search_word + "%", "%" + search_word + "%"});

        } else {
            c = posDB.rawQuery("SELECT * FROM t_staff  ", null);

        }
        // looping staff list

        if (c != null && c.getCount() > 0) {
            // Column positions are looked up once per query rather than once per row.
            Column1 = c.getColumnIndex("stf_code");
            Column2 = c.getColumnIndex("stf_name");
            Column3 = c.getColumnIndex("stf_id");
            // At least one row exists here, so the do-while reads the first row before it tests
            // moveToNext.
            c.moveToFirst();
            if (c != null) {
                do {
                    String staff_code = c.getString(Column1);
                    String staff_name = c.getString(Column2);
                    String staff_id = c.getString(Column3);

                    // creating new HashMap
                    map = new HashMap<String, String>();
                    // adding each child node to HashMap key => value
                    map.put("code", staff_code);
                    map.put("name", staff_name);
                    map.put("id", staff_id);

                    // adding HashList to ArrayList
                    mylist.add(map);


                } while (c.moveToNext());
            }
        }


        // Every value has been copied into the maps, so the cursor can be closed before binding.
        if (c != null) {
            c.close();
        }

        // Keys and view ids pair by position: "id" to list_staff_id, "code" to list_staff_code,
        // "name" to list_staff_name.
        SimpleAdapter staffListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_staff,
                new String[]{"id", "code", "name"}, new int[]{R.id.list_staff_id, R.id.list_staff_code, R.id.list_staff_name});
        staffList.setAdapter(staffListAdapter);


    }

    private void refresh_staff() {
        // stop the refresh spinner
        if (staffSwipeRefreshLayout.isRefreshing()) {
            staffSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
