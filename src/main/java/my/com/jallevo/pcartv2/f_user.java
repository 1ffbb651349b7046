/*
 * Lists users from the t_user table of pcart_db, filters them by a submitted search word and opens
 * form_user to edit or add a user. display_user queries the table, maps each row into a row_user
 * item and replaces the list adapter; it runs on create, on resume, on search submit and on search
 * close. The database opened in onCreateView is closed in onDestroyView.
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

public class f_user extends Fragment{
    ListView userList;
    SwipeRefreshLayout userSwipeRefreshLayout;
    SQLiteDatabase posDB;

    public static Fragment newInstance(Context context) {
        f_user f = new f_user();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_user, null);
        // Kept open while the view exists; closed in onDestroyView.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        userList = (ListView)view.findViewById(R.id.userList);
        display_user("");
        //ENTRY LIST LISTENER
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // usr_id is read back from the row's list_user_id TextView rather than from the
                // adapter data.
                TextView txt = (TextView) view.findViewById(R.id.list_user_id);
                String user_id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(),form_user.class);
                act_open_entry.putExtra("UserID",user_id_selected.toString());
                startActivity(act_open_entry);

            }
        };
        //CALL ENTRY LIST
        userList.setOnItemClickListener(itemClickListener);

        ImageButton button_add_user = (ImageButton)view.findViewById(R.id.btn_user_add);
        button_add_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent act_open_entry = new Intent(view.getContext(),form_user.class);
                // form_user gets an empty UserID from this button and a real id from a row click.
                act_open_entry.putExtra("UserID","");
                startActivity(act_open_entry);
            }
        });

        userSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.user_swipe_refresh_layout);
        userSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only stops the spinner; the list is not queried again here.
                refresh_user();
            }
        });

        SearchView searchView = (SearchView)view.findViewById(R.id.userSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_user("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Filtering runs on submit only; typing alone leaves the list as it is.
                display_user(search_word);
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
    public void onResume(){
        super.onResume();
        // Re-querying on resume shows changes made in form_user once the user returns.
        display_user("");
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        posDB.close();
    }

    /**
     * Both LIKE patterns wrap the word in percent signs, so "ali" becomes %ali% and matches
     * anywhere in usr_name or usr_full_name. An empty word matches every row with a non-null name,
     * and a null word lists all rows. With no rows, an empty adapter replaces the list.
     */
    public void display_user(String search_word) {
        Cursor c;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        if(search_word!=null){
            c = posDB.rawQuery("SELECT usr_id,usr_name, usr_full_name " +
                    " FROM t_user" +
                    " where ( " +
                    "  usr_name like ? or usr_full_name like ?   " +
                    "  )   ", new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }else{
            c = posDB.rawQuery("SELECT usr_id,usr_name, usr_full_name FROM t_user  ", null);
        }


        if (c!=null && c.getCount()>0) {
            // Column indexes are looked up once and reused for every row.
            int Column1 = c.getColumnIndex("usr_name");
            int Column2 = c.getColumnIndex("usr_full_name");
            int Column3 = c.getColumnIndex("usr_id");

            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    String user_code = c.getString(Column1);
                    String user_name = c.getString(Column2);
                    String user_id = c.getString(Column3);

                    map = new HashMap<String, String>();
                    map.put("username", user_code);
                    map.put("name", user_name);
                    map.put("id", user_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }

        }
        if (c != null) {
            c.close();
        }

        // The keys id, username and name bind in order to the three row_user TextViews.
        SimpleAdapter userListAdapter = new SimpleAdapter(
                getActivity(), mylist, R.layout.row_user,
                new String[]{"id", "username", "name"},
                new int[]{R.id.list_user_id, R.id.list_user_name, R.id.list_user_full_name}
        );
        userList.setAdapter(userListAdapter);
    }

    private void refresh_user(){
        if (userSwipeRefreshLayout.isRefreshing()) {
            userSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
