/*
 * Prints a sales analysis for a date range on a USB receipt printer. The constructor reads shop,
 * layout and device settings plus the active user from the pcart_db database and opens the
 * printer. print() builds the whole report as ESC/POS bytes in memory and sends it in a single
 * write, and close() releases both databases and the port. The ret flag is the shared open state:
 * the constructor sets it, print() does nothing while it is false, a UsbPrinter write overwrites
 * it, and close() clears it. The report has a product section and an add-on section, each drawn
 * from POSTED invoices in pcart_transaction_db, grouped by name, sorted by amount and closed by a
 * total line.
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
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Builds a product and add-on sales report for a date range as ESC/POS bytes and sends it to a
 * Dorvinix or SZICOD USB printer.
 */
public class print_product_report_aio {

    /**
     * Holds settings and the active user; read only in the constructor and closed by close().
     */
    SQLiteDatabase posDB;
    /**
     * Holds the invoice tables that both report queries read; print() uses it after construction.
     */
    SQLiteDatabase tranDB;

    String setting_company_name;
    String setting_company_address;
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Any value other than exactly "58MM" selects the 80mm column layout in print(), so this
     * default also covers a missing settings row.
     */
    String setting_printer_size = "80MM";
    String setting_gst;

    String active_user_full_name = "";
    String active_user_name = "";

    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    BluetoothSocket mmSocket;
    ByteArrayOutputStream mmOutputStream;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    private int sec, min, hr, dy, mon, yr;
    String this_time_stamp;
    String device_type = "";
    /**
     * Open state shared by every method; print() checks it before building anything, so it must be
     * true for output to happen.
     */
    boolean ret = false; //Dorvinix
    /**
     * Only created for the "SZICOD" device type; close() closes it after disconnecting mPrinter.
     */
    InterfaceAPI io = null; //Sicod

    UsbPrinter myprinter; //Dorvinix
    PrinterAPI mPrinter; //Sicod
    Context this_context;


    /**
     * Settings come from the first row of t_setting and the user from the first row of
     * t_user_active. If either table is empty, the field defaults are kept. A device_type other
     * than DORVINIX or SZICOD opens no printer and leaves ret false.
     */
    public print_product_report_aio (Context open_this_context) {
        this_context = open_this_context;

        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        Cursor c = posDB.rawQuery("select * from t_setting ", null);
        if(c!=null && c.moveToFirst()) {
            setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
            setting_company_address = c.getString(c.getColumnIndex("set_company_address"));
            setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
            setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
            setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
            setting_gst = c.getString(c.getColumnIndex("set_gst"));
            device_type = c.getString(c.getColumnIndex("set_device_type"));
        }
        if (c != null) c.close();

        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);

        if(cursor_active!=null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        if (cursor_active != null) cursor_active.close();

        // device_type stays "" when t_setting has no row, so neither branch runs and ret stays
        // false.
        if (device_type.equals("DORVINIX")) {
            myprinter = new UsbPrinter();
            ret = myprinter.Open();
        }

        if (device_type.equals("SZICOD")) {
            Log.d ("PrinterDebug","here1");
            io = new USBAPI(this_context);
            mPrinter = new PrinterAPI();
            if(mPrinter.connect(io) == 0) ret = true; // true=Open Port Success
            else ret = false;
        }
        Log.d ("Printer","Printer Init/Open Success");
    }


    /**
     * Builds the full report in mmOutputStream and only then hands the bytes to the printer, so a
     * failure while building sends nothing. Both dates are bound as query parameters and used
     * inclusively on ivh_date. Every exception is caught and printed here, so callers never see an
     * error despite the throws clause.
     */
    void print(String selected_date_start, String selected_date_end) throws IOException {
        try {
            Log.d ("Printer","Device Printing Started");
            String msg = "";
            // ret is read once here; a false value skips building entirely and only logs.
            boolean isConnected = ret;
            if (isConnected) {

                mmOutputStream = new ByteArrayOutputStream();

                int margin_1_left = 0;
                int margin_1_right = 0;
                int margin_3_left = 0;
                int margin_3_center = 0;
                int margin_3_right = 0;
                String line_separator = "";

                String LOG_TAG = "";

                LOG_TAG = "Printer";

                // Column widths add up to the paper's character width, matching the separator
                // length: 58mm gives 15+17 and 17+7+8, both 32; 80mm gives 15+33 and 28+10+10,
                // both 48.
                if (setting_printer_size.equals("58MM")) {

                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_3_left = 17;
                    margin_3_center = 7;
                    margin_3_right = 8;
                    line_separator = "--------------------------------";

                } else {
                    margin_1_left = 15;
                    margin_1_right = 33;
                    margin_3_left = 28;
                    margin_3_center = 10;
                    margin_3_right = 10;
                    line_separator = "------------------------------------------------";
                }

                //Center alignment
                mmOutputStream.write(0x1B);
                // ESC a selects justification; the parameter written next is 1 for centre and 0
                // for left. "a" encodes to the same single byte in GB18030 as in ASCII.
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                //Enlarged text for the company name
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                // GB18030 is used for all report text so Chinese names print as the printer's
                // double-byte characters.
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));

                //Left alignment
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                // Re-centres the address block right after the left-alignment command above, so
                // the address lines print centred.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                String msg_address = "";

                // The regex is a backslash followed by a newline, which matches a literal newline,
                // so each stored address line prints on its own line.
                String[] address_array = setting_company_address.split("\\\n");

                for (int i=0; i < address_array.length; i++) {
                    msg_address = address_array[i];
                    mmOutputStream.write(msg_address.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                msg="";
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                msg = "Product Analysis Report";
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                //Left alignment
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                // The label is padded to margin_1_left and the value to the rest of the width;
                // padRight never truncates, so a longer date pushes past the line width.
                mmOutputStream.write(
                        padRight("Date From",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(
                        padRight(": " + selected_date_start, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(
                        padRight("Date To",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(
                        padRight(": " + selected_date_end, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(
                        padRight("Product",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft("Qty", margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft("Amt", margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Running totals for the product section, added from the unrounded cursor values.
                Double sum_quantity = 0.00;
                Double sum_amount = 0.00;

                // Product amount is the pre-GST line total minus its add-on total, with a null
                // add-on total counted as 0, so add-on revenue appears only in the second section.
                // Only POSTED headers within the inclusive date range count, one row per product
                // name, highest amount first.
                Cursor c_report = tranDB.rawQuery(" Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst, " +
                                                    "  sum(ivi_quantity) as total_quantity ,  " +
                                                    " ivi_product_name as product " +
                                                    " from t_invoice_header , t_invoice_item " +
                                                    " where ivh_id = ivi_header_id " +
                                                    " and ivh_status  = 'POSTED' " +
                                                    " and ivh_date >= ? "  +
                                                    " and ivh_date <= ? "  +
                                                    " group by ivi_product_name " +
                                                    " order by total_before_gst desc ; ",
                                                    new String[] {selected_date_start, selected_date_end});

                // With no rows the section prints only its header, separators and a Total line of
                // 0 and 0.00.
                if(c_report!=null && c_report.getCount()>0) {
                    c_report.moveToFirst();

                    if (c_report!=null){
                        do {
                            // Long names are broken at spaces into lines of roughly margin_3_left
                            // characters, then split back into an array so each piece prints on
                            // its own line.
                            String[] product_array = wrapString(c_report.getString(c_report.getColumnIndex("product")),"\n", margin_3_left).split("\\\n");

                            for (int i=0; i < product_array.length; i++) {

                                // Pads by GB18030 byte count rather than character count, so a
                                // name with double-width Chinese characters still lines up with
                                // the Qty column.
                                mmOutputStream.write(
                                    padRight_Chinese(product_array[i],margin_3_left).getBytes("GB18030"));

                                // Quantity and amount print only beside the first line of a
                                // wrapped name; the continuation lines carry just the name text.
                                if (i==0){
                                    mmOutputStream.write(
                                        padLeft("" + String.format("%.0f", Double.valueOf(c_report.getDouble(c_report.getColumnIndex("total_quantity")))), margin_3_center).getBytes("GB18030"));

                                    mmOutputStream.write(
                                            padLeft("" + String.format("%.2f", Double.valueOf(c_report.getDouble(c_report.getColumnIndex("total_before_gst")))), margin_3_right).getBytes("GB18030"));
                                }
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                            // Totals use the raw doubles, not the printed rounded values, so rows
                            // of 1.4 and 1.4 print "1" and "1" while the Total prints "3".
                            sum_quantity = sum_quantity + c_report.getDouble(c_report.getColumnIndex("total_quantity"));
                            sum_amount = sum_amount + c_report.getDouble(c_report.getColumnIndex("total_before_gst"));
                        }
                        while (c_report.moveToNext());
                    }
                }
                if (c_report != null) c_report.close();

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(
                        padRight("Total",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft(String.valueOf(String.format("%.0f", sum_quantity)), margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft(String.valueOf(String.format("%.2f", sum_amount)), margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(
                        padRight("Addon",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft("Qty", margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft("Amt", margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                Double sum_quantity2 = 0.00;
                Double sum_amount2 = 0.00;

                // Same date and status filter as the product query, but amounts come straight from
                // ivd_total_amount and rows are grouped by add-on name.
                Cursor c_addon = tranDB.rawQuery(" Select sum(ivd_total_amount) as total_before_gst, " +
                                                  "  sum(ivd_quantity) as total_quantity ,  " +
                                                " ivd_addon_name as product " +
                                                " from t_invoice_header , t_invoice_item_addon " +
                                                " where ivh_id = ivd_header_id " +
                                                " and ivh_status  = 'POSTED' " +
                                                " and ivh_date >= ? "  +
                                                " and ivh_date <= ? "  +
                                                " group by ivd_addon_name " +
                                                " order by total_before_gst desc ; ",
                                                new String[] {selected_date_start, selected_date_end});

                if(c_addon!=null && c_addon.getCount()>0) {
                    c_addon.moveToFirst();

                    if (c_addon!=null){
                        do {
                            // Add-on names are wrapped and padded exactly like product names so
                            // both sections share the same columns.
                            String[] product_array = wrapString(c_addon.getString(c_addon.getColumnIndex("product")),"\n", margin_3_left).split("\\\n");

                            for (int i=0; i < product_array.length; i++) {

                                mmOutputStream.write(
                                        padRight_Chinese(product_array[i],margin_3_left).getBytes("GB18030"));

                                if (i==0){
                                    mmOutputStream.write(
                                            padLeft("" + String.format("%.0f", Double.valueOf(c_addon.getDouble(c_addon.getColumnIndex("total_quantity")))), margin_3_center).getBytes("GB18030"));


                                    mmOutputStream.write(
                                            padLeft("" + String.format("%.2f", Double.valueOf(c_addon.getDouble(c_addon.getColumnIndex("total_before_gst")))), margin_3_right).getBytes("GB18030"));
                                }

                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            // Separate accumulators keep the add-on totals independent of the
                            // product totals printed above.
                            sum_quantity2 = sum_quantity2 + c_addon.getDouble(c_addon.getColumnIndex("total_quantity"));
                            sum_amount2 = sum_amount2 + c_addon.getDouble(c_addon.getColumnIndex("total_before_gst"));

                        }
                        while (c_addon.moveToNext());
                    }
                }
                if (c_addon != null) c_addon.close();

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(
                        padRight("Total",margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft(String.valueOf(String.format("%.0f", sum_quantity2)), margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(
                        padLeft(String.valueOf(String.format("%.2f", sum_amount2)), margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                Calendar c = Calendar.getInstance();

                // Stamps the local device time at print time; Calendar.MONTH is zero-based, hence
                // the +1 below, and the result reads yyyy-MM-dd HH:mm:ss with a trailing space.
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                //format
                this_time_stamp = yr + "-" +String.format("%02d", (mon+1))+"-"+ String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d",(hr + 0)) +":"+String.format("%02d",(min+ 0))+":"+ String.format("%02d", sec) + " ";


                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));
                // active_user_full_name defaults to "" when t_user_active has no row, and in that
                // case no user line is printed.
                if (!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                msg= "";

                //Trailing blank lines
                msg = msg + "\n";
                msg = msg + "\n";
                msg = msg + "\n";
                msg = msg + "\n";

                // Newlines encode to the same bytes in UTF-8 as in GB18030, so mixing encodings
                // here does not change the output.
                mmOutputStream.write(msg.getBytes("UTF-8"));

                // The cut bytes are appended only when the setting is exactly "YES", after the
                // blank lines feed the paper forward.
                if (setting_paper_cutting.equals("YES")) {
                    //Paper cut command
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }

                mmOutputStream.flush();

                // Both device branches send the same buffer in one call; the PrinterAPI return
                // value is not checked, so ret keeps its value after this write.
                if (device_type.equals("SZICOD")) {
                    byte[] SData = mmOutputStream.toByteArray();
                    mPrinter.writeIO(SData, 0, SData.length, 100);
                }
                if (device_type.equals("DORVINIX")) {
                    byte[] SData = mmOutputStream.toByteArray();
                    // ret takes the write result, so after a failed Dorvinix write, later print
                    // calls are skipped until a new instance opens the port.
                    ret = myprinter.WriteBuf(SData,SData.length);
                }

                Log.d (LOG_TAG,"Device Printing Finished");
            } else {
                Log.d ("Printer","Device isConnected = False");
            }
        }

        catch (NullPointerException e){
            e.printStackTrace();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears ret first so later print calls on this instance only log, then closes both databases
     * and the port for the configured device type. Any exception is caught and printed, so a
     * failure partway leaves later steps undone without reaching the caller.
     */
    void close() throws IOException {
        try {
            ret = false;
            posDB.close();
            tranDB.close();
            if (device_type.equals("DORVINIX")) {
                ret = false;
                myprinter.Close();
                myprinter = null;
            }

            // The printer is disconnected before its USB interface is closed.
            if (device_type.equals("SZICOD")) {
                mPrinter.disconnect();
                mPrinter = null;
                io.closeDevice();
            }

            Log.d ("Printer","Device Closed");
        }

        catch (NullPointerException e){
            e.printStackTrace();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-justifies s in a field of width n; for example padRight("Qty", 10) gives "Qty" followed
     * by 7 spaces. Longer strings are returned whole, never cut.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in width n, so padLeft("12.50", 10) gives 5 spaces then "12.50"; longer
     * strings are not cut.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Counts GB18030 bytes because a Chinese character takes two bytes and two print columns, so
     * "茶" padded to 5 gets 3 spaces. When the byte count reaches n, s is returned unchanged. If
     * encoding fails, the length stays 0 and s gets n spaces.
     */
    public static String padRight_Chinese(String s, int n) {
        String padding_text = "";
        int utf8_text_length = 0;

        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            utf8_text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A negative or zero pad_n means the text already fills the column, so no padding is
        // added.
        int pad_n = n - utf8_text_length;
        if (pad_n > 0){
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s + padding_text;
    }

    /**
     * Joins space-separated tokens and starts a new line with deliminator when the current line
     * length plus the next token would exceed length; the joining space is not counted. With
     * length 10, "Iced Lemon Tea Large" becomes "Iced Lemon" and "Tea Large". A single token
     * longer than length is kept whole on its own line.
     */
    public static String wrapString(String s, String deliminator, int length){
        String result = "";
        int lastdelimPos = 0;

        // The -1 limit keeps empty tokens from repeated or trailing spaces, so those spaces
        // survive in the output.
        for (final String token: s.split(" ", -1))
        {
            if  (!result.isEmpty() && result.length() - lastdelimPos + token.length() > length) {
                result += deliminator + token;
                // Marks where the new line starts so the next length check measures only the
                // current line.
                lastdelimPos = result.length() - token.length();
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Formats to at most two decimals with DecimalFormat's default half-even rounding and parses
     * the text back, so 3.14159 returns 3.14.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
}
