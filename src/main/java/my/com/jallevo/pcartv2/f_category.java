/*
 * Lists product categories from the local pcart_db database and lets the user open one for
 * editing, add a new one, or filter the list by text. display_category queries t_category and
 * rebuilds the list adapter each time it runs. It is called on view creation, on resume, on search
 * submit and on search close. Row clicks and the add button both open form_category, passing
 * either the category id or an empty id. The database opened in onCreateView is closed in
 * onDestroyView.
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

public class f_category  extends Fragment {
    // store database
    SQLiteDatabase posDB;

    //listview
    ListView categoryList;

    SwipeRefreshLayout CategorySwipeRefreshLayout;

    public static Fragment newInstance(Context context) {
        f_category f =new f_category();
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //display category

        View view = inflater.inflate(R.layout.f_category, null);

        // Opened on every view creation and closed in onDestroyView, so the handle lives exactly
        // as long as the view.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE,null);

        categoryList = (ListView)view.findViewById(R.id.categoryList);


        // An empty search word matches all categories that have a name or code; see
        // display_category.
        display_category("");

        //if list item click
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The category id is read back from the row's list_category_id view, which
                // display_category fills from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_category_id);

                String cat_id_selected = txt.getText().toString();



                // When clicked, open category form activity for the selected category
                Intent act_open_entry = new Intent(view.getContext(), form_category.class);
                act_open_entry.putExtra("CategoryID", cat_id_selected.toString());

                startActivity(act_open_entry);

            }
        };

        categoryList.setOnItemClickListener(itemClickListener);

        //category add button, go to insert category form
        ImageButton button_add_addon = (ImageButton)view.findViewById(R.id.btn_category_add);
        button_add_addon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // Go to insert category form
                Intent act_open_entry = new Intent(view.getContext(), form_category.class);
                // The add button sends an empty CategoryID, whereas a row click sends the id of an
                // existing category.
                act_open_entry.putExtra("CategoryID", "");
                startActivity(act_open_entry);
            }
        });

        //pull to refresh
        CategorySwipeRefreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.category_swipe_refresh_layout);
        CategorySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh only stops the spinner; the list itself is reloaded in onResume
                // and by search.
                refresh_category();
            }
        });

        //search
        SearchView searchView = (SearchView) view.findViewById(R.id.categorySearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                //show all data again
                display_category("");


                // Returning false lets SearchView carry out its default close behaviour after the
                // list has been reset.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                // Filtering happens only on submit. onQueryTextChange does nothing, so typing
                // alone leaves the list unchanged.
                display_category(search_word);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here shows categories added or edited in form_category once the user returns
        // to this screen.
        display_category("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        posDB.close();
    }

    /**
     * Rebuilds the whole list on each call. Any non-null search_word, including "", is wrapped as
     * %word% and matched against name or code, so "" matches every category whose name or code is
     * non-null; null skips the filter. The query has no ORDER BY, so rows appear in SQLite's own
     * order rather than by cat_sorting.
     */
    public void display_category(String search_word){
        //define list - category
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        // Create a new map of values, where column names are the keys
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;
        // Start getting the category item details
        if (search_word != null){
            c = posDB.rawQuery("SELECT cat_id,cat_code, cat_name,  cat_sorting   FROM t_category " +
                    "where (  cat_name like ? or cat_code like ?    )   ",
                    new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        }else {
            c = posDB.rawQuery("SELECT cat_id,cat_code, cat_name,  cat_sorting   FROM t_category ", null);
        }
        // Check the c is not null and row count is more than 0
        if (c!=null)
        {
            // An empty result still reaches the adapter below, which leaves an empty list rather
            // than the previous rows.
            if ( c.getCount() > 0 ) {

                int Column1 = c.getColumnIndex("cat_code");
                int Column2 = c.getColumnIndex("cat_name");
                int Column3 = c.getColumnIndex("cat_sorting");
                int Column4 = c.getColumnIndex("cat_id");
                c.moveToFirst();
                if (c != null) {
                    // Loop through all Results

                    do {
                        //Get the Data from appropriate column
                        String cat_code = c.getString(Column1);
                        String cat_name = c.getString(Column2);
                        String cat_sorting = c.getString(Column3);
                        String cat_id = c.getString(Column4);
                        // Create a new map of values, where column names are the keys
                        map = new HashMap<String, String>();
                        map.put("code", cat_code);
                        map.put("name", cat_name);
                        map.put("sorting",cat_sorting);
                        map.put("id", cat_id);
                        // Add the item list to the Array List
                        mylist.add(map);

                    } while (c.moveToNext());
                }
            }
            c.close();
        }
        //load to listview
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_category,
                new String[]{"id", "code", "name","sorting"},
                new int[]{R.id.list_category_id, R.id.list_category_code, R.id.list_category_name,R.id.list_category_sorting});

        // Setting a new adapter replaces the previous one, so each call fully replaces what is
        // shown.
        categoryList.setAdapter(productListAdapter);

    }

    private void refresh_category(){

        if(CategorySwipeRefreshLayout.isRefreshing()){

            CategorySwipeRefreshLayout.setRefreshing(false);
        }

    }


}
