/*
 * Prints a per-salesperson sales summary for a date range from the local POS databases. The
 * constructor reads shop settings and the active user from the first rows of t_setting and
 * t_user_active, then opens the printer and records the outcome in ret. print() checks ret, builds
 * the whole receipt in memory (shop header, column titles, one block per salesperson, totals,
 * timestamp and user name) and sends the finished buffer to the printer in one write. close()
 * clears ret, so later print() calls send nothing. The static padding and wrapping helpers lay
 * text out in fixed columns whose widths depend on the 58MM or 80MM paper setting.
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
 * Builds a staff sales report as ESC/POS bytes and sends it to a USB receipt printer. The printer
 * type comes from set_device_type and must be "DORVINIX" or "SZICOD". With any other value nothing
 * is opened, and print() only logs that the device is not connected.
 */
public class print_staff_report_aio {

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    /**
     * Replaced at the start of every print() call, so bytes from an earlier receipt are never sent
     * again.
     */
    ByteArrayOutputStream mmOutputStream;

    /**
     * posDB supplies settings and the active user, tranDB supplies invoices; both are opened in
     * the constructor and closed in close().
     */
    SQLiteDatabase posDB,tranDB ;
    String setting_company_name,setting_company_address,setting_gst,setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * The constructor overwrites this with the stored setting; any value other than "58MM" selects
     * the 48-column 80MM layout.
     */
    String setting_printer_size = "80MM";
    String active_user_full_name = "";
    String active_user_name = "";
    String this_time_stamp;
    String device_type = "";

    /**
     * Gate for print(): set from the open or connect result, replaced by the DORVINIX write result
     * after each print, and cleared by close().
     */
    boolean ret = false;
    InterfaceAPI io = null;

    /**
     * Refilled on every print() call to build the "Printed on" timestamp.
     */
    private int yr, mon, dy, hr, min, sec;

    PrinterAPI mPrinter;
    UsbPrinter myprinter;
    Context this_context;

    boolean stopWorker;
    int readBufferPosition;
    int counter;
    byte[] readBuffer;


    public print_staff_report_aio(Context context) {
        this_context = context;
        posDB   = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        //get setting
        Cursor c = posDB.rawQuery("select * from t_setting " , null);
        // Only the first settings row is used. With no row, device_type stays "" and no printer
        // opens, so print() never reaches the company fields that are still null.
        if (c != null && c.moveToFirst()) {
            setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
            setting_company_address = c.getString(c.getColumnIndex("set_company_address"));
            setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
            setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
            setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
            setting_gst = c.getString(c.getColumnIndex("set_gst"));
            device_type = c.getString(c.getColumnIndex("set_device_type"));
        }
        if (c != null) c.close();

        // Only the first active-user row is read; with none, both user names stay "" and the user
        // line is left off the receipt.
        Cursor c2 = posDB.rawQuery("select * from t_user_active     ", null);
        if (c2 != null && c2.moveToFirst()) {
            active_user_full_name = c2.getString(c2.getColumnIndex("aur_full_name"));
            active_user_name = c2.getString(c2.getColumnIndex("aur_name"));
        }
        if (c2 != null) c2.close();

        //Dorvinix
        if (device_type.equals("DORVINIX") )
        {
            myprinter = new UsbPrinter();
            // Open() returns a boolean, stored in ret as is.
            ret = myprinter.Open();
        }

        //Szicod
        if (device_type.equals("SZICOD") )
        {
            Log.d("PrinterDebug", "here1");
            io = new USBAPI(this_context);
            mPrinter = new PrinterAPI();

            // connect returns 0 on success
            if (mPrinter.connect(io) == 0)
            {
                ret = true;
            }else{
                ret = false;
            }
        }
        Log.d("Printer", "Printer Init/Open Success");
    }

    void print(String selected_date_start, String selected_date_end) throws IOException {
        try {
            Log.d("Printer", "Device Printing Started");
            String msg = "";

            if (ret) {

                // Every piece of text and every command byte is appended here; nothing reaches the
                // printer until the send step at the end.
                mmOutputStream = new ByteArrayOutputStream();

                int margin_1_left,margin_1_right;
                int margin_3_left,margin_3_center;
                int margin_3_right;
                String bold_line ;
                String time_format="%02d";
                // Column widths add up to the line width: 58MM gives 15+17 and 17+7+8, both 32,
                // matching the 32-dash rule; 80MM gives 15+33 and 28+10+10, both 48, matching the
                // 48-dash rule.
                if (setting_printer_size.equals("58MM")) {
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_3_left = 17;
                    margin_3_center = 7;
                    margin_3_right = 8;
                    bold_line = "--------------------------------";
                } else {
                    margin_1_left = 15;
                    margin_1_right = 33;
                    margin_3_left = 28;
                    margin_3_center = 10;
                    margin_3_right = 10;
                    bold_line = "------------------------------------------------";
                }

                //GB18030 = CHINESE
                // Center
                mmOutputStream.write(0x1B);
                // Command letters are encoded the same way as the text; GB18030 maps ASCII
                // characters to the same single bytes, so ESC, 'a', 1 forms the ESC/POS alignment
                // command.
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                // Font Bigger
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);

                mmOutputStream.write(setting_company_name.getBytes("GB18030"));

                // Font Small
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x0);
                mmOutputStream.write("\n".getBytes("GB18030"));
                // Left
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                // Address
                // Center
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                // Each stored line of the address is printed on its own centered line; an address
                // with no line breaks prints as a single line.
                String[] address_array = setting_company_address.split("\\n");
                for (int i=0;i< address_array.length;i++) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                // Left
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                mmOutputStream.write("\n".getBytes("GB18030"));

                // Center
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);
                // Font Bigger
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);

                mmOutputStream.write("Staff Sales Report".getBytes("GB18030"));
                // Font Small
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x0);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Left
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);

                // Labels are padded to 15 columns so the colons line up. padRight never truncates,
                // so a long date value just runs past the column width.
                mmOutputStream.write(padRight("Date From", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": " + selected_date_start, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Date To", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": " + selected_date_end, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Staff", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(bold_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //Body
                Double sum_quantity = 0.0;
                Double sum_amount = 0.0;
                // Sums invoice items per salesperson over POSTED headers whose date lies within
                // the range, both ends included. Dates are bound as parameters and compared as
                // stored, and the largest total_amount comes first.
                Cursor c = tranDB.rawQuery(
                         "Select sum(ivi_total_amount) as total_amount,   sum(ivi_quantity) as total_quantity ,  ivi_salesperson as staff  " +
                        " from t_invoice_header , t_invoice_item  " +
                        " where ivh_id = ivi_header_id  and ivh_status  = 'POSTED'  and ivh_date >= ?  and ivh_date <= ? " +
                        " group by ivi_salesperson  order by total_amount desc  ; "
                        , new String[]{selected_date_start, selected_date_end}
                );

                //Builds the String
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    if (c != null) {
                        do {
                            // The staff name is wrapped on spaces so that each piece fits the left
                            // column. For example, "Ali Bin Abu" at width 7 becomes "Ali Bin" and
                            // "Abu".
                            String product_name_full = wrapString(c.getString(c.getColumnIndex("staff")),"\n",margin_3_left);
                            String[] product_array = product_name_full.split("\\n");
                            for (int i=0;i< product_array.length;i++) {
                                // Padding counts GB18030 bytes rather than chars, so a two-byte
                                // Chinese character takes two columns and the Qty column stays
                                // aligned.
                                mmOutputStream.write(padRight_Chinese(product_array[i], margin_3_left).getBytes("GB18030"));
                                // Quantity and amount go only on the first line of a wrapped name;
                                // any further lines carry only the rest of the name.
                                if (i==0) {
                                    mmOutputStream.write(padLeft(String.format("%.0f", c.getFloat(c.getColumnIndex("total_quantity"))), margin_3_center).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(String.format("%.2f", c.getDouble(c.getColumnIndex("total_amount"))), margin_3_right).getBytes("GB18030"));
                                }
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                            // The running totals add up the grouped per-staff sums, so they equal
                            // the range totals over all salespeople.
                            sum_quantity += c.getDouble(c.getColumnIndex("total_quantity"));
                            sum_amount += c.getDouble(c.getColumnIndex("total_amount"));
                        } while (c.moveToNext());
                    }
                }
                if (c != null) c.close();

                mmOutputStream.write(bold_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total", margin_3_left).getBytes("GB18030"));
                // With no matching invoices the loop never runs, and the totals print as "0" and
                // "0.00".
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.0f", sum_quantity)), margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f", sum_amount)), margin_3_right).getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(bold_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //Read current date/time
                final Calendar c2 = Calendar.getInstance();
                yr = c2.get(Calendar.YEAR);
                mon = c2.get(Calendar.MONTH);
                dy = c2.get(Calendar.DAY_OF_MONTH);
                hr = c2.get(Calendar.HOUR_OF_DAY);
                min = c2.get(Calendar.MINUTE);
                sec = c2.get(Calendar.SECOND);
                // Calendar.MONTH counts from zero, hence the +1. Zero-padding to two digits gives
                // the yyyy-MM-dd HH:mm:ss layout, followed by a space.
                this_time_stamp = (yr) + "-" + String.format(time_format, mon+1) + "-" + String.format(time_format, dy) + " ";
                this_time_stamp += String.format(time_format, hr+0) + ":" + String.format(time_format, min+0) +  ":" + String.format(time_format, sec) + " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                if (!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                msg = msg + "\n";
                msg = msg + "\n";
                msg = msg + "\n";
                msg = msg + "\n";
                // Four blank lines feed the paper so that the last printed lines clear the cutter
                // before the optional cut.
                mmOutputStream.write(msg.getBytes("UTF-8"));

                //cutting
                if (setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }
                mmOutputStream.flush();

                if (device_type.equals("DORVINIX") )
                {
                    byte[] SData = mmOutputStream.toByteArray();
                    // ret takes the write result, so if this write reports failure, later print()
                    // calls log "not connected" and send nothing.
                    ret = myprinter.WriteBuf(SData, SData.length);
                }
                if (device_type.equals("SZICOD") )
                {
                    byte[] SData = mmOutputStream.toByteArray();
                    // The return value of writeIO is not read, so ret stays true for later calls
                    // on this device type.
                    mPrinter.writeIO(SData, 0, SData.length,100);
                }
                Log.d("Printer", "Device Printing Finished");
            } else {
                Log.d("Printer", "Device isConnected = False");
            }
        }catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Releases the printer and both databases. Afterwards print() does nothing because ret is false. A second call
     * hits the nulled printer, and the exception is swallowed.
     */
    void close() throws IOException {
        try {
            // ret is cleared first, so even if a later step throws, print() stays disabled.
            ret = false;
            posDB.close();
            tranDB.close();
            if (device_type.equals("DORVINIX") )
            {
                ret = false;
                myprinter.Close();
                myprinter = null;
            }
            if (device_type.equals("SZICOD") )
            {
                // The printer is disconnected before its USB interface is closed, and only SZICOD
                // holds both objects.
                mPrinter.disconnect();
                mPrinter = null;
                io.closeDevice();
            }
            Log.d("Printer", "Device Closed");
        }catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-aligns s in a field of at least n chars using a Formatter width. Longer text is kept
     * whole, and n must be positive; callers here pass between 15 and 28.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }
    /**
     * Right-aligns s in a field of at least n chars, for example padLeft("Qty", 7) gives four
     * spaces then "Qty". Longer text is not cut.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }
    /**
     * Pads s with spaces up to n GB18030 bytes. "Ann" with n 28 gets 25 spaces, while two Chinese
     * characters, 4 bytes, get 24. Text at or over n is returned unchanged, and if the encoding
     * lookup fails the length stays 0 and the full n spaces are added.
     */
    public static String padRight_Chinese(String s, int n) {
        String padding_text = "";
        int text_length = 0;

        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int pad_n = n - text_length;
        if (pad_n > 0) {
            // A char array starts filled with '\0', so replacing each one yields exactly pad_n
            // spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s + padding_text;
    }
    /**
     * Greedy word wrap on single spaces. lastdelimPos marks where the current line begins, so
     * result.length() - lastdelimPos is that line's length. A token joins the line when line +
     * separating space + token fits in length; otherwise the delimiter and the token start a new
     * line. Lengths count chars, and a token longer than length is never split.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;

        // The -1 limit keeps trailing empty tokens, so spaces at the end of s are kept rather than
        // dropped.
        for (String token: s.split(" ", -1)) {
            if (result.length() - lastdelimPos + (result.isEmpty() ? 0 : 1) + token.length() > length) {
                result += deliminator + token;
                // Points at the start of the token just placed, which is right after the
                // delimiter. For "Ali Bin\nAbu" that is 11 - 3 = 8.
                lastdelimPos = result.length() - token.length();
            } else
                result += (result.isEmpty() ? "" : " ") + token;
        }

        return result;
    }

    /**
     * Formats d with at most two fraction digits and parses the text back, so 3.14159 becomes
     * "3.14" and then 3.14. DecimalFormat rounds half-even by default.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

}
