/*
 * Prints a daily sales summary for one date on a USB receipt printer, using totals from the local
 * transaction database. The constructor loads shop settings and the active user from pcart_db,
 * then opens the printer chosen by set_device_type and records success in ret. print builds the
 * whole report in memory as ESC/POS bytes: a centred header, sales totals and payment modes,
 * returns and nett totals when there are returns, optional tax summaries, and a footer with a
 * timestamp. It then sends the report to the printer in one write. close shuts both databases and
 * the printer, so the object is meant to be used as constructor, then print, then close.
 */
package my.com.jallevo.pcartv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvinix.UsbPrinter;
import com.szsicod.print.escpos.PrinterAPI;
import com.szsicod.print.io.InterfaceAPI;
import com.szsicod.print.io.USBAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class print_summary_report_aio {

    /**
     * Calendar parts filled in by print just before the footer timestamp is built.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * posDB holds settings and the active user, while tranDB holds the invoice, payment and return
     * tables that the report sums.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Settings copied from the first t_setting row; the defaults apply only when that table has no
     * rows.
     */
    String setting_company_name; String setting_company_address; String setting_printer_name = ""; String setting_paper_cutting="";
    String setting_printer_size = "80MM"; String setting_gst;
    String active_user_full_name = ""; String active_user_name = ""; String device_type = "";

    String this_time_stamp; Context this_context;

    /**
     * Recreated on every print call so each report starts from an empty buffer; nothing is written
     * to the printer until the buffer is complete.
     */
    ByteArrayOutputStream mmOutputStream;
    /**
     * Gate for print: set by the constructor's open or connect, replaced by the DORVINIX write
     * result after each print, and cleared by close.
     */
    boolean ret = false;

    /**
     * Reads the first row of t_setting and of t_user_active, then opens the printer that matches
     * set_device_type. Only "DORVINIX" and "SZICOD" open anything. ret ends up true only when that
     * open or connect reports success, and print does nothing while ret is false.
     */
    public print_summary_report_aio(Context this_context) {
        this.this_context = this_context;

        // Both databases stay open for the object's lifetime and are closed only in close.
        posDB = this_context.openOrCreateDatabase("pcart_db",  android.content.Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db",  android.content.Context.MODE_PRIVATE, null);
        // Only the first row is read, so any other rows in t_setting have no effect on the report.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if(cursor != null && cursor.moveToFirst())
        {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            device_type = cursor.getString(cursor.getColumnIndex("set_device_type"));
        }
        cursor.close();
        // The full name read here is printed under the timestamp at the end of the report when it
        // is non-empty.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if(cursor_active != null && cursor_active.moveToFirst())
        {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        // device_type defaults to "" when t_setting has no row, so neither branch runs and ret
        // stays false, which makes print return at once.
        if(device_type.equals("DORVINIX"))
        {
            myprinter = new UsbPrinter();
            ret = myprinter.Open();
        }

        if(device_type.equals("SZICOD"))
        {
            Log.d("PrinterDebug", "here1");
            io = new USBAPI(this_context);

            mPrinter = new PrinterAPI();
            int result = -1;
            // The check treats 0 from connect as success and any other value as failure.
            result = mPrinter.connect(io);
            if(result == 0)
                ret = true;
            else
                ret = false;
        }
        Log.d("Printer", "Printer Init/Open Success");
    }

    /**
     * selected_date is compared for equality with ivh_date and rth_date, so it must be in the same
     * text form those columns store.
     */
    void print(String selected_date) throws IOException {

        try
        {


            Log.d("Printer", "Device Printing Started");
            String msg = "";



            // Without an open printer the method returns before any query runs, so nothing is
            // built or sent.
            if (!ret) {
                Log.d("Printer", "Device isConnected = False");
                return;
            }

            mmOutputStream = new ByteArrayOutputStream();

            // Each col_N pair or triple splits one printed line into fixed-width fields that add
            // up to the separator length.
            int col_1_left; int col_1_right; int col_2_left; int col_2_right; int col_3_left; int col_3_center; int col_3_right; String separator_line; int col_4_left; int col_4_right;
            String time_format;
            // Only the exact value "58MM" gives the narrow layout; any other size, including a
            // missing one, uses the 48-character layout. Example: on 58MM, 15+17, 20+12, 17+7+8
            // and 24+8 each add up to 32, the length of the short separator, and on 80MM each set
            // adds up to 48.
            if(setting_printer_size.equals("58MM"))
            {
                col_1_left = 15; col_1_right = 17;
                col_2_left = 20; col_2_right = 12;
                col_3_left = 17; col_3_center = 7; col_3_right = 8;
                separator_line = "--------------------------------"; time_format = "%02d";
                col_4_left = 24; col_4_right = 8;
            }
            else
            {
                col_1_left = 15; col_1_right = 33;
                col_2_left = 22; col_2_right = 26;
                col_3_left = 28; col_3_center = 10; col_3_right = 10;
                separator_line = "------------------------------------------------"; time_format = "%02d";
                col_4_left = 33; col_4_right = 15;
            }

            // ESC a sets justification, where 1 centres and 0 returns to left, and ESC ! sets the
            // print mode; 57 is used for the two headings and 0 restores the normal mode after
            // them.
            mmOutputStream.write(27);mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(1);
            mmOutputStream.write(27);mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(57);
            mmOutputStream.write(setting_company_name.getBytes("GB18030"));
            mmOutputStream.write(27);mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(0);
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(0);
            mmOutputStream.write(27);mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(1);
            // A multi-line address is split on newline characters and each line is printed centred
            // on its own line.
            String address_array[] = setting_company_address.split("\\n");
            for(int x = 0; x < address_array.length; x++)
            {
                mmOutputStream.write(address_array[x].getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }
            mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(0);
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(27);mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(1);
            mmOutputStream.write(27);mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(57);
            mmOutputStream.write("Daily Sales Summary Report".getBytes("GB18030"));
            mmOutputStream.write(27);mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(0);
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(0);
            // Report Date uses the col_1 widths; padRight only pads, so a value longer than its
            // width pushes the rest of the line further right instead of being cut.
            mmOutputStream.write(padRight("Report Date", col_1_left).getBytes("GB18030")); mmOutputStream.write(padRight(": "+selected_date, col_1_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // Running nett totals: the sales sums are added to them below, and the return sums are
            // subtracted later.
            Float total_discount_nett = 0.0f; Float total_before_gst_nett = 0.0f; Float total_gst_nett = 0.0f;
            Float total_before_rounding_nett = 0.0f; Float total_rounding_nett = 0.0f; Float total_rounded_nett = 0.0f;

            mmOutputStream.write("Sales".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(separator_line.getBytes("GB18030"));

            mmOutputStream.write("\n".getBytes("GB18030"));

            // the report date is bound as a query argument
            String[] date_args = new String[]{String.valueOf(selected_date)};

            // An aggregate query with no GROUP BY returns exactly one row, so this block runs even
            // when the date has no posted invoices. Only invoices with status POSTED on the
            // selected date are counted.
            Cursor cursor_amount = tranDB.rawQuery("Select sum(ivh_discount_total) as total_discount, " +
                    "  sum(ivh_total_before_gst) as total_before_gst , " +
                    " sum(ivh_gst_amount) as total_gst, " +
                    "  sum(ivh_total_amount) as total_amount, " +
                    " sum(ivh_rounding_amount) as total_rounding, " +
                    " sum(ivh_total_amount_rounded) as total_rounded " +
                    "  from t_invoice_header " +
                    " where ivh_status  = 'POSTED' " +
                    " and ivh_date = ?; ", date_args);
            if(cursor_amount != null && cursor_amount.moveToFirst())
            {
                // Amounts are formatted with two decimals and right-aligned. Example: 12.5 becomes
                // "12.50", and padLeft to width 12 adds 7 spaces in front.
                mmOutputStream.write(padRight("Total Discount", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                // Only the exact value "YES" adds the before-tax and tax lines, and the same flag
                // controls the tax summary sections further down.
                if(setting_gst.equals("YES"))
                {
                    mmOutputStream.write(padRight("Total Before Tax", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total Tax", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                }
                // "Total Before Rounding" is 21 characters, longer than col_2_left (20 on 58MM),
                // so this line uses the wider col_4 label field to keep the amount inside the
                // 32-character line.
                mmOutputStream.write(padRight("Total Before Rounding", col_4_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))), col_4_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Rounding", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Total (Rounded)", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The sales sums go into the nett totals here, whether or not a return section is
                // printed later.
                total_discount_nett = total_discount_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                total_before_gst_nett = total_before_gst_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                total_gst_nett = total_gst_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                total_before_rounding_nett = total_before_rounding_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                total_rounding_nett = total_rounding_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                total_rounded_nett = total_rounded_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));

                // Payment lines are grouped by payment code, and each total is the tendered amount
                // minus change. Example: 50.00 paid with 7.20 change adds 42.80 to that code.
                Cursor c_payment_mode = tranDB.rawQuery("SELECT ivp_payment_code ,   " +
                        "  sum(ivp_amount - ivp_change) as total  " +
                        " FROM t_invoice_header , t_invoice_payment   " +
                        " where ivh_id = ivp_ivh_id   " +
                        " and ivh_status  = 'POSTED'   " +
                        " and ivh_date  = ?   " +
                        " group by ivp_payment_code  ", date_args);
                // The count check ensures moveToFirst lands on a row before the do-while reads it,
                // so no payment lines are printed when there are none.
                if(c_payment_mode != null && c_payment_mode.getCount() > 0)
                {
                    c_payment_mode.moveToFirst();
                    if(c_payment_mode != null)
                        do
                        {
                            mmOutputStream.write(padRight(c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")), col_1_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total"))), col_1_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                        }while(c_payment_mode.moveToNext());
                }
                c_payment_mode.close();
            }
            cursor_amount.close();

            mmOutputStream.write(separator_line.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // The same cursor variable is reused for the return totals, which are restricted by
            // status and date in the same way as the sales totals.
            cursor_amount = tranDB.rawQuery("Select sum(rth_discount_total) as total_discount, " +
                    "  sum(rth_total_before_gst) as total_before_gst , " +
                    " sum(rth_gst_amount) as total_gst, " +
                    "  sum(rth_total_amount) as total_amount, " +
                    " sum(rth_rounding_amount) as total_rounding, " +
                    " sum(rth_total_amount_rounded) as total_rounded " +
                    "  from t_return_header " +
                    " where rth_status  = 'POSTED' " +
                    " and rth_date = ?; ", date_args);
            if(cursor_amount != null && cursor_amount.moveToFirst())
            {
                // The Return and Nett sections are printed only when the rounded return total is
                // above zero; otherwise the report goes straight to the tax summary or the footer.
                if(cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded")) > 0)
                {
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Return".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total Discount", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    if(setting_gst.equals("YES"))
                    {
                        mmOutputStream.write(padRight("Total Before Tax", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Total Tax", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    mmOutputStream.write(padRight("Total Before Rounding", col_4_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))), col_4_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Rounding", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total (Rounded)", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));

                    // Subtracting the returns gives the nett figures. Example: sales rounded
                    // 100.00 and returns rounded 15.50 leave a nett rounded total of 84.50.
                    total_discount_nett = total_discount_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                    total_before_gst_nett = total_before_gst_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                    total_gst_nett = total_gst_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                    total_before_rounding_nett = total_before_rounding_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                    total_rounding_nett = total_rounding_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                    total_rounded_nett = total_rounded_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));

                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // The Nett block prints the accumulated totals in the same layout and order as
                    // the sales and return blocks.
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Nett".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total Discount", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", total_discount_nett), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    if(setting_gst.equals("YES"))
                    {
                        mmOutputStream.write(padRight("Total Before Tax", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", total_before_gst_nett), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Total Tax", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", total_gst_nett), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    mmOutputStream.write(padRight("Total Before Rounding", col_4_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", total_before_rounding_nett), col_4_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Rounding", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", total_rounding_nett), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total (Rounded)", col_2_left).getBytes("GB18030")); mmOutputStream.write(padLeft(String.format("%.2f", total_rounded_nett), col_2_right).getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
            }
            cursor_amount.close();

            // Both tax summaries use the three-column layout: a label, the amount before tax, and
            // the tax amount.
            if(setting_gst.equals("YES"))
            {
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Tax Summary (Sales): ".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Tax %", col_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amount", col_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Tax", col_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Item lines are grouped by tax code and percentage, so each distinct pair gives
                // one row, with the highest percentage first.
                Cursor cursor_get_gst_summary = tranDB.rawQuery("select " +
                        "   sum(ivi_total_before_gst) as before_gst_amount, " +
                        "   sum(ivi_gst_amount) as gst_amount, " +
                        "   sum(ivi_total_amount) as total_amount , " +
                        "   ivi_gst_code , " +
                        "   ivi_gst_percentage " +
                        "    from t_invoice_header, t_invoice_item " +
                        "   where ivh_id = ivi_header_id " +
                        "    and ivh_status  = 'POSTED' " +
                        "   and ivh_date = ? " +
                        "    group by ivi_gst_code, ivi_gst_percentage " +
                        "   order by ivi_gst_percentage desc   ;", date_args);
                if(cursor_get_gst_summary != null && cursor_get_gst_summary.getCount() > 0)
                {
                    cursor_get_gst_summary.moveToFirst();
                    if(cursor_get_gst_summary != null)
                        do
                        {
                            // The label is the code followed by the stored percentage in
                            // parentheses. Example: code "X" with percentage 6 gives "X (6%)",
                            // padded to col_3_left characters.
                            mmOutputStream.write(padRight(cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_code")) + " ("+ cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_percentage")) +"%)", col_3_left).getBytes("GB18030"));
                            // On 58MM the amount column is 7 wide, so a value such as 1234.56
                            // fills it exactly, and any longer value pushes the tax column right.
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))), col_3_center).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))), col_3_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }while(cursor_get_gst_summary.moveToNext());
                }
                cursor_get_gst_summary.close();

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Tax Summary (Return): ".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Tax %", col_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amount", col_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Tax", col_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The returns summary mirrors the sales one but reads the return header and item
                // tables, and it prints its heading even when the date has no returns.
                cursor_get_gst_summary = tranDB.rawQuery("select " +
                        "   sum(rti_total_before_gst) as before_gst_amount, " +
                        "   sum(rti_gst_amount) as gst_amount, " +
                        "   sum(rti_total_amount) as total_amount , " +
                        "   rti_gst_code , " +
                        "   rti_gst_percentage " +
                        "    from t_return_header, t_return_item " +
                        "   where rth_id = rti_header_id " +
                        "    and rth_status  = 'POSTED' " +
                        "   and rth_date = ? " +
                        "    group by rti_gst_code, rti_gst_percentage " +
                        "   order by rti_gst_percentage desc   ;", date_args);
                if(cursor_get_gst_summary != null && cursor_get_gst_summary.getCount() > 0)
                {
                    cursor_get_gst_summary.moveToFirst();
                    if(cursor_get_gst_summary != null)
                        do
                        {
                            mmOutputStream.write(padRight(cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_code")) + " ("+ cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_percentage")) +"%)", col_3_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))), col_3_center).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))), col_3_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }while(cursor_get_gst_summary.moveToNext());
                }
                cursor_get_gst_summary.close();

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }

            // Calendar.MONTH counts from zero, so mon + 1 is printed. Example: March gives 2,
            // which prints as "03" with the %02d format. The timestamp ends with a trailing space.
            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
            this_time_stamp = yr + "-" + String.format(time_format, mon + 1) + "-" + String.format(time_format,dy) + " ";
            this_time_stamp += String.format(time_format, hr+0) + ":" + String.format(time_format,min+0) + ":" + String.format(time_format, sec ) + " ";

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("Printed on: ".getBytes("GB18030")); mmOutputStream.write(this_time_stamp.getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));

            // The line is skipped when the constructor found no active user, because the field
            // then keeps its "" default.
            if(!active_user_full_name.equals(""))
            {
                mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }

            // Four blank lines are fed so that the last printed text moves past the cutter before
            // the optional cut; a newline encodes to the same byte in UTF-8 and GB18030.
            msg += "\n";msg += "\n";msg += "\n";msg += "\n";
            mmOutputStream.write(msg.getBytes("UTF-8"));

            // Only the exact value "YES" appends the cut command.
            if(setting_paper_cutting.equals("YES"))
            {
                // ESC/POS cut command (GS V)
                mmOutputStream.write((byte)0x00); mmOutputStream.write(0x1D); mmOutputStream.write(0x56); mmOutputStream.write(0x01); mmOutputStream.write((byte)0x00);
            }

            mmOutputStream.flush();

            // The whole report goes out in one write. For DORVINIX the write result replaces ret.
            if(device_type.equals("DORVINIX"))
            {
                // For DORVINIX the result of WriteBuf replaces ret, so after a failed write later
                // print calls on this object return early.
                byte[] SData = mmOutputStream.toByteArray();
                ret = myprinter.WriteBuf(SData, SData.length);
            }

            if(device_type.equals("SZICOD"))
            {
                byte[] SData = mmOutputStream.toByteArray();
                // The result of writeIO is not stored, so for SZICOD ret keeps the value set by
                // connect.
                mPrinter.writeIO(SData, 0, SData.length, 100);
            }


            Log.d("Printer", "Device Printing Finished");

            return;
        }catch(NullPointerException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Left-justifies s in a field at least n characters wide. Example: padRight("Rounding", 20)
     * gives "Rounding" followed by 12 spaces, while a string longer than n is returned whole.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in a field at least n characters wide, which puts amounts flush against
     * the right edge of their column.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Printer handles set by the constructor according to device_type; io and mPrinter are used
     * only for SZICOD and myprinter only for DORVINIX.
     */
    InterfaceAPI io = null; UsbPrinter myprinter; PrinterAPI mPrinter;
    /**
     * Clearing ret first means that any later print call on this object returns without doing
     * anything, even if closing the printer fails.
     */
    void close() throws IOException {
        try
        {
            ret = false;
            // The databases are closed before the printer, so they are closed even when the
            // printer branch throws and the exception is caught below.
            posDB.close();
            tranDB.close();

            if(device_type.equals("DORVINIX"))
            {
                ret = false;
                myprinter.Close();
                myprinter = null;
            }

            if(device_type.equals("SZICOD"))
            {
                // The printer API is disconnected first and then the underlying USB interface is
                // closed.
                mPrinter.disconnect();
                mPrinter = null;
                io.closeDevice();
            }

            Log.d("Printer", "Device Closed");
        }catch(NullPointerException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

}
