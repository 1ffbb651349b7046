/*
 * Lists the return documents stored in the local transaction database for one chosen day, with the
 * total of posted returns for that day shown above the list. The current date is taken when the
 * view is created, and the date picker can change it later. Each change of date, search submit,
 * search close or resume calls display_transaction, which runs the queries again and builds a new
 * list adapter. Tapping a row opens the detail screen for that row's document number. Both
 * databases are opened when the view is built and closed when it is destroyed.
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

public class f_transaction_return extends Fragment {
    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    TextView textview_total_amount_top;
    TextView textview_selected_date;
    CalendarView cal;
    Calendar selectedDate;
    /**
     * The picked date is kept as separate fields. Month is zero-based, as Calendar and
     * DatePickerDialog use it. These fields also seed the date picker, so it reopens on the last
     * chosen day.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;
    ListView transactionList;
    /**
     * The date as "yyyy-MM-dd", the form the queries compare rth_date against.
     */
    String report_selected_date;
    /**
     * Stays null until a search is submitted. While it is null, resume and date changes take the
     * unfiltered query branch.
     */
    String entered_search_word;

    public static Fragment newInstance(Context context) {
        f_transaction_return f = new f_transaction_return();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState      ) {
        View view = inflater.inflate(R.layout.f_transaction_return, null);
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);
        textview_selected_date = (TextView) view.findViewById(R.id.txt_selected_date);
        transactionList = (ListView) view.findViewById(R.id.transactionList);
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        // The month is shifted to one-based and padded. For example, mon 2 and dy 5 give the
        // suffix "-03-05".
        report_selected_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        // An empty search word here takes the bound LIKE branch with the pattern "%%". That
        // matches rows whose rth_id or rth_total_amount is not null.
        display_transaction(report_selected_date, "");
        textview_selected_date.setText(report_selected_date);
        //*********** when item in the transactionList is clicked
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The document number is read back from the row's own text view, not from the
                // adapter data.
                TextView txt=(TextView)view.findViewById(R.id.list_inv_no);
                String rth_doc_no_selected = txt.getText().toString();
                //**************Start Transaction detail window with passing the rth_doc_no
                Intent act_open_entry = new Intent(view.getContext(), transaction_detail_return.class);
                act_open_entry.putExtra("rth_doc_no", rth_doc_no_selected.toString());
                startActivity(act_open_entry);
            }
        };
        transactionList.setOnItemClickListener(itemClickListener);
        //*********** searchTransaction listener
        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);
        // Closing the search reloads the day with an empty word, so the LIKE branch is used with
        // no real filter.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                display_transaction(report_selected_date, "");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                entered_search_word = search_word;
                display_transaction(report_selected_date, entered_search_word);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        //********************* Listening to swipeRefresh Layout
        TransactionSwipeRefreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only hides the spinner. No data is reloaded on a swipe.
                TransactionSwipeRefreshLayout.setRefreshing (false);
            }
        });
        //********************** When Button Calendar  is clicked
        ImageButton  btn_choose_date = (ImageButton)view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens on the current yr, mon and dy, and reports the pick through
                // dateListener.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });
        return view;
    }
    /**
     * Stores the picked day, rebuilds the date string and reloads the list. Any submitted search
     * word is kept.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
            display_transaction(report_selected_date, entered_search_word);
        }
    };
    /**
     * The first query fills the total and date labels. The second builds the row maps, which are
     * bound to row_transaction by the key and view-id arrays given in the same order.
     */
    public void display_transaction(String selected_date, String search_word) {
        // Only POSTED returns count toward the total. The list below shows every status for the
        // date.
        Cursor cursor = tranDB.rawQuery("Select  sum(rth_total_amount_rounded) as total_rounded   from t_return_header  where rth_status  = 'POSTED'  and rth_date = '" + selected_date + "'; ", null);
        if (cursor != null && cursor.moveToFirst()) {
            // When no rows match, SQL sum gives NULL. getFloat then reads it as 0, so "0.00" is
            // shown.
            textview_total_amount_top.setText(String.valueOf(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounded")))));
            textview_selected_date.setText(selected_date);
        }
        if (cursor != null) cursor.close();
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        Cursor c;
        // A null word uses plain date equality. Any non-null word, even an empty one, uses the
        // LIKE filter.
        if (search_word != null) {
            // search word is bound as an argument so quotes in it cannot break the query
            c = tranDB.rawQuery("SELECT *  FROM t_return_header  where rth_date= ?   and (  rth_id like ? or rth_total_amount like ?    )   ", new String[]{selected_date, "%" + search_word + "%", "%" + search_word + "%"});
        } else {
            c = tranDB.rawQuery("SELECT * FROM t_return_header  where rth_date= '" + selected_date +  "'  ", null);
        }
        // The getCount check stops moveToFirst and the do-while from running on an empty result.
        // With no rows, an empty adapter is set and the list clears.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();
                    map.put("invoice_no", c.getString(c.getColumnIndex("rth_doc_no")));
                    map.put("customer_name", c.getString(c.getColumnIndex("rth_customer_name")));
                    map.put("invoice_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("rth_status")));
                    // The amount is formatted to two places. For example, 12.5 becomes "12.50".
                    map.put("invoice_amount", String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("rth_total_amount")))));
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        if (c != null) c.close();
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_transaction, new String[]{"invoice_no", "invoice_date", "invoice_amount", "customer_name", "status"}, new int[]{R.id.list_inv_no, R.id.list_inv_date, R.id.list_inv_amount, R.id.list_inv_cus_name, R.id.list_inv_status});
        transactionList.setAdapter(productListAdapter);
    }
    @Override
    public void onResume(){
        // Reloading before super.onResume means returns changed on the detail screen appear on
        // return to this one.
        display_transaction(report_selected_date, entered_search_word);
        super.onResume();
    }
    @Override
    public void onDestroyView() {
        // The handles are opened in onCreateView and closed here. Any display_transaction call
        // after this point would use a closed database.
        if (tranDB != null) tranDB.close();
        if (posDB != null) posDB.close();
        super.onDestroyView();
    }
    /**
     * The value is rounded by formatting it with "#.##" and parsing the text back. For example,
     * 3.14159 becomes "3.14" and then 3.14, and 1.5 stays 1.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
}
