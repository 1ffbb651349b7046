/*
 * Builds a monthly sales summary for a date range and sends it to a USB receipt printer. The
 * constructor opens two local SQLite databases, reads shop settings and the active user, and opens
 * a printer chosen by the stored device type, recording success in ret. print queries posted
 * invoices and returns, and lays out sales, return, nett, per-day and tax sections in an in-memory
 * ESC/POS byte buffer sized for 80 mm or 58 mm paper. The buffer goes to the printer in one write.
 * close releases the databases and printer and clears ret, so the expected order is constructor,
 * print any number of times, then close.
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the settings, database handles and printer handle that the constructor, print and close
 * share, so one instance keeps its printer open across several print calls until close.
 */
public class print_month_summary_report_aio {

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    /**
     * A new buffer is made at the start of each print call and reaches the printer only after the
     * whole report is in it, so if a query or write throws partway nothing is sent.
     */
    ByteArrayOutputStream mmOutputStream;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    //for creating timestamp
    String this_time_stamp;
    /**
     * Set from the clock near the end of print, just before the "Printed on" text is built.
     */
    private int yr, mon, dy, hr, min, sec;

    /**
     * Reads only the first row of t_setting and of t_user_active. If a table is empty the matching
     * fields keep their defaults, and an empty device_type means no printer is opened and ret
     * stays false.
     */
    public print_month_summary_report_aio(Context in_context){
        this_context            = in_context;
        // pcart_db supplies settings and the active user, and pcart_transaction_db supplies
        // invoices and returns. Both stay open until close.
        posDB                   = this_context.openOrCreateDatabase("pcart_db",Context.MODE_PRIVATE,null);
        tranDB                  = this_context.openOrCreateDatabase("pcart_transaction_db",Context.MODE_PRIVATE,null);
        String query            = "select * from t_setting ";
        Cursor cursor           = posDB.rawQuery(query, null);
        // Any settings rows after the first are ignored.
        if( cursor != null && cursor.moveToFirst() ){
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_name    = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            device_type = cursor.getString(cursor.getColumnIndex("set_device_type"));
        }
        if (cursor != null) cursor.close();

        //get active user name
        Cursor cursor_active  = posDB.rawQuery("select * from t_user_active     ", null);
        // The full name read here is printed at the foot of the report unless it is empty.
        if( cursor_active != null  && cursor_active.moveToFirst() ){
            active_user_full_name   = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name   = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        if (cursor_active != null) cursor_active.close();

        // Only "DORVINIX" and "SZICOD" open a printer. Any other device type leaves ret false, and
        // print then logs and writes nothing.
        if (device_type.equals("DORVINIX")){
            // The result of Open becomes the gate that print checks before building anything.
            myprinter = new UsbPrinter();
            ret = myprinter.Open();
        }

        if (device_type.equals("SZICOD")){
            Log.d("PrinterDebug","here1");
            io = new USBAPI(this_context);
            mPrinter = new PrinterAPI();
            // A return code of 0 is taken as connected. Any other code leaves ret false, so print
            // only logs.
            if( 0 == mPrinter.connect(io)){
                ret = true;
            }
            else {
                ret = false;
            }
        }

        Log.d("Printer","Printer Init/Open Success");
    }

    /**
     * Java runs field initializers before the constructor body even though these are declared
     * after it, so defaults such as "80MM" are already set when the t_setting values overwrite
     * them.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Only the exact value "58MM" switches to the narrow layout, and every other value, including
     * this default, prints the 80 mm layout.
     */
    String setting_printer_size = "80MM";
    String active_user_full_name = "";
    String active_user_name = "";
    String device_type = "";
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    Context this_context;
    /**
     * Gate shared by all three methods: the constructor sets it from the printer open, each
     * DORVINIX write in print overwrites it, and close clears it. print builds and sends output
     * only while it is true.
     */
    boolean ret = false;
    String setting_company_name;
    String setting_company_address;
    String setting_gst;
    UsbPrinter myprinter;
    InterfaceAPI io = null;
    PrinterAPI mPrinter;

    /**
     * Both dates are bound as query parameters and compared inclusively with the stored invoice
     * and return dates, so they must be in the same format as those columns for rows to match.
     * Every Exception, IOException from the writes included, is caught and printed here, so
     * callers get no exception and no return value signalling failure.
     */
    void print(String selected_date_start, String selected_date_end) throws IOException {
        try
        {
            Log.d("BT","Device Printing Started");
            String msg = "";
            if (ret == false) {
                Log.d("Printer", "Device isConnected = False");
            } else {
                //start printing
                mmOutputStream = new ByteArrayOutputStream();

                // In each row the column widths add up to the separator length so the last column
                // ends at the paper edge. On 80 mm, 15+33, 22+26, 28+10+10 and 33+15 all equal 48,
                // the number of dashes in line_separator.
                int margin_1_left = 15;
                int margin_1_right = 33;
                int margin_2_left = 22;
                int margin_2_right = 26;
                int margin_3_left = 28;
                int margin_3_center = 10;
                int margin_3_right = 10;

                int margin_4_left = 33;
                int margin_4_right = 15;
                String line_separator   = "------------------------------------------------";
                String two_digit_format         = "%02d";
                // The 58 mm widths all sum to 32 (15+17, 20+12, 17+7+8 and 24+8), matching this
                // shorter separator.
                if (setting_printer_size.equals("58MM")){
                    line_separator   = "--------------------------------";
                    two_digit_format         = "%02d";
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_2_left = 20;
                    margin_2_right = 12;
                    margin_3_left = 17;
                    margin_3_center = 7;
                    margin_3_right = 8;

                    margin_4_left = 24;
                    margin_4_right = 8;
                }

                //date range bound as query parameters
                String[] date_args = new String[]{String.valueOf(selected_date_start), String.valueOf(selected_date_end)};

                //set center alignment
                mmOutputStream.write(0x1B);
                // The justification argument is sent as a raw byte value (1 here, 0 for left), not
                // as a digit character, and it stays in force for all following lines until ESC a
                // is sent again.
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                //write company name
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                // Only the company name is printed in the mode set just above. The ESC ! with 0
                // that follows returns to the default mode before the newline, so the rest of the
                // report is not affected.
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));
                //set left alignment
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                //write company address
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                // Each line of the stored address prints as its own centred line. String.split
                // drops trailing empty strings, so newlines at the end of the setting add no blank
                // lines.
                String[] address_array = setting_company_address.split("\\n");
                for ( int i = 0;i< address_array.length ; i++){
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                //set left alignment
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                //set center alignment
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                //text bold
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                mmOutputStream.write("Monthly Sales Summary Report".getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //set left alignment
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                // The label is left-aligned and the value padded to fill the rest of the row. For
                // example "Date From" is 9 characters and gets 6 spaces to reach 15, the same on
                // both paper sizes.
                mmOutputStream.write(padRight("Date From",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+selected_date_start ,margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Date To",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+selected_date_end,margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The six nett totals start at zero. The sales sums are added to them and the
                // return sums subtracted, so the Nett section shows sales minus returns.
                Cursor cursor_amount = null;
                float total_discount_nett = 0.00f;
                float total_before_gst_nett = 0.00f;
                float total_gst_nett = 0.00f;
                float total_before_rounding_nett = 0.00f;
                float total_rounding_nett = 0.00f;
                float total_rounded_nett = 0.00f;

                //sales
                mmOutputStream.write("Sales".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // An aggregate query without GROUP BY always yields exactly one row, even when no
                // invoice in the range is posted. The sums are then NULL, which Cursor.getFloat
                // reads as 0, so each line prints 0.00.
                cursor_amount  = tranDB.rawQuery("Select sum(ivh_discount_total) as total_discount, "
                        +"  sum(ivh_total_before_gst) as total_before_gst , "
                        +" sum(ivh_gst_amount) as total_gst,  "
                        +" sum(ivh_total_amount) as total_amount, "
                        +" sum(ivh_rounding_amount) as total_rounding, "
                        +" sum(ivh_total_amount_rounded) as total_rounded  "
                        +" from t_invoice_header "
                        +" where ivh_status  = 'POSTED' "
                        +" and ivh_date >= ? "
                        +" and ivh_date <= ?; ", date_args);
                // Because of that single aggregate row this block normally runs. If moveToFirst
                // fails, the sales lines and payment breakdown are skipped and the sales part of
                // the nett totals stays zero.
                if (cursor_amount != null && cursor_amount.moveToFirst()) {

                    //total discount
                    mmOutputStream.write(padRight("Total Discount",margin_2_left).getBytes("GB18030"));
                    // %.2f always shows two decimals, so a sum of 12.5 prints as "12.50",
                    // right-aligned in margin_2_right.
                    mmOutputStream.write(padLeft( String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))) ,margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //gst
                    if (setting_gst.equals("YES")){
                        //total before tax
                        mmOutputStream.write(padRight("Total Before Tax",margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))),margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        //tax
                        mmOutputStream.write(padRight("Total Tax",margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))),margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                    }

                    //Total Before Rounding
                    mmOutputStream.write(padRight("Total Before Rounding",margin_4_left).getBytes("GB18030"));
                    // This row uses the margin_4 pair because the 21-character "Total Before
                    // Rounding" label does not fit the 20-character margin_2_left on 58 mm. On 80
                    // mm, 33+15 still totals 48.
                    mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))),margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //rounding
                    mmOutputStream.write(padRight("Rounding",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //total
                    mmOutputStream.write(padRight("Total (Rounded)",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(line_separator.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //totalize sales
                    total_discount_nett = total_discount_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                    total_before_gst_nett = total_before_gst_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                    total_gst_nett = total_gst_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                    total_before_rounding_nett = total_before_rounding_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                    total_rounding_nett = total_rounding_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                    total_rounded_nett = total_rounded_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));

                    //payment summary

                    String query            = "SELECT ivp_payment_code ,  "
                            +"  sum(ivp_amount - ivp_change) as total "
                            +" FROM t_invoice_header , t_invoice_payment  "
                            +" where ivh_id = ivp_ivh_id "
                            +" and ivh_status  = 'POSTED' "
                            +" and ivh_date  >= ? "
                            +" and ivh_date  <= ? "
                            +" group by ivp_payment_code  " ;
                    // Groups the payments of posted invoices in the range by payment code,
                    // counting each as paid minus change, so a 50.00 payment with 7.50 change adds
                    // 42.50. This runs only when the sales aggregate row was read.
                    Cursor c_payment_mode = tranDB.rawQuery(query, date_args);
                    // A count of 0 means no payments in the range, and the loop is skipped so no
                    // empty rows print. moveToFirst then puts the do-while on the first row, and
                    // moveToNext returning false ends it.
                    if( c_payment_mode != null &&  c_payment_mode.getCount() > 0 )
                    {
                        c_payment_mode.moveToFirst();
                        if(c_payment_mode != null){
                            do {
                                //build printout
                                mmOutputStream.write(padRight(c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")),margin_2_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f" ,c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total"))),margin_2_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }while(c_payment_mode.moveToNext());
                        }
                    }
                    if (c_payment_mode != null) c_payment_mode.close();
                }
                // The closing separator and blank lines are written whether or not the sales block
                // ran, so the section frame is always complete.
                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //return
                mmOutputStream.write("Return".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // The sales aggregate cursor is closed before the variable is reused for the
                // returns query.
                if (cursor_amount != null) cursor_amount.close();
                // The same single-row aggregate as for sales, taken over posted returns in the
                // same inclusive date range.
                cursor_amount  = tranDB.rawQuery("Select sum(rth_discount_total) as total_discount, "

                        +"  sum(rth_total_before_gst) as total_before_gst , "
                        +" sum(rth_gst_amount) as total_gst,  "
                        +" sum(rth_total_amount) as total_amount, "

                        +" sum(rth_rounding_amount) as total_rounding, "

                        +" sum(rth_total_amount_rounded) as total_rounded  "

                        +" from t_return_header "
                        +" where rth_status  = 'POSTED' "
                        +" and rth_date >= ? "
                        +" and rth_date <= ?; ", date_args);
                // The return lines match the sales lines but have no payment breakdown, and the
                // block also writes no separator of its own. The one after the close serves as the
                // section's closing line.
                if (cursor_amount != null && cursor_amount.moveToFirst()) {
                    //total discount
                    mmOutputStream.write(padRight("Total Discount",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //gst
                    if (setting_gst.equals("YES")){
                        //total before tax
                        mmOutputStream.write(padRight("Total Before Tax",margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))),margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        //tax
                        mmOutputStream.write(padRight("Total Tax",margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))),margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                    }

                    //Total Before Rounding
                    mmOutputStream.write(padRight("Total Before Rounding",margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))),margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //rounding
                    mmOutputStream.write(padRight("Rounding",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //total
                    mmOutputStream.write(padRight("Total (Rounded)",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //totalize return
                    total_discount_nett = total_discount_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                    total_before_gst_nett = total_before_gst_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                    total_gst_nett = total_gst_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                    total_before_rounding_nett = total_before_rounding_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                    total_rounding_nett = total_rounding_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                    total_rounded_nett = total_rounded_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));

                }
                // This close also covers the case where moveToFirst failed and the block above was
                // skipped.
                if (cursor_amount != null) cursor_amount.close();
                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //nett
                mmOutputStream.write("Nett".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //total nett
                //total discount
                mmOutputStream.write(padRight("Total Discount",margin_2_left).getBytes("GB18030"));
                // The nett lines print from the running totals even when neither aggregate row was
                // read, and in that case they show 0.00.
                mmOutputStream.write(padLeft(String.format("%.2f" ,total_discount_nett) ,margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //gst
                if (setting_gst.equals("YES")){
                    //total before tax
                    mmOutputStream.write(padRight("Total Before Tax",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft( String.format("%.2f" ,total_before_gst_nett) ,margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    //tax
                    mmOutputStream.write(padRight("Total Tax",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f" ,total_gst_nett) ,margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                }

                //Total Before Rounding
                mmOutputStream.write(padRight("Total Before Rounding",margin_4_left).getBytes("GB18030"));
                // Like the sales and return rows, this label uses the wider margin_4 pair so that
                // it fits on 58 mm.
                mmOutputStream.write(padLeft(String.format("%.2f" ,total_before_rounding_nett),margin_4_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //rounding
                mmOutputStream.write(padRight("Rounding",margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f" ,total_rounding_nett),margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //total
                mmOutputStream.write(padRight("Total (Rounded)",margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f" ,total_rounded_nett),margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //daily sales
                String query_report            = "";
                // Running totals of the per-day rows, used for the Total row under the daily
                // table.
                double sum_quantity = 0.00;
                double sum_amount = 0.00;

                //add headers
                mmOutputStream.write("\n".getBytes("GB18030"));
                // Three-column header. On 80 mm the date takes 28 characters and Trans and Amount
                // take 10 each, right-aligned so they sit above their numbers.
                mmOutputStream.write(padRight("Date",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Trans",margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amount",margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //row data
                query_report            = "Select sum(ivh_total_amount_rounded) as total_amount, "
                        +"  count(ivh_id) as total_transaction , "
                        +" ivh_date as vdate  "
                        +" from t_invoice_header  "
                        +" where ivh_status  = 'POSTED' "
                        +" and ivh_date >= ? "
                        +" and ivh_date <= ? "
                        +" group by vdate  order by vdate   ; ";

                // Returns one row per distinct ivh_date, with the count of posted invoices and the
                // sum of their rounded totals, in ascending date order. Dates with no posted
                // invoice produce no row.
                Cursor c_report = tranDB.rawQuery(query_report, date_args);
                if( c_report != null &&  c_report.getCount() > 0 )
                {
                    c_report.moveToFirst();
                    if(c_report != null){
                        do {
                            //build printout
                            mmOutputStream.write(padRight(c_report.getString(c_report.getColumnIndex("vdate")),margin_3_left).getBytes("GB18030"));
                            // The count is printed with %.0f, so 12 invoices show as "12" with no
                            // decimals.
                            mmOutputStream.write(padLeft(String.format("%.0f" ,c_report.getFloat(c_report.getColumnIndex("total_transaction"))),margin_3_center).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f" ,c_report.getFloat(c_report.getColumnIndex("total_amount"))) ,margin_3_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            // These sums read the row again with getDouble rather than reusing the
                            // printed float text. With no rows both stay 0, and the Total row
                            // prints "0" and "0.00".
                            sum_quantity = sum_quantity + c_report.getDouble(c_report.getColumnIndex("total_transaction"));
                            sum_amount = sum_amount + c_report.getDouble(c_report.getColumnIndex("total_amount"));

                        }while(c_report.moveToNext());
                    }
                }
                if (c_report != null) c_report.close();


                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //add summary
                mmOutputStream.write(padRight("Total",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.0f",sum_quantity)),margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f" ,sum_amount),margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //gst
                if (setting_gst.equals("YES")){

                    //blank line
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // This tax summary, like the tax lines in the three sections above, appears
                    // only when the setting is exactly "YES". Any other value, "yes" included,
                    // hides them all.
                    mmOutputStream.write("Tax Summary (Sales): ".getBytes("GB18030"));

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(line_separator.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //row header
                    mmOutputStream.write(padRight("Tax %",margin_3_left).getBytes("GB18030"));
                    // The middle column holds the before-tax amount in the Trans column width. On
                    // 58 mm that width is 7, and padLeft never truncates, so an amount of 10000.00
                    // (8 characters) makes the row longer than 32.
                    mmOutputStream.write(padLeft("Amount",margin_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Tax",margin_3_right).getBytes("GB18030"));

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(line_separator.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    String query_get_gst_summary = "";

                    //get gst summary sales
                    query_get_gst_summary = "select "
                            +"   sum(ivi_total_before_gst) as before_gst_amount, "
                            +"   sum(ivi_gst_amount) as gst_amount, "
                            +"   sum(ivi_total_amount) as total_amount , "
                            +"   ivi_gst_code , "
                            +"   ivi_gst_percentage  "
                            +"    from t_invoice_header, t_invoice_item "
                            +"   where ivh_id = ivi_header_id "
                            +"    and ivh_status  = 'POSTED' "
                            +"   and ivh_date >= ? "
                            +"   and ivh_date <= ? "
                            +"    group by ivi_gst_code, ivi_gst_percentage  "
                            +"   order by ivi_gst_percentage desc   ;";

                    // Returns one row per pair of tax code and percentage from posted invoice
                    // items, highest percentage first. The join to the headers applies the same
                    // status and date filter as the other sections.
                    Cursor cursor_get_gst_summary = tranDB.rawQuery(query_get_gst_summary, date_args);
                    if( cursor_get_gst_summary != null &&  cursor_get_gst_summary.getCount() > 0 )
                    {
                        cursor_get_gst_summary.moveToFirst();

                        if(cursor_get_gst_summary != null){
                            do {
                                //build printout
                                String tax_code = cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_code")) + " "
                                        +"("+cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_percentage"))+"%)";
                                // The label joins the code with the percentage text, so code "A"
                                // with percentage text "6" becomes "A (6%)". It is padded to
                                // margin_3_left and longer labels are not cut.
                                mmOutputStream.write(padRight(tax_code,margin_3_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))),margin_3_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft( String.format("%.2f" ,cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))),margin_3_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }while(cursor_get_gst_summary.moveToNext());
                        }
                    }
                    // Closed after the loop so the variable can take the return tax query.
                    cursor_get_gst_summary.close();

                    mmOutputStream.write(line_separator.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //return summary
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Tax Summary (Return): ".getBytes("GB18030"));

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(line_separator.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //row header
                    mmOutputStream.write(padRight("Tax %",margin_3_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amount",margin_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Tax",margin_3_right).getBytes("GB18030"));

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(line_separator.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //get gst summary return
                    query_get_gst_summary = "select "
                            +"   sum(rti_total_before_gst) as before_gst_amount, "
                            +"   sum(rti_gst_amount) as gst_amount, "
                            +"   sum(rti_total_amount) as total_amount , "
                            +"   rti_gst_code , "
                            +"   rti_gst_percentage  "
                            +"    from t_return_header, t_return_item "
                            +"   where rth_id = rti_header_id "
                            +"    and rth_status  = 'POSTED' "
                            +"   and rth_date >= ? "
                            +"   and rth_date <= ? "
                            +"    group by rti_gst_code, rti_gst_percentage  "
                            +"   order by rti_gst_percentage desc   ;";

                    // The same grouping as the sales tax summary, taken over items of posted
                    // returns.
                    cursor_get_gst_summary = tranDB.rawQuery(query_get_gst_summary, date_args);
                    if( cursor_get_gst_summary != null &&  cursor_get_gst_summary.getCount() > 0 )
                    {
                        cursor_get_gst_summary.moveToFirst();

                        if(cursor_get_gst_summary != null){
                            do {
                                //build printout
                                String tax_code = cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_code")) + " "
                                        +"("+cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_percentage"))+"%)";
                                mmOutputStream.write(padRight( tax_code ,margin_3_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f" ,cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))),margin_3_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft( String.format("%.2f" ,cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))),margin_3_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }while(cursor_get_gst_summary.moveToNext());
                        }
                    }
                    // Closed before the final separator. The return tax query is the last database
                    // read in print.
                    cursor_get_gst_summary.close();

                    mmOutputStream.write(line_separator.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                }

                //create Time Stamp
                final Calendar c = Calendar.getInstance();
                // Calendar.MONTH counts from 0, which is why the month has 1 added below. The hour
                // comes from the 24-hour field.
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                // With %02d a month index of 2 becomes "03" and an hour of 9 becomes "09". The
                // year prints unpadded, and each half of the stamp ends with a space.
                this_time_stamp = (yr + "-" + String.format(two_digit_format,(mon + 1)) + "-" + String.format(two_digit_format,dy) + " ");
                this_time_stamp += (String.format(two_digit_format,(hr + 0)) + ":" + String.format(two_digit_format,(min + 0))+ ":" + String.format(two_digit_format,sec) + " ");

                //write time stamp
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //write user name
                if (!active_user_full_name.equals("")){
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                //padding down 4 row
                msg += "\n";
                msg += "\n";
                msg += "\n";
                msg += "\n";

                //convert to utf-8
                mmOutputStream.write(msg.getBytes("UTF-8"));


                // The cut command is appended only when the setting is exactly "YES". Otherwise
                // the buffer ends with the blank lines.
                if(setting_paper_cutting.equals("YES")){
                    //set cutting
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(1);
                    mmOutputStream.write(0x00);
                }

                //flush stream
                mmOutputStream.flush();
                // For DORVINIX, ret takes the result of WriteBuf, so a false result makes the next
                // print call on this object skip output.
                if (device_type.equals("DORVINIX")){
                    // toByteArray takes the whole report, and its length is passed with it, so
                    // everything goes out in a single WriteBuf call.
                    byte[] SData = mmOutputStream.toByteArray();
                    ret = myprinter.WriteBuf(SData, SData.length);
                }

                if (device_type.equals("SZICOD")){
                    byte[] SData = mmOutputStream.toByteArray();
                    // For SZICOD the whole buffer is written from offset 0. The value writeIO
                    // returns does not change ret, so later print calls still run.
                    mPrinter.writeIO(SData, 0, SData.length, 100);
                }

                Log.d("Printer","Device Printing Finished");
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets ret false first, so any print after close only logs, even if a later step here throws.
     * Calling close a second time reaches Close or disconnect on a null printer, and the
     * NullPointerException is caught and logged.
     */
    void close() throws IOException
    {
        try
        {
            ret = false;
            // The isOpen checks let this part run again without error on a repeated close.
            if (posDB.isOpen()) posDB.close();
            if (tranDB.isOpen()) tranDB.close();

            if (device_type.equals("DORVINIX")){
                ret = false;
                myprinter.Close();
                myprinter = null;
            }

            // The PrinterAPI is disconnected before its USB interface is closed, the reverse of
            // the order used to connect in the constructor.
            if (device_type.equals("SZICOD")){
                mPrinter.disconnect();
                mPrinter = null;
                io.closeDevice();
            }

            Log.d("Printer","Device Closed");
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Left-aligns s in a field of n characters using %-ns, so padRight("Rounding", 20) adds 12
     * spaces. A string longer than n comes back whole, not cut, and a null s prints as "null".
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-aligns s with leading spaces, so padLeft("12.50", 10) returns 5 spaces and then
     * "12.50". The amount columns use it so the decimal points line up when every value has two
     * decimals.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Rejoins the space-separated words of str, putting deliminator instead of a space before any
     * word that would push the current line past length. For "aa bb cc" with length 5 the result
     * is "aa bb", then deliminator, then "cc".
     */
    public static String wrapString(String str, String deliminator, int length)
    {
        String result = "";
        // Index in result where the current line starts, so result.length() minus this value is
        // the current line's length.
        int lastdelimPos = 0;
        //tokenize the input string based on spaces.
        for (String token : str.split(" ",-1))
        {
            // The joining space is not counted, so a line can reach length + 1 characters. With
            // length 4, "aa" plus "bb" gives 2 + 2 = 4, which is not over, and the line becomes
            // "aa bb".
            if (result.length() - lastdelimPos + token.length() > length)
            {
                // A first word longer than length arrives while result is empty and still takes
                // this branch, so the result then starts with deliminator.
                result += deliminator + token;
                // Points at the start of the word just added, after the delimiter, so a delimiter
                // of several characters does not count toward the new line.
                lastdelimPos = result.length() - token.length();
            }
            else
            {
                // The -1 limit on split keeps empty tokens, so a double space in str survives as
                // an empty word joined with a space.
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Formats to at most two decimals, using DecimalFormat's default HALF_EVEN rounding, and
     * parses the text back. 3.14159 gives 3.14, 2.5 stays 2.5, and a whole number such as 7.0
     * comes back as 7.0.
     */
    double roundTwoDecimals(double d) {
        // US symbols fix the decimal separator as '.', which Double.valueOf needs. A default
        // locale that uses a comma would make the parse fail.
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }


}
