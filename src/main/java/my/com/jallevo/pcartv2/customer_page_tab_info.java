/*
 * Shows one customer's master record from t_customer in pcart_db as twelve text fields. The
 * customer code comes in through the constructor, is also saved in the arguments bundle, and is
 * restored from there in onCreateView when the field is null. onCreateView opens the database,
 * looks up the twelve TextViews and fills them through display_info. onResume fills them again, so
 * changes made to the record while the screen was away show up on return. The database is closed
 * when the view or the fragment is destroyed.
 */
package my.com.jallevo.pcartv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class customer_page_tab_info  extends Fragment {







    SQLiteDatabase posDB;
    String selected_customer_code;
    Context this_context;

    Fragment this_parent_fragment;
    Activity this_parent_activity;
    TextView fcus_code,fcus_name,fcus_gst_no,fcus_ic_no,fcus_discount_percentage,fcus_status,fcus_group,fcus_credit_block
            ,fcus_validity_start,fcus_validity_end,fcus_address_delivery,fcus_address_billing;

    /*Constructor*/
    public customer_page_tab_info() {
        super();
    }

    /*Constructor*/
    @SuppressLint("ValidFragment")
    public customer_page_tab_info(   Context context, String cus_code      ) {
        // Saving the code in the arguments bundle lets a fragment recreated through the no-arg
        // constructor recover it in onCreateView.
        super();
        selected_customer_code=cus_code;
        this_context=context ;
        Bundle args = new Bundle();
        args.putString("selected_customer_code", cus_code);
        setArguments(args);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Arguments are used only when the constructor did not set the field.
        if (selected_customer_code == null && getArguments() != null) {
            selected_customer_code = getArguments().getString("selected_customer_code");
        }

        // The database is reopened on each view creation because onDestroyView closes it.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.customer_page_tab_info, null);

        //CUS_CODE,CUS_NAME,CUS_GST_NO,CUS_IC_NO,CUS_DISCOUNT_PERCENTAGE,CUS_STATUS,CUS_GROUP,CUS_CREDIT_BLOCK,CUS_VALIDITY_START,CUS_VALIDITY_END ,CUS_ADDRESS_DELIVERY,CUS_ADDRESS_BILLING

       fcus_code=(TextView)view.findViewById(R.id.cus_code);
       fcus_name=(TextView)view.findViewById(R.id.cus_name);
       fcus_gst_no=(TextView)view.findViewById(R.id.cus_gst_no);
       fcus_ic_no=(TextView)view.findViewById(R.id.cus_ic_no);
       fcus_discount_percentage=(TextView)view.findViewById(R.id.cus_discount_percentage);
       fcus_status =(TextView)view.findViewById(R.id.cus_status);
       fcus_group=(TextView)view.findViewById(R.id.cus_group);
       fcus_credit_block=(TextView)view.findViewById(R.id.cus_credit_block);
       fcus_validity_start=(TextView)view.findViewById(R.id.cus_validity_start);
       fcus_validity_end=(TextView)view.findViewById(R.id.cus_validity_end);
       fcus_address_delivery=(TextView)view.findViewById(R.id.cus_address_delivery);
       fcus_address_billing=(TextView)view.findViewById(R.id.cus_address_billing);



        // This is the first fill; onResume runs display_info again right after it.
        display_info();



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
        display_info();
    }


    /**
     * Queries the customer by code and copies the first matching row into the text fields. When no
     * row matches, nothing is set, and each field keeps its layout text or the text from an
     * earlier call.
     */
    public void display_info(){

        String sql_stmt="select * from t_customer where cus_code = ? ";
        // String.valueOf turns a null code into the text "null", which is then matched against
        // cus_code.
        Cursor cursor = posDB.rawQuery(sql_stmt, new String[] {String.valueOf(selected_customer_code)} );

        if (cursor != null  )  {

            if (cursor.moveToFirst())    {

                // The code is read back from the row; because the query matches cus_code exactly,
                // the value does not change.
                selected_customer_code=cursor.getString(cursor.getColumnIndex("cus_code"));
                fcus_code.setText(cursor.getString(cursor.getColumnIndex("cus_code")));
                fcus_name.setText(cursor.getString(cursor.getColumnIndex("cus_name")));
                fcus_gst_no.setText(cursor.getString(cursor.getColumnIndex("cus_gst_no")));
                fcus_ic_no.setText(cursor.getString(cursor.getColumnIndex("cus_ic_no")));
                fcus_discount_percentage.setText(cursor.getString(cursor.getColumnIndex("cus_discount_percentage")));
                fcus_status.setText(cursor.getString(cursor.getColumnIndex("cus_status")));
                fcus_group.setText(cursor.getString(cursor.getColumnIndex("cus_group")));
                fcus_credit_block.setText(cursor.getString(cursor.getColumnIndex("cus_credit_block")));
                fcus_address_delivery.setText(cursor.getString(cursor.getColumnIndex("cus_address_delivery")));
                fcus_address_billing.setText(cursor.getString(cursor.getColumnIndex("cus_address_billing")));
                fcus_validity_start.setText(cursor.getString(cursor.getColumnIndex("cus_validity_start")));
                fcus_validity_end.setText(cursor.getString(cursor.getColumnIndex("cus_validity_end")));





            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

    }
}
