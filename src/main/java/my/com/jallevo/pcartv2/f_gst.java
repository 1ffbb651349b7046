/*
 * Shows the GST rates stored in table t_gst of the local pcart_db database as a list, and hands
 * editing over to form_gst. onCreateView wires up the list, the add button, the swipe-to-refresh
 * layout and the search box. Each of these either calls display_gst to rebuild the list or starts
 * form_gst with a "GstID" extra. display_gst queries the table, copies the rows into maps and
 * replaces the adapter. onResume calls it again so that rows changed in form_gst appear on return.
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

public class f_gst extends Fragment {


    /**
     * The context argument is not used; the fragment is built with no arguments.
     */
    public static Fragment newInstance(Context context) {
        f_gst f = new f_gst();
        return f;
    }

    SwipeRefreshLayout GstSwipeRefreshLayout;
    ListView gstList;
    SQLiteDatabase  posDB;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_gst, null);
        // The handle is kept in a field for display_gst, so it must be open before the first
        // display_gst call just below.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        gstList = (ListView) view.findViewById(R.id.gstList);

        display_gst("");
        AdapterView.OnItemClickListener itemClickListener = new  AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's id comes from the list_gst_id view, which display_gst fills from the
                // "id" map key, so the adapter's from/to arrays must keep that pairing.
                TextView txt = (TextView) view.findViewById(R.id.list_gst_id);
                String gst_id_selected = txt.getText().toString();


                Intent act_open_entry = new Intent(view.getContext(), form_gst.class);
                act_open_entry.putExtra("GstID", gst_id_selected.toString());
                startActivity(act_open_entry);
            }
        };
        gstList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_gst =  (ImageButton) view.findViewById(R.id.btn_gst_add);;
        button_add_gst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_gst.class);
                // The add button sends an empty GstID, while an item click sends the id of the
                // tapped row.
                act_open_entry.putExtra("GstID", "");
                startActivity(act_open_entry);
            }
        });

        GstSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.gst_swipe_refresh_layout);
        GstSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // This only stops the refresh spinner; the list itself is reloaded by display_gst,
                // not here.
                refresh_gst();
            }
        });

        SearchView searchView  = (SearchView) view.findViewById(R.id.gstSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_gst("");
                // Closing the search box clears the filter by reloading the list with an empty
                // word.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                display_gst(search_word);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false without querying means the list is filtered only when the search
                // is submitted, not while the user types.
                return false;
            }
        });
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume so that edits saved in form_gst show up; this
        // repeats the load already done in onCreateView.
        display_gst("");
    }
    public void display_gst(String search_word){


        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c ;
        if(search_word != null) {
            // The word is wrapped for a LIKE substring match on name or code and passed as a bound
            // argument. For example, "std" matches code "STD", and an empty word gives "%%", which
            // matches every row whose name or code is not null.
            String pattern = "%" + search_word + "%";
            c = posDB.rawQuery("SELECT gst_id,gst_code, gst_name, gst_percentage  FROM t_gst where (  gst_name like ? or gst_code like ?    )   ", new String[]{pattern, pattern});
        }else{
            c = posDB.rawQuery("SELECT gst_id,gst_code, gst_name, gst_percentage  FROM t_gst  ", null);
        }
        // With no rows, mylist stays empty and the adapter set below clears the view.
        if (c != null && c.getCount() > 0) {
            int Column1= c.getColumnIndex("gst_code");
            int Column2= c.getColumnIndex("gst_name");
            int Column3= c.getColumnIndex("gst_percentage");
            int Column4= c.getColumnIndex("gst_id");

            c.moveToFirst();
            if (c != null) {
                do {
                    String gst_code = c.getString(Column1);
                    String gst_name = c.getString(Column2);
                    // The percentage is read as a float and turned into text, so a stored 6 shows
                    // as "6.0".
                    String gst_percentage = String.valueOf(c.getFloat(Column3));
                    String gst_id = c.getString(Column4);

                    map = new HashMap<String, String>();
                    map.put("code", gst_code);
                    map.put("name", gst_name);
                    map.put("percentage", gst_percentage);
                    map.put("id", gst_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        // Keys and view ids are matched by position: id goes to list_gst_id, code to
        // list_gst_code, name to list_gst_name and percentage to list_gst_percentage.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(),
                mylist ,R.layout.row_gst,
                new String[] {"id","code","name","percentage" },
                new int[] {R.id.list_gst_id, R.id.list_gst_code ,R.id.list_gst_name,R.id.list_gst_percentage});

        gstList.setAdapter(productListAdapter);

    }

    private void refresh_gst(){
        // This guard means setRefreshing(false) is only called while the spinner is showing.
        if (GstSwipeRefreshLayout.isRefreshing()) {
            GstSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
