/*
 * Shows a sales summary for a date range picked with two date pickers, and can print or email it.
 * The figures come from posted invoices, returns and collections in the local transaction
 * database. onCreateView opens both databases and reads the device type and email address from the
 * settings table. It then sets the range to the first of the current month through today and calls
 * display_report and display_daily_sales_report. Those two methods fill the views and also cache
 * formatted strings in the email_data_* fields. The print button and each day row hand work to
 * printer helpers chosen by device_type, and send_email turns the cached strings into an HTML body
 * sent over HTTP.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fragment whose fields are shared state: the text views that display_report writes, the date
 * parts that the pickers change, and the email_data_* strings that send_email reads later.
 */
public class f_summary_month extends Fragment {
    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    TextView textview_total_amount_top;
    TextView textview_total_before_gst;
    TextView textview_total_gst;
    TextView textview_total_discount;
    TextView textview_total_before_rounding;
    TextView textview_total_rounding;
    TextView textview_total_rounded;
    TextView textview_payment_mode;
    TableLayout report_table;
    TextView textview_total_discount_return;
    TextView textview_total_before_gst_return;
    TextView textview_total_gst_return;
    TextView textview_total_before_rounding_return;
    TextView textview_total_rounding_return;
    TextView textview_total_rounded_return;
    TextView textview_payment_mode_return;
    TextView textview_total_discount_nett;
    TextView textview_total_before_gst_nett;
    TextView textview_total_gst_nett;
    TextView textview_total_before_rounding_nett;
    TextView textview_total_rounding_nett;
    TextView textview_total_rounded_nett;
    TextView textview_payment_mode_nett;
    TextView textview_money_collection;
    /**
     * Start-date parts in DatePicker form, so mon is zero-based: month index 2 becomes "03" when
     * the range string is built.
     */
    private int yr;
    private int mon;
    private int dy;
    /**
     * End-date parts, using the same zero-based month as the start parts.
     */
    private int yr2;
    private int mon2;
    private int dy2;
    private int hr;
    private int min;
    private int sec;
    /**
     * Range bounds as yyyy-MM-dd strings. The SQL compares them as text, and the zero padding
     * keeps text order the same as date order for values in this format.
     */
    String report_selected_date_start;
    String report_selected_date_end;
    /**
     * Factory that returns a new fragment with no arguments set.
     */
    public static Fragment newInstance(Context context) {
        f_summary_month f = new f_summary_month();

        return f;
    }
    /**
     * Read from t_setting in onCreateView. "STANDARD" selects the Bluetooth report classes, and
     * two other values select the _aio classes. Any other value prints nothing.
     */
    String device_type;
    /**
     * Created only when device_type is "STANDARD". Its connection is opened in onCreateView,
     * reused by the print button, closed by print_day_summary and closed again in onDestroy.
     */
    print_month_summary_report MyPrintReport;
    /**
     * A new one is created for each print click and closed right after printing.
     */
    print_month_summary_report_aio MyPrintReport_AIO;
    Calendar selectedDate;
    CalendarView cal;
    /**
     * posDB holds settings and tranDB holds transactions. Both are opened in onCreateView and
     * closed in onDestroyView.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Shown by send_email.onPreExecute and dismissed in onPostExecute or onCancelled.
     */
    ProgressDialog pDialog;
    /**
     * Holds the <email> elements of the mail server's XML reply.
     */
    NodeList nodelist_upload;
    String URL_send_mail = "";
    /**
     * Filled in send_email.onPreExecute. cloud_password is the md5 hex of cloud_password_raw, and
     * that hash is what goes into the request.
     */
    String cloud_username = "";
    String cloud_password = "";
    String cloud_password_raw = "";
    /**
     * The email_data_* strings are formatted when a range is displayed and read later by
     * send_email. An email therefore carries the figures of the last range shown, not figures
     * queried again.
     */
    String email_data_total_discount = "";
    String email_data_before_gst = "";
    String email_data_gst = "";
    String email_data_before_rounding = "";
    String email_data_rounding = "";
    String email_data_rounded = "";
    String email_data_payment_mode = "";
    /**
     * HTML <tr> rows, one per sales day plus a Total row, built by display_daily_sales_report.
     */
    String email_data_day_sale_list = "";
    String email_data_total_discount_return = "";
    String email_data_before_gst_return= "";
    String email_data_gst_return = "";
    String email_data_before_rounding_return = "";
    String email_data_rounding_return = "";
    String email_data_rounded_return = "";
    String email_data_payment_mode_return = "";
    /**
     * Nett figures are the invoice sums minus the return sums for the same range.
     */
    String email_data_total_discount_nett = "";
    String email_data_before_gst_nett = "";
    String email_data_gst_nett = "";
    String email_data_before_rounding_nett = "";
    String email_data_rounding_nett = "";
    String email_data_rounded_nett = "";
    String email_data_payment_mode_nett = "";
    /**
     * Collection lines in the form "(mode) amount", joined with <br>.
     */
    String email_data_collection = "";
    String email_title = "";
    /**
     * Taken from set_email. An empty string makes the email button show a toast instead of
     * sending.
     */
    String email_to = "";
    /**
     * The complete HTML body, rebuilt from scratch on every send.
     */
    String email_data = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both databases must be open before the settings read below and before the first
        // display_report call.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_summary_month, null);

        // Only the first settings row is read. With no row, device_type and email_to keep their
        // initial values.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null) {
            if (c_setting.moveToFirst()) {
                device_type = c_setting.getString(c_setting.getColumnIndex("set_device_type"));
                email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
            }
            c_setting.close();
        }

        // Views must be bound before display_report and display_daily_sales_report run, because
        // both write into them.
        report_table = (TableLayout) view.findViewById(R.id.report_table);
        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);
        textview_selected_date_start = (TextView) view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView) view.findViewById(R.id.txt_selected_date_end);
        textview_total_discount = (TextView) view.findViewById(R.id.total_discount);
        textview_total_before_gst = (TextView) view.findViewById(R.id.total_before_gst);
        textview_total_gst = (TextView) view.findViewById(R.id.total_gst);
        textview_total_before_rounding = (TextView) view.findViewById(R.id.total_before_rounding);
        textview_total_rounding = (TextView) view.findViewById(R.id.total_rounding);
        textview_total_rounded = (TextView) view.findViewById(R.id.total_rounded);
        textview_payment_mode = (TextView) view.findViewById(R.id.total_by_payment_mode);
        textview_total_discount_return = (TextView) view.findViewById(R.id.total_discount_return);
        textview_total_before_gst_return = (TextView) view.findViewById(R.id.total_before_gst_return);
        textview_total_gst_return = (TextView) view.findViewById(R.id.total_gst_return);
        textview_total_before_rounding_return = (TextView) view.findViewById(R.id.total_before_rounding_return);
        textview_total_rounding_return = (TextView) view.findViewById(R.id.total_rounding_return);
        textview_total_rounded_return = (TextView) view.findViewById(R.id.total_rounded_return);
        textview_payment_mode_return = (TextView) view.findViewById(R.id.total_by_payment_mode_return);
        textview_total_discount_nett = (TextView) view.findViewById(R.id.total_discount_nett);
        textview_total_before_gst_nett = (TextView) view.findViewById(R.id.total_before_gst_nett);
        textview_total_gst_nett = (TextView) view.findViewById(R.id.total_gst_nett);
        textview_total_before_rounding_nett = (TextView) view.findViewById(R.id.total_before_rounding_nett);
        textview_total_rounding_nett = (TextView) view.findViewById(R.id.total_rounding_nett);
        textview_total_rounded_nett = (TextView) view.findViewById(R.id.total_rounded_nett);
        textview_payment_mode_nett = (TextView) view.findViewById(R.id.total_by_payment_mode_nett);
        textview_money_collection = (TextView) view.findViewById(R.id.total_collection_by_payment_mode);

        // Default range is day 1 of the current month through today. For example, on day 17 of
        // month index 2 the range runs from yyyy-03-01 to yyyy-03-17.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = 1;
        yr2 = c.get(Calendar.YEAR);
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);

        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // %02d pads single digits, so mon 2 plus 1 gives "03" and dy 1 gives "01".
        report_selected_date_start = yr  + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2  + "-" + String.format("%02d", (mon2 + 1)) + "-" + String.format("%02d", dy2);

        // Running both reports now also fills the email cache, so an email can be sent without
        // first changing a date.
        display_report(report_selected_date_start, report_selected_date_end);
        display_daily_sales_report(report_selected_date_start, report_selected_date_end);

        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        // The start picker opens at the current start parts, and its result goes to dateListener.
        ImageButton btn_choose_date_start = (ImageButton)  view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener,yr, mon,dy ).show();
            }
        });

        // The end picker opens at the current end parts, and its result goes to dateListener2.
        ImageButton btn_choose_date_end = (ImageButton)  view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), R.style.datepicker, dateListener2,yr2, mon2,dy2).show();
            }
        });

        // Printing does device I/O, so it runs on AsyncTask's shared background executor instead
        // of the UI thread. The range strings are read when the click is handled.
        ImageButton btn_print = (ImageButton) view.findViewById(R.id.btn_print);
        btn_print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Uses the report object built and connected further down in onCreateView,
                        // so no new connection is opened here.
                        if (device_type.equals("STANDARD")) {
                            MyPrintReport.print(report_selected_date_start, report_selected_date_end);

                        }

                        if (device_type.equals("DORVINIX")|| device_type.equals("SZICOD")) {
                            try {

                                // A fresh helper for each print. The finally block closes it even
                                // if print throws, and an IOException from either step is logged.
                                MyPrintReport_AIO = new print_month_summary_report_aio(getContext());
                                try {
                                    MyPrintReport_AIO.print(report_selected_date_start, report_selected_date_end);
                                } finally {
                                    MyPrintReport_AIO.close();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        });

        // For "STANDARD", one month-report printer is created when the view is built, and its
        // Bluetooth link is opened off the UI thread. Later print clicks reuse that open link.
        if (device_type.equals("STANDARD")) {
            MyPrintReport = new print_month_summary_report(getContext());

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        MyPrintReport.openBT();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The email button checks for an address, then for a network, and only then starts
        // send_email.
        ImageButton btn_email = (ImageButton) view.findViewById(R.id.btn_email);
        btn_email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (email_to.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0, 10);
                    toast.show();
                }
                else {
                    // isNetworkConnected only checks that an active network exists; whether the
                    // server can be reached is learned from the request itself.
                    if (isNetworkConnected()) {
                        // The title includes the range as it stands at click time.
                        email_title = "PCart: Monthly Sales Summary (" + report_selected_date_start + " to " + report_selected_date_end + ")";
                        // A new task is made for each click, because an AsyncTask instance can be
                        // executed only once.
                        send_email mySend_Email = new send_email();
                        mySend_Email.execute();
                    } else {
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
     * Stores the picked start date, rebuilds the start string and reruns both reports against the
     * current end. There is no check that start precedes end; if it does not, no rows match the
     * range.
     */
    private DatePickerDialog.OnDateSetListener dateListener =
            new DatePickerDialog.OnDateSetListener() {



                public void onDateSet(
                        DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    yr = year;
                    mon = monthOfYear;
                    dy = dayOfMonth;


                    report_selected_date_start = yr  + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy);

                    display_report(report_selected_date_start, report_selected_date_end);
                    display_daily_sales_report(report_selected_date_start, report_selected_date_end);


                }
            };

    /**
     * Stores the picked end date and reruns both reports with the current start, the same way as
     * dateListener.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 =
            new DatePickerDialog.OnDateSetListener() {



                public void onDateSet(
                        DatePicker view,int year, int monthOfYear, int dayOfMonth) {

                    yr2 = year;
                    mon2 = monthOfYear;
                    dy2 = dayOfMonth;

                    report_selected_date_end = yr2  + "-" + String.format("%02d",(mon2 + 1)) + "-" + String.format("%02d",dy2);

                    display_report(report_selected_date_start, report_selected_date_end);
                    display_daily_sales_report(report_selected_date_start, report_selected_date_end);
                }
            };


    /**
     * Runs four queries over the inclusive range: invoice totals, invoice payments by code, return
     * totals and collections by mode. It shows each group, caches the matching email strings, and
     * computes nett figures as invoice sums minus return sums. The top total ends up showing the
     * nett rounded amount.
     */
    public void display_report(String selected_date_start, String selected_date_end) {
        // Nett accumulators start at zero, get the invoice sums added and then the return sums
        // subtracted. For example, sales of 100.00 rounded less returns of 15.50 rounded gives
        // 84.50.
        Float total_discount_nett = 0.00f;
        Float total_before_gst_nett = 0.00f;
        Float total_gst_nett = 0.00f;
        Float total_before_rounding_nett =  0.00f;
        Float total_rounding_nett = 0.00f;
        Float total_rounded_nett =0.00f;

        // One aggregate row over POSTED invoices whose date lies within the bounds, both ends
        // included. The bound strings are placed straight into the SQL text.
        Cursor cursor = tranDB.rawQuery("Select sum(ivh_discount_total) as total_discount, " +
                "  sum(ivh_total_before_gst) as total_before_gst ," +
                " sum(ivh_gst_amount) as total_gst,  " +
                " sum(ivh_total_amount) as total_amount, " +
                " sum(ivh_rounding_amount) as total_rounding, " +
                " sum(ivh_total_amount_rounded) as total_rounded " +
                " from t_invoice_header" +
                " where ivh_status  = 'POSTED' " +
                " and ivh_date >= '" + selected_date_start  + "' " +
                " and ivh_date <= '" + selected_date_end + "'; " ,null);



        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // This first shows the sales rounded total, and it is replaced by the nett figure
                // further down.
                textview_total_amount_top.setText(String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounded")))));
                textview_selected_date_start.setText(selected_date_start);
                textview_selected_date_end.setText(selected_date_end);
                textview_total_discount.setText(String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_discount")))));
                textview_total_before_gst.setText(String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_before_gst")))));
                textview_total_gst.setText(String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_gst")))));
                // The "before rounding" view shows the sum of ivh_total_amount, the amount before
                // rounding is applied.
                textview_total_before_rounding.setText(String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_amount")))));
                textview_total_rounding.setText(String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounding")))));
                textview_total_rounded.setText(String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounded")))));

                // The same figures are cached as strings for the email's Sales section.
                email_data_total_discount = String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_discount"))));
                email_data_before_gst =  String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_before_gst"))));
                email_data_gst =  String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_gst"))));
                email_data_before_rounding =  String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_amount"))));
                email_data_rounding =  String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounding"))));
                email_data_rounded =  String.valueOf(String.format ("%.2f", cursor.getFloat(cursor.getColumnIndex("total_rounded"))));


                // Adds the sales side of each nett figure. The return side is subtracted once the
                // return query has run.
                total_discount_nett = total_discount_nett + cursor.getFloat(cursor.getColumnIndex("total_discount")) + 0.00f;
                total_before_gst_nett =  total_before_gst_nett + cursor.getFloat(cursor.getColumnIndex("total_before_gst"));
                total_gst_nett = total_gst_nett + cursor.getFloat(cursor.getColumnIndex("total_gst"));
                total_before_rounding_nett =  total_before_rounding_nett + cursor.getFloat(cursor.getColumnIndex("total_amount"));
                total_rounding_nett = total_rounding_nett +  cursor.getFloat(cursor.getColumnIndex("total_rounding"));
                total_rounded_nett = total_rounded_nett + cursor.getFloat(cursor.getColumnIndex("total_rounded"));
            }
        }

        cursor.close();

        // Both texts are reset on every call, so changing the range replaces the payment lines
        // instead of appending to them.
        String payment_mode_text = "";
        email_data_payment_mode = "";


        // Joins each posted invoice to its payment rows and, for each payment code, sums amount
        // minus change. A payment of 50.00 with 7.30 change counts 42.70 for its code.
        Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code ,    sum(ivp_amount - ivp_change) as total  " +
                "  FROM t_invoice_header , t_invoice_payment " +
                "   where ivh_id = ivp_ivh_id   " +
                "  and ivh_status  = 'POSTED'   " +
                "  and ivh_date  >= '" + selected_date_start + "'   " +
                "  and ivh_date  <= '" + selected_date_end + "'   " +
                "  group by ivp_payment_code  ", null);

        if (c_payment_mode != null) {
            // getCount is checked before moveToFirst, so an empty result skips the do-while and
            // never reads a row.
            if (c_payment_mode.getCount() >0) {
                c_payment_mode.moveToFirst();
                if (c_payment_mode != null) {
                    do {
                        // Screen lines look like "(CODE) 42.70" and end in a newline. The email
                        // copy builds the same text but uses <br> instead.
                        payment_mode_text = payment_mode_text + "(" + c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") ";
                        payment_mode_text = payment_mode_text + String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));
                        payment_mode_text = payment_mode_text + "\n";

                        email_data_payment_mode = email_data_payment_mode + "(" + c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")) + ") ";
                        email_data_payment_mode= email_data_payment_mode +  String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));

                        email_data_payment_mode= email_data_payment_mode + "<br>";
                    } while (c_payment_mode.moveToNext());
                }
            }
        }

        c_payment_mode.close();
        textview_payment_mode.setText(payment_mode_text);


        // Return report

        Cursor cursor_nett = tranDB.rawQuery("Select sum(ifnull(rth_discount_total,0)) as total_discount, " +
                "  sum(rth_total_before_gst) as total_before_gst ," +
                " sum(rth_gst_amount) as total_gst,  " +
                " sum(rth_total_amount) as total_amount, " +
                " sum(rth_rounding_amount) as total_rounding, " +
                " sum(rth_total_amount_rounded) as total_rounded " +
                " from t_return_header" +
                " where rth_status  = 'POSTED' " +
                " and rth_date >= '" + selected_date_start  + "' " +
                " and rth_date <= '" + selected_date_end + "'; " ,null);
        // cursor_nett holds the return totals from t_return_header, restricted to POSTED returns
        // in the same range. Only the discount sum is wrapped in ifnull in the query.
        if (cursor_nett != null) {
            if (cursor_nett.getCount() >0) {
                cursor_nett.moveToFirst();
                if (cursor_nett != null) {

                    // Shows the return figures and caches them for the email's Return section.
                    textview_total_discount_return.setText(String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_discount")))));
                    textview_total_before_gst_return.setText(String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_before_gst")))));
                    textview_total_gst_return.setText(String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_gst")))));
                    textview_total_before_rounding_return.setText(String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_amount")))));
                    textview_total_rounding_return.setText(String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_rounding")))));
                    textview_total_rounded_return.setText(String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_rounded")))));

                    email_data_total_discount_return = String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_discount"))));
                    email_data_before_gst_return =  String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_before_gst"))));
                    email_data_gst_return =  String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_gst"))));
                    email_data_before_rounding_return =  String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_amount"))));
                    email_data_rounding_return =  String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_rounding"))));
                    email_data_rounded_return =  String.valueOf(String.format ("%.2f", cursor_nett.getFloat(cursor_nett.getColumnIndex("total_rounded"))));


                    // Subtracts each return sum from the matching invoice sum to give the nett
                    // value.
                    total_discount_nett = total_discount_nett - cursor_nett.getFloat(cursor_nett.getColumnIndex("total_discount")) + 0.00f;
                    total_before_gst_nett =  total_before_gst_nett - cursor_nett.getFloat(cursor_nett.getColumnIndex("total_before_gst"));
                    total_gst_nett = total_gst_nett - cursor_nett.getFloat(cursor_nett.getColumnIndex("total_gst"));
                    total_before_rounding_nett =  total_before_rounding_nett - cursor_nett.getFloat(cursor_nett.getColumnIndex("total_amount"));
                    total_rounding_nett = total_rounding_nett - cursor_nett.getFloat(cursor_nett.getColumnIndex("total_rounding"));
                    total_rounded_nett = total_rounded_nett -  cursor_nett.getFloat(cursor_nett.getColumnIndex("total_rounded"));

                }
            }
        }

        cursor_nett.close();
        // Nett results are shown and cached with two decimals, for example 84.50.
        textview_total_discount_nett.setText(String.valueOf(String.format ("%.2f", total_discount_nett)));
        textview_total_before_gst_nett.setText(String.valueOf(String.format ("%.2f", total_before_gst_nett)));
        textview_total_gst_nett.setText(String.valueOf(String.format ("%.2f", total_gst_nett)));
        textview_total_before_rounding_nett.setText(String.valueOf(String.format ("%.2f", total_before_rounding_nett)));
        textview_total_rounding_nett.setText(String.valueOf(String.format ("%.2f", total_rounding_nett)));
        textview_total_rounded_nett.setText(String.valueOf(String.format ("%.2f",total_rounded_nett)));

        email_data_total_discount_nett = String.valueOf(String.format ("%.2f", total_discount_nett));
        email_data_before_gst_nett =  String.valueOf(String.format ("%.2f", total_before_gst_nett));
        email_data_gst_nett = String.valueOf(String.format ("%.2f", total_gst_nett));
        email_data_before_rounding_nett = String.valueOf(String.format ("%.2f", total_before_rounding_nett));
        email_data_rounding_nett =  String.valueOf(String.format ("%.2f", total_rounding_nett));
        email_data_rounded_nett =  String.valueOf(String.format ("%.2f", total_rounded_nett));

        textview_payment_mode_nett.setText("");
        // Overwrites the sales rounded total set earlier, so the top total always shows sales less
        // returns.
        textview_total_amount_top.setText(String.valueOf(String.format ("%.2f",total_rounded_nett)));

        // Reset on each call, so the lines reflect only the current range.
        String collection_mode_text = "";
        email_data_collection = "";

        // Collections are summed from t_collection_header alone, grouped by payment mode,
        // restricted to POSTED rows in the range, with no link to invoices.
        Cursor c_collection = tranDB.rawQuery("SELECT   sum(coh_total_amount_rounded) as total_rounded ,    coh_payment_mode " +
                " from t_collection_header " +
                " where coh_status  = 'POSTED' " +
                " and coh_date >= '" + selected_date_start + "' " +
                " and coh_date <= '" + selected_date_end + "' " +
                " group by coh_payment_mode ; " ,null);

        if (c_collection != null) {
            if (c_collection.getCount() >0) {
                c_collection.moveToFirst();
                if (c_collection != null) {
                    do {
                        collection_mode_text = collection_mode_text + "(" + c_collection.getString(c_collection.getColumnIndex("coh_payment_mode")) + ") ";
                         collection_mode_text = collection_mode_text + String.format("%.2f", c_collection.getFloat(c_collection.getColumnIndex("total_rounded")));
                        collection_mode_text = collection_mode_text + "\n";

                        email_data_collection = email_data_collection + "(" + c_collection.getString(c_collection.getColumnIndex("coh_payment_mode")) + ") ";
                        email_data_collection = email_data_collection + String.format("%.2f", c_collection.getFloat(c_collection.getColumnIndex("total_rounded")));
                        email_data_collection = email_data_collection + "<br>";
                    } while (c_collection.moveToNext());
                }
            }
        }
        c_collection.close();

        textview_money_collection.setText(collection_mode_text);
    }

    /**
     * Rebuilds the per-day table: a header row, one row per date that has posted invoices, and a
     * Total row. It builds the matching HTML rows for the email at the same time. Tapping a day
     * row prints that day's summary.
     */
    public void display_daily_sales_report(String selected_date_start, String selected_date_end) {

        // Clearing the table first stops repeated calls from stacking old rows under the new ones.
        report_table.removeAllViews();
        report_table.setStretchAllColumns(true);
        // Cells get a 1-pixel margin. The grey table background shows through those gaps and draws
        // the grid lines.
        report_table.setBackgroundColor(Color.rgb(189, 195, 199));
        email_data_day_sale_list = "";

        // First and middle cells get left and bottom margins. The last column also gets a right
        // margin, which closes the grid on that side.
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins(1, 0, 1, 1);


        // The header row uses a darker fill and bold text; it is not clickable.
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Date");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Transaction");
        text2h.setTypeface(null, Typeface.BOLD);
        text2h.setGravity(Gravity.RIGHT);
        cell2h.addView(text2h);

        LinearLayout cell3h = new LinearLayout(getActivity());
        cell3h.setBackgroundColor(Color.rgb(218, 223, 225));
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


        // Running totals summed from the raw column values, separate from the two-decimal text
        // shown in each row.
        Double sum_quantity = 0.00;
        Double sum_amount = 0.00;

        // Groups by the stored date value, so there is one row per distinct ivh_date, ordered
        // ascending as text.
        Cursor c = tranDB.rawQuery("Select sum(ivh_total_amount_rounded) as total_amount, " +
                "  count(ivh_id) as total_transaction , " +
                " ivh_date as vdate  " +
                " from t_invoice_header " +
                "  where ivh_status  = 'POSTED' " +
                " and ivh_date >= '" + selected_date_start + "' " +
                " and ivh_date <= '" + selected_date_end + "' " +
                " group by vdate " +
                " order by vdate " +
                "  ; ", null);


        if (c != null) {
            if (c.getCount() >0) {
                c.moveToFirst();
                if (c != null) {
                    do {
                        TableRow row = new TableRow(getActivity());
                        row.setGravity(Gravity.LEFT);
                        // Captured as a final local so the row's listener prints this row's date
                        // and not the date of whichever row the cursor reaches last.
                        final String row_date = c.getString(c.getColumnIndex("vdate"));
                        row.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                print_day_summary(row_date);
                            }
                        });

                        LinearLayout cell1 = new LinearLayout(getActivity());
                        cell1.setBackgroundColor(Color.WHITE);
                        cell1.setLayoutParams(layout_param_row1);
                        cell1.setPadding(5, 5, 5, 5);
                        TextView text1 = new TextView(getActivity());
                        text1.setText(c.getString(c.getColumnIndex("vdate")));
                        text1.setGravity(Gravity.LEFT);
                        cell1.addView(text1);

                        LinearLayout cell2 = new LinearLayout(getActivity());
                        cell2.setBackgroundColor(Color.WHITE);
                        cell2.setLayoutParams(layout_param_row1);
                        cell2.setPadding(5, 5, 5, 5);
                        cell2.setGravity(Gravity.RIGHT);
                        TextView text2 = new TextView(getActivity());
                        // The transaction column shows the count as it comes from the database.
                        text2.setText( c.getString(c.getColumnIndex("total_transaction")));
                        text2.setGravity(Gravity.RIGHT);
                        cell2.addView(text2);

                        LinearLayout cell3 = new LinearLayout(getActivity());
                        cell3.setBackgroundColor(Color.WHITE);
                        cell3.setLayoutParams(layout_param_row2);
                        cell3.setPadding(5, 5, 5, 5);
                        cell3.setGravity(Gravity.RIGHT);
                        TextView text3 = new TextView(getActivity());
                        text3.setText(String.valueOf(String.format ("%.2f", c.getFloat(c.getColumnIndex("total_amount")))));
                        text3.setGravity(Gravity.RIGHT);
                        cell3.addView(text3);

                        // Each day becomes a three-cell HTML row holding the date, the count and
                        // the amount.
                        email_data_day_sale_list = email_data_day_sale_list + "<tr>";
                        email_data_day_sale_list = email_data_day_sale_list + "<td>" + c.getString(c.getColumnIndex("vdate")) + "</td>";
                        email_data_day_sale_list = email_data_day_sale_list + "<td>" + c.getString(c.getColumnIndex("total_transaction")) + "</td>";
                        email_data_day_sale_list = email_data_day_sale_list + "<td>" + String.format("%.2f", c.getFloat(c.getColumnIndex("total_amount"))) + "</td>";
                        email_data_day_sale_list = email_data_day_sale_list + "</tr>";

                        row.addView(cell1);
                        row.addView(cell2);
                        row.addView(cell3);

                        report_table.addView(row);

                        // Adds the day's count and amount to the totals. Days with 3 and 5
                        // invoices give 8, shown through %.0f as "8".
                        sum_quantity = sum_quantity + c.getDouble(c.getColumnIndex("total_transaction"));
                        sum_amount = sum_amount + c.getDouble(c.getColumnIndex("total_amount"));

                    } while (c.moveToNext());
                }
            }
        }

        // The Total row is added even when no day matched, and then shows 0 and 0.00.
        c.close();
        TableRow rowf = new TableRow(getActivity());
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
        text2f.setText(String.valueOf(String.format ("%.0f", sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format ("%.2f", sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        report_table.addView(rowf);


        // The email list ends with the same totals as the on-screen footer.
        email_data_day_sale_list = email_data_day_sale_list + "<tr>";
        email_data_day_sale_list = email_data_day_sale_list + "<td>Total</td>";
        email_data_day_sale_list = email_data_day_sale_list + "<td>" + String.format("%.0f", sum_quantity) + "</td>";
        email_data_day_sale_list = email_data_day_sale_list + "<td>" + String.format("%.2f", sum_amount) + "</td>";
        email_data_day_sale_list = email_data_day_sale_list + "</tr>";
    }

    // a click on a day row of the daily sales list prints that day's summary
    print_summary_report MyPrintSummary;
    /**
     * Prints one day's summary on a background thread, choosing the helper by device_type. An
     * IOException from any step is logged. If closing the month link throws, the day summary is
     * not printed.
     */
    public void print_day_summary(final String selected_date) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (device_type.equals("STANDARD")) {
                        // the printer takes one link at a time; the month report reconnects when it prints next
                        MyPrintReport.closeBT();
                        // A new summary printer is made for each tap. It opens its own link and
                        // closes it in finally, even when print fails.
                        MyPrintSummary = new print_summary_report(getContext());
                        try {
                            MyPrintSummary.openBT();
                            MyPrintSummary.print(selected_date);
                        } finally {
                            MyPrintSummary.closeBT();
                        }
                    }
                    if (device_type.equals("DORVINIX") || device_type.equals("SZICOD")) {
                        // Day summary helper for the other two device types. It is closed in
                        // finally after printing.
                        print_summary_report_aio MyPrintSummary_AIO = new print_summary_report_aio(getContext());
                        try {
                            MyPrintSummary_AIO.print(selected_date);
                        } finally {
                            MyPrintSummary_AIO.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Closes both databases along with the view. A later onCreateView opens them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        posDB.close();
        tranDB.close();
    }

    /**
     * Releases the month-report Bluetooth link that onCreateView opened for "STANDARD".
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (device_type.equals("STANDARD")) {
            try {
                MyPrintReport.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rounds by formatting with "#.##" and parsing the text back: 3.14159 becomes "3.14", which
     * becomes 3.14.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Finds the first sTag element under eElement and returns the value of its first child node.
     * It returns "" when that element has no children.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        if ( nlList.item(0) == null) {
            return "";
        }
        else {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }

    }

    /**
     * Returns the MD5 digest of s as lower-case hex, two characters per byte, giving 32
     * characters. It returns "" if the algorithm is not available.
     */
    public static final String md5(final String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on that encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255. Byte -1 gives "ff", and
                // byte 10 gives "a", which is padded to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true whenever the platform reports an active network, whatever its type.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Sends the report by email. onPreExecute runs on the UI thread, reads the server URL and
     * credentials and shows progress. doInBackground builds the HTML, sends it as query parameters
     * of a GET and reads the XML reply. onPostExecute shows the server's message in a toast.
     */
    public class send_email extends AsyncTask<String, Integer, Void> {
        String send_result = "";
        String cloud_msg;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The endpoint is the sync server base URL from string resources with the mail script
            // path added.
            URL_send_mail = getString(R.string.system_sync_server_url) + "/sendmail/sendmail.php";
            Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));
                    cloud_password_raw = cursor.getString(cursor.getColumnIndex("set_cloud_password"));
                    cloud_password = md5(cloud_password_raw);
                }
                cursor.close();
            }

            // Reset so each send shows only its own result. It stays "" if the reply holds no
            // email element or a non-IO error occurs.
            cloud_msg = "";
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // A one-step bar: max 1, and onPostExecute sets progress to 1 just before dismissing
            // it.
            pDialog.setMax(1);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected Void doInBackground(String... Url) {

            // The body is built from the email_data_* strings that display_report and
            // display_daily_sales_report cached for the last displayed range.
            email_data = "";

            email_data = email_data + "<br>";

            // The first table has four sections: Sales, Return, Nett and Money Collection. Each
            // starts with a bold title row and a Description/Amount header.
            email_data = email_data + "<table>";


            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Sales</b></td>";
            email_data = email_data + "<td><b></b></td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Description</b></td>";
            email_data = email_data + "<td><b>Amount</b></td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Discount</td>";
            email_data = email_data + "<td>" + email_data_total_discount+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Before GST</td>";
            email_data = email_data + "<td>" + email_data_before_gst+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>GST Amount</td>";
            email_data = email_data + "<td>" + email_data_gst+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Before Rounding</td>";
            email_data = email_data + "<td>" + email_data_before_rounding+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Amount Rounded</td>";
            email_data = email_data + "<td>" + email_data_rounded+ "</td>";
            email_data = email_data + "</tr>";


            // This cell holds the <br>-joined "(code) amount" lines, so each payment code shows on
            // its own line in the email.
            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Total by Payment Mode</td>";
            email_data = email_data + "<td>" + email_data_payment_mode  + "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Return</b></td>";
            email_data = email_data + "<td><b></b></td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Description</b></td>";
            email_data = email_data + "<td><b>Amount</b></td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Discount</td>";
            email_data = email_data + "<td>" + email_data_total_discount_return+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Before GST</td>";
            email_data = email_data + "<td>" + email_data_before_gst_return+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>GST Amount</td>";
            email_data = email_data + "<td>" + email_data_gst_return+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Before Rounding</td>";
            email_data = email_data + "<td>" + email_data_before_rounding_return+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Amount Rounded</td>";
            email_data = email_data + "<td>" + email_data_rounded_return+ "</td>";
            email_data = email_data + "</tr>";


            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Total by Payment Mode</td>";
            email_data = email_data + "<td>" + email_data_payment_mode_return  + "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Nett</b></td>";
            email_data = email_data + "<td><b></b></td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Description</b></td>";
            email_data = email_data + "<td><b>Amount</b></td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Discount</td>";
            email_data = email_data + "<td>" + email_data_total_discount_nett+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Before GST</td>";
            email_data = email_data + "<td>" + email_data_before_gst_nett+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>GST Amount</td>";
            email_data = email_data + "<td>" + email_data_gst_nett+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Before Rounding</td>";
            email_data = email_data + "<td>" + email_data_before_rounding_nett+ "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Amount Rounded</td>";
            email_data = email_data + "<td>" + email_data_rounded_nett+ "</td>";
            email_data = email_data + "</tr>";


            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Total by Payment Mode</td>";
            email_data = email_data + "<td>" + email_data_payment_mode_nett  + "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Money Collection</b></td>";
            email_data = email_data + "<td><b></b></td>";
            email_data = email_data + "</tr>";


            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>Description</b></td>";
            email_data = email_data + "<td><b>Amount</b></td>";
            email_data = email_data + "</tr>";


            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Total Money Collection by Payment Mode</td>";
            email_data = email_data + "<td>" + email_data_collection  + "</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + "</table>";

            email_data = email_data + "<br>";

            // The second table lists the per-day rows, including their Total row, under a
            // Date/Transaction/Amount header.
            email_data = email_data + "<table>";
            email_data = email_data + "<tr>";
            email_data = email_data + "<td>Date</td>";
            email_data = email_data + "<td>Transaction</td>";
            email_data = email_data + "<td>Amount</td>";
            email_data = email_data + "</tr>";

            email_data = email_data + email_data_day_sale_list;

            email_data = email_data + "</table>";



            // Username, hashed password, title, recipient and the whole HTML body go into the
            // query string. Each is passed through Uri.encode so spaces, & and markup characters
            // do not break the parameters. The URL grows with the number of days in the range.
            String upload_link = URL_send_mail + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password)) + "&t=" + Uri.encode(String.valueOf(email_title)) + "&r=" + Uri.encode(String.valueOf(email_to)) + "&c=" + Uri.encode(String.valueOf(email_data));

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(upload_link);
                // The full link carries the credentials, so only the endpoint is logged
                Log.d("EmailReporting", "Connect: " + URL_send_mail);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                Log.d("EmailReporting", "Connected");
                // getInputStream throws IOException on a failed connection or an error status.
                // That goes to the IOException branch, which sets the "Unable to send email"
                // message.
                InputStream inputStream = urlConnection.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references are not expanded while parsing the server's XML.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                org.w3c.dom.Document doc = db.parse(new org.xml.sax.InputSource(inputStream));
                inputStream.close();
                doc.getDocumentElement().normalize();
                // Each <email> element in the reply is expected to carry a status and a message.
                nodelist_upload = doc.getElementsByTagName("email");
                Log.d("EmailReporting","Getting Send Mail Result");
                for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                    try {
                        Node nNode = nodelist_upload.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            // Both branches store the element's message. When the reply holds
                            // several email elements, the last one's message is the one shown.
                            if  (getNode("status", eElement).equals("SUCCESS")) {
                                cloud_msg  = getNode("message", eElement);
                            }
                            else {
                                cloud_msg = getNode("message", eElement);
                            }
                            Log.d("EmailReporting", "Login Message: " + cloud_msg);
                        }
                    } catch (Exception e) {
                        Log.e("EmailReporting", "XML Parsing Exception ", e);
                        e.printStackTrace();
                    }

                }

            } catch (MalformedURLException e) {
                Log.d("EmailReporting", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.d("EmailReporting", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("EmailReporting", "IO Exception ", e);
                // Only this branch sets a message. The other failures leave cloud_msg empty, so
                // the toast shows blank text.
                cloud_msg = "Unable to send email";
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                Log.d("EmailReporting", "Configuration Exception ", e);
                e.printStackTrace();
            } catch (org.xml.sax.SAXException e) {
                Log.d("EmailReporting", "SAX Exception ", e);
                e.printStackTrace();
            } finally {
                // The connection is released whether or not the request or parsing succeeded.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            pDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void args) {
            // Runs on the UI thread after doInBackground returns. It closes the dialog and shows
            // whatever message was stored.
            pDialog.setProgress(1);
            pDialog.dismiss();
            Toast toast = Toast.makeText(getActivity(), "" + cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0, 10);
            toast.show();

        }



    }
}
