/*
 * Prints a stock movement slip for one product over a date range on a USB receipt printer. The
 * constructor reads printer settings and the active user from the first rows of t_setting and
 * t_user_active, and opens the printer only for device type DORVINIX. print() looks up the product
 * name and reads the matching rows from t_stock_transaction. It builds ESC/POS commands and padded
 * text columns in an in-memory buffer, then sends the buffer in one write. The static padding
 * helpers size the columns, and close() releases the printer and both databases, so it must come
 * last.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class print_stock_transaction_aio {

    /**
     * Copied from the first t_setting row by the constructor, where a null column value replaces
     * the default. Of these, print() reads the printer size, company name and company address.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Any value other than "58MM" selects the wider layout in print(), so this default gives the
     * 42-column format.
     */
    String setting_printer_size = "80MM";
    String setting_open_drawer = "YES";
    String setting_gst = "";
    String setting_company_name;
    String setting_company_address;
    String active_user_full_name = "";
    String active_user_name = "";
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_footer_remark = "";
    String setting_document_title;
    String setting_printing_format_item = "";

    /**
     * Starts at 0 and the constructor adds the stored percentage to it. It therefore equals the
     * t_setting value when a row exists and stays 0 otherwise.
     */
    float set_gst_percentage = 0;
    String set_gst_computation;
    String device_type = "";


    /**
     * Only the first row of t_setting and of t_user_active is read. If a table is empty, the field
     * defaults above stay in place. The printer is opened only for device type "DORVINIX". For any
     * other type, ret stays false and print() writes nothing.
     */
    public print_stock_transaction_aio(Context _context) {
        this_context = _context;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            setting_show_customer_gst = cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary = cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code = cursor.getString(cursor.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode = cursor.getString(cursor.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name = cursor.getString(cursor.getColumnIndex("set_show_product_name"));
            setting_footer_remark = cursor.getString(cursor.getColumnIndex("set_footer_remark"));
            setting_document_title = cursor.getString(cursor.getColumnIndex("set_document_title"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage += cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            device_type = cursor.getString(cursor.getColumnIndex("set_device_type"));
            setting_printing_format_item = cursor.getString(cursor.getColumnIndex("set_printing_format_item"));
        }
        cursor.close();
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();
        if (device_type.equals("DORVINIX")) {
            myprinter = new UsbPrinter();
            // Open()'s result becomes ret, the flag print() checks before building anything.
            ret = myprinter.Open();
        }
        Log.d("Printer", "Printer Init/Open Success");
    }


    UsbPrinter myprinter;
    /**
     * Set only by a DORVINIX Open(). print() overwrites it with WriteBuf's result and close()
     * resets it, so after a failed write or a close, later print() calls on this object only log
     * that the device is not connected.
     */
    boolean ret = false;
    InterfaceAPI io = null;

    /**
     * Opened by the constructor and closed by close(). print() reads t_product from posDB and
     * t_stock_transaction from tranDB.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    Context this_context;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    PrinterAPI mPrinter;

    ByteArrayOutputStream mmOutputStream;
    byte[] readBuffer;
    int readBufferPosition;
    boolean stopWorker;

    int counter;

    /**
     * Rebuilt on each print() call from the current clock. The date-part fields below serve only
     * as scratch for building it.
     */
    String this_time_stamp;
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;


    /**
     * Builds the whole slip in memory first. It is sent in a single WriteBuf call only when the
     * device is "DORVINIX". Any exception is printed and swallowed, so the caller gets no signal
     * of failure.
     */
    void print(String product_id, String start_date, String end_date) throws IOException {
        try {

            Log.d("Printer", "Device Printing Started");

            if (ret) {

                mmOutputStream = new ByteArrayOutputStream();

                // These widths are replaced below by size-specific values. Each row's widths add
                // up to the dash line's length (58MM: 11+7+7+7 = 32, otherwise 12+10+10+10 = 42),
                // so the table lines up under the rules.
                int pst_name_col = 15;
                int pst_qty_col = 17;

                int stock_text_date_col = 5;
                int stock_text_plus_col = 7;
                int stock_text_minus_col = 7;
                int stock_text_bal_col = 7;

                String colon_space = ":";
                String star_space = " ";

                String dis_format = "%02d";

                String line_80_char = "------------------------------------------";
                String single_line = "------------------------------------------";

                // Only the exact string "58MM" picks the narrow layout, and every other size
                // string takes the 80mm branch.
                if (setting_printer_size.equals("58MM")) {
                    pst_name_col = 15;
                    pst_qty_col = 17;

                    stock_text_date_col = 11;
                    stock_text_plus_col = 7;
                    stock_text_minus_col = 7;
                    stock_text_bal_col = 7;

                    colon_space = ":";
                    star_space = " ";

                    dis_format = "%02d";

                    line_80_char = "--------------------------------";
                    single_line = line_80_char;
                } else {
                    pst_name_col = 15;
                    pst_qty_col = 27;

                    stock_text_date_col = 12;
                    stock_text_plus_col = 10;
                    stock_text_minus_col = 10;
                    stock_text_bal_col = 10;

                    line_80_char = "------------------------------------------";
                    single_line = line_80_char;

                    colon_space = ":";
                    star_space = " ";

                    dis_format = "%02d";
                }

                // In ESC/POS, ESC a n sets justification: 1 centres and 0 left-aligns. ESC ! n
                // selects the print mode, and the ESC ! 0 after the company name returns to the
                // normal mode for the rest of the slip.
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(57);
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                // The regex splits on newline characters, so each stored address line prints on
                // its own centred line. An address without newlines prints as one line.
                String[] address_array = setting_company_address.split("\\n");
                for (int i = 0; i < address_array.length; i++) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The title uses the same centred, mode-switched pattern as the company name.
                // Alignment then goes back to left for the table.
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(57);
                mmOutputStream.write("Stock Transaction".getBytes("GB18030"));
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(27);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                String product_name = "";

                // If no product matches product_id, the name stays empty and the slip still prints
                // with a blank product value.
                Cursor cursor_product = posDB.rawQuery("select * from t_product   where pdt_id = ?  ", new String[]{String.valueOf(product_id)});
                if (cursor_product != null && cursor_product.moveToFirst()) {
                    product_name = cursor_product.getString(cursor_product.getColumnIndex("pdt_name"));
                }
                cursor_product.close();

                // The label is padded to 15 characters and ": name" to the remaining width (17 at
                // 58MM, 27 otherwise), giving 32 or 42 characters. padRight never truncates, so a
                // long name runs past that width.
                mmOutputStream.write(padRight("Product", pst_name_col).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+product_name, pst_qty_col).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(single_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Header titles use the same widths as the data rows: Date is left-aligned and the
                // numbers are right-aligned. For example, at 80MM padLeft("Plus", 10) gives six
                // spaces then Plus.
                mmOutputStream.write(padRight("Date", stock_text_date_col).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Plus", stock_text_plus_col).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Minus", stock_text_minus_col).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Bal", stock_text_bal_col).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(single_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // SQLite compares tra_date directly with the two parameters, so start_date and
                // end_date must be in the same form as the stored tra_date. Both ends are
                // inclusive, and rows come in created_date order.
                Cursor cursor_transaction = tranDB.rawQuery("select * from t_stock_transaction    where tra_product_id = ?   and tra_date >= ? and tra_date<= ?   order by created_date  ",
                        new String[]{String.valueOf(product_id), String.valueOf(start_date), String.valueOf(end_date)});
                // With no matching rows the table body is empty, and only the ruled header and the
                // footer print.
                if (cursor_transaction != null && cursor_transaction.getCount() > 0) {

                    cursor_transaction.moveToFirst();
                    if (cursor_transaction != null) {
                        do {

                            // Each stored value is padded to its column width. Values wider than
                            // the column push the following columns right, and a null value prints
                            // as the text null.
                            mmOutputStream.write(padRight(cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_date")), stock_text_date_col).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_quantity_plus")), stock_text_plus_col).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_quantity_minus")), stock_text_minus_col).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_balance_after")), stock_text_bal_col).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                        } while (cursor_transaction.moveToNext());
                    }
                }
                cursor_transaction.close();

                mmOutputStream.write(single_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Get current time stamp
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so the timestamp below adds 1. With dis_format
                // "%02d", a month index of 2 prints as 03.
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                // Current 24 hour
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // The result has the form year-MM-DD HH:MM:SS in 24-hour time, followed by a
                // trailing space.
                this_time_stamp = yr + "-" + String.format(dis_format, mon + 1) + "-" + String.format(dis_format, dy) + star_space;
                this_time_stamp += String.format(dis_format, hr + 0) + colon_space + String.format(dis_format, min + 0) + colon_space + String.format(dis_format, sec) + star_space;

                //end time stamp

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The full-name line is skipped when the name is empty, which is also the case
                // when t_user_active had no row.
                if (!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Four line feeds advance the paper past the last text. Newlines encode the same
                // in UTF-8 and in GB18030.
                String msgs = "";
                msgs = msgs + "\n";
                msgs = msgs + "\n";
                msgs = msgs + "\n";
                msgs = msgs + "\n";

                mmOutputStream.write(msgs.getBytes("UTF-8"));

                // The whole buffer goes out in one WriteBuf call, and its boolean result replaces
                // ret.
                if (device_type.equals("DORVINIX")) {
                    byte[] SData = mmOutputStream.toByteArray();
                    ret = myprinter.WriteBuf(SData, SData.length);
                }
                Log.d("Printer", "Device Printing Finished");
            }
            else
            {
                Log.d("Printer", "Device isConnected = False");
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * For DORVINIX, this closes and drops the printer and clears ret. Both databases are closed
     * for every device type, so the object must not be reused.
     */
    void close() throws IOException {
        if (device_type.equals("DORVINIX")) {
            ret = false;
            myprinter.Close();
            myprinter = null;
        }

        // The SZICOD branch disconnects mPrinter and closes io, each only when it is non-null.
        if(device_type.equals("SZICOD"))
        {
            if (mPrinter != null) mPrinter.disconnect();
            mPrinter = null;
            if (io != null) io.closeDevice();
        }

        posDB.close();
        tranDB.close();

        Log.d("Printer", "Device Closed");
    }

    /**
     * Greedily joins space-separated tokens, inserting deliminator whenever the next token plus
     * its joining space would make the current line longer than maxLineLength. lastdelimPos marks
     * where the current line starts. Example ("aa bb cc", "\n", 5): "aa" is 2, then "aa bb" is
     * 2+1+2 = 5 and fits, then cc would make 8, so the result is "aa bb\ncc". Tokens longer than
     * the limit are not split.
     */
    public static String wrapString(String input, String deliminator, int maxLineLength) {

        String result = "";
        // With limit -1, consecutive or trailing spaces yield empty tokens, which rejoin with
        // single spaces so the original spacing is kept.
        String[] tokens = input.split(" ", -1);  // preserve blank lines

        int lastdelimPos = 0;

        for (String token : tokens) {

            if ((result.length() - lastdelimPos + (result.isEmpty() ? 0 : 1) + token.length()) > maxLineLength) {
                result += deliminator + token;
                lastdelimPos = result.length() - token.length();
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }

        return result;
    }

    /**
     * Pads by GB18030 byte length rather than char count, so a character encoded in two bytes
     * takes two columns. For example, a two-character text encoding to 4 bytes with total_length
     * 10 gets 6 spaces. No padding is added once the byte length reaches total_length, and the
     * text is never shortened.
     */
    public static String padRight_Chinese(String text, int total_length)
    {
        int text_length = 0;
        try {
            byte[] utf8Bytes = text.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";
        int pad_n = total_length - text_length;

        if (pad_n > 0) {
            // A new char array is filled with \0, so replacing those with spaces yields pad_n
            // spaces.
            char[] chars = new char[pad_n];
            padding_text = new String(chars).replace("\0", " ");
        }

        return text + padding_text;
    }

    /**
     * Left-justifies s in a field of n characters with the %-ns format. For example, ("Date", 12)
     * gives Date plus 8 spaces, and longer input is returned whole.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n characters. For example, ("Bal", 10) gives seven spaces then Bal, and
     * longer input is not cut.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }
}
