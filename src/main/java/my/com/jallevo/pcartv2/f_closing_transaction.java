/*
 * Lists shift closings for one chosen day from pcart_transaction_db and opens a closing's detail
 * screen when a row is tapped. The selected day starts as today. It is kept both as yr/mon/dy for
 * the date picker and as a yyyy-MM-dd string. display_transaction queries t_closing for that day,
 * leaves out DRAFT batches and can filter by batch number. Search submit, search close and date
 * selection each call display_transaction again with the current day and search word. Both
 * databases are opened in onCreateView if needed and closed in onDestroy.
 */
package my.com.jallevo.pcartv2;

import android.app.DatePickerDialog;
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
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class f_closing_transaction   extends Fragment {

    // store database
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB ;

    //listview
    ListView transactionList;

    //values
    TextView textview_selected_date;
    TextView textview_total_amount_top;

    //swipe refresh
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    //search view
    String entered_search_word;

    //datepicker date
    CalendarView cal;
    /**
     * Last chosen date as Calendar fields, with the month zero-based. They seed the date picker so
     * that it reopens on the day last shown.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    Calendar selectedDate;

    /**
     * Day in yyyy-MM-dd form, used as a prefix match on created_date.
     */
    String report_selected_date;



    public static Fragment newInstance(Context context) {
        f_closing_transaction f = new f_closing_transaction();

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //show list
        View view = inflater.inflate(R.layout.f_closing_transaction, null);

        //open database
        if (posDB == null || !posDB.isOpen()) { posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE,null); }
        // Opened only when missing or closed, which pairs with the closes in onDestroy.
        if (tranDB == null || !tranDB.isOpen()) { tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE,null); }

        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);
        textview_selected_date = (TextView) view.findViewById(R.id.txt_selected_date);
        transactionList = (ListView)view.findViewById(R.id.transactionList);

        //current date
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DATE);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // Calendar months are zero-based, hence mon + 1, and %02d pads each part to two digits.
        // Month index 0 and day 5 therefore give the suffix -01-05.
        report_selected_date  =  yr + "-" +  String.format("%02d",mon +1) + "-" + String.format("%02d",dy);

        //load closings of the selected date
        display_transaction(report_selected_date ,"");


        textview_selected_date.setText(report_selected_date );


        //if list item click
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView txt = (TextView) view.findViewById(R.id.list_batch_no);

                // The batch number read from the row's list_batch_no view identifies the closing
                // for closing_transaction_detail.
                String cls_batch_no_selected = txt.getText().toString();


                // When clicked, open closing detail activity
                Intent act_open_entry = new Intent(view.getContext(), closing_transaction_detail.class);
                act_open_entry.putExtra("batch_no", cls_batch_no_selected.toString());

                startActivity(act_open_entry);

            }
        };

        transactionList.setOnItemClickListener(itemClickListener);


        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                display_transaction(report_selected_date , "");
                return false;

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                // Kept so that a later date change reapplies the same filter.
                entered_search_word = search_word;
                display_transaction(report_selected_date , entered_search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        //swipe to refresh the transaction
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only stops the spinner; the list reloads through search or date selection.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }
        });

        //choose date calendar
        ImageButton btn_choose_date= (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on yr/mon/dy, which hold today or the last picked day.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon ,dy).show();
            }
        });
        return view;
    }

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date  =  yr + "-" +  String.format("%02d",mon +1) + "-" + String.format("%02d",dy);

            // Before any search is submitted, entered_search_word is null, which takes the
            // unfiltered query branch in display_transaction.
            display_transaction(report_selected_date ,entered_search_word);



        }
    };
    /**
     * The date goes into the SQL as a LIKE prefix, so 'yyyy-MM-dd%' matches every created_date
     * that starts with that day. ifnull maps a null cls_batch to '', so those rows pass the DRAFT
     * exclusion; with a search word, the batch must also contain that word. Each row becomes a map
     * whose keys the SimpleAdapter binds to row_closing views.
     */
    public void display_transaction(String selected_date, String search_word){

        //define list of closings
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        // Create a new map of values, where column names are the keys
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;
        // Start getting the closing details
        if (search_word != null) {
            c = tranDB.rawQuery("SELECT *  FROM t_closing  where created_date like  '" + selected_date + "%'   and not ifnull(cls_batch,'')  = 'DRAFT'   and ifnull(cls_batch,'') like ? ", new String[]{"%" + search_word + "%"});
        }else{
            c = tranDB.rawQuery("SELECT *  FROM t_closing  where created_date like  '" + selected_date + "%'   and not ifnull(cls_batch,'')  = 'DRAFT'   ", null);
        }


        // Check the c is not null and row count is more than 0
        if (c!=null)
        {
            if (c.getCount() > 0) {

                c.moveToFirst();

                if (c != null) {
                    // Loop through all Results

                    do {
                        // Create a new map of values, where column names are the keys
                        map = new HashMap<String, String>();
                        map.put("batch_no", c.getString(c.getColumnIndex("cls_batch")));
                        map.put("created_date", c.getString(c.getColumnIndex("created_date")));
                        // Amounts are read as float and formatted to two decimals with the default
                        // locale, so for example 12.5 shows as 12.50.
                        map.put("total_cash_sales", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("cls_total_sales_cash")))));
                        map.put("total_different", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("cls_total_different")))));
                        mylist.add(map);

                    } while (c.moveToNext());
                }
            }
        }

        c.close();

        //load to listview
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_closing,
                new String[]{"batch_no",  "total_cash_sales","total_different","created_date"},
                new int[]{R.id.list_batch_no,  R.id.list_total_sales, R.id.list_different,R.id.list_created_date});

        // A fresh adapter replaces the old one, so an empty result clears the list.
        transactionList.setAdapter(productListAdapter);

    }

    //round function
    double roundTwoDecimals(double d) {
        // Rounds to at most two decimals by formatting and parsing back. For example, 3.14159
        // becomes "3.14" and then 3.14.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Closed in onDestroy rather than onDestroyView, so a recreated view reuses the open
        // handles through the checks in onCreateView.
        if(posDB.isOpen()){  posDB.close();}
        if(tranDB.isOpen()){ tranDB.close(); }

    }

}
