/*
 * Lists pattern records from the t_pattern table of the local pcart_db database and opens
 * form_pattern to add or edit one. onCreateView opens the database and fills the list through
 * display_pattern. It also sets up the row click, the add button, the swipe gesture and the search
 * box. onResume reloads the unfiltered list each time the fragment comes back to the front, so
 * changes made in the form show up. display_pattern turns each cursor row into a map whose keys
 * SimpleAdapter binds to the row layout's text views, and the click handler reads the id back from
 * one of those views.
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

public class f_pattern extends Fragment {

    SwipeRefreshLayout PatternSwipeRefreshLayout;
    SQLiteDatabase posDB;  //Create posDB Object
    ListView patternList;


    /**
     * Creates a fresh f_pattern with no arguments bundle.
     */
    public static Fragment newInstance(Context context) {

        f_pattern f = new f_pattern();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_pattern, null);
        // The handle kept in posDB serves every later display_pattern call, so it must be opened
        // before the first call below.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null); //Open Database
        patternList = (ListView) view.findViewById(R.id.patternList);

        display_pattern("");

        patternList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The pattern id is read back from the row's list_pattern_id text view, which
                // display_pattern filled from the "id" key, rather than from the position or id
                // arguments.
                TextView txt=(TextView)view.findViewById(R.id.list_pattern_id); //get the id label
                String ptn_id_selected = txt.getText().toString();

                // Opens form_pattern for the tapped record, passing its id as the PatternID string
                // extra.
                Intent act_open_entry = new Intent(view.getContext(), form_pattern.class);
                act_open_entry.putExtra("PatternID", ptn_id_selected.toString());
                startActivity(act_open_entry);
            }
        });



        ImageButton button_add_addon = (ImageButton) view.findViewById(R.id.btn_pattern_add);
        button_add_addon.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {


                Intent act_open_entry = new Intent(v.getContext(), form_pattern.class);
                // Sends an empty PatternID, unlike the row click, which sends the selected id.
                act_open_entry.putExtra("PatternID", "");
                startActivity(act_open_entry);


            }
        });






                PatternSwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.pattern_swipe_refresh_layout);
        // The swipe gesture is routed to refresh_pattern, which stops the spinner without querying
        // the table again.
        PatternSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_pattern();
                    }
                }
        );


        //Search
        SearchView searchView = (SearchView) view.findViewById(R.id.patternSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing the search box reloads with an empty word, whose pattern %% matches
                // every row where ptn_name or ptn_code is not null.
                display_pattern("");

                return false;
            }


        });


        // Listening to user search  SEARCH button click
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Filtering happens only when the query is submitted; onQueryTextChange below returns
            // false without reloading, so typing alone leaves the list as it is. Returning false
            // lets the SearchView carry out its default submit action.
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_pattern(search_word);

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

        // Reloads unfiltered, so a search made before leaving the screen is not reapplied on
        // return.
        display_pattern("");

    }

    /**
     * Builds a new adapter on each call rather than updating the old one. A non-null word is
     * wrapped as %word% and bound to both placeholders, so a row matches when either ptn_name or
     * ptn_code contains it. For example, "ab" becomes "%ab%" and matches the code "XAB1", because
     * SQLite LIKE ignores case for ASCII letters; % or _ typed by the user act as wildcards. A
     * null word lists every row with no WHERE clause.
     */
    public  void  display_pattern( String search_word){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String>  map= new HashMap<String, String>();

        //Select All Records
        Cursor c;
        if(search_word!= null){
            // Search found that match with search key word
            String like_word = "%" + search_word + "%";
            c= posDB.rawQuery("SELECT *  FROM t_pattern where (  ptn_name like ? or ptn_code like ?    )   ", new String[] { like_word, like_word });
        }else{
            // Anyway the search key word is null
            c= posDB.rawQuery("SELECT * FROM t_pattern ", null);
        }


        //A good practice to check for null and ensure that cursor is not null
        if (c != null && c.getCount() > 0) {


            // moveToFirst followed by do-while visits each row once; the count check above
            // guarantees there is at least one row.
            c.moveToFirst();
            if (c.getCount() > 0) {
                do {

                    String ptn_code = c.getString(c.getColumnIndex("ptn_code"));
                    String ptn_name = c.getString(c.getColumnIndex("ptn_name"));
                    String ptn_id = c.getString(c.getColumnIndex("ptn_id"));

                    //create a hash map and fill it with data from db
                    map = new HashMap<String, String>();
                    // These keys must match the from array given to SimpleAdapter below, or the
                    // row's text views stay empty.
                    map.put("code", ptn_code);
                    map.put("name", ptn_name);
                    map.put("id", ptn_id);

                    //add the created hash map into "mylist"
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        // The cursor can be closed before the adapter is built because every value has already
        // been put into the maps in mylist.
        if (c != null) {
            c.close();
        }

        SimpleAdapter productListAdapter;
        // Maps id, code and name, in that order, onto list_pattern_id, list_pattern_code and
        // list_pattern_name in row_pattern.
        productListAdapter = new SimpleAdapter(getActivity(), mylist , R.layout.row_pattern,
                new String[] { "id", "code", "name" }, new int[] {R.id.list_pattern_id, R.id.list_pattern_code, R.id.list_pattern_name});
        patternList.setAdapter(productListAdapter);







    }

    private void refresh_pattern() {

        // Only ends the refresh animation when it is running; the list itself is not re-queried
        // here.
        if (PatternSwipeRefreshLayout.isRefreshing()) {
            PatternSwipeRefreshLayout.setRefreshing(false);
        }

    }




}
