/*
 * Lists payment modes from the t_payment_mode table in pcart_db and opens form_payment_mode to
 * create or edit one. onCreateView opens the database into posDB and fills the list with
 * display_payment. It also sets up row clicks, the add button, pull-to-refresh and the search box.
 * onResume reloads the unfiltered list whenever the fragment resumes. onDestroyView closes posDB
 * and the next onCreateView reopens it, so display_payment relies on being called between those
 * two. Each query row becomes a map keyed id, code and name, which SimpleAdapter binds to the row
 * layout.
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

public class f_payment_mode extends Fragment {

    SwipeRefreshLayout paySwipeRefreshLayout;
    SQLiteDatabase posDB;  //Create posDB Object
    ListView payList;


    public static Fragment newInstance(Context context) {

        f_payment_mode f = new f_payment_mode();
        return f;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_payment_mode, null);
        // Opened here and closed in onDestroyView, so each created view owns its own handle.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null); //Open Database
        payList = (ListView) view.findViewById(R.id.payList);

        display_payment("");

        payList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {



                // The selected id is taken from the list_pay_id text view that display_payment
                // filled from the "id" key.
                TextView txt=(TextView)view.findViewById(R.id.list_pay_id); //get the id label
                String pay_id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), form_payment_mode.class);
                act_open_entry.putExtra("PayID", pay_id_selected.toString());
                startActivity(act_open_entry);
            }
        });


        ImageButton button_add_pay = (ImageButton) view.findViewById(R.id.btn_pay_add);
        button_add_pay.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {


                Intent act_open_entry = new Intent(v.getContext(), form_payment_mode.class);
                // An empty PayID is passed here, while a row click passes the selected pym_id.
                act_open_entry.putExtra("PayID", "");
                startActivity(act_open_entry);


            }
        });

        paySwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.pay_swipe_refresh_layout);
        // The swipe only stops its own spinner through refresh_payment; data is reloaded by
        // onResume and by search, not here.
        paySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_payment();
                    }
                }
        );



        //Search
        SearchView searchView = (SearchView) view.findViewById(R.id.paySearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the search reloads with an empty word, whose pattern %% matches every
                // row with a non-null name or code.
                f_payment_mode.this.display_payment("");
                return false;
            }


        });


        // Listening to user search  SEARCH button click
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // The list is filtered only on submit; onQueryTextChange does nothing, so partial
            // typing does not narrow it. Returning false keeps the SearchView's default submit
            // action.
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                f_payment_mode.this.display_payment(search_word);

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
        // Drops any earlier filter, so changes saved in form_payment_mode appear in the full list.
        display_payment("");
    }


    /**
     * Queries only pym_id, pym_code and pym_name and gives the list a new adapter on each call. A
     * non-null word becomes %word% and is bound to both placeholders, so "cas" matches the name
     * "Cash", since SQLite LIKE ignores ASCII case. A null word takes the unfiltered query.
     */
    public  void  display_payment( String search_word){


        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String>  map= new HashMap<String, String>();

        //Select All Records
        Cursor c;
        if(search_word!= null){
            // Search found that match with search key word
            String like_word = "%" + search_word + "%";
            c= posDB.rawQuery("SELECT pym_id,pym_code, pym_name  FROM t_payment_mode where (  pym_name like ? or pym_code like ?    )   ", new String[] { like_word, like_word });
        }else{
            // Anyway the search key word is null
            c = posDB.rawQuery("SELECT pym_id,pym_code, pym_name FROM t_payment_mode  ", null);

        }



        //A good practice to check for null and ensure that cursor is not null
        if (c != null && c.getCount() > 0) {
            // Column indexes are looked up once before the loop instead of once per row; they
            // refer to the three selected columns.
            int Column1 = c.getColumnIndex("pym_code");
            int Column2 = c.getColumnIndex("pym_name");
            int Column3 = c.getColumnIndex("pym_id");



            c.moveToFirst();
            if (c.getCount() > 0) {
                // Each pass copies one row into its own new map, so no two entries in mylist share
                // a map.
                do {


                    String pay_code = c.getString(Column1);
                    String pay_name = c.getString(Column2);
                    String pay_id = c.getString(Column3);

                    //create a hash map and fill it with data from db
                    map = new HashMap<String, String>();
                    map.put("code", pay_code);
                    map.put("name", pay_name);
                    map.put("id", pay_id);

                    //add the created hash map into "mylist"
                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        // Closed once its rows are in mylist; the adapter reads only from the maps.
        if (c != null) {
            c.close();
        }

        SimpleAdapter productListAdapter;
        // The from keys and to view ids pair up by position: id to list_pay_id, code to
        // list_pay_code, name to list_pay_name.
        productListAdapter = new SimpleAdapter(getActivity(), mylist , R.layout.row_payment_mode,
                new String[] {"id", "code","name" }, new int[] {R.id.list_pay_id, R.id.list_pay_code,R.id.list_pay_name});
        payList.setAdapter(productListAdapter);



    }

    @Override
    public void onDestroyView() {
        // Closes the handle opened in onCreateView; a later onCreateView opens a new one before
        // display_payment runs again.
        if (posDB != null) {
            posDB.close();
        }
        super.onDestroyView();
    }

    private void refresh_payment() {

        // Only ends the refresh animation when it is running.
        if (paySwipeRefreshLayout.isRefreshing()) {
            paySwipeRefreshLayout.setRefreshing(false);
        }

    }




}
