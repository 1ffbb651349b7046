/*
 * Lists one day's collection records from the local transaction database, searchable, with the
 * day's posted total above. onCreateView opens the databases, starts on today and wires the
 * search, the date picker and row taps. Each of these ends in display_transaction, which reruns
 * the total and list queries for report_selected_date and swaps in a new adapter. The chosen date
 * and the last submitted search live in fields, so any refresh reuses both. A tapped row opens the
 * collection detail screen keyed by its document number.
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

public class f_transaction_collection extends Fragment {

    //variables
    Calendar selectedDate;
    /**
     * Zero-padded year-month-day text, matched exactly against coh_date.
     */
    String report_selected_date;
    /**
     * Null until a search is submitted and again after it is closed; null means no filter.
     */
    String entered_search_word;
    /**
     * mon is Calendar's 0-based month; yr, mon and dy are what the date picker opens on.
     */
    private int yr, mon, dy, hr, min, sec;

    //controls
    TextView textview_total_amount_top, textview_selected_date;
    ListView transactionList;
    CalendarView cal;

    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    /**
     * Opened in onCreateView and closed in onDestroyView; queries here use tranDB alone.
     */
    SQLiteDatabase posDB, tranDB;


    public f_transaction_collection() {

    }

    public static Fragment newInstance(Context context) {
        f_transaction_collection f = new f_transaction_collection();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_transaction_collection, null);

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

        // With mon 11 (December) and dy 9, this yields month "12" and day "09".
        report_selected_date = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
        // The empty word runs the LIKE query with "%%", not the date-only one; onResume follows
        // and lists by date alone, since no search is stored yet.
        display_transaction(report_selected_date, "");
        textview_selected_date.setText(report_selected_date);

        //Display transaction detail
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The key is the document number bound into this row's list_doc_no view, not the
                // row position.
                TextView txt = (TextView)view.findViewById(R.id.list_doc_no);
                String coh_doc_no_selected = txt.getText().toString();
                Intent act_open_entry = new Intent(view.getContext(), transaction_detail_collection.class);
                act_open_entry.putExtra("coh_doc_no", coh_doc_no_selected.toString());
                startActivity(act_open_entry);
            }
        };

        transactionList.setOnItemClickListener(itemClickListener);

        SearchView searchView = (SearchView) view.findViewById(R.id.transactionSearch);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // entered_search_word is cleared, so a later date change or resume lists every
                // collection of the date.
                entered_search_word = null;
                // "" goes through the LIKE branch with "%%", keeping rows whose id or amount is
                // not NULL.
                display_transaction(report_selected_date, "");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Kept so that date changes and resumes filter by the same word.
                entered_search_word = search_word;
                display_transaction(report_selected_date, entered_search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        //For pull down refresh
        TransactionSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.transaction_swipe_refresh_layout);
        TransactionSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only hides the spinner; no query is rerun.
                TransactionSwipeRefreshLayout.setRefreshing(false);
            }
        });

        //Date selection
        ImageButton btn_choose_date = (ImageButton) view.findViewById(R.id.btn_choose_date);
        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the last chosen date.
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy).show();
            }
        });

        return view;
    }

    /**
     * A field initializer, so the listener exists before the button wired in onCreateView can use
     * it.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
            // Any submitted search stays in force for the new date.
            display_transaction(report_selected_date, entered_search_word);

        }
    };

    /**
     * Needs tranDB open and the views bound, so it only works between onCreateView and
     * onDestroyView; the total label is set only when the sum query returns a row.
     */
    public void display_transaction(String selected_date, String search_word) {

        // Sums the rounded totals of POSTED collections only; the listed amounts are unrounded and
        // include every status.
        String sql_total_rounded = "Select  sum(coh_total_amount_rounded) as total_rounded   from t_collection_header  where coh_status  = 'POSTED'  and coh_date = '" + selected_date + "'; ";
        Cursor cursor = tranDB.rawQuery(sql_total_rounded, null);

        // An aggregate query without GROUP BY returns exactly one row, so an empty day still
        // reaches this branch.
        if (cursor != null && cursor.moveToFirst()) {
            final TextView text_view = textview_total_amount_top;
            text_view.setText(String.valueOf(String.format("%." + 2 + "f", cursor.getFloat(cursor.getColumnIndex("total_rounded")))));
            textview_selected_date.setText(selected_date);
        }
        if (cursor != null) {
            cursor.close();
        }

        //Display collections of the selected date
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        Cursor c;
        HashMap<String, String> transaction = new HashMap<String, String>();

        // Search is null before the first submit and after the search is closed. Then every
        // collection of the date is listed.
        if (search_word == null) {
            String debtorsql = "SELECT * FROM t_collection_header  where coh_date= '" + selected_date + "'  ";
            c = tranDB.rawQuery(debtorsql, null);
        } else {
            // Filters on coh_id, which the rows do not show, or on the amount; e.g. "50" matches
            // an amount of 150.
            String debtorsql = "SELECT *  FROM t_collection_header  where coh_date= ?   and (  coh_id like ? or coh_total_amount like ? " +
                    "  )   ";
            // Wraps the word for a substring match; the values are bound rather than joined into
            // the SQL.
            String like_word = "%" + search_word + "%";
            c = tranDB.rawQuery(debtorsql, new String[]{selected_date, like_word, like_word});

        }

        // With no rows, mylist stays empty and the new adapter shows an empty list.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("document_no", c.getString(c.getColumnIndex("coh_doc_no")));
                    map.put("customer_name", c.getString(c.getColumnIndex("coh_customer_name")));
                    map.put("document_date", c.getString(c.getColumnIndex("created_date")));
                    map.put("status", c.getString(c.getColumnIndex("coh_status")));
                    // Two decimals, so 120 shows as "120.00".
                    map.put("document_amount", String.valueOf(String.format("%." + 2 + "f", c.getFloat(c.getColumnIndex("coh_total_amount")))));
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }

        // Keys and view ids pair up by index, five of each.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_collection_transaction,
                new String[]{"document_no", "document_date", "document_amount", "customer_name", "status"},
                new int[]{R.id.list_doc_no, R.id.list_doc_date, R.id.list_doc_amount, R.id.list_doc_cus_name, R.id.list_doc_status});

        transactionList.setAdapter(productListAdapter);

    }

    @Override
    public void onDestroyView() {
        // Undoes the opens from onCreateView, which reopens both if the view is rebuilt.
        if (posDB != null) {
            posDB.close();
        }
        if (tranDB != null) {
            tranDB.close();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        // Reruns with the stored date and search, picking up rows changed while the fragment was
        // hidden.
        display_transaction(report_selected_date, entered_search_word);
        super.onResume();
    }

    /**
     * Formats to at most two decimals and parses back, e.g. 9.876 gives "9.88" and then 9.88.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

}
