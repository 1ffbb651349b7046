/*
 * Shows a staff sales report: for a start and end date, it sums the quantity and amount of posted
 * invoice items for each salesperson from the local transaction database, and draws the sums as a
 * table with a total row. The same pass builds matching HTML table rows in a field. The email task
 * wraps those rows in a table, sends them as query parameters of a GET request to the sync server,
 * and shows the reply's message in a toast. Settings read in onCreateView supply the device type,
 * which picks the printer path, and the email recipient. onCreateView must run before any click
 * handler or onDestroy, because it opens both databases and sets the printer and settings fields
 * they use.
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

public class f_report_staff extends Fragment {

    SwipeRefreshLayout TransactionSwipeRefreshLayout;
    CalendarView cal;
    /**
     * Settings database, opened in onCreateView and closed in onDestroy; send_email reads the
     * cloud login from it.
     */
    SQLiteDatabase posDB;
    /**
     * Invoice database that display_report queries.
     */
    SQLiteDatabase tranDB;
    ListView transactionList;
    /**
     * set_device_type from the first t_setting row: "STANDARD" uses one Bluetooth
     * print_staff_report for the life of the view, while "DORVINIX" and "SZICOD" build a
     * print_staff_report_aio for each job.
     */
    String device_type ;

    ProgressDialog pDialog;

    print_staff_report_aio MyPrintReport_AIO;
    print_staff_report MyPrintReport;

    String URL_send_mail = "";
    /**
     * Cloud login read in send_email.onPreExecute; cloud_password holds the MD5 hex of
     * cloud_password_raw and is the value that gets sent.
     */
    String cloud_username = "", cloud_password = "", cloud_password_raw = "";
    /**
     * email_data_product_sales holds the HTML rows of the report shown last, rebuilt by each
     * display_report; email_title is set on each email click; email_to is the recipient from
     * settings.
     */
    String email_data_product_sales="" , email_data_addon_sales="" , email_title ="" , email_to = "" ;
    String email_data = "";

    /**
     * Start date parts; mon is zero-based, as Calendar and DatePickerDialog use it, so one is
     * added when formatting.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * End date parts, with the same zero-based month.
     */
    private int yr2, mon2, dy2;

    Calendar selectedDate;
    TableLayout report_table , report_table2 ;
    String entered_search_word;

    TextView textview_selected_date_start ,  textview_selected_date_end ;
    TextView textview_total_amount_top;
    /**
     * Range bounds as "yyyy-MM-dd" strings, used in the labels, the SQL filter, the email title
     * and the print calls.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    /**
     * The "email" elements of the last server reply.
     */
    NodeList nodelist_upload;

    /**
     * The context argument is not used; the fragment gets its context from its activity once
     * attached.
     */
    public static Fragment newInstance(Context context) {
        f_report_staff f = new f_report_staff();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout params come from whatever container the
        // fragment manager uses.
        View view = inflater.inflate(R.layout.f_report_staff, null);



        report_table    = (TableLayout)view.findViewById(R.id.report_table);
        report_table2    = (TableLayout)view.findViewById(R.id.report_table2);
        textview_selected_date_start  = (TextView)view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end  = (TextView)view.findViewById(R.id.txt_selected_date_end);



        // A view rebuilt on the same fragment instance would otherwise leave the previous handles
        // open when they are reassigned.
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);



        // Only the first settings row is read; with no row, device_type and email_to keep their
        // earlier values.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ",null);

        if (c_setting != null && c_setting.moveToFirst()) {
            device_type = c_setting.getString(c_setting.getColumnIndex("set_device_type")) ;
            email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
        }
        if (c_setting != null) c_setting.close();

        // Initializing variables
        Calendar c = Calendar.getInstance();
        // The default range runs from the first day of the current month to today.
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = 1;
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        yr2 = c.get(Calendar.YEAR);
        mon2 = c.get(Calendar.MONTH);
        dy2 = c.get(Calendar.DAY_OF_MONTH);

        // populate date
        report_selected_date_start = (yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy)  );
        // For a zero-based month 2 and day 1 the start becomes "<year>-03-01"; the zero padding
        // keeps the strings in the same order as the dates when SQL compares them as text.
        report_selected_date_end = (yr2 + "-" + String.format("%02d",(mon2 + 1)) + "-" + String.format("%02d",dy2)  );
        display_report(report_selected_date_start, report_selected_date_end);


        // populate textbox display date
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens at the current start date; the pick arrives in dateListener.
                DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(), R.style.datepicker, dateListener, yr, mon, dy);
                datepickerdialog.show();

            }
        });


        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog datepickerdialog2 = new DatePickerDialog(getActivity(), R.style.datepicker, dateListener2, yr2, mon2, dy2);
                datepickerdialog2.show();

            }
        });





        ImageButton btn_print = (ImageButton) view.findViewById(R.id.btn_print);
        btn_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // AsyncTask.execute(Runnable) runs on the shared serial executor, so a print job
                // waits for the openBT task queued in onCreateView to finish and never blocks the
                // UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Standard
                        if (device_type.equals("STANDARD")) {
                            // Uses the single connection opened below; the date fields are read
                            // when the job runs, not when the button was pressed.
                            MyPrintReport.print(report_selected_date_start,report_selected_date_end);
                        }

                        // Dorvinix or Szicod
                        if (device_type.equals("DORVINIX") || device_type.equals("SZICOD")) {
                            try {
                                // DORVINIX and SZICOD printers get a new print_staff_report_aio
                                // for each job, and it is closed right after printing.
                                MyPrintReport_AIO = new print_staff_report_aio(getContext());
                                try {
                                    MyPrintReport_AIO.print(report_selected_date_start,report_selected_date_end);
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


        // MyPrintReport is created only on this path, and the STANDARD print branch and onDestroy
        // are the only places that use it.
        if (device_type.equals("STANDARD")) {
            MyPrintReport = new print_staff_report(getContext());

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






        ImageButton btn_email = (ImageButton) view.findViewById(R.id.btn_email);
        btn_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty recipient stops the send before any network check.
                if (email_to.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL, 0, 10);
                    toast.show();
                } else {
                    if (isNetworkConnected()) {
                        email_title = "PCart: Staff Sales Report (" + report_selected_date_start + " to " + report_selected_date_end + ")" ;
                        // A new task on each click, since an AsyncTask instance can run only once.
                        send_email mySend_Email = new send_email();
                        mySend_Email.execute();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL, 0, 10);
                        toast.show();
                    }
                }


            }
        });


        return view;
    }

    /**
     * Saves the picked start date and rebuilds the report with the current end. A start later than
     * the end is accepted; the query then matches no invoice and only the zero Total row appears.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date_start = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy);
            display_report(report_selected_date_start, report_selected_date_end);
        }
    };

    /**
     * Same as dateListener, for the end date.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            report_selected_date_end = yr2 + "-" + String.format("%02d",(mon2 + 1)) + "-" + String.format("%02d",dy2);
            display_report(report_selected_date_start, report_selected_date_end);
        }
    };



    /**
     * Rebuilds the on-screen table and email_data_product_sales for the given range: a header row,
     * one row per salesperson and a Total row. It must run on the UI thread, since it creates
     * views.
     */
    public void display_report(String selected_date_start , String selected_date_end) {

        textview_selected_date_start.setText(selected_date_start);
        textview_selected_date_end.setText(selected_date_end);

        // the email body only holds the currently displayed report
        email_data_product_sales = "";

        // Clears the rows of the previous range before new ones are added.
        report_table.removeAllViews();
        report_table.setStretchAllColumns(true);

        // The grey table background shows through the 1-pixel cell margins as grid lines.
        // layout_param_row2, which also has a right margin, is used only for the last column so
        // the right edge gets a line too.
        report_table.setBackgroundColor(Color.rgb(189, 195, 199));

        // create the sub-layout params
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout_param_row1.setMargins( 1, 0, 0, 1 );

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout_param_row2.setMargins( 1, 0, 1, 1 );

        // create table header
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);
        TextView text1h = new TextView(getActivity());
        text1h.setText("Staff");
        text1h.setTypeface(null, Typeface.BOLD);
        text1h.setGravity(Gravity.LEFT);
        cell1h.addView(text1h);

        LinearLayout cell2h = new LinearLayout(getActivity());
        cell2h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell2h.setLayoutParams(layout_param_row1);
        cell2h.setPadding(5, 5, 5, 5);
        cell2h.setGravity(Gravity.RIGHT);
        TextView text2h = new TextView(getActivity());
        text2h.setText("Quantity");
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

        // create table details
        
        Double sum_quantity =0.00, sum_amount=0.00;

        // Joins each posted invoice header to its items, keeps headers whose ivh_date lies between
        // the two bounds inclusive as text comparison, and groups by ivi_salesperson with the
        // highest total amount first. The bounds are pasted into the SQL as text.
        Cursor c = tranDB.rawQuery(
                "Select sum(ivi_total_amount) as total_amount,   sum(ivi_quantity) as total_quantity ,  ivi_salesperson as staff  "
                        + " from t_invoice_header , t_invoice_item "
                        + " where ivh_id = ivi_header_id  "
                        + " and ivh_status  = 'POSTED' "
                        + " and ivh_date >= '" + selected_date_start + "'  "
                        + " and ivh_date <= '" + selected_date_end + "'  "
                        + " group by ivi_salesperson "
                         + " order by total_amount desc "
                        + " ; "

                , null);

        // With no rows, nothing is added here and only the header and a Total of zero follow.
        if (c != null && c.getCount() > 0) {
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
                    // The name is broken at spaces into lines of about 20 characters so the first
                    // column stays narrow; the email gets the unwrapped name.
                    text1.setText(wrapString(c.getString(c.getColumnIndex("staff")), "\n", 20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.RIGHT);
                    TextView text2 = new TextView(getActivity());
                    // Quantity is shown as SQLite returns it as text, while the Total row formats
                    // its sum without decimals.
                    text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);
                    TextView text3 = new TextView(getActivity());
                    // The amount is read as a float for display, but the running total uses
                    // getDouble, so the sum is built from the double values.
                    text3.setText(String.valueOf(String.format("%.2f" , c.getFloat(c.getColumnIndex("total_amount")))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);

                    report_table.addView(row);


                    // for email
                    email_data_product_sales += "<tr>";
                    email_data_product_sales += "<td>" + c.getString(c.getColumnIndex("staff")) + "</td>";
                    email_data_product_sales += "<td>" + c.getString(c.getColumnIndex("total_quantity")) + "</td>";
                    email_data_product_sales += "<td>" + String.format("%.2f" , c.getFloat(c.getColumnIndex("total_amount"))) + "</td>";
                    email_data_product_sales += "</tr>";


                    // These running sums feed the Total row and the email total.
                    sum_quantity += c.getDouble(c.getColumnIndex("total_quantity"));
                    sum_amount += c.getDouble(c.getColumnIndex("total_amount"));

                } while (c.moveToNext());
            }
        }
        if (c != null) c.close();

        

        

        // create table total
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
        TextView text2f  = new TextView(getActivity());
        // "%.0f" rounds half up, so a quantity sum of 7.5 shows as "8".
        text2f.setText(String.valueOf(String.format("%.0f" , sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);
        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f" , sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD );
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        report_table.addView(rowf);
        // for email
        email_data_product_sales += "<tr>";
        email_data_product_sales += "<td>Total</td>";
        email_data_product_sales += "<td>" + String.format("%.0f" , sum_quantity) + "</td>";
        email_data_product_sales += "<td>" +  String.format("%.2f" , sum_amount) + "</td>";
        email_data_product_sales += "</tr>";
        
        


    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Closes both databases and, for STANDARD, the Bluetooth link; closeBT runs on the UI thread
     * here.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();

        if (device_type.equals("STANDARD")) {

            try {
                MyPrintReport.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rounds through a "#.##" pattern and parses the text back, so 3.14159 becomes "3.14" and then
     * 3.14, and 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Joins the space-separated words of str, starting a new line with delim before any word that
     * would make the current line longer than len. The separating space is not counted. str must
     * be non-null, and split with -1 keeps empty words from repeated spaces. A first word longer
     * than len comes out with delim in front of it.
     */
    public static String wrapString(String str, String delim, int len) {

        String result = "";
        int lastdelimPos = 0;

        for (String word : str.split(" ", -1)) {
            // Predict the length if we add the current word.
            int nextLen = result.length() - lastdelimPos + word.length();
            if (nextLen > len) {
                result += delim + word;
                // The next line count starts at the current word, right after the delimiter.
                lastdelimPos = result.length() - word.length();
            } else {
                result += (result.isEmpty() ? "" : " ") + word;
            }
        }

        return result;
    }


    /**
     * Returns the text of the first child of the first descendant tag named sTag, or "" when that
     * tag has no child. A missing tag throws a NullPointerException, which the per-element catch
     * in doInBackground absorbs.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList  = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null) {
            return "";
        } else {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }

    /**
     * Hex-encodes the MD5 digest of the string's default-charset bytes into 32 lowercase
     * characters, or returns "" if MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255; a byte of 10 gives "a",
                // which the loop pads to "0a".
                String s = Integer.toHexString(bytes[i] & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * True when an active network exists; it does not test whether the server can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Sends the report by email through the sync server. onPreExecute runs on the UI thread,
     * doInBackground on a worker thread, and onPostExecute back on the UI thread. cloud_msg
     * carries the result text from one step to the next.
     */
    public class send_email extends AsyncTask<String, Integer, Void> {

        String cloud_msg;
        String send_result = "";

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            URL_send_mail = getString(R.string.system_sync_server_url) + "/sendmail/sendmail.php";

            // Settings are read again on each send, so login changes made after the view opened
            // are used.
            Cursor cursor = posDB.rawQuery(
                    "select * from t_setting " , null);

            if (cursor != null && cursor.moveToFirst()) {

                cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));

                cloud_password_raw = cursor.getString(cursor.getColumnIndex("set_cloud_password"));
                cloud_password = md5(cloud_password_raw);

            }

            if (cursor != null) cursor.close();

            cloud_msg="";

            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // A maximum of 1 lets onPostExecute mark completion with a single step.
            pDialog.setMax(1);
            pDialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);


        }

        /**
         * Builds the HTML body from the rows of the last display_report, sends it with the title,
         * recipient and login as URL-encoded GET parameters, and reads the server's XML reply.
         * Exceptions are logged and the method returns null.
         */
        @Override
        protected Void doInBackground(String... Url) {

            email_data = "";

            // table design
            email_data += "<br>";
            email_data += "<table>";
            email_data += "<tr>";
            email_data += "<td><b>Staff</b></td>";
            email_data += "<td><b>Quantity</b></td>";
            email_data += "<td><b>Amount</b></td>";
            email_data += "</tr>";


            // ---------------- Product Sales--------------------

            email_data += email_data_product_sales;
            email_data += "</table>";

            email_data += "<br>";

            // Each value goes through Uri.encode, so the HTML and spaces in the title stay inside
            // their own parameter; String.valueOf turns a null into the text "null".
            String URL_send_mail_link = URL_send_mail
                    + "?u=" + Uri.encode(String.valueOf(cloud_username))
                    + "&p=" + Uri.encode(String.valueOf(cloud_password))
                    + "&t=" + Uri.encode(String.valueOf(email_title))
                    + "&r=" + Uri.encode(String.valueOf(email_to))
                    + "&c=" + Uri.encode(String.valueOf(email_data));

            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try {

                URL url = new URL(URL_send_mail_link );
                // the full link carries the credentials, so only the endpoint is logged
                Log.d("EmailReporting", "Connect: " + URL_send_mail);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                Log.d("EmailReporting", "Connected");

                // ---------------------READING XML REPLY ----------------------

                inputStream = urlConnection.getInputStream();

                //Create a DOM Object
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities in the server reply
                try {
                    // Each feature is set on its own so that a parser without one of them still
                    // builds a document.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    Log.d("EmailReporting", "Parser feature not supported ", e);
                }

                DocumentBuilder db = dbf.newDocumentBuilder(); //make the document builder
                Document doc = db.parse(new InputSource(inputStream));
                doc.getDocumentElement().normalize();

                nodelist_upload = doc.getElementsByTagName("email");

                Log.d("EmailReporting", "Getting Send Mail Result");

                // When the reply has several "email" elements, cloud_msg ends up with the message
                // of the last one.
                for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {

                    try {


                        Node nNode = nodelist_upload.item(temp);

                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element eElement = (Element) nNode;

                            if (getNode("status", eElement).equals("SUCCESS")) {

                                cloud_msg =  getNode("message", eElement);

                            } else {

                                cloud_msg = getNode("message", eElement);

                            }

                            Log.d("EmailReporting", "Login Message: " + cloud_msg );

                        }

                    } catch (Exception e) {

                        Log.e("EmailReporting" ,"XML Parsing Exception ",e);
                        e.printStackTrace();
                    }
                }





            } catch (MalformedURLException e) {

                Log.d("EmailReporting" ,"URL Malformed ",e);
                e.printStackTrace();

            } catch (ProtocolException e1) {

                Log.d("EmailReporting" ,"Protocal Exception ",e1);
                e1.printStackTrace();

            } catch (IOException e) {
                Log.d("EmailReporting" ,"IO Exception ",e);
                e.printStackTrace();
                // Only an I/O failure sets a text; the other exceptions leave cloud_msg empty, so
                // the toast then shows nothing.
                cloud_msg = "Unable to send email";
            } catch (ParserConfigurationException e) {
                Log.d("EmailReporting" ,"Configuration Exception ",e);
                e.printStackTrace();
            } catch (SAXException e) {
                Log.d("EmailReporting" ,"SAX Exception ",e);
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, releasing the stream and connection.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (urlConnection != null) urlConnection.disconnect();
            }



            return null;

        }

        @Override
        protected void onCancelled() {

            // Dismisses the dialog without the toast when the task is cancelled.
            pDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void args) {
            pDialog.setProgress(1);
            pDialog.dismiss();

            // Concatenating with "" makes a null message show as "null" rather than throw.
            Toast toast = Toast.makeText(getActivity(), "" + cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER|Gravity.CENTER_VERTICAL, 0, 10);
            toast.show();

        }
    }

}
