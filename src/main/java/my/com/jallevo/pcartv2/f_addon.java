/*
 * Lists add-ons from t_addon with a search box, and opens form_addon to create or edit one.
 * display_addon queries the table, turns each row into a map keyed id, code, name, price and uom,
 * and binds the maps to the list through a SimpleAdapter. It runs on view creation, on every
 * resume, on search submit and when the search is closed. Tapping a row sends that row's add_id as
 * AddonID, while the add button sends an empty AddonID; pulling to refresh only stops the spinner.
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

public class f_addon extends Fragment {

    SQLiteDatabase posDB;
    ListView addonList;

    SwipeRefreshLayout AddonSwipeRefreshLayout ;

    public static Fragment newInstance(Context context) {
        f_addon f = new f_addon();
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_addon, null);

        posDB = getActivity().openOrCreateDatabase("pcart_db", getActivity().MODE_PRIVATE, null);

        addonList = (ListView) view.findViewById(R.id.addonList);
        // Empty search text still goes through the LIKE query in display_addon, as the pattern
        // "%%".
        display_addon("");

        //Start Edit Addon
        final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
                // The id is read back from the row's list_addon_id text, which display_addon fills
                // from the "id" key. That binding must stay so that a tap opens the right record.
                TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
                String add_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_addon.class);
                act_open_entry.putExtra("AddonID", add_id_selected.toString());
                startActivity(act_open_entry);

            }
        };
        addonList.setOnItemClickListener(itemClickListener);

        //ADD NEW Addon ENTRY
        ImageButton button_add_addon = (ImageButton) view.findViewById(R.id.btn_addon_add);
        button_add_addon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent act_open_entry = new Intent(v.getContext(), form_addon.class);
                // An empty AddonID marks a new entry, as opposed to the add_id of an existing row.
                act_open_entry.putExtra("AddonID", "");
                startActivity(act_open_entry);
            }
        });

        AddonSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.addon_swipe_refresh_layout);
        AddonSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_addon();
                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.addonSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // Closing the search restores the full list. Returning false lets the SearchView
                // carry out its default close behaviour.
                display_addon("");
                return false;
            }

        });
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String search_word) {
                        // Filtering runs only on submit. onQueryTextChange returns false, so
                        // typing alone leaves the list unchanged.
                        display_addon(search_word);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                }
        );

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads on every return, so adds and edits saved in form_addon show up; any active
        // search filter is dropped.
        display_addon("");
    }

    /**
     * Any non-null search word, including the empty string, uses the parameterized LIKE query on
     * name or code. For example, "tea" becomes "%tea%" and matches "TEA" as well, since SQLite
     * LIKE ignores ASCII case. Even "%%" skips rows whose name and code are both NULL; only a null
     * word takes the unfiltered branch.
     */
    public void display_addon(String search_word) {

        Cursor c;
        final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        if (search_word != null) {
            c = posDB.rawQuery("SELECT add_id,add_code, add_name, add_price , add_uom   " +
                            " FROM t_addon where ( " +
                            "  add_name like ? or " +
                            "  add_code like ? " +
                            "   )   "
                    , new String[]{"%" + search_word + "%", "%" + search_word + "%"});


        } else {
            c = posDB.rawQuery("SELECT add_id,add_code ,add_name, add_price , add_uom   FROM t_addon ", null);
        }

        if (c != null && c.getCount() > 0) {
            // Column indexes are looked up once before the loop, and the count check ensures that
            // moveToFirst lands on a row.
            int Column1 = c.getColumnIndex("add_code");
            int Column2 = c.getColumnIndex("add_name");
            int Column3 = c.getColumnIndex("add_price");
            int Column4 = c.getColumnIndex("add_uom");
            int Column5 = c.getColumnIndex("add_id");

            c.moveToFirst();
            if (c != null) {

                do {


                    String add_code = c.getString(Column1);
                    String add_name = c.getString(Column2);
                    // Price is read as a float and formatted below to two decimals, so 4.5 shows
                    // as "4.50".
                    String add_price = String.valueOf(c.getFloat(Column3));
                    String add_uom = c.getString(Column4);
                    String add_id = c.getString(Column5);


                    // A new map is needed for each row; reusing one instance would make every list
                    // entry hold the last row's values.
                    map = new HashMap<String, String>();

                    map.put("code", add_code);

                    map.put("name", add_name);
                    map.put("price", String.format("%.2f", Float.valueOf(add_price)));

                    map.put("uom", add_uom);

                    map.put("id", add_id);

                    mylist.add(map);

                } while (c.moveToNext());

            }
        }


        if (c != null) {
            c.close();
        }

        // The key array and the view id array pair up by position: id goes to list_addon_id, code
        // to list_addon_code, and so on. Reordering one array without the other would put values
        // in the wrong views.
        SimpleAdapter productListAdapter = new SimpleAdapter(
                getActivity(),
                mylist,
                R.layout.row_addon,
                new String[]{"id", "code", "name","price","uom"},

                new int[]{R.id.list_addon_id, R.id.list_addon_code, R.id.list_addon_name, R.id.list_addon_price, R.id.list_addon_uom}

        );


        // A new adapter on each call rebuilds the whole list instead of updating rows.
        addonList.setAdapter(productListAdapter);

    }


    /**
     * Only turns off the refresh indicator; no data is reloaded here.
     */
    private void refresh_addon() {

       if (AddonSwipeRefreshLayout.isRefreshing()) {
           AddonSwipeRefreshLayout.setRefreshing(false);
       }

    }

}
