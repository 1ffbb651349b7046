/*
 * Shows two sales summaries for one customer, built from posted invoices in the transaction
 * database: amounts per product, and amounts per addon. onCreateView reads the customer code,
 * opens both databases, finds the two tables and fills them through display_report and
 * display_addon_report. Each report clears its table, adds a header, adds one row per grouped
 * query result, and adds a footer with the summed quantity and amount. wrapString breaks long
 * names before they go into the first column. The database handles are kept in fields from
 * onCreateView until onDestroyView and onDestroy close them.
 */
package my.com.jallevo.pcartv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class customer_page_tab_product extends Fragment
{
    Fragment this_parent_fragment;
    String selected_customer_code;
    Activity this_parent_activity;
    Context this_context;
    /**
     * Opened in onCreateView and closed in onDestroyView. Only tranDB is queried by the reports in
     * this class.
     */
    SQLiteDatabase posDB, tranDB;
    TableLayout report_table,report_table2;

    public customer_page_tab_product()
    {

    }

    /**
     * Sets the customer code through this constructor and keeps it in the arguments, so a fragment
     * that Android rebuilds with the no-argument constructor reads it back in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public customer_page_tab_product(Context current_context, String customer_code)
    {
        this.selected_customer_code = customer_code;
        Bundle args = new Bundle();
        args.putString("selected_customer_code", customer_code);
        setArguments(args);
        this.this_context = current_context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (selected_customer_code == null && getArguments() != null) {
            selected_customer_code = getArguments().getString("selected_customer_code");
        }

        // openOrCreateDatabase creates an empty file when none exists, so the reports fail at
        // query time, not here, if the tables are absent. Both report methods need tranDB open, so
        // these lines must run before them.
        posDB = this.getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this.getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Inflated without a parent. The view is attached by the fragment manager once it is
        // returned.
        View view = inflater.inflate(R.layout.customer_page_tab_product, null);

        report_table = view.findViewById(R.id.report_table);
        report_table2 = view.findViewById(R.id.report_table2);
        // These calls must come after the findViewById calls above, because both methods
        // dereference the table fields straight away.
        display_report();
        display_addon_report();

        return view;
    }

    public void display_report()
    {
        // Clearing first means a second call rebuilds the table instead of appending a second
        // header and footer below the first.
        report_table.removeAllViews();

        report_table.setStretchAllColumns(true);
        report_table.setBackgroundColor(Color.rgb(189, 195, 199));

        // -2 is the value of WRAP_CONTENT. One params object is shared by every cell in the first
        // two columns.
        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                -2, //width - WRAP_CONTENT
                TableRow.LayoutParams.MATCH_PARENT //height - FILL_PARENT
        );
        // Only the left and bottom edges get a 1-pixel margin. The gray table background shows
        // through these gaps and forms the grid lines.
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                -2, //width - WRAP_CONTENT
                TableRow.LayoutParams.MATCH_PARENT //height - FILL_PARENT
        );
        // Used for the last column. The extra right margin closes the grid on the right edge.
        layout_param_row2.setMargins(1, 0, 1, 1);

        // Header
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);

        TextView text1h = new TextView(getActivity());
        text1h.setText("Product");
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

        // Running totals for the footer. The query below takes each posted item's total before GST
        // minus its addon total, counting a NULL addon as 0, so addon money appears only in the
        // second table. For example, an item of 12.00 with 2.00 of addons adds 10.00 here. Rows
        // are grouped by product name, so items sharing a name merge, and are sorted by that
        // amount, largest first. If selected_customer_code is null, String.valueOf binds the text
        // "null".
        Double sum_quantity = 0.0, sum_amount = 0.0;

        // posted sales of this customer, per product
        Cursor c = tranDB.rawQuery(
                "Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   " +
                        " sum(ivi_quantity) as total_quantity , " +
                        " ivi_product_name as product " +
                        " from t_invoice_header , t_invoice_item " +
                        " where ivh_id = ivi_header_id " +
                        " and ivh_status  = 'POSTED' " +
                        " and ivh_customer_code  = ? " +
                        " group by ivi_product_name " +
                        " order by total_before_gst desc " +
                        " ; "
                , new String[]{String.valueOf(selected_customer_code)});

        // With no matching rows, the loop is skipped and the table shows only the header and a
        // footer of 0 and 0.00.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();

            if (c != null)
            {
                do
                {
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);

                    TextView text1 = new TextView(getActivity());
                    // Names are wrapped at 20 characters so a long name grows the row's height
                    // instead of widening the first column.
                    text1.setText(wrapString(c.getString(c.getColumnIndex("product")), "\n", 20));
                    text1.setGravity(Gravity.LEFT);
                    cell1.addView(text1);

                    LinearLayout cell2 = new LinearLayout(getActivity());
                    cell2.setBackgroundColor(Color.WHITE);
                    cell2.setLayoutParams(layout_param_row1);
                    cell2.setPadding(5, 5, 5, 5);
                    cell2.setGravity(Gravity.RIGHT);

                    TextView text2 = new TextView(getActivity());
                    // The quantity is shown as SQLite's text form of the sum, such as "3" or
                    // "2.5". The footer, by contrast, rounds the total to a whole number.
                    text2.setText(c.getString(c.getColumnIndex("total_quantity")));
                    text2.setGravity(Gravity.RIGHT);
                    cell2.addView(text2);

                    LinearLayout cell3 = new LinearLayout(getActivity());
                    cell3.setBackgroundColor(Color.WHITE);
                    cell3.setLayoutParams(layout_param_row2);
                    cell3.setPadding(5, 5, 5, 5);
                    cell3.setGravity(Gravity.RIGHT);

                    TextView text3 = new TextView(getActivity());
                    // The amount is read as a float and formatted to two decimals in the default
                    // locale. The footer sums the same column with getDouble.
                    text3.setText(String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("total_before_gst")))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);
                    report_table.addView(row);

                    // Accumulated per grouped row, so the footer equals the sum of the rows shown.
                    // For example, rows of 10.00 and 4.50 give a footer of 14.50.
                    sum_quantity += c.getDouble(c.getColumnIndex("total_quantity"));
                    sum_amount += c.getDouble(c.getColumnIndex("total_before_gst"));

                } while (c.moveToNext());
            }

        }
        // The cursor is closed before the footer is built. The footer uses only the two sums, not
        // the cursor.
        c.close();

        // Total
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
        // %.0f drops any fractional part of the quantity total, rounding to the nearest whole
        // number.
        text2f.setText(String.valueOf(String.format("%.0f", sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);

        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f", sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        report_table.addView(rowf);

    }

    /**
     * Builds the same three-column grid as display_report, from the addon lines of posted invoices
     * for this customer.
     */
    public void display_addon_report()
    {
        // Cleared first, as in display_report, so the method can run again without duplicating
        // rows.
        report_table2.removeAllViews();

        report_table2.setStretchAllColumns(true);
        report_table2.setBackgroundColor(Color.rgb(189, 195, 199));

        TableRow.LayoutParams layout_param_row1 = new TableRow.LayoutParams(
                -2, //width - WRAP_CONTENT
                TableRow.LayoutParams.MATCH_PARENT //height - FILL_PARENT
        );
        layout_param_row1.setMargins(1, 0, 0, 1);

        TableRow.LayoutParams layout_param_row2 = new TableRow.LayoutParams(
                -2, //width - WRAP_CONTENT
                TableRow.LayoutParams.MATCH_PARENT //height - FILL_PARENT
        );
        layout_param_row2.setMargins(1, 0, 1, 1);

        // Header
        TableRow rowh = new TableRow(getActivity());
        rowh.setGravity(Gravity.LEFT);

        LinearLayout cell1h = new LinearLayout(getActivity());
        cell1h.setBackgroundColor(Color.rgb(218, 223, 225));
        cell1h.setLayoutParams(layout_param_row1);
        cell1h.setPadding(5, 5, 5, 5);

        TextView text1h = new TextView(getActivity());
        text1h.setText("Addon");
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
        report_table2.addView(rowh);

        // The query below sums ivd_total_amount and ivd_quantity per addon name and orders the
        // result by amount, largest first. It aliases the name column as "product" so the
        // row-building code matches display_report's column names.
        Double sum_quantity = 0.0, sum_amount = 0.0;

        // posted addon sales of this customer, per addon
        Cursor c = tranDB.rawQuery(
                "Select sum(ivd_total_amount) as total_before_gst,   " +
                        " sum(ivd_quantity) as total_quantity , " +
                        " ivd_addon_name as product " +
                        " from t_invoice_header , t_invoice_item_addon " +
                        " where ivh_id = ivd_header_id " +
                        " and ivh_status  = 'POSTED' " +
                        " and ivh_customer_code = ? " +
                        " group by ivd_addon_name " +
                        " order by total_before_gst desc " +
                        " ; "
                , new String[]{String.valueOf(selected_customer_code)});

        // No addon lines leaves just the header and a zero footer.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();

            if (c != null)
            {
                do
                {
                    TableRow row = new TableRow(getActivity());
                    row.setGravity(Gravity.LEFT);

                    LinearLayout cell1 = new LinearLayout(getActivity());
                    cell1.setBackgroundColor(Color.WHITE);
                    cell1.setLayoutParams(layout_param_row1);
                    cell1.setPadding(5, 5, 5, 5);

                    TextView text1 = new TextView(getActivity());
                    text1.setText(wrapString(c.getString(c.getColumnIndex("product")), "\n", 20));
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
                    text3.setText(String.valueOf(String.format("%.2f", c.getFloat(c.getColumnIndex("total_before_gst")))));
                    text3.setGravity(Gravity.RIGHT);
                    cell3.addView(text3);

                    row.addView(cell1);
                    row.addView(cell2);
                    row.addView(cell3);
                    report_table2.addView(row);

                    // The footer sums the unrounded doubles, while each row shows a float rounded
                    // to two decimals.
                    sum_quantity += c.getDouble(c.getColumnIndex("total_quantity"));
                    sum_amount += c.getDouble(c.getColumnIndex("total_before_gst"));

                } while (c.moveToNext());
            }

        }
        c.close();

        // Total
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
        text2f.setText(String.valueOf(String.format("%.0f", sum_quantity)));
        text2f.setGravity(Gravity.RIGHT);
        text2f.setTypeface(null, Typeface.BOLD);
        cell2f.addView(text2f);

        LinearLayout cell3f = new LinearLayout(getActivity());
        cell3f.setBackgroundColor(Color.WHITE);
        cell3f.setLayoutParams(layout_param_row2);
        cell3f.setPadding(5, 5, 5, 5);
        cell3f.setGravity(Gravity.RIGHT);

        TextView text3f = new TextView(getActivity());
        text3f.setText(String.valueOf(String.format("%.2f", sum_amount)));
        text3f.setTypeface(null, Typeface.BOLD);
        text3f.setGravity(Gravity.RIGHT);
        cell3f.addView(text3f);

        rowf.addView(cell1f);
        rowf.addView(cell2f);
        rowf.addView(cell3f);

        report_table2.addView(rowf);

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The isOpen check lets onDestroy, which runs after onDestroyView, skip a handle already
        // closed here. tranDB is closed only in this method.
        if (posDB.isOpen()) {
            posDB.close();
        }
        tranDB.close();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }
    }

    /**
     * The tables are built only in onCreateView, so returning to this fragment without a new view
     * shows the data as it was first loaded.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Splits on single spaces and starts a new line whenever the current line's length plus the
     * next word would exceed maxLength. The joining space is not counted. A word longer than
     * maxLength is never cut and sits on its own line.
     */
    public static String wrapString(String inputString, String linebreak, int maxLength)
    {
        String returnString = "";

        // The -1 limit keeps empty items, so runs of spaces are kept rather than collapsed.
        String[] splitString = inputString.split(" ", -1);

        // lastdelimPos is the index where the current line starts, so returnString.length() -
        // lastdelimPos is the length of that line.
        int lastdelimPos = 0;

        for (String splitItem : splitString)
        {
            // Worked example with maxLength 10 and "Iced Lemon Tea Large". "Iced" gives 0+4-0=4
            // and "Lemon" gives 4+5-0=9, so both stay on the first line as "Iced Lemon" (length
            // 10). "Tea" gives 10+3-0=13>10, so it breaks. "Large" then gives 14+5-11=8, so it
            // joins "Tea". The result is "Iced Lemon" and "Tea Large" on two lines.
            if (returnString.length() + splitItem.length() - lastdelimPos > maxLength)
            {
                returnString += linebreak + splitItem;
                // Points lastdelimPos at the first character of the word just placed on the new
                // line, just after the line break.
                lastdelimPos = returnString.length() - splitItem.length();
            } else {
                returnString += (returnString.isEmpty() ? "" : " ") + splitItem;
            }
        }

        return returnString;
    }

}
