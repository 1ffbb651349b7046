/*
 * Shows one customer's collection documents, read from t_collection_header in the transaction
 * database, as a list that can be searched, pulled to refresh and tapped to open a detail screen.
 * The customer code comes in through the constructor and is also put in the arguments bundle, from
 * which onCreateView restores it when the field is null. onCreateView opens the databases, loads
 * the list, then wires the swipe, search and click listeners. Each of these paths ends in
 * display_transaction, which queries again and replaces the adapter. The last submitted search
 * word is shared between submit, refresh and resume.
 */
package my.com.jallevo.pcartv2;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class customer_page_tab_collection  extends Fragment {

    /**
     * posDB and tranDB are opened in onCreateView and closed in onDestroyView; display_transaction
     * queries only tranDB, so it must not run before onCreateView.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String selected_customer_code;
    /**
     * Null means no filter: it is null before the first submit and again after the search is
     * closed.
     */
    String entered_search_word;
    Context this_context;
    Fragment this_parent_fragment;
    Activity this_parent_activity;
    ListView transactionList;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;


    /*Constructor*/
    public customer_page_tab_collection() {
        // This no-arg form is the one used when the fragment is recreated; selected_customer_code
        // stays null until onCreateView reads it from the arguments.
        super();
    }
    /*Constructor*/
    @SuppressLint("ValidFragment")
    public customer_page_tab_collection(   Context context, String cus_code      ) {
        super();
        // The code is kept in the field for immediate use and in the arguments bundle so it
        // survives a recreation through the no-arg constructor.
        selected_customer_code=cus_code;
        Bundle args = new Bundle();
        args.putString("selected_customer_code", cus_code);
        setArguments(args);
        this_context=context ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read only when the field is empty, so a code set by the two-argument
        // constructor is not replaced.
        if (selected_customer_code == null && getArguments() != null) {
            selected_customer_code = getArguments().getString("selected_customer_code");
        }

        // openOrCreateDatabase creates the file if it is absent. Both handles are reopened on each
        // onCreateView because onDestroyView closes them.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB=getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.customer_page_tab_collection, null);

        transactionList=(ListView)view.findViewById(R.id.transactionList);
        // The empty string is not null, so this first load takes the LIKE branch of
        // display_transaction with the pattern %% instead of the plain customer query.
        display_transaction("");




        /*SwipeRefreshLayout*/
        //swipe to refresh
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        display_transaction(entered_search_word);
                        // display_transaction runs synchronously, so the spinner can be stopped as
                        // soon as it returns.
                        TransactionSwipeRefreshLayout.setRefreshing(false);

                    }
                }
        );  //SwipeRefreshLayout







        /*SearchView*/
        SearchView transactionSearch=(SearchView)view.findViewById( R.id.transactionSearch);
        transactionSearch.setOnCloseListener(new SearchView.OnCloseListener(){
            @Override
            public boolean  onClose(){
                entered_search_word = null;// a later refresh or resume does not reapply the closed search
                display_transaction("");
                // Returning false keeps the SearchView's default clearing and collapsing.
                return false;
            }});

        transactionSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) { return false;  }


            @Override
            public boolean onQueryTextSubmit(String search_word)
            {
                entered_search_word=search_word;// kept so that refresh and resume reuse the current filter
                display_transaction(entered_search_word);
                return false;
            }

        });




        /*transactionList-on item click*/
        AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row's list_doc_no view holds the coh_doc_no value, which the adapter placed
                // there under the key document_no.
                TextView txt=(TextView)view.findViewById(R.id.list_doc_no);
                String coh_doc_no_selected=txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(),transaction_detail_collection.class);
                act_open_entry.putExtra("coh_doc_no", coh_doc_no_selected.toString());
                startActivity(act_open_entry);
            }
        };

        transactionList.setOnItemClickListener(listener);








        return view;
    }




    /**
     * Rebuilds the whole list on every call. A null word lists all headers of the customer. Any
     * other word, empty included, keeps only rows whose coh_id or coh_total_amount contains it;
     * for example, "12" matches an amount of 120.5.
     */
    public void display_transaction(String search_word){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        Cursor c;
        HashMap<String, String> map = new HashMap<String, String>();

        if (search_word != null) {
            // String.valueOf turns a null customer code into the text "null", which is then
            // compared with coh_customer_code.
            c = tranDB.rawQuery("SELECT *  FROM t_collection_header  where coh_customer_code= ? " +
                    "  and (  coh_id like ? or coh_total_amount like ?    )   ",
                    new String[] {String.valueOf(selected_customer_code), "%" + search_word + "%", "%" + search_word + "%"});
        }

        else
        {
            c = tranDB.rawQuery("SELECT * FROM t_collection_header  where coh_customer_code= ?  ",
                    new String[] {String.valueOf(selected_customer_code)});

        }



        if (c != null && c.getCount() > 0)  {


            if (c.moveToFirst()) {
                do {
                    // Each row needs a fresh map; reusing one map would make every list entry show
                    // the last row.
                    map = new HashMap<String, String>();
                    map.put("document_no", c.getString(c.getColumnIndex("coh_doc_no")));
                    map.put("customer_name", c.getString(c.getColumnIndex("coh_customer_name")));
                    map.put("document_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("coh_status")));
                    // The amount is read with getFloat and formatted with %.2f in the default
                    // locale, so 7.5 becomes "7.50".
                    map.put("document_amount", String.valueOf(String.format("%.2f", Float.valueOf(c.getFloat(c.getColumnIndex("coh_total_amount"))))));


                    mylist.add(map);

                } while (c.moveToNext());
            }

        }
        c.close();

        SimpleAdapter productListAdapter;


        // The key array and the view-id array are paired by position, so document_no fills
        // list_doc_no, which the click listener reads; reorder both arrays together.
        productListAdapter = new SimpleAdapter(

                getActivity(),
                mylist,
                R.layout.row_collection_transaction,
                new String[] {"document_no", "document_date", "document_amount", "customer_name","status" },
                new int[] {R.id.list_doc_no, R.id.list_doc_date, R.id.list_doc_amount, R.id.list_doc_cus_name,R.id.list_doc_status   }
        );


        transactionList.setAdapter(productListAdapter);

    }



    @Override
    public void onResume(){
        // entered_search_word is null until the first submit and after the search is closed, so
        // then a resume shows the unfiltered list.
        display_transaction(entered_search_word);
        // Because onResume follows onCreateView, the list is queried twice when the fragment first
        // appears.
        super.onResume();

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isOpen check guards posDB because onDestroy also closes it.
        if (posDB.isOpen()){
            posDB.close();
        }
        tranDB.close();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // When onDestroyView has already closed posDB, the isOpen check makes this step do
        // nothing.
        if (posDB.isOpen()){
            posDB.close();
        }
    }
}
