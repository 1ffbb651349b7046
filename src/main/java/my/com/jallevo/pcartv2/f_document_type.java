/*
 * Lists document types from t_document_type in pcart_db and opens form_document_type to edit one
 * or, with an empty DocID, to add one. onCreateView opens the database and wires the row tap, add
 * button, pull-to-refresh and search box around display_document_type, which rebuilds the list
 * from a title-or-prefix substring search. onResume rebuilds it again, so changes made in the form
 * show on return. Each row's doc_id is bound into its list_id view and read back on tap. The
 * database handle is opened in onCreateView and closed in onDestroyView.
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

public class f_document_type extends Fragment
{
    public static Fragment newInstance(Context context)
    {
        f_document_type f = new f_document_type();
        return f;
    }

    SQLiteDatabase posDB;
    ListView docList;
    /**
     * The field shares its name with the widget class; the cast where it is assigned spells out
     * the full package name.
     */
    SwipeRefreshLayout SwipeRefreshLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_document_type, null);

        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        docList = (ListView) view.findViewById(R.id.docList);

        // Needs docList found first, since the method sets its adapter.
        display_document_type("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // doc_id comes from the row's list_id view, filled by the adapter from the "id"
                // key.
                TextView txt = (TextView) view.findViewById(R.id.list_id);
                final String doc_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), form_document_type.class);
                act_open_entry.putExtra("DocID", doc_id_selected.toString());
                startActivity(act_open_entry);

            }
        };

        docList.setOnItemClickListener(itemClickListener);


        ImageButton button_add = (ImageButton) view.findViewById(R.id.btn_add);
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent act_open_entry = new Intent(view.getContext(), form_document_type.class);
                // An empty DocID marks a new entry, as opposed to one picked from the list.
                act_open_entry.putExtra("DocID", "");
                startActivity(act_open_entry);
            }
        });


        SwipeRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_document_type();
                    }
                }
        );



        SearchView searchView = (SearchView) view.findViewById(R.id.Search);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                display_document_type("");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Only submitting filters; onQueryTextChange leaves the list unchanged while the
                // user types.
                display_document_type(search_word);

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

        // onResume follows onCreateView, so posDB and docList are set; this refreshes the list
        // after the form activity returns.
        display_document_type("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the handle from onCreateView; a recreated view opens another.
        if (posDB != null) posDB.close();
    }

    /**
     * Matches search_word as a substring of doc_title or doc_prefix and replaces the adapter on
     * each call. The callers in this class pass non-null words, so the filtered query runs; for ""
     * the pattern "%%" keeps every row whose title or prefix is not NULL. Each row yields a map
     * with id, title, prefix and company_name.
     */
    public void display_document_type(String search_word)
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        Cursor c=null;
        if(search_word!=null)
            c = posDB.rawQuery("SELECT doc_id,doc_title, doc_prefix , doc_company_name  FROM t_document_type where (  doc_title like ? or doc_prefix like ?    )   " , new String[]{"%" + search_word + "%", "%" + search_word + "%"});
        else
            c = posDB.rawQuery("SELECT doc_id,doc_title, doc_prefix, doc_company_name  FROM t_document_type  ", null);


        // With no rows the loop is skipped, but an adapter over the empty list is still set, which
        // clears the old rows.
        if (c != null && c.getCount() > 0)
        {
            String doc_title;String doc_prefix ;String doc_id ;String doc_company_name;

            int Column1 = c.getColumnIndex("doc_title");
            int Column2 = c.getColumnIndex("doc_prefix");
            int Column3 = c.getColumnIndex("doc_id");
            int Column4 = c.getColumnIndex("doc_company_name");
            c.moveToFirst();
            if (c != null)
            {
                do
                {
                    // Each value is fetched by looking up its column by name on every row.
                    doc_title = c.getString(c.getColumnIndex("doc_title"));
                    doc_prefix = c.getString(c.getColumnIndex("doc_prefix"));
                    doc_id = c.getString(c.getColumnIndex("doc_id"));
                    doc_company_name = c.getString(c.getColumnIndex("doc_company_name"));



                    map = new HashMap<String, String>();
                    map.put("title", doc_title);
                    map.put("prefix", doc_prefix);
                    map.put("company_name", doc_company_name);
                    map.put("id", doc_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        if (c != null) c.close();
        // The from and to arrays pair by position: id to list_id, title to list_title, prefix to
        // list_prefix, company_name to list_company_name.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_document_type,
                new String[]{"id", "title","prefix","company_name"},
                new int[]{R.id.list_id, R.id.list_title,R.id.list_prefix,R.id.list_company_name});
        docList.setAdapter(productListAdapter);
    }
    private void refresh_document_type() {

        // Only stops the spinner; the list is rebuilt by onResume, search and search close, not
        // here.
        if(SwipeRefreshLayout.isRefreshing())
        {
            SwipeRefreshLayout.setRefreshing(false);

        }


    }

}
