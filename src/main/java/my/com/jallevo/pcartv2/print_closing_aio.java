/*
 * Builds and prints a shift-closing slip on a USB receipt printer. The constructor opens the two
 * app databases, reads printer and company settings from the first t_setting row and the active
 * user's names from t_user_active, and opens the printer only for the DORVINIX device type.
 * print(batch_no) writes the whole slip as ESC/POS control bytes and GB18030 text into an
 * in-memory buffer, using the t_closing row and t_closing_payment_mode rows for that batch, then
 * sends the buffer in one write. The expected order of calls is the constructor, then print any
 * number of times, then close, which releases the printer and both databases. The static padding
 * helpers line up the slip's columns.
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

public class print_closing_aio {

    PrinterAPI mPrinter;
    int counter;
    BluetoothDevice mmDevice;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    /**
     * Holds the bytes of one slip. print replaces it with a fresh buffer on each call, so a slip
     * never carries bytes left over from an earlier call.
     */
    ByteArrayOutputStream mmOutputStream;
    Context this_context;
    SQLiteDatabase posDB,tranDB;

    String     setting_printer_name = "";
    String     setting_paper_cutting = "";
    String     setting_printer_size = "80MM";
    String     setting_open_drawer = "YES";
    String     setting_gst = "";
    String     active_user_full_name ="";
    String     active_user_name = "";
    String     setting_show_customer_gst = "";
    String     setting_show_customer_billing_address = "";
    String     setting_show_customer_delivery_address = "";
    String     setting_company_name,setting_company_address,setting_document_title,set_gst_computation;
    String     setting_show_gst_summary = "";
    String     setting_show_product_code = "";
    String     setting_show_product_barcode = "";
    String     setting_show_product_name = "";
    String     setting_footer_remark = "";
    String     setting_printing_format_item = "";
    float      set_gst_percentage =0;
    String     device_type ="";
    private int yr, mon, dy, hr, min, sec;
    String     this_time_stamp;
    /**
     * Gates print: it is set by the printer open in the constructor, then by each buffer write,
     * and it is cleared by close. While it is false, print produces nothing.
     */
    boolean    ret = false;
    InterfaceAPI io = null;
    byte[]     readBuffer;
    int        readBufferPosition;
    boolean    stopWorker;
    UsbPrinter myprinter;
    public print_closing_aio(
            Context context
    )
    {
        this.this_context = context;
        // Both databases stay open for the life of the instance and are closed only by close.
        // print reads closing data from tranDB, which is pcart_transaction_db.
        posDB  = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read. If the table is empty, every setting keeps its
        // field initializer, for example 80MM paper and "YES" for the drawer, and the fields
        // without an initializer stay null.
        Cursor mCur =  posDB.rawQuery("select * from t_setting ", null);
        if(mCur != null && mCur.moveToFirst()) {
            setting_company_name   =  mCur.getString(mCur.getColumnIndex("set_company_name"));
            setting_company_address   =  mCur.getString(mCur.getColumnIndex("set_company_address"));
            setting_printer_name   =  mCur.getString(mCur.getColumnIndex("set_printer_name"));
            setting_paper_cutting   =  mCur.getString(mCur.getColumnIndex("set_paper_cutting"));
            setting_printer_size   =  mCur.getString(mCur.getColumnIndex("set_printer_size"));
            setting_open_drawer   =  mCur.getString(mCur.getColumnIndex("set_open_drawer"));
            setting_gst   =  mCur.getString(mCur.getColumnIndex("set_gst"));
            setting_show_customer_gst   =  mCur.getString(mCur.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = mCur .getString(mCur.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address   = mCur.getString(mCur.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary   = mCur.getString(mCur.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code   =  mCur.getString(mCur.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode   =  mCur.getString(mCur.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name   =  mCur.getString(mCur.getColumnIndex("set_show_product_name"));
            setting_footer_remark   =  mCur.getString(mCur.getColumnIndex("set_footer_remark"));
            setting_document_title   =  mCur.getString(mCur.getColumnIndex("set_document_title"));
            set_gst_computation   = mCur.getString(mCur.getColumnIndex("set_gst_computation"));
            set_gst_percentage   =  0+ mCur.getFloat(mCur.getColumnIndex("set_gst_percentage"));
            device_type   =  mCur.getString(mCur.getColumnIndex("set_device_type"));
            setting_printing_format_item   =  mCur.getString(mCur.getColumnIndex("set_printing_format_item"));

        }
        mCur.close();

        // Only the first active-user row is used. If there is none, both names stay empty, and
        // print then leaves out the user line.
        Cursor active_cur =  posDB.rawQuery("select * from t_user_active     ", null);
        if(active_cur != null && active_cur.moveToFirst()) {
            active_user_full_name   =  active_cur.getString(active_cur.getColumnIndex("aur_full_name"))  ;
            active_user_name   =  active_cur.getString(active_cur.getColumnIndex("aur_name"))  ;
        }
        active_cur.close();

        // Only the DORVINIX device type opens a printer here; for any other type ret stays false.
        if(device_type.equals("DORVINIX"))
        {
            myprinter = new UsbPrinter();
            ret = myprinter.Open();
        }

        Log.d("Printer", "Printer Init/Open Success");
    }

    void print(String batch_no) throws IOException {
        try {
            Log.d("Printer", "Device Printing Started");
            // ret is true only after a DORVINIX printer opened in the constructor. For any other
            // device type, print returns here before building the slip.
            if (!ret) {
                Log.d("Printer", "Device isConnected = False");
                return;
            }

            mmOutputStream = new ByteArrayOutputStream();

            // These are column widths in characters for 80MM paper. Each row's widths add up to
            // 42, the length of the separator line: 15+27, 20+22, 22+10+10 and 27+15.
            int space_1_a = 15;
            int space_1_b = 27;
            int space_2_a = 20;
            int space_2_b = 22;
            int space_3_a = 22;
            int space_3_b = 10;
            int space_3_c = 10;
            int space_4_a = 27;
            int space_4_c = 15;
            String str_date_format = "%02d";

            String str_separator_line = "------------------------------------------";
            String str_equal_sign = "=";

            // For 58MM paper the widths shrink so that each row adds up to 32, matching the
            // 32-dash separator: 15+17, 20+12, 17+7+8 and 24+8. Any other size value keeps the
            // 80MM layout.
            if (setting_printer_size.equals("58MM")) {
                space_1_b = 17;
                space_2_b = 12;
                space_3_a = 17;
                space_3_b = 7;
                space_3_c = 8;
                space_4_c = 8;

                space_1_a = 15;
                space_2_a = 20;
                space_4_a = 24;
                str_separator_line = "--------------------------------";
            }

            // ESC a 1: center, ESC ! 0x39: large bold text
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write((char) 0x01);

            // After the company name, ESC ! 0 puts the print mode back to normal, so the large
            // style applies only to the name.
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write((char) 0x39);
            mmOutputStream.write(setting_company_name.getBytes("GB18030"));
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write((char) 0x00);
            mmOutputStream.write("\n".getBytes("GB18030"));

            // ESC a 0 is followed at once by ESC a 1, so the address lines below print centered.
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write((char) 0x00);
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write((char) 0x01);


            // Each newline in the stored address starts a new printed line. An address with no
            // newline prints as a single line. A null address throws here, and the catch at the
            // end of print drops the slip before anything reaches the printer.
            String[] lst_address = setting_company_address.split("\\n");
            for (int i = 0; i < lst_address.length; i++) {
                mmOutputStream.write(lst_address[i].getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }

            // Alignment goes back to left before the blank line. The "Shift Closing" title then
            // sets centered and large again and resets both afterwards.
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write((char) 0x00);
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write((char) 0x01);
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write((char) 0x39);
            mmOutputStream.write("Shift Closing".getBytes("GB18030"));
            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write((char) 0x00);
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write((char) 0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write((char) 0x00);

            // padRight only pads and never cuts. A batch number longer than 25 characters, which
            // becomes more than 27 with the ": " prefix, pushes the line past the paper width and
            // it wraps on the printer.
            mmOutputStream.write( padRight("Batch#", space_1_a).getBytes("GB18030"));
            mmOutputStream.write( padRight( ": " +  batch_no, space_1_b).getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));



            mmOutputStream.write(str_separator_line.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));


            // Only the first t_closing row for the batch is printed. If no row matches, the whole
            // cash section is skipped, and the slip goes straight from the batch line to the two
            // separators and the timestamp.
            Cursor mCur = tranDB.rawQuery("select * from t_closing        where cls_batch = ? ", new String[]{String.valueOf(batch_no)});
            if (mCur != null && mCur.moveToFirst()) {

                // Label and amount rows use the 2-column layout. The amount is right-justified in
                // 22 characters (12 on 58MM) with two decimals, so the amounts line up at the
                // right edge.
                mmOutputStream.write(padRight("Initial Cash", space_2_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_initial_cash"))), space_2_b).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Each denomination row has three columns: the name, the count as "x" plus the
                // count with two decimals, and "=" plus the value. For example, 3 coins of 20
                // cents print as "x3.00" right-aligned in 10 columns and "=0.60" right-aligned in
                // 10 columns on 80MM paper.
                mmOutputStream.write(padRight("1 Cent", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_cents_1"))),space_3_b).getBytes("GB18030"));
                // The coin values multiply a double factor by the float count, and %.2f rounds the
                // product. For example, 7 one-cent coins give 0.07.
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", (0.01 * mCur.getFloat(mCur.getColumnIndex("cls_money_cents_1")))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("5 Cents", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_cents_5"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", (0.05 * mCur.getFloat(mCur.getColumnIndex("cls_money_cents_5")))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("10 Cents", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_cents_10"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", (0.1 * mCur.getFloat(mCur.getColumnIndex("cls_money_cents_10")))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("20 Cents", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_cents_20"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", (0.2 * mCur.getFloat(mCur.getColumnIndex("cls_money_cents_20")))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("50 Cents", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_cents_50"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", (0.5 * mCur.getFloat(mCur.getColumnIndex("cls_money_cents_50")))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));




                // The note rows follow the same three-column pattern. Their factors are float
                // literals that match the face value, so 4 ten-dollar notes print "=40.00".
                mmOutputStream.write(padRight("1 Dollar", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_notes_1"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", 1.0f *mCur.getFloat(mCur.getColumnIndex("cls_money_notes_1"))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("5 Dollar", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_notes_5"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", 5.0f *mCur.getFloat(mCur.getColumnIndex("cls_money_notes_5"))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));




                mmOutputStream.write(padRight("10 Dollar", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_notes_10"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", 10.0f *mCur.getFloat(mCur.getColumnIndex("cls_money_notes_10"))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("20 Dollar", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_notes_20"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", 20.0f *mCur.getFloat(mCur.getColumnIndex("cls_money_notes_20"))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight("50 Dollar", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_notes_50"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", 50.0f *mCur.getFloat(mCur.getColumnIndex("cls_money_notes_50"))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("100 Dollar", space_3_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_money_notes_100"))),space_3_b).getBytes("GB18030"));
                mmOutputStream.write(padLeft(str_equal_sign + String.format("%.2f", 100.0f *mCur.getFloat(mCur.getColumnIndex("cls_money_notes_100"))), space_3_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // Closing cash, the totals and the difference are printed straight from the stored
                // t_closing columns. None of them is recalculated from the denomination counts
                // above.
                mmOutputStream.write(padRight("Closing Cash", space_2_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_closing_cash"))), space_2_b).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(str_separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Sales", space_2_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_total_sales"))), space_2_b).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Return", space_2_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_total_return"))), space_2_b).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Nett", space_2_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_total_sales_nett"))), space_2_b).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(str_separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The cash and non-cash rows use the fourth layout, which gives a wider label (27,
                // or 24 on 58MM) so that "Total Sales(Non-Cash)" fits. The amount then gets 15, or
                // 8 on 58MM.
                mmOutputStream.write(padRight("Total Sales(Cash)", space_4_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_total_sales_cash"))), space_4_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Sales(Non-Cash)", space_4_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_total_sales_non_cash"))), space_4_c).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(str_separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Difference", space_2_a).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", mCur.getFloat(mCur.getColumnIndex("cls_total_different"))), space_2_b).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(str_separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                    mmOutputStream.write("[By Payment Mode]: ".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Payment-mode lines for the same batch print in cpm_id order. Each line is
                    // the mode name in the label column and its amount with two decimals in the
                    // amount column.
                    Cursor mCur_pmtmode = tranDB.rawQuery("SELECT  *    FROM t_closing_payment_mode    where cpm_batch  = ?    order by cpm_id   ", new String[]{String.valueOf(batch_no)});
                    // getCount() > 0 makes sure moveToFirst lands on a row, so the do-while body
                    // can read the first row before it advances.
                    if (mCur_pmtmode != null && mCur_pmtmode.getCount() > 0) {
                        mCur_pmtmode.moveToFirst();

                        if (mCur_pmtmode != null) {
                            do {
                                mmOutputStream.write(padRight(mCur_pmtmode.getString(mCur_pmtmode.getColumnIndex("cpm_payment_mode")), space_2_a).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f", mCur_pmtmode.getFloat(mCur_pmtmode.getColumnIndex("cpm_amount"))), space_2_b).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            } while (mCur_pmtmode.moveToNext());
                        }

                    }
                    // The payment-mode cursor is closed inside the block that only runs when the
                    // t_closing row was found, which is where it was opened.
                    mCur_pmtmode.close();


            }

            mCur.close();


            // This separator always prints. When the cash section ran, it sits right below the
            // section's own final separator or payment-mode lines.
            mmOutputStream.write(str_separator_line.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // The printed time is the device's current local time when the slip is built, not a
            // time stored with the closing.
            Calendar calendar = Calendar.getInstance();
            yr = calendar.get(Calendar.YEAR);
            mon = calendar.get(Calendar.MONTH);
            dy = calendar.get(Calendar.DAY_OF_MONTH);
            hr = calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE);
            sec = calendar.get(Calendar.SECOND);
            // Calendar.MONTH counts from 0, so 1 is added, and January prints as 01. All parts
            // except the year are zero-padded to two digits, which gives yyyy-MM-dd HH:mm:ss
            // followed by a trailing space.
            this_time_stamp = yr + "-" + String.format(str_date_format, mon + 1) + "-" + String.format(str_date_format, dy) + " ";
            this_time_stamp += String.format(str_date_format, hr + 0) + ":" + String.format(str_date_format, min + 0) + ":" + String.format(str_date_format, sec) + " ";

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("Printed on: ".getBytes("GB18030"));
            mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            String footer = "";

            // The user's full name prints under the timestamp only when it is non-empty. The
            // constructor's default of "" covers the case where no active user was found.
            if (!active_user_full_name.equals(""))
            {
                mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }

            // Four line feeds advance the paper after the last text line and before the optional
            // cut. Because they are plain newlines, UTF-8 and GB18030 give the same bytes.
            footer = footer + "\n";
            footer = footer + "\n";
            footer = footer + "\n";
            footer = footer + "\n";


            mmOutputStream.write(footer.getBytes("UTF-8"));

            // GS V 1: paper cut
            if (setting_paper_cutting.equals("YES")) {
                // The cut sequence is wrapped by a 0x00 byte before and after it. It is added only
                // when the setting is exactly "YES".
                mmOutputStream.write((char) 0x00);
                mmOutputStream.write((char) 0x1D);
                mmOutputStream.write((char) 0x56);
                mmOutputStream.write((char) 0x01);
                mmOutputStream.write((char) 0x00);
            }

            if (device_type.equals("DORVINIX")) {
                // toByteArray takes a snapshot of everything written so far. SData.length is the
                // byte count passed to the printer along with it.
                byte[] SData = mmOutputStream.toByteArray();
                // The whole slip goes out in one buffer write, and only for DORVINIX. Its result
                // replaces ret, so a failed write makes every later print call return early until
                // a new instance opens the printer.
                ret=     myprinter.WriteBuf(SData  , SData.length);
            }


            Log.d("Printer", "Device Printing Finished");

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting ret for DORVINIX makes any later print call on this instance return without
     * output. Device types other than DORVINIX and SZICOD only close the databases and log.
     */
    void close() throws IOException {
        // ret is cleared before the printer is closed. For other device types ret was never set,
        // so after close every print call returns at its first check and never reaches the closed
        // databases.
        if(device_type.equals("DORVINIX")) {
            ret = false;
            myprinter.Close();
            myprinter = null;
        }
        // The SZICOD branch runs only if mPrinter has been set. Within this class mPrinter starts
        // as null, so this branch is skipped unless something else assigns it.
        if(device_type.equals("SZICOD") && mPrinter != null){
            mPrinter.disconnect();
            mPrinter = null;
            if (io != null) io.closeDevice();
        }
        // The databases are closed whatever the device type, after any printer handles are
        // released.
        posDB.close();
        tranDB.close();
        Log.d("Printer", "Device Closed");
    }

    /**
     * Joins the space-separated words of s into lines no longer than length, putting deliminator
     * between lines. lastdelimPos marks where the current line starts in result, so
     * result.length() - lastdelimPos is the current line's length. For example, "ab cd ef" with
     * "\n" and length 5 gives "ab cd\nef".
     */
    public static String wrapString(String s, String deliminator, int length){
        String result = "";
        int lastdelimPos = 0;

        // The limit of -1 keeps trailing empty tokens. Consecutive spaces therefore turn into
        // empty tokens, and each of them adds back a single space.
        String toks[] = s.split(" ", -1);
        for(String token : toks) {
            // The joining space is not counted. A 4-character line plus a 1-character token passes
            // the check with length 5 and becomes 6 characters. If the first token is longer than
            // length, result starts with the deliminator. A single token longer than length is
            // never split.
            if (result.length() - lastdelimPos + token.length() > length){
                result += deliminator + token;
                // The current line now starts at the token just appended, just after the
                // deliminator. For "ab cd\nef" that is 8 - 2 = 6.
                lastdelimPos = result.length() - token.length();
            }
            else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }

        return result;
    }



    /**
     * Pads with spaces by GB18030 byte count rather than by character count, so a character that
     * encodes to 2 bytes takes up 2 columns. For example, "Cash" is 4 bytes, so with n = 10 it
     * gets 6 spaces. A string already at n bytes or longer is returned as it is, not cut.
     */
    public static String padRight_Chinese(String s, int n) {
        byte buf[] = new byte[0];
        int text_length = 0;
        try {
            buf = s.getBytes("GB18030");

            text_length = buf.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        String padding_text = "";

        n = n - text_length;
        if (n > 0) {
            // new char[n] is filled with NUL characters, and replace turns each of them into a
            // space, which gives exactly n spaces.
            padding_text = new String(new char[n]).replace("\0", " ");
        }

        String out_text = s + padding_text;

        return out_text;
    }


    /**
     * Left-justifies s in a field of n characters using the format width, for example "Batch#"
     * with 15 gives the text plus 9 spaces. A longer s comes back whole.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in a field of n characters using the format width, which is how the
     * amounts line up at the right edge. For example, "12.50" with 22 gives 17 spaces and then the
     * text. A longer s is not cut.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
