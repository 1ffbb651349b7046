/*
 * Shows two sales tables for a chosen date range: per-product totals and per-addon totals, both
 * taken from posted invoices in the transaction database. When the view is created, it reads the
 * device type and email address from the settings table, sets the range to the first of the
 * current month through today, and builds both tables. Picking a new start or end date rebuilds
 * both tables. Each build also fills an HTML row string, which the email task wraps into tables
 * and sends as query parameters to a mail endpoint; the task then shows the XML reply's message in
 * a toast. Printing goes through one of two printer helpers chosen by device type; for the
 * standard type, a connection is opened at view creation and closed in onDestroy.
 */
package my.com.jallevo.pcartv2;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fragment whose fields are shared by the table builders, the date listeners, the print and email
 * handlers and the email task. The selected range and the HTML row strings are the state passed
 * between them.
 */
public class f_report_product extends Fragment {
    /**
     * The context argument is not used; each call returns a new fragment with no arguments
     * attached.
     */
    public static Fragment newInstance(Context context) {
        f_report_product f = new f_report_product();
        return f;
    }

    /**
     * report_table holds the product rows and report_table2 the addon rows; each is emptied and
     * refilled on every rebuild.
     */
    TableLayout report_table,report_table2;
    TextView textview_total_amount_top;
    TextView textview_selected_date_start,textview_selected_date_end;
    CalendarView cal;
    Calendar selectedDate;

    /**
     * posDB is read for settings and tranDB for invoices. Both are opened in onCreateView and
     * closed in onDestroyView, so the table builders and the email task's setup must run between
     * those two calls.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    ListView transactionList;
    String entered_search_word;
    String device_type;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    /**
     * Range bounds in year-month-day form with two-digit month and day. They are compared as text
     * against ivh_date, and the zero padding makes text order match date order for values in this
     * form.
     */
    String report_selected_date_start;
    String report_selected_date_end;


    /**
     * Start-date picker state; mon is zero-based, as Calendar and DatePicker both use it.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * End-date picker state, kept apart from the start parts so each picker reopens at its own
     * last choice.
     */
    private int yr2;
    private int mon2;
    private int dy2;

    /**
     * HTML table rows written by display_report and display_addon_report and read later by
     * send_email.doInBackground, which adds the headers and table tags around them.
     */
    String email_data_product_sales = "";
    String email_data_addon_sales = "";

    // create an OnDateSetListener
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        // Stores the chosen parts so the start picker reopens on them. The month is shifted from
        // zero-based: year Y, monthOfYear 2, day 5 gives Y-03-05.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
           yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;
            report_selected_date_start=yr+"-"+String.format("%02d",mon+1)+"-"+String.format("%02d",dy);
            // Both tables are rebuilt with the end bound unchanged. If the start falls after the
            // end, the query matches nothing, so each table shows only its header and a totals row
            // of 0 and 0.00.
            display_report(report_selected_date_start,report_selected_date_end);
            display_addon_report(report_selected_date_start,report_selected_date_end);

        }
    };

    // create an OnDateSetListener
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Same handling as the start listener, applied to the end bound and its own picker
            // state.
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;
            report_selected_date_end=yr2+"-"+String.format("%02d",mon2+1)+"-"+String.format("%02d",dy2);
            display_report(report_selected_date_start,report_selected_date_end);
            display_addon_report(report_selected_date_start,report_selected_date_end);

        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.f_report_product, null);
        report_table=(TableLayout)view.findViewById(R.id.report_table);
        report_table2=(TableLayout)view.findViewById(R.id.report_table2);
        textview_selected_date_start=(TextView)view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end=(TextView)view.findViewById(R.id.txt_selected_date_end);
        // Both databases must be open before the settings query and the first table build below.
        posDB = getActivity().openOrCreateDatabase("pcart_db",Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db",Context.MODE_PRIVATE, null);


        // Only the first settings row is read; it supplies the device type that selects the print
        // path and the address the email button checks.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null) {
            if (c_setting.moveToFirst()) {
                device_type = c_setting.getString(c_setting.getColumnIndex("set_device_type"));
                email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
            }
        }
        c_setting.close();

        // The default range runs from day 1 of the current month to today. For example, on the
        // 17th of month index 5, the start becomes Y-06-01 and the end Y-06-17.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = 1;
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        yr2 = c.get(Calendar.YEAR);
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);


        report_selected_date_start=yr+"-"+String.format("%02d",mon+1)+"-"+String.format("%02d",dy);
        report_selected_date_end=yr2+"-"+String.format("%02d",mon2+1)+"-"+String.format("%02d",dy2);
        // The first build uses the default range; display_report also writes both range labels.
        display_report(report_selected_date_start,report_selected_date_end);
        display_addon_report(report_selected_date_start,report_selected_date_end);


        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The picker opens on the stored start parts, which dateListener updates on each
                // pick.
                new DatePickerDialog(getActivity(), R.style.datepicker,dateListener, yr, mon ,dy).show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                new DatePickerDialog(getActivity(), R.style.datepicker,dateListener2, yr2, mon2 ,dy2).show();
            }
        });

        ImageButton btn_print = (ImageButton) view.findViewById(R.id.btn_print);
        btn_print.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Printing runs off the UI thread on AsyncTask's shared serial executor and reads
                // the range fields at run time. The standard type uses the helper created and
                // opened below. The other two types create a helper for each print and close it in
                // the finally block even if print throws.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (device_type.equals("STANDARD")){
                            MyPrintReport.print(report_selected_date_start,report_selected_date_end);
                        }
                        if (device_type.equals("DORVINIX") || device_type.equals("SZICOD")) {
                            try {
                                MyPrintReport_AIO = new print_product_report_aio(getContext());
                                try {
                                    MyPrintReport_AIO.print(report_selected_date_start,report_selected_date_end);
                                } finally {
                                    MyPrintReport_AIO.close();
                                }
                            }catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

            }
        });

        // For the standard type, one helper is created per view and its connection is opened on
        // the same serial executor. Print tasks queued after this line therefore run only after
        // openBT has returned.
        if (device_type.equals("STANDARD")){
            MyPrintReport = new print_product_report(getContext());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyPrintReport.openBT();
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        ImageButton btn_email = (ImageButton) view.findViewById(R.id.btn_email);
        btn_email.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // An empty address means none is set in the settings, so the user is told where to
                // set it and nothing is sent.
                if (email_to.equals("")){
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
                else {
                    // This checks only that an active network exists, not that the mail endpoint
                    // can be reached.
                    boolean internet_connected = isNetworkConnected();
                    if (internet_connected == true) {
                        // The title takes the range in effect at click time and is stored in a
                        // field that doInBackground reads.
                        email_title = "PCart: Product Analysis Report ("+report_selected_date_start+" to "+report_selected_date_end+")";
                        send_email mySend_Email = new send_email();
                        // A new task is created on every click because an AsyncTask instance can
                        // be executed only once.
                        mySend_Email.execute();
                    }
                    else{
                        Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }

                }
            }
        });

        return view;
    }

    /**
     * Rebuilds the product table as a header row, one row per product name and a totals row. Each
     * product amount is its pre-tax line total minus its addon total, with a missing addon total
     * counted as 0. For example, a line of 10.00 with 3.00 of addons adds 7.00 here, and the 3.00
     * appears in the addon table instead. Only POSTED invoices with ivh_date inside the inclusive
     * range are counted, and rows are ordered by amount, largest first.
     */
    public void display_report(String selected_date_start,String selected_date_end){
        textview_selected_date_start.setText(selected_date_start);
        textview_selected_date_end.setText(selected_date_end);
        // rows are rebuilt for the new date range, so the email rows start over too
        email_data_product_sales = "";
        report_table.removeAllViews();
        report_table.setStretchAllColumns(true);
        report_table.setBackgroundColor(Color.rgb(189,195,199));
        // Cells sit on the grey table background with 1-pixel margins, so the gaps read as grid
        // lines. Inner columns leave a gap on the left and bottom; the last column uses row2,
        // which also leaves one on the right to close the edge.
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT
        );
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT
        );
        layout_param_row2.setMargins(1, 0, 1, 1);

        // The header row uses a lighter grey fill and bold text to set it apart from the white
        // data rows.
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218,223,225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Product");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);


        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218,223,225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);

        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218,223,225));
        cell3h.setLayoutParams(layout_param_row2);
        cell3h.setPadding(5, 5, 5, 5);
        cell3h.setGravity(Gravity.RIGHT);
        TextView text3h = new TextView(getActivity());
        text3h.setText("Amount");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);
        report_table.addView(rowh);

        // Running totals for the footer row; they stay at zero when the query matches nothing.
        Cursor c;
        Double sum_quantity=0.00;
        Double sum_amount=0.00;

        // Rows with the same product name are merged whatever product they belong to, since
        // grouping is by name only.
        c = tranDB.rawQuery("Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ivi_quantity) as total_quantity ,  ivi_product_name as product " +

                " from t_invoice_header , t_invoice_item " +
                " where ivh_id = ivi_header_id " +
                " and ivh_status  = 'POSTED' " +
                " and ivh_date >= '"+selected_date_start+"'" +
                " and ivh_date <= '"+selected_date_end+"'" +
                " group by ivi_product_name " +
                " order by total_before_gst desc " +
                " ; " ,null);
        // The count check makes sure moveToFirst lands on a real row before the do-while reads it,
        // because a do-while runs its body once before testing.
        if (c!= null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {

                do {
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);
                    TextView text1 = new TextView(getActivity());
                    // Names are wrapped at 20 characters so long names do not widen the first
                    // column. The email copy below keeps the unwrapped name.
                    text1.setText(wrapString((c.getString(c.getColumnIndex("product"))), "\n", 20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);


                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(getActivity());
                    // The quantity is shown exactly as SQLite returns the sum, while the totals
                    // row formats it with no decimals.
                    text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(getActivity());
                    // The amount is read as a float and shown with two decimals, so 12.5 is shown
                    // as 12.50.
                    text3.setText(String.valueOf(String.format("%.2f", (c.getFloat(c.getColumnIndex("total_before_gst"))))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);
                    report_table.addView(row);

                    // Each on-screen row gets a matching HTML row, with the product and quantity
                    // text inserted as they are.
                    email_data_product_sales+="<tr>";
                    email_data_product_sales+="<td>"+c.getString(c.getColumnIndex("product"))+"</td>";
                    email_data_product_sales+="<td>"+c.getString(c.getColumnIndex("total_quantity"))+"</td>";
                    email_data_product_sales+="<td>"+String.format("%.2f", (c.getFloat(c.getColumnIndex("total_before_gst"))))+"</td>";
                    email_data_product_sales+="</tr>";

                    // Both totals are read as doubles from the same row, so they add up to the
                    // same sums the query produced, row by row.
                    sum_quantity+=c.getDouble(c.getColumnIndex("total_quantity"));
                    sum_amount+=c.getDouble(c.getColumnIndex("total_before_gst"));

                } while (c.moveToNext());
            }
        }
        if (c != null) c.close();

        /* TOTAL */
        TableRow rowf = new TableRow(getActivity());
        // The totals row is always added, even when no product rows were found.
        rowf.setGravity(Gravity.LEFT);
        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.WHITE);
        cell1f.setLayoutParams(layout_param_row1);
        cell1f.setPadding(5, 5, 5, 5);
        TextView text1f = new TextView(getActivity());
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.WHITE);
        cell2f.setLayoutParams(layout_param_row1);
        cell2f.setPadding(5, 5, 5, 5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        // Quantity totals are formatted with no decimals, so 7.0 is shown as 7.
        text2f.setText(String.valueOf(String.format("%.0f",sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f",sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);
        report_table.addView(rowf);

        // The totals row goes into the email string too, so the sent table ends with the same
        // figures as the screen.
        email_data_product_sales+="<tr>";
        email_data_product_sales+="<td>Total</td>";
        email_data_product_sales+="<td>"+String.format("%.0f",sum_quantity)+"</td>";
        email_data_product_sales+="<td>"+String.format("%.2f",sum_amount)+"</td>";
        email_data_product_sales+="</tr>";


    }

    /**
     * Builds the addon table the same way as the product table. Here each amount is the plain sum
     * of ivd_total_amount per addon name, with nothing subtracted, and it uses the same POSTED
     * status and inclusive date filter.
     */
    public void display_addon_report(String selected_date_start,String selected_date_end){

        // rows are rebuilt for the new date range, so the email rows start over too
        email_data_addon_sales = "";
        report_table2.removeAllViews();
        report_table2.setStretchAllColumns(true);
        report_table2.setBackgroundColor(Color.rgb(189,195,199));
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT
        );
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT
        );
        layout_param_row2.setMargins(1, 0, 1, 1);

        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218,223,225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Addon");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);


        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218,223,225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);

        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218,223,225));
        cell3h.setLayoutParams(layout_param_row2);
        cell3h.setPadding(5, 5, 5, 5);
        cell3h.setGravity(Gravity.RIGHT);
        TextView text3h = new TextView(getActivity());
        text3h.setText("Amount");
        text3h.setTypeface(null, Typeface.BOLD);
        text3h.setGravity(Gravity.RIGHT);
        cell3h.addView(text3h);

        rowh.addView(cell1h);
        rowh.addView(cell2h);
        rowh.addView(cell3h);
        report_table2.addView(rowh);

        Cursor c;
        Double sum_quantity=0.00;
        Double sum_amount=0.00;

        // The amount alias reuses the product query's column name so the row-building code below
        // reads both results the same way.
        c = tranDB.rawQuery("Select sum(ivd_total_amount) as total_before_gst,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as product " +

                " from t_invoice_header , t_invoice_item_addon " +
                " where ivh_id = ivd_header_id " +
                " and ivh_status  = 'POSTED' " +
                " and ivh_date >= '"+selected_date_start+"'" +
                " and ivh_date <= '"+selected_date_end+"'" +
                " group by ivd_addon_name " +
                " order by total_before_gst desc " +
                " ; " ,null);
        // Same empty-cursor guard as in display_report, needed for the do-while below.
        if (c!= null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {

                do {
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);
                    TextView text1 = new TextView(getActivity());
                    // Addon names are wrapped at the same 20-character limit as product names.
                    text1.setText(wrapString((c.getString(c.getColumnIndex("product"))), "\n", 20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);


                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(getActivity());
                    text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(getActivity());
                    text3.setText(String.valueOf(String.format("%.2f", (c.getFloat(c.getColumnIndex("total_before_gst"))))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);
                    report_table2.addView(row);

                    email_data_addon_sales+="<tr>";
                    email_data_addon_sales+="<td>"+c.getString(c.getColumnIndex("product"))+"</td>";
                    email_data_addon_sales+="<td>"+c.getString(c.getColumnIndex("total_quantity"))+"</td>";
                    email_data_addon_sales+="<td>"+String.format("%.2f", (c.getFloat(c.getColumnIndex("total_before_gst"))))+"</td>";
                    email_data_addon_sales+="</tr>";

                    // The footer sums are accumulated the same way as in the product table.
                    sum_quantity+=c.getDouble(c.getColumnIndex("total_quantity"));
                    sum_amount+=c.getDouble(c.getColumnIndex("total_before_gst"));

                } while (c.moveToNext());
            }
        }
        if (c != null) c.close();

        /* TOTAL */
        TableRow rowf = new TableRow(getActivity());
        // The addon totals row is also always added, showing 0 and 0.00 when the range has no
        // addon sales.
        rowf.setGravity(Gravity.LEFT);
        LinearLayout cell1f = new LinearLayout(getActivity());
        cell1f.setBackgroundColor(Color.WHITE);
        cell1f.setLayoutParams(layout_param_row1);
        cell1f.setPadding(5, 5, 5, 5);
        TextView text1f = new TextView(getActivity());
        text1f.setText("Total");
        text1f.setGravity(Gravity.LEFT);
        text1f.setTypeface(null, Typeface.BOLD);
        cell1f.addView(text1f);

        LinearLayout cell2f = new LinearLayout(getActivity());
        cell2f.setBackgroundColor(Color.WHITE);
        cell2f.setLayoutParams(layout_param_row1);
        cell2f.setPadding(5, 5, 5, 5);
        cell2f.setGravity(Gravity.RIGHT);
        TextView text2f = new TextView(getActivity());
        text2f.setText(String.valueOf(String.format("%.0f",sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f",sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);
        report_table2.addView(rowf);

        // The addon totals row ends the second HTML table that the email task sends.
        email_data_addon_sales+="<tr>";
        email_data_addon_sales+="<td>Total</td>";
        email_data_addon_sales+="<td>"+String.format("%.0f",sum_quantity)+"</td>";
        email_data_addon_sales+="<td>"+String.format("%.2f",sum_amount)+"</td>";
        email_data_addon_sales+="</tr>";
    }



    /**
     * MyPrintReport is created only in onCreateView for the standard device type;
     * MyPrintReport_AIO is replaced on every print for the other two types.
     */
    print_product_report MyPrintReport;
    print_product_report_aio MyPrintReport_AIO;
    @Override public void onPause() {
        super.onPause();
    }
    /**
     * The databases close with the view. Any later table rebuild or email-task setup would use
     * closed handles, so both must run while the view exists.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        posDB.close();
        tranDB.close();
    }
    @Override public void onDestroy() {
        super.onDestroy();

        // Closes the standard-type connection opened in onCreateView; the other types close their
        // helper after each print.
        if (device_type.equals("STANDARD")){
            try {
                MyPrintReport.closeBT();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rounds by formatting with up to two decimals and parsing the text back. For example, 3.14159
     * becomes "3.14" and then 3.14, and 1.50 comes back as 1.5 because trailing zeros are dropped.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Greedy word wrap. A token starts a new line when the current line's length (result length
     * minus lastdelimPos) plus the token's length exceeds length. Splitting with limit -1 keeps
     * empty tokens, so runs of spaces survive. A token longer than the limit is never split.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        for (String token : s.split(" ", -1)) {
            // Trace with limit 20: "Chicken Rice Special Large" builds "Chicken Rice Special" (20
            // characters). "Large" then gives 20 + 5 = 25, which is over 20, so it goes after a
            // newline.
            if (result.length() - lastdelimPos + token.length() > length) {
                result += deliminator + token;
                // lastdelimPos marks where the new line begins: the total length minus the token
                // length, which is just after the delimiter.
                lastdelimPos = result.length() - token.length();
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Returns the text of the first child of the first descendant element named sTag, or an empty
     * string when that element has no children. If no element by that name exists, item(0) is null
     * and the call throws; doInBackground catches that inside its loop over email elements.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null){
            return "";
        }
        else{
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }

    /**
     * State used by the send_email task. cloud_password holds the MD5 hex of cloud_password_raw,
     * and email_to comes from the settings read in onCreateView.
     */
    String URL_send_mail="";
    String cloud_username = "";
    String cloud_password = "";
    String cloud_password_raw = "";
    NodeList nodelist_upload;
    ProgressDialog pDialog;
    String email_data="";
    String email_title="";
    String email_to="";

    /**
     * The settings read and the dialog run on the UI thread before the request. The HTML body and
     * the request run in the background, and the result toast runs back on the UI thread.
     */
    public class send_email extends AsyncTask<String, Integer, Void> {
        String cloud_msg;
        String send_result= "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The endpoint is built from a string resource plus a fixed path.
            URL_send_mail=getString(R.string.system_sync_server_url)+"/sendmail/sendmail.php";
            Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));
                    cloud_password_raw = cursor.getString(cursor.getColumnIndex("set_cloud_password"));
                    // Only the hex hash of the stored password goes into the request.
                    cloud_password = md5(cloud_password_raw);
                }
                cursor.close();
            }
            // Cleared so a message from an earlier send is not shown again if this run gets no
            // reply message.
            cloud_msg="";

            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            // The dialog can be closed with Back, but nothing ties that to the task, which keeps
            // running and still shows its toast.
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // With a maximum of 1 and progress set to 1 in onPostExecute, the bar only ever shows
            // empty or full.
            pDialog.setMax(1);
            // Show Progress Bar Dialog
            pDialog.show();

        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        /**
         * The Url varargs are not read; the request URL comes from the fields set in onPreExecute
         * and the click handler.
         */
        @Override
        protected Void doInBackground(String... Url) {
            //* EMAIL *//
            email_data="";
            email_data+="<br>";
            email_data+="<table>";
            email_data+="<tr>";
            email_data+="<td><b>Product</b></td>";
            email_data+="<td><b>Quantity</b></td>";
            email_data+="<td><b>Amount</b></td>";
            email_data+="</tr>";
            // The row strings are read when this runs, so they reflect the last table rebuild
            // before the task reached this point.
            email_data+=email_data_product_sales;
            email_data+="</table>";

            email_data+="<br>";
            email_data+="<table>";
            email_data+="<tr>";
            email_data+="<td><b>Addon</b></td>";
            email_data+="<td><b>Quantity</b></td>";
            email_data+="<td><b>Amount</b></td>";
            email_data+="</tr>";
            email_data+=email_data_addon_sales;
            email_data+="</table>";

            // Every value is percent-encoded with Uri.encode, so the HTML tags, spaces and the
            // address pass through as query values. The URL grows with the number of report rows.
            String upload_link = URL_send_mail +
                    "?u="+ Uri.encode(String.valueOf(cloud_username))+
                    "&p="+ Uri.encode(String.valueOf(cloud_password))+
                    "&t="+ Uri.encode(String.valueOf(email_title))+
                    "&r="+ Uri.encode(String.valueOf(email_to))+
                    "&c="+ Uri.encode(String.valueOf(email_data))
                    ;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(upload_link);
                // the full link carries the credentials, so only the endpoint is logged
                Log.d("EmailReporting", "Connect: "+URL_send_mail);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                //connect
                urlConnection.connect();
                Log.d("EmailReporting", "Connected");
                //Stream used for reading the data from the internet
                InputStream inputStream = urlConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep DTDs and external entities out of the server reply
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The reply is expected to contain email elements, each with status and message
                // children.
                Document doc = db.parse(new InputSource(inputStream));
                inputStream.close();

                doc.getDocumentElement().normalize();
                nodelist_upload = doc.getElementsByTagName("email");

                Log.d("EmailReporting", "Getting Send Mail Result");
                // Every email element is visited, and the message from the last one read is what
                // the toast shows.
                for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                    try {
                        Node nNode = nodelist_upload.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element eElement = (Element) nNode;
                            String cloud_status = getNode("status", eElement);
                            // Whatever the status, the message text becomes the toast text.
                            if (cloud_status.equals("SUCCESS")){
                                cloud_msg = getNode("message", eElement);
                            }
                            else{
                                cloud_msg = getNode("message", eElement);


                            }
                            Log.d("EmailReporting", "Login Message: " + cloud_msg);
                        }
                    } catch (Exception e) {
                        Log.e("EmailReporting", "XML Parsing Exception ",e);
                        e.printStackTrace();
                    }
                }

            } catch (MalformedURLException e) {
                Log.d("EmailReporting", "URL Malformed ",e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.d("EmailReporting", "Protocal Exception ",e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("EmailReporting", "IO Exception ",e);
                e.printStackTrace();
                cloud_msg = "Unable to send email";
            } catch (ParserConfigurationException e) {
                Log.d("EmailReporting", "Configuration Exception ",e);
                e.printStackTrace();
            } catch (SAXException e) {
                Log.d("EmailReporting", "SAX Exception ",e);
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection whether parsing succeeded or
                // failed.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog if the task is cancelled, because onPostExecute does not run in
            // that case.
            pDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void args) {
            pDialog.setProgress(1);
            pDialog.dismiss();
            Toast toast = Toast.makeText(getActivity(), ""+cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or an empty string if MD5 is not available.
     */
    public final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF reads the byte as unsigned, so -1 becomes ff rather than a
                // sign-extended value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Single-digit results are padded, so a byte of 10 gives "0a" and every byte adds
                // exactly two characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }

                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns true when the system reports any active network, even one that does not yet carry
     * traffic.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }


}
