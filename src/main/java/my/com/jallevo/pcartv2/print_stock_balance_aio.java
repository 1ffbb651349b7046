/*
 * Prints a stock balance slip for one product category, or for all of them, to a USB receipt
 * printer. The constructor reads the first rows of t_setting and t_user_active from pcart_db, and
 * opens the printer only when the device type is DORVINIX. print() fills a fresh in-memory buffer
 * in order: header, category line, one row per inventory-tracked product, timestamp and user,
 * feed, then an optional cut. It sends the whole buffer in a single WriteBuf call. close() ends
 * the session by releasing the printer and both databases, and print() sends nothing after it.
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

/**
 * Builds a stock balance slip as ESC/POS bytes in memory, with text encoded in GB18030, and sends
 * it in one write to a Dorvinix USB printer.
 */
public class print_stock_balance_aio {

    /**
     * Opened in the constructor and closed in close(); print() reads settings, categories and
     * products from this handle.
     */
    SQLiteDatabase posDB;
    /**
     * Opened alongside posDB and closed with it in close(); print() does not query it.
     */
    SQLiteDatabase tranDB;
    Context     this_context;

    String setting_company_name;
    String setting_company_address;

    /**
     * Used only when t_setting has no row; otherwise the constructor overwrites these with the
     * stored values.
     */
    String setting_printer_name              = "";
    String setting_paper_cutting             = "";
    String setting_printer_size              = "80MM";
    String setting_open_drawer               = "YES";

    String setting_gst                          = "";
    String active_user_full_name                = "";
    String active_user_name                     = "";
    String setting_show_customer_gst            = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary             = "";
    String setting_show_product_code            = "";
    String setting_show_product_barcode         = "";
    String setting_show_product_name            = "";
    String setting_footer_remark                = "";
    String setting_document_title;
    String setting_printing_format_item         = "";
    String set_gst_computation;

    float   set_gst_percentage  = 0;

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String  this_time_stamp       ;

    ByteArrayOutputStream mmOutputStream;

    String device_type = "";
    /**
     * Gate for print(); it is also overwritten by each WriteBuf result, so a failed write stops
     * later print() calls on this instance.
     */
    boolean ret = false;
    UsbPrinter myprinter;
    PrinterAPI mPrinter;
    InterfaceAPI io = null;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    public print_stock_balance_aio(Context local_context) {
        this_context = local_context;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row is read, so extra rows in t_setting have no effect.
        Cursor setting_cursor = posDB.rawQuery("select * from t_setting " , null);
        if(setting_cursor != null) {
            if(setting_cursor.moveToFirst()) {

                setting_company_name                    = setting_cursor.getString(setting_cursor.getColumnIndex("set_company_name"));
                setting_company_address                 = setting_cursor.getString(setting_cursor.getColumnIndex("set_company_address"));
                setting_printer_name                    = setting_cursor.getString(setting_cursor.getColumnIndex("set_printer_name"));

                setting_paper_cutting                    = setting_cursor.getString(setting_cursor.getColumnIndex("set_paper_cutting"));
                setting_printer_size                    = setting_cursor.getString(setting_cursor.getColumnIndex("set_printer_size"));
                setting_open_drawer                     = setting_cursor.getString(setting_cursor.getColumnIndex("set_open_drawer"));

                setting_gst                             = setting_cursor.getString(setting_cursor.getColumnIndex("set_gst"));

                setting_show_customer_gst               = setting_cursor.getString(setting_cursor.getColumnIndex("set_show_customer_gst"));
                setting_show_customer_billing_address   = setting_cursor.getString(setting_cursor.getColumnIndex("set_show_customer_billing_address"));
                setting_show_customer_delivery_address  = setting_cursor.getString(setting_cursor.getColumnIndex("set_show_customer_delivery_address"));
                setting_show_gst_summary                = setting_cursor.getString(setting_cursor.getColumnIndex("set_show_gst_summary"));
                setting_show_product_code               = setting_cursor.getString(setting_cursor.getColumnIndex("set_show_product_code"));
                setting_show_product_barcode            = setting_cursor.getString(setting_cursor.getColumnIndex("set_show_product_barcode"));
                setting_show_product_name               = setting_cursor.getString(setting_cursor.getColumnIndex("set_show_product_name"));
                setting_footer_remark                   = setting_cursor.getString(setting_cursor.getColumnIndex("set_footer_remark"));
                setting_document_title                  = setting_cursor.getString(setting_cursor.getColumnIndex("set_document_title"));
                set_gst_computation                     = setting_cursor.getString(setting_cursor.getColumnIndex("set_gst_computation"));
                set_gst_percentage                      = setting_cursor.getFloat(setting_cursor.getColumnIndex("set_gst_percentage")) + 0;
                device_type                             = setting_cursor.getString(setting_cursor.getColumnIndex("set_device_type"));
                setting_printing_format_item               = setting_cursor.getString(setting_cursor.getColumnIndex("set_printing_format_item"));
            }
            setting_cursor.close();
        }

        // As with settings, only the first active-user row is used; with no row the name stays ""
        // and print() omits the user line.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if(cursor_active != null) {
            if(cursor_active.moveToFirst()) {
                active_user_full_name     = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name     = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }
            cursor_active.close();
        }

        // ret becomes true only when a DORVINIX device opens. print() sends nothing while ret is
        // false.
        if(device_type.equals("DORVINIX"))
        {
            myprinter = new UsbPrinter();
            ret = myprinter.Open();
        }

        Log.d("Printer","Printer Init/Open Success");
    }

    /**
     * Any exception raised while building or sending is caught below and only logged, so the slip
     * is lost but the caller sees no error; because the write is the last step, a failure partway
     * sends nothing.
     */
    void print (String category_code) throws IOException {

        int  margin_1_left  = 0;
        int  margin_1_right = 0;
        int  margin_4_left  = 0;
        int  margin_4_right = 0;

        try {
            Log.d("Printer", "Device Printing Started");
            if(ret) {

                // A new buffer per call keeps bytes from an earlier print() out of this one.
                mmOutputStream = new ByteArrayOutputStream();

                String line      = "";
                String printMsg  = "";
                String temp = "";

                // Any size other than "58MM" falls back to the 80MM layout. Each pair of margins
                // adds up to the dash-line width: 15+17 = 24+8 = 32 on 58MM and 15+27 = 27+15 = 42
                // on 80MM.
                if (setting_printer_size.equals("58MM")) {

                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_4_left = 24;
                    margin_4_right = 8;

                    line = "--------------------------------";

                } else {

                    margin_1_left = 15;
                    margin_1_right = 27;
                    margin_4_left = 27;
                    margin_4_right = 15;

                    line = "------------------------------------------";
                }


                // ESC a 1 centres the text and ESC ! sets a print mode for the company name; ESC !
                // 0 then restores the normal mode before the newline.
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);
                mmOutputStream.write(0x1b);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write(0x1b);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Alignment is set to left and then straight back to centre, so the address lines
                // print centred.
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);

                // Each newline-separated part of the address becomes its own line; an empty
                // address still yields one element, so one blank line prints.
                String[] address_array = setting_company_address.split("\\n");
                for(int i=0; i<address_array.length; i++ ) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Alignment returns to left before a blank spacer line.
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The title uses the same centred mode switch as the company name.
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);
                mmOutputStream.write(0x1b);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                mmOutputStream.write("Stock Balance".getBytes("GB18030"));
                mmOutputStream.write(0x1b);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Everything from here to the end is left-aligned.
                mmOutputStream.write(0x1b);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);

                String category_name = "";
                // "ALL" skips the lookup; an unknown code leaves category_name empty, so the line
                // reads "Category       : ".
                if(category_code.equals("ALL")) {
                    category_name = "All Category";
                }
                else {
                    Cursor cursor_category = posDB.rawQuery("select * from t_category   where cat_code = ?  ", new String[]{category_code});
                    if (cursor_category != null) {
                        if (cursor_category.moveToFirst()) {
                            category_name = cursor_category.getString(cursor_category.getColumnIndex("cat_name"));
                        }
                    }
                    cursor_category.close();
                }

                // On 58MM, "Category" is padded to 15 columns and ": name" to 17, filling 32.
                // padRight never truncates, so a longer name pushes past the line width.
                mmOutputStream.write(padRight("Category",margin_1_left).getBytes("GB18030"));
                mmOutputStream.write( padRight(": "+ category_name, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Cursor product_cursor = null;

                if(category_code.equals("ALL")) {

                    // ifnull maps a NULL tracking flag to '', so only products flagged exactly
                    // 'YES' are listed.
                    product_cursor = posDB.rawQuery("select * from t_product        where ifnull(pdt_inventory_tracking,'') = 'YES'  " , null);
                }
                else {
                    product_cursor = posDB.rawQuery("select * from t_product         where pdt_category_code = ?       and ifnull(pdt_inventory_tracking,'') = 'YES'  " , new String[]{category_code});
                }



                // The finally block closes the product cursor even when a write below throws.
                try {
                // With no matching products, the two dashed lines print with nothing between them.
                if(product_cursor != null && product_cursor.getCount() > 0) {
                    product_cursor.moveToFirst();
                    if(product_cursor != null) {

                        do {
                            String name_c = product_cursor.getString(product_cursor.getColumnIndex("pdt_name"));
                            // Names wrap to the name column width, 24 or 27, counting chars, so
                            // names with wide characters can still overflow the column.
                            String wrappedText = wrapString ( name_c, "\n", margin_4_left );
                            String[] wrappedlines = wrappedText.split("\\n");
                            for (int i = 0; i < wrappedlines.length; i++) {

                                // Padding counts GB18030 bytes, not chars. For example, two common
                                // Chinese characters take 4 bytes, so padding to 24 adds 20
                                // spaces.
                                mmOutputStream.write(padRight_Chinese(wrappedlines[i], margin_4_left).getBytes("GB18030"));

                                // balance is printed on the first line of the product name only
                                if(i == 0) {
                                    // The Float.toString form is the fallback when
                                    // pdt_decimal_quantity is not "0" to "3". For example, a
                                    // balance of 3.14159 with "2" becomes "3.14", and with "0" it
                                    // becomes "3".
                                    temp = String.valueOf(product_cursor.getFloat(product_cursor.getColumnIndex("pdt_balance")));
                                    if (product_cursor.getString(product_cursor.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                                        temp = String.valueOf(String.format("%.0f", product_cursor.getFloat(product_cursor.getColumnIndex("pdt_balance"))));
                                    }
                                    else if (product_cursor.getString(product_cursor.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                                        temp = String.valueOf(String.format("%.1f", product_cursor.getFloat(product_cursor.getColumnIndex("pdt_balance"))));
                                    }
                                    else if (product_cursor.getString(product_cursor.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                                        temp = String.valueOf(String.format("%.2f", product_cursor.getFloat(product_cursor.getColumnIndex("pdt_balance"))));
                                    }
                                    else if (product_cursor.getString(product_cursor.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                                        temp = String.valueOf(String.format("%.3f", product_cursor.getFloat(product_cursor.getColumnIndex("pdt_balance"))));
                                    }
                                    // The balance is right-aligned in the last 8 or 15 columns;
                                    // wider values are not cut and run past the line.
                                    mmOutputStream.write(padLeft(temp, margin_4_right).getBytes("GB18030"));
                                }

                                mmOutputStream.write("\n".getBytes("GB18030"));

                            }

                        } while(product_cursor.moveToNext());
                    }
                }
                } finally {
                    product_cursor.close();
                }

                mmOutputStream.write(line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));



                // Calendar.MONTH counts from zero, so the +1 below makes month 0 print as 01. The
                // stamp reads yyyy-MM-dd HH:mm:ss with a trailing space.
                final Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d",(hr + 0)) + ":" + String.format("%02d",(min + 0)) + ":" + String.format("%02d",sec)+ " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                if(!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Four blank lines feed paper before the optional cut. UTF-8 is used here, but a
                // newline is the same single byte in GB18030.
                printMsg = "";
                printMsg =  printMsg + "\n";
                printMsg =  printMsg + "\n";
                printMsg =  printMsg + "\n";
                printMsg =  printMsg + "\n";
                mmOutputStream.write(printMsg.getBytes("UTF-8"));

                // GS V with mode 1 is the ESC/POS cut command, sent only when paper cutting is set
                // to "YES".
                if(setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }

                Log.d("BT", "Device Printing Finished");

                // Only a DORVINIX printer receives the bytes. The WriteBuf result replaces ret,
                // which decides whether later calls print.
                if(device_type.equals("DORVINIX"))
                {
                    byte[] SData = mmOutputStream.toByteArray();
                    ret = myprinter.WriteBuf(SData, SData.length);

                }

                Log.d("Printer", "Device Printing Finished");

            }
            else {
                Log.d("Printer", "Device isConnected = False");
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing ret makes any later print() skip sending. Both databases are closed here, so this
     * instance cannot be reused after close().
     */
    void close() throws IOException
    {
        if(device_type.equals("DORVINIX"))
        {
            ret = false;
            myprinter.Close();
            myprinter = null;
        }
        // The SZICOD branch runs only when mPrinter and io are both non-null; print() never sends
        // through them.
        if(device_type.equals("SZICOD") && mPrinter != null && io != null)
        {
            mPrinter.disconnect();
            mPrinter= null;
            io.closeDevice();
        }
        posDB.close();
        tranDB.close();
        Log.d("Printer","Device Closed");

    }

    /**
     * Greedy word wrap on single spaces: a word goes on a new line when the current line length
     * plus a space plus the word exceeds length. Tracing "Green Tea Bottle" with length 10:
     * "Green" (5), then "Green Tea" (5+1+3 = 9), then "Bottle" would make 16, so the result is
     * "Green Tea\nBottle". Words longer than length are never split. A first word longer than
     * length gets the delimiter before it, so the first wrapped line is empty.
     */
    public static String wrapString(String text, String deliminator, int length){
        String result = "";
        int lastdelimPos = 0;
        for (String token : text.split(" ", -1)) {
            if (result.length() - lastdelimPos + (result.isEmpty() ? 0 : 1) + token.length() > length){
                result = result + deliminator + token;
                // lastdelimPos marks where the current line starts, so result.length() -
                // lastdelimPos is that line's length.
                lastdelimPos = result.length() - token.length();
            }
            else{
                result = result + (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Pads with spaces until the GB18030 byte count reaches length; a string already that long or
     * longer is returned unchanged.
     */
    public static String padRight_Chinese(String prodname, int length) {

        int byte_length = 0;

        try {
            byte[] utf8 = prodname.getBytes("GB18030");
            byte_length = utf8.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A non-positive pad_n adds nothing, which also covers names wider than the column.
        int pad_n = length - byte_length;
        String padding_text = "";
        if (pad_n > 0) {
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        prodname = prodname + padding_text;
        return prodname;
    }

    /**
     * Left-justifies s in a field of n chars using a format width built at run time; longer
     * strings are returned whole.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in a field of n chars, the mirror of padRight; longer strings are not
     * truncated.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
