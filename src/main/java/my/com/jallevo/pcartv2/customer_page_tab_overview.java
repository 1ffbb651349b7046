/*
 * A customer tab that, as shown, only inflates its layout and opens pcart_db when the view is
 * created, then closes it again in onDestroyView or onDestroy. No query runs, and nothing is read
 * from the database or written to the view.
 */
package my.com.jallevo.pcartv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class customer_page_tab_overview  extends Fragment {


    SQLiteDatabase posDB;
    String selected_customer_code;
    Context this_context;

    Fragment this_parent_fragment;
    Activity this_parent_activity;

    /*Constructor*/
    public customer_page_tab_overview() {
        super();
    }

    /*Constructor*/
    @SuppressLint("ValidFragment")
    public customer_page_tab_overview(   Context context, String cus_code      ) {
        super();
        // The code and context are kept only in fields, and no arguments bundle is set, so a
        // no-arg construction leaves selected_customer_code null.
        selected_customer_code=cus_code;
        this_context=context ;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The database is opened here and closed in onDestroyView and onDestroy, but nothing in
        // this class queries it.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.customer_page_tab_overview, null);




        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB.isOpen()){posDB.close(); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()){posDB.close(); }
    }


    @Override
    public void onResume(){
        super.onResume();
    }





}
