/*
 * Shows the rows of the t_color table from the app's pcart_db database in a list and opens
 * form_color for a tapped row or a new entry. onCreateView opens the database, fills the list and
 * wires the row tap, the add button, pull-to-refresh and the search box. onResume fills the list
 * again, so changes made in the form appear on return. display_color is the one place the list is
 * built: each row's clr_id is written into the row's list_color_id view and read back out on tap
 * as the ColorID extra. The database handle lives from onCreateView until onDestroyView.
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

public class f_color extends Fragment
{
    public static Fragment newInstance(Context context)
    {
        f_color f = new f_color();
        return f;
    }

    SQLiteDatabase posDB;
    ListView colorList;
    SwipeRefreshLayout ColorSwipeRefreshLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.f_color, null);

        // Opens the shared pcart_db file, creating it if absent; the handle stays in posDB for
        // display_color and is closed in onDestroyView, so a recreated view opens a new one.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        colorList = (ListView) view.findViewById(R.id.colorList);
        // Must come after colorList is found, since display_color sets its adapter.
        display_color("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The id is read back from the tapped row view, because the adapter binds each
                // row's clr_id into list_color_id.
                TextView txt = (TextView) view.findViewById(R.id.list_color_id);
                final String clr_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_color.class);
                act_open_entry.putExtra("ColorID", clr_id_selected.toString());
                startActivity(act_open_entry);

            }
        };
        colorList.setOnItemClickListener(itemClickListener);


        ImageButton button_add_addon = (ImageButton) view.findViewById(R.id.btn_color_add);
        button_add_addon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_color.class);
                // An empty ColorID is what separates the add button from a row tap, which passes
                // the row's id.
                act_open_entry.putExtra("ColorID", "");
                startActivity(act_open_entry);
            }
        });




        ColorSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.color_swipe_refresh_layout);
        ColorSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_color();
                    }
                }
        );
        SearchView searchView = (SearchView) view.findViewById(R.id.colorSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box restores the full list; an empty word turns the LIKE
                // pattern into "%%".
                display_color("");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_color(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreateView, so posDB and colorList are ready; this reloads the
        // list each time the fragment comes back, such as after form_color closes.
        display_color("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (posDB != null)
            posDB.close();
    }

    /**
     * Rebuilds the list from t_color and replaces the adapter on each call, matching search_word
     * as a substring of clr_name or clr_code. With "" the pattern "%%" keeps every row whose name
     * or code is not NULL; the unfiltered query runs only for a null word. For "red" the two
     * arguments are "%red%", so a name "Dark Red" matches, since SQLite LIKE ignores ASCII case.
     */
    public void display_color(String search_word)
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        Cursor c=null;
        if(search_word!=null)
            c = posDB.rawQuery("SELECT *  FROM t_color where (  clr_name like ? or clr_code like ?    )   " , new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        else
            c = posDB.rawQuery("SELECT * FROM t_color ", null);
        // An empty result skips the loop but still sets an adapter over the empty list, so rows
        // from the previous call are cleared.
        if (c != null && c.getCount() > 0)
        {
            String clr_code;String clr_name;String clr_id;
            c.moveToFirst();
            if (c != null)
            {
                do
                {
                    clr_code = c.getString(c.getColumnIndex("clr_code"));
                    clr_name = c.getString(c.getColumnIndex("clr_name"));
                    clr_id = c.getString(c.getColumnIndex("clr_id"));

                    map = new HashMap<String, String>();
                    map.put("code", clr_code);
                    map.put("name", clr_name);
                    map.put("id", clr_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        if (c != null)
            c.close();
        // Keys map to views by position: id to list_color_id, code to list_color_code, name to
        // list_color_name.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_color,
                new String[]{"id", "code","name"},
                new int[]{R.id.list_color_id, R.id.list_color_code,R.id.list_color_name});

        colorList.setAdapter(productListAdapter);

    }




    private void refresh_color() {

        // Only stops the spinner; the rows are not reloaded here.
        if(ColorSwipeRefreshLayout.isRefreshing())
        {
            ColorSwipeRefreshLayout.setRefreshing(false);

        }


    }

}
