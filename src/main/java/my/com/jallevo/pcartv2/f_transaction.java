/*
 * Shows one day's invoices from the local transaction database as a searchable list, with the
 * day's posted total above it. onCreateView opens the databases, starts on today's date and wires
 * the search box, the date picker and row taps. Each of these ends in display_transaction, which
 * reruns both queries for report_selected_date and replaces the list adapter. report_selected_date
 * and entered_search_word are the shared state, so a date change, a resume or a new search always
 * reuses the other value. Tapping a row opens the detail screen with that row's invoice id.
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

public class f_transaction extends Fragment {

    //variables
    Calendar selectedDate;
    /**
     * Date as a zero-padded year-month-day string; it is compared as text against ivh_date, so its
     * format must match the stored one exactly.
     */
    String report_selected_date;
    /**
     * Last submitted search, or null when there is none; null makes display_transaction list by
     * date alone.
     */
    String entered_search_word;
    /**
     * yr, mon and dy seed the date picker; mon follows Calendar and counts months from 0.
     */
    private int yr, mon, dy, hr, min, sec;

    //controls
    TextView textview_total_amount_top, textview_selected_date;
    ListView transactionList;
    CalendarView cal;

    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    /**
     * Both databases stay open for the life of the view and are closed in onDestroyView; only
     * tranDB is queried here.
     */
    SQLiteDatabase posDB, tranDB;

    public f_transaction() {

    }

    public static Fragment newInstance(Context context) {
        f_transaction f = new f_transaction();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_transaction, null);

        posDB = getActivity().openOrCreateDatabase("pcart_db", getActivity().MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db",  getActivity().MODE_PRIVATE, null);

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

        // Calendar months start at 0, so month index 2 becomes "03" and day 5 becomes "05".
        report_selected_date = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
        // Passes "" rather than null, so this first load takes the LIKE branch with the pattern
        // "%%", which keeps rows whose id or amount is not NULL; onResume, which runs after
        // onCreateView, then reloads with the null search and lists by date alone.
        display_transaction(report_selected_date, "");
        textview_selected_date.setText(report_selected_date);

        //Display transaction detail
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is read back from the tapped row's own view, where the adapter bound the
                // invoice_id value.
                TextView txt = (TextView)view.findViewById(R.id.list_inv_id);
                String ivh_doc_id_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), transaction_detail.class);
                act_open_entry.putExtra("ivh_id", ivh_doc_id_selected.toString());
                startActivity(act_open_entry);
            }
        };

        transactionList.setOnItemClickListener(itemClickListener);

        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // The submitted word is cleared as well, so a later date change or resume shows
                // the list without a search.
                entered_search_word = null;
                // The empty word takes the LIKE branch with "%%" rather than the date-only query.
                display_transaction(report_selected_date, "");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Stored so that a later date change or onResume applies the same filter.
                entered_search_word = search_word;
                display_transaction(report_selected_date, entered_search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing is filtered while typing; only a submit reruns the query.
                return false;
            }
        });

        //For pull down refresh
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the indicator at once; a pull does not reload the list.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }
        });

        //Date selection
        ImageButton btn_choose_date = (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the date already shown, since yr, mon and dy follow each picked date.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });

        return view;
    }

    /**
     * Created with the fragment, before onCreateView, so the date button can hand it to the
     * dialog.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            // The header label is updated by display_transaction when it reads the total row, not
            // here.
            report_selected_date = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
            display_transaction(report_selected_date, entered_search_word);

        }
    };

    /**
     * Runs two queries against tranDB: a posted-only total for the date, then the rows to list. It
     * must be called after onCreateView has bound the views and opened tranDB.
     */
    public void display_transaction(String selected_date, String search_word) {

        // Only POSTED invoices count toward the total, while the list below shows every status;
        // the rounded column is summed, not the amount shown per row.
        String sql_total_rounded = "Select  sum(ivh_total_amount_rounded) as total_rounded   from t_invoice_header  where ivh_status  = 'POSTED'  and ivh_date = '" + selected_date + "'; ";
        Cursor cursor = tranDB.rawQuery(sql_total_rounded, null);

        // sum() without GROUP BY always yields one row, so this branch runs even when the date has
        // no invoices.
        if (cursor != null && cursor.moveToFirst()) {
            final TextView text_view = textview_total_amount_top;
            text_view.setText(String.valueOf(String.format("%." + 2 + "f", cursor.getFloat(cursor.getColumnIndex("total_rounded")))));
            textview_selected_date.setText(selected_date);
        }
        if (cursor != null) {
            cursor.close();
        }

        //Display transactions of the selected date
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        Cursor c;
        HashMap<String, String> transaction = new HashMap<String, String>();

        // Search is null before the first submit and after the search is closed. Then the date
        // alone filters the list.
        if (search_word == null) {
            String debtorsql = "SELECT * FROM t_invoice_header  where ivh_date= '" + selected_date + "'  ";
            c = tranDB.rawQuery(debtorsql, null);
        } else {
            // Matches the word anywhere in the id or the total amount, e.g. "12" finds an id of
            // 4123 or an amount of 12.5.
            String debtorsql = "SELECT *  FROM t_invoice_header  where ivh_date= ?   and (  ivh_id like ? or ivh_total_amount like ? " +
                    "  )   ";
            // The date and the pattern are passed as bind arguments rather than joined into the
            // SQL text.
            String like_word = "%" + search_word + "%";
            c = tranDB.rawQuery(debtorsql, new String[]{selected_date, like_word, like_word});

        }

        // An empty result leaves mylist empty, and the adapter set below then shows an empty list.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("invoice_id", c.getString(c.getColumnIndex("ivh_id")));
                    map.put("invoice_no", c.getString(c.getColumnIndex("ivh_doc_no")));
                    map.put("invoice_type", c.getString(c.getColumnIndex("ivh_doc_title")));
                    map.put("customer_name", c.getString(c.getColumnIndex("ivh_customer_name")));
                    map.put("invoice_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("ivh_status")));
                    // Two decimals, e.g. 7.5 becomes "7.50".
                    map.put("invoice_amount", String.valueOf(String.format("%." + 2 + "f", c.getFloat(c.getColumnIndex("ivh_total_amount")))));
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }

        // The key and id arrays pair up by position: each map key fills the view id in the same
        // slot of the row layout.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_transaction,
                new String[]{"invoice_no", "invoice_id", "invoice_type", "invoice_date", "invoice_amount", "customer_name", "status"},
                new int[]{R.id.list_inv_no, R.id.list_inv_id, R.id.list_inv_type,R.id.list_inv_date,  R.id.list_inv_amount, R.id.list_inv_cus_name, R.id.list_inv_status});

        transactionList.setAdapter(productListAdapter);

    }

    @Override
    public void onResume() {

        // Reapplies the stored date and search, so rows changed while the fragment was away are
        // reloaded.
        display_transaction(report_selected_date, entered_search_word);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Closing here pairs with the opening in onCreateView, which runs again if the view is
        // recreated.
        if (posDB != null) {
            posDB.close();
        }
        if (tranDB != null) {
            tranDB.close();
        }
        super.onDestroyView();
    }

    /**
     * Rounds to at most two decimals by formatting and parsing back, e.g. 3.14159 becomes "3.14"
     * and then 3.14; trailing zeros are dropped, so 2.50 gives 2.5.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

}
