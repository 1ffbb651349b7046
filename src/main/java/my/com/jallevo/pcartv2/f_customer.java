/*
 * Lists customers from t_customer in pcart_db. Which rows are shown, and how search behaves,
 * depend on set_customer_visibility and set_default_route_code, read once from the first t_setting
 * row in onCreateView. display_customer builds the SQL and its bound arguments from that setting
 * and the search word, then swaps in a new adapter; it runs on create, resume, search submit,
 * search close and pull-to-refresh. Tapping a row opens customer_page with that row's cus_id as
 * CustomerID, while the add button opens form_customer with an empty CustomerID. The settings must
 * be loaded before the first display_customer call, since the query depends on them.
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class f_customer extends Fragment
{
    public static Fragment newInstance(Context context)
    {
        f_customer f = new f_customer();
        return f;
    }

    SQLiteDatabase posDB;
    ListView cusList;
    SwipeRefreshLayout CustomerSwipeRefreshLayout;

    String current_agency_code,current_user_name,current_full_name,current_ic_no,current_email;

    /**
     * Filled from t_setting in onCreateView, or set to STANDARD and an empty route code when that
     * table has no rows.
     */
    String set_customer_visibility = "";
    String set_default_route_code = "";
    NodeList nodelist;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_customer, null);

        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);


        current_agency_code = "KK1A";

        Cursor cursor = null;
        cursor = posDB.rawQuery("select * from t_setting ", null);

        // moveToFirst returns false on an empty table, which sends control to the defaults below;
        // when there are several rows only the first is read.
        if (cursor != null  && cursor.moveToFirst()) {
            set_customer_visibility = cursor.getString(cursor.getColumnIndex("set_customer_visibility"));
            set_default_route_code = cursor.getString(cursor.getColumnIndex("set_default_route_code"));

        } else {
            set_customer_visibility = "STANDARD";
            set_default_route_code = "";
        }
        cursor.close();


        cusList = (ListView) view.findViewById(R.id.cusList);

        // Runs after the settings are loaded above, because display_customer reads them to pick
        // its query.
        display_customer("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // cus_id is read back from the row's list_cus_id view, which the adapter in
                // display_customer fills from the "id" key.
                TextView txt = (TextView) view.findViewById(R.id.list_cus_id);
                final String cus_id_selected = txt.getText().toString();

                Intent act_open_entry = new Intent(view.getContext(), customer_page.class);
                act_open_entry.putExtra("CustomerID", cus_id_selected.toString());
                startActivity(act_open_entry);

            }
        };

        cusList.setOnItemClickListener(itemClickListener);


        ImageButton button_add_customer = (ImageButton) view.findViewById(R.id.btn_customer_add);
        button_add_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent act_open_entry = new Intent(view.getContext(), form_customer.class);
                act_open_entry.putExtra("CustomerID", "");
                startActivity(act_open_entry);
            }
        });




        CustomerSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.cus_swipe_refresh_layout);
        CustomerSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_customer();
                    }
                }
        );

        SearchView searchView = (SearchView) view.findViewById(R.id.cusSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box shows the list for an empty word; under the ROUTE and
                // SEARCHABLE settings that is the default route's customers.
                display_customer("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {


                display_customer(search_word);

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

        // Rebuilds the list whenever the fragment resumes, so edits made in customer_page or
        // form_customer show on return; posDB is open by then because onCreateView ran first.
        display_customer("");
    }

    @Override
    public void onDestroyView() {
        // Closes the handle opened in onCreateView; a later onCreateView opens a new one.
        if (posDB != null) {
            posDB.close();
        }
        super.onDestroyView();
    }

    /**
     * Returns the text of the first child of the first sTag element under eElement, or "" when
     * that element has no children. At least one sTag element must exist, since item(0) is
     * dereferenced directly.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.item(0) == null) {
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * search_word must be non-null, and "" means no filter. Any setting other than ROUTE or
     * SEARCHABLE, such as STANDARD, shows every customer, or with a word only those whose name,
     * code or IC number contains it.
     */
    public void display_customer(String search_word)
    {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        String this_query = "select cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  from t_customer ";
        // bound values for the ? placeholders, in query order
        ArrayList<String> query_args = new ArrayList<String>();
        // Built once and bound to every LIKE placeholder; "ali" becomes "%ali%", a substring
        // match.
        String like_word = "%" + search_word + "%";

        if(!search_word.equals(""))
        {
            this_query = this_query + " where (  cus_name like ? or cus_code like ?    or cus_ic_no like ?   )";
            query_args.add(like_word);
            query_args.add(like_word);
            query_args.add(like_word);

        }
        // ROUTE discards the query built above and always filters by the default route. With route
        // code "R1" and word "ali" the SQL ends in "where cus_route_code =? and (...)" and the
        // arguments are "R1", "%ali%", "%ali%", "%ali%", in placeholder order.
        if(set_customer_visibility.equals("ROUTE"))
        {
            this_query = "select cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  from t_customer ";
            // The rebuilt query starts fresh, so the earlier arguments must go; otherwise they
            // would no longer line up with the placeholders.
            query_args.clear();
            this_query = this_query + " where cus_route_code  =?   ";
            // String.valueOf turns a null route code into the text "null".
            query_args.add(String.valueOf(set_default_route_code));
            if(!search_word.equals(""))
            {
                this_query = this_query + " and (  cus_name like ? or cus_code like ?    or cus_ic_no like ?   )";
                query_args.add(like_word);
                query_args.add(like_word);
                query_args.add(like_word);

            }
        }
        // SEARCHABLE shows the default route's customers until a word is entered, then searches
        // across all routes but caps the result.
        if(set_customer_visibility.equals("SEARCHABLE"))
        {
            this_query = "select cus_id,cus_code, cus_name, cus_address_billing,cus_address_delivery  from t_customer ";
            query_args.clear();
            if(!search_word.equals(""))
            {
                this_query = this_query + " where  (  cus_name like ? or cus_code like ?    or cus_ic_no like ?   )";
                query_args.add(like_word);
                query_args.add(like_word);
                query_args.add(like_word);
                // "limit 0, 5" means offset 0 and at most 5 rows.
                this_query = this_query + "  limit 0, 5 ; ";
            }
            else
            {
                this_query = this_query + " where cus_route_code  =?   ";
                query_args.add(String.valueOf(set_default_route_code));
            }
        }
        // toArray yields a zero-length array when no placeholders were added, which matches a
        // query with no ? marks.
        Cursor c = posDB.rawQuery(this_query , query_args.toArray(new String[0]));

        if (c != null && c.getCount() > 0)
        {
            String cus_code;String cus_name;String cus_address_billing;
            String cus_address_delivery;
            String cus_id;

            // Column indexes are looked up once and reused for every row.
            int Column1 = c.getColumnIndex("cus_code");
            int Column2 = c.getColumnIndex("cus_name");
            int Column3 = c.getColumnIndex("cus_address_billing");
            int Column4 = c.getColumnIndex("cus_address_delivery");
            int Column5 = c.getColumnIndex("cus_id");


            c.moveToFirst();
            if (c != null)
            {
                do
                {
                    cus_code = c.getString(Column1);
                    cus_name = c.getString(Column2);
                    // String.valueOf turns a NULL address into the text "null", which the row then
                    // displays.
                    cus_address_billing = String.valueOf(c.getString(Column3));
                    cus_address_delivery = String.valueOf(c.getString(Column4));
                    cus_id = c.getString(Column5);


                    map = new HashMap<String, String>();
                    map.put("code", cus_code);
                    map.put("name", cus_name);
                    map.put("address_billing", cus_address_billing);
                    map.put("address_delivery", cus_address_delivery);
                    map.put("id", cus_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        // Keys bind to views pairwise in order, so the two arrays must keep the same length and
        // order.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_customer,
                new String[]{"id", "code","name","address_billing","address_delivery"},
                new int[]{R.id.list_cus_id, R.id.list_cus_code,R.id.list_cus_name,R.id.list_cus_billing_address,R.id.list_cus_delivery_address});

        cusList.setAdapter(productListAdapter);

    }

    private void refresh_customer() {

        // Stops the spinner and reloads with no search word, which drops any active filter.
        if(CustomerSwipeRefreshLayout.isRefreshing())
        {
            CustomerSwipeRefreshLayout.setRefreshing(false);

            display_customer("");
        }

    }

}
