/*
 * Prints return documents from the app's local SQLite data on a USB receipt printer, either as a
 * full document with company header, items, totals and tax, or as a shorter job order. The
 * constructor opens both databases, reads the first rows of t_setting and t_user_active into
 * fields, and opens whichever driver device_type selects, storing the outcome in ret. print and
 * sendData_JobOrder send nothing unless ret is true; for each copy they build ESC/POS bytes in
 * mmOutputStream and pass the finished buffer to that driver. close must come last, since it
 * clears ret, releases the driver and closes both databases.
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
import java.util.Calendar;

/**
 * Keeps the database handles and printer connection open for its whole lifetime. The setting
 * fields are filled once in the constructor and read by every later print call, so settings
 * changed in the database afterwards are not seen by an existing instance.
 */
public class print_return_aio
{
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * These defaults hold only when t_setting has no row. Any value other than "58MM" gets the
     * wider column set in both print methods.
     */
    String setting_printer_size = "80MM";
    /**
     * Opens the drawer only when this equals "YES" and the caller of print also passes "YES".
     */
    String setting_open_drawer = "YES";
    String setting_gst = "";
    String active_user_full_name = "";
    String active_user_name = "";
    String setting_company_name;
    String setting_company_address;
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_footer_remark = "";
    /**
     * Chooses one of five item layouts by exact string, such as "PRODUCT,QTY,AMT". Any other value
     * prints no column header and no quantity or amount columns, and leaves the product width at
     * 0, so wrapString puts each word of the product text on its own line.
     */
    String setting_printing_format_item = "";
    String setting_document_title;
    /**
     * When this equals "HEADER", the tax line in print shows set_gst_percentage in its label. The
     * job order prints per-item tax lines only when it is not "HEADER".
     */
    String set_gst_computation;
    float set_gst_percentage = 0;
    /**
     * Rebuilt from the clock for every copy, so copies built across a second boundary can show
     * different times.
     */
    String this_time_stamp;
    /**
     * Matched against exactly two values, one for each driver opened in the constructor. Any other
     * value, including the empty default, opens no driver and leaves ret false.
     */
    String device_type = "";

    Context this_context;

    BluetoothAdapter mBluetoothAdapter;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    BluetoothDevice mmDevice;
    BluetoothSocket mmSocket;
    /**
     * Collects the bytes of one whole copy in memory. The driver receives them in a single write
     * once the copy is complete.
     */
    ByteArrayOutputStream mmOutputStream;
    /**
     * Driver used for the first device type. It is opened in the constructor, written to once per
     * copy, and closed and nulled in close.
     */
    UsbPrinter myprinter;
    /**
     * Driver used for the second device type. It connects through io and is disconnected and
     * nulled in close.
     */
    PrinterAPI mPrinter;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;
    /**
     * Connection flag shared by all methods. The constructor sets it from the driver's open or
     * connect result. print overwrites it with the drawer result, and both print methods overwrite
     * it with the UsbPrinter write result. close clears it. While it is false, both print methods
     * only log and return.
     */
    boolean ret = false;

    /**
     * USB interface handed to PrinterAPI.connect. close shuts it after the driver disconnects.
     */
    InterfaceAPI io = null;

    /**
     * Both print methods fill these from Calendar just before building the footer time stamp.
     * Nothing else reads them.
     */
    private int yr, mon, dy, hr, min, sec;

    /**
     * Opens both databases once here; they are closed only in close, so each instance should end
     * with a close call. If opening the selected driver fails, the instance is still built and ret
     * is false.
     */
    public print_return_aio(Context _this_context)
    {
        this_context = _this_context;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read. If the table has no row, the field defaults
        // above stay in force.
        String query_setting = "select * from t_setting ";
        Cursor cursor = posDB.rawQuery(query_setting, null);

        if (cursor != null && (cursor.moveToFirst()))
        {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            setting_show_customer_gst = cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address =  cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address =  cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary =  cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code =  cursor.getString(cursor.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode =  cursor.getString(cursor.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name =  cursor.getString(cursor.getColumnIndex("set_show_product_name"));
            setting_footer_remark =  cursor.getString(cursor.getColumnIndex("set_footer_remark"));
            setting_document_title = cursor.getString(cursor.getColumnIndex("set_return_document_title"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;
            device_type = cursor.getString(cursor.getColumnIndex("set_device_type"));
            setting_printing_format_item = cursor.getString(cursor.getColumnIndex("set_printing_format_item"));


            // An empty stored title falls back to "Credit Note". This check runs only when a
            // settings row exists.
            if(setting_document_title.equals("")){setting_document_title="Credit Note";}
        }
        cursor.close();

        // The first active-user row supplies the name printed at the end of each footer. With no
        // row the name stays empty and that footer line is skipped.
        String query_active_user = "select * from t_user_active     ";
        Cursor cursor_active = posDB.rawQuery(query_active_user, null);

        if (cursor_active != null && (cursor_active.moveToFirst()))
        {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        // At most one of the two branches runs, because device_type matches one value at a time.
        // For the UsbPrinter branch, the result of Open becomes ret.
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
            // A connect result of 0 is treated as success. Any other code sets ret false, and the
            // print methods then only log that the device is not connected.
            if (mPrinter.connect(io) == 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        // Logged whether or not a driver opened; ret holds the actual outcome.
        Log.d("Printer", "Printer Init/Open Success");
    }

    /**
     * Prints no_of_copy copies of return document doc_no and may open the cash drawer first. Each
     * copy re-reads the header, items, add-ons and tax summary from tranDB and rebuilds the buffer
     * from scratch. Exceptions are caught and logged, not passed to the caller despite the throws
     * clause. A failure in any copy ends the method, skips the remaining copies, and leaves the
     * printer and databases open. When no_of_copy is 0 or less, the loop body never runs.
     */
    void print(String doc_no, Integer no_of_copy, String this_open_drawer) throws IOException
    {
        try
        {
            Log.d("Printer", "Device Printing Started");
            // Set from rth_status once the header row is found. When true, a centred "[Rejected]"
            // banner is printed under the document title.
            boolean bill_rejected = false;

            if(ret)
            {
                // Replaced again at the top of each copy, so this first buffer is never sent.
                mmOutputStream = new ByteArrayOutputStream();
                int counter_print = 1;

                // The caller's flag is checked first. Anything other than "YES" skips the drawer
                // even when the stored setting allows it.
                if(this_open_drawer.equals("YES"))
                {
                    if(setting_open_drawer.equals("YES") && device_type.equals("DORVINIX"))
                    {
                        // The drawer is opened once per call, before the first copy, and only when
                        // both the argument and the stored setting are "YES" and the UsbPrinter
                        // driver is in use. Its result replaces
                        // ret, which later calls on this instance check before printing.
                        ret = myprinter.UnLockOfCashBox();
                    }
                }

                // Copies are counted from 1. With no_of_copy 3 the body runs for counter_print 1,
                // 2 and 3, then the break after the third send ends the loop.
                while(counter_print<=no_of_copy)
                {
                    Log.d("Printer", "Copy #" + String.valueOf(counter_print));

                    // each copy is sent from an empty buffer
                    mmOutputStream = new ByteArrayOutputStream();

                    // Column widths in characters, by group. Group 1 is label/value pairs and
                    // add-ons, group 2 is totals and address labels, and group 3 is the tax
                    // summary. Groups 5, 6 and 7 are the four-, three- and two-column item
                    // layouts. Each printed line uses the widths of one group side by side.
                    int number_of_char_1_left = 0;
                    int number_of_char_1_right = 0;
                    int number_of_char_2_left = 0;
                    int number_of_char_2_right = 0;
                    int number_of_char_3_left = 0;
                    int number_of_char_3_center = 0;
                    int number_of_char_3_right = 0;
                    int number_of_char_5_left = 0;
                    int number_of_char_5_center_left = 0;
                    int number_of_char_5_center_right = 0;
                    int number_of_char_5_right = 0;
                    int number_of_char_6_left = 0;
                    int number_of_char_6_center = 0;
                    int number_of_char_6_right = 0;
                    int number_of_char_7_left = 0;
                    int number_of_char_7_right = 0;
                    String line_break = "";

                    // For 58MM, the widths of every group add up to 32 per line; for example,
                    // 12+6+7+7 for four columns. In the other branch, groups 1 to 3 each add up to
                    // 48, for example 21+12+15.
                    if(setting_printer_size.equals("58MM"))
                    {
                        number_of_char_1_left = 15; number_of_char_1_right = 17;
                        number_of_char_2_left = 20; number_of_char_2_right = 12;
                        number_of_char_3_left = 12; number_of_char_3_center = 10; number_of_char_3_right = 10;
                        number_of_char_5_left = 12; number_of_char_5_center_left = 6; number_of_char_5_center_right = 7; number_of_char_5_right = 7;
                        number_of_char_6_left = 18; number_of_char_6_center = 7; number_of_char_6_right = 7;
                        number_of_char_7_left = 25; number_of_char_7_right = 7;
                        line_break = "--------------------------------";
                    }
                    else
                    {
                        number_of_char_1_left = 15; number_of_char_1_right = 33;
                        number_of_char_2_left = 20; number_of_char_2_right = 28;
                        number_of_char_3_left = 21; number_of_char_3_center = 12; number_of_char_3_right = 15;
                        number_of_char_5_left = 21; number_of_char_5_center_left = 6; number_of_char_5_center_right = 8; number_of_char_5_right = 12;
                        number_of_char_6_left = 23; number_of_char_6_center = 9; number_of_char_6_right = 10;
                        number_of_char_7_left = 32; number_of_char_7_right = 10;
                        line_break = "------------------------------------------------";
                    }

                    // Filled from the header row. They stay empty strings when doc_no has no
                    // header, and the header block below is then skipped entirely.
                    String this_doc_no = "";
                    String this_doc_date = "";
                    String this_doc_customer_code = "";
                    String this_doc_customer_name = "";
                    String this_doc_customer_gst_no = "";
                    String this_doc_customer_address_billing = "";
                    String this_doc_customer_address_delivery = "";
                    String[] array_remark_split;

                    // Covers one copy. Any exception here, such as a missing column or a failed
                    // write, is printed, and the method returns without sending this copy or any
                    // later one.
                    try
                    {
                        //Print Header
                        {
                            Log.d("Printer", "Printing");
                            // ESC a 1 centres the company name, and ESC ! 0x39 switches print mode
                            // for it until ESC ! 0x00 restores normal text. The same bracket is
                            // used again for the document title and the rejected banner.
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x01);
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x39);
                            this.mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x00);
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x00);//LEFT
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x01);//CENTER
                            // A stored address may hold several lines, and each piece is printed
                            // on its own centred line. An empty address still gives one empty
                            // piece from split, so one blank line is printed.
                            String[] address_array = setting_company_address.split("\\n");
                            for (int x = 0; x < address_array.length; x++)
                            {
                                this.mmOutputStream.write(address_array[x].getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x00);//LEFT
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x01);
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x39);
                            this.mmOutputStream.write(setting_document_title.getBytes("GB18030"));
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x00);
                            this.mmOutputStream.write("\n".getBytes("GB18030"));
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x00);
                            String Q1 = "select *" +
                                    " from t_return_header " +
                                    "   where rth_doc_no= ? ;";

                            // This header cursor stays open past the item loop, because the totals
                            // further down read the rth_ amounts from this same row. It is closed
                            // only after Total Rounded is written.
                            Cursor cursor_get_doc  = tranDB.rawQuery(Q1, new String[]{String.valueOf(doc_no)});
                            if(cursor_get_doc != null && (cursor_get_doc.moveToFirst()))
                            {
                                this_doc_no = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_doc_no"));
                                this_doc_date = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_date"));
                                this_doc_customer_code = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_customer_code"));
                                this_doc_customer_name = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_customer_name"));
                                this_doc_customer_gst_no = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_customer_gst_no"));
                                this_doc_customer_address_billing = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_customer_address_billing"));
                                this_doc_customer_address_delivery = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_customer_address_delivery"));
                                // Only the exact status "REJECTED" marks the copy; any other
                                // status prints as normal.
                                bill_rejected = cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_status")).equals("REJECTED");
                                if(bill_rejected)
                                {
                                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x01);//CENTER
                                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x39);
                                    this.mmOutputStream.write("[Rejected]".getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));
                                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x00);
                                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x00);//LEFT
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                                // padRight left-justifies each label and value in its column
                                // without cutting them. For example, "Doc No." at width 15 gets 8
                                // trailing spaces, while a value wider than its column pushes the
                                // line past the paper width.
                                this.mmOutputStream.write(padRight("Doc No.",number_of_char_1_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padRight(": " + this_doc_no,number_of_char_1_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                this.mmOutputStream.write(padRight("Doc Date",number_of_char_1_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padRight(": " + this_doc_date,number_of_char_1_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                String this_doc_sales_person_code = "";
                                // Lists each distinct salesperson code on the document's items.
                                // ifnull makes NULL compare as empty, so rows without a
                                // salesperson are excluded.
                                String Q_get_sales_person = "select distinct rti_salesperson  " +
                                        "from t_return_item " +
                                        "  where rti_doc_no= ? " +
                                        " and not ifnull(rti_salesperson,'') = ''  ;";

                                Cursor cursor_get_item_sales_person = tranDB.rawQuery(Q_get_sales_person, new String[]{String.valueOf(doc_no)});
                                cursor_get_item_sales_person.moveToFirst();

                                // The Sales Person line appears only when at least one code
                                // exists. Codes are joined with ", ", so items sold by S01 and S02
                                // print ": S01, S02".
                                if(cursor_get_item_sales_person != null && cursor_get_item_sales_person.getCount() >0)
                                {
                                    cursor_get_item_sales_person.moveToFirst();

                                    if(cursor_get_item_sales_person != null)
                                    {
                                        do
                                        {
                                            if(this_doc_sales_person_code.equals(""))
                                            {
                                                this_doc_sales_person_code = cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("rti_salesperson"));
                                            }
                                            else
                                            {
                                                this_doc_sales_person_code = this_doc_sales_person_code + ", " + cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("rti_salesperson"));
                                            }
                                        }while(cursor_get_item_sales_person.moveToNext());
                                    }

                                    this.mmOutputStream.write(padRight("Sales Person",number_of_char_1_left).getBytes("GB18030"));
                                    this.mmOutputStream.write(padRight(": " + this_doc_sales_person_code,number_of_char_1_right).getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));
                                }

                                cursor_get_item_sales_person.close();

                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                // The customer name goes on a second line under the code. It is
                                // indented by two spaces where ": " sits above, so the name lines
                                // up with the code.
                                this.mmOutputStream.write(padRight("Bill To",number_of_char_1_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padRight(": " + this_doc_customer_code,number_of_char_1_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                this.mmOutputStream.write(padRight("",number_of_char_1_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padRight("  " + this_doc_customer_name,number_of_char_1_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                // Each optional block is controlled by its own setting and prints
                                // only for the exact value "YES".
                                if(setting_show_customer_gst.equals("YES"))
                                {
                                    this.mmOutputStream.write(padRight("GST No.",number_of_char_1_left).getBytes("GB18030"));
                                    this.mmOutputStream.write(padRight(": " + this_doc_customer_gst_no,number_of_char_1_right).getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));
                                }

                                if(setting_show_customer_billing_address.equals("YES"))
                                {
                                    // The billing and delivery addresses are written as stored,
                                    // each under its own label line, with no wrapping or padding
                                    // applied.
                                    this.mmOutputStream.write(padRight("Billing Address:",number_of_char_2_left).getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));

                                    this.mmOutputStream.write(this_doc_customer_address_billing.getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));
                                }

                                if(setting_show_customer_delivery_address.equals("YES"))
                                {
                                    this.mmOutputStream.write(padRight("Delivery Address:",number_of_char_2_left).getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));

                                    this.mmOutputStream.write(this_doc_customer_address_delivery.getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                            }

                            // After this rule comes exactly one of five column headers, picked by
                            // exact match on setting_printing_format_item. The item loop repeats
                            // the same five checks twice, once for set_length and once for the
                            // value columns. A new format therefore needs matching branches in all
                            // three places.
                            this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                            //PRODUCT, QTY, PRICE, DISC, AMT

                            if(setting_printing_format_item.equals("PRODUCT,QTY,AMT"))
                            {
                                this.mmOutputStream.write(padRight("Product",number_of_char_6_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Qty",number_of_char_6_center).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Amt",number_of_char_6_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            if(setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT"))
                            {
                                this.mmOutputStream.write(padRight("Product",number_of_char_5_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Qty",number_of_char_5_center_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Price",number_of_char_5_center_right).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Amt",number_of_char_5_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            if(setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT"))
                            {
                                this.mmOutputStream.write(padRight("Product",number_of_char_5_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Qty",number_of_char_5_center_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Disc",number_of_char_5_center_right).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Amt",number_of_char_5_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            if(setting_printing_format_item.equals("PRODUCT,DISC,AMT"))
                            {
                                this.mmOutputStream.write(padRight("Product",number_of_char_6_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Disc",number_of_char_6_center).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Amt",number_of_char_6_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            if(setting_printing_format_item.equals("PRODUCT,QTY"))
                            {
                                this.mmOutputStream.write(padRight("Product",number_of_char_7_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Qty",number_of_char_7_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                            //Print Item
                            String Q2 = "select *" +
                                    " from t_return_item " +
                                    "   where rti_doc_no= ? ;";

                            // Items are printed in whatever order SQLite returns them for doc_no,
                            // since the query has no ORDER BY.
                            Cursor cursor_get_doc_item = tranDB.rawQuery(Q2, new String[]{String.valueOf(doc_no)});
                            cursor_get_doc_item.moveToFirst();

                            if (cursor_get_doc_item != null)
                            {
                                do
                                {
                                    // Builds the product text from the parts enabled in settings.
                                    // Code and barcode each end with a space, and the name goes on
                                    // a new line after them. With code P1, barcode 955 and name
                                    // Milk all shown, text_concat is "P1 955 \nMilk\n". With none
                                    // shown it becomes "-".
                                    String text_concat = "";
                                    if(setting_show_product_code.equals("YES"))
                                    {
                                        text_concat = text_concat + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_code")) + " ";
                                    }
                                    if(setting_show_product_barcode.equals("YES"))
                                    {
                                        text_concat = text_concat + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_barcode")) + " ";
                                    }
                                    if(setting_show_product_name.equals("YES"))
                                    {
                                        if(!text_concat.equals("")){text_concat = text_concat + "\n";}

                                        text_concat = text_concat + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_name")) + "\n";
                                    }
                                    if(text_concat.equals("")){text_concat = "-";}

                                    // set_length is the product column width for the chosen
                                    // layout, and it drives both wrapping and padding below. It
                                    // stays 0 for an unknown layout.
                                    int set_length = 0;
                                    if(setting_printing_format_item.equals("PRODUCT,QTY,AMT"))
                                    {
                                        set_length = number_of_char_6_left;
                                    }
                                    if(setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT"))
                                    {
                                        set_length = number_of_char_5_left;
                                    }
                                    if(setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT"))
                                    {
                                        set_length = number_of_char_5_left;
                                    }
                                    if(setting_printing_format_item.equals("PRODUCT,DISC,AMT"))
                                    {
                                        set_length = number_of_char_6_left;
                                    }
                                    if(setting_printing_format_item.equals("PRODUCT,QTY"))
                                    {
                                        set_length = number_of_char_7_left;
                                    }

                                    // Wrapping breaks only at spaces and keeps newlines already in
                                    // the text. For "P1 955 \nMilk\n" at width 12, the three words
                                    // fit within 12, so nothing is added; split then gives "P1 955
                                    // " and "Milk", because split drops trailing empty pieces.
                                    text_concat = wrapString(text_concat,"\n",set_length);
                                    String[] array_concat = text_concat.split("\\n");

                                    // Quantity and amount go only on the first non-empty piece.
                                    // Later pieces print the product text alone, padded to
                                    // set_length.
                                    boolean first_after_break = false;

                                    for (int x = 0; x < array_concat.length; x++)
                                    {
                                        // Trimming removes the trailing space left after code and
                                        // barcode. A piece that ends up empty, such as one created
                                        // by a leading delimiter from wrapString, prints nothing
                                        // and does not take the first-line slot.
                                        array_concat[x] = array_concat[x].trim();
                                        if(!array_concat[x].equals(""))
                                        {
                                            // Padding counts GB18030 bytes rather than characters,
                                            // so a two-byte character counts as two columns of
                                            // width.
                                            this.mmOutputStream.write(padRight_Chinese(array_concat[x],set_length).getBytes("GB18030"));

                                            if(first_after_break == false)
                                            {
                                                first_after_break = true;

                                                if(setting_printing_format_item.equals("PRODUCT,QTY,AMT"))
                                                {
                                                    // Quantity prints as its stored text, while money
                                                    // columns are formatted with two decimals and
                                                    // right-aligned. For example, an amount of 12.5
                                                    // becomes "12.50" padded to 10 or 7 characters.
                                                    this.mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")),number_of_char_6_center).getBytes("GB18030"));
                                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))) ,number_of_char_6_right).getBytes("GB18030"));
                                                }

                                                if(setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT"))
                                                {
                                                    this.mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")),number_of_char_5_center_left).getBytes("GB18030"));
                                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_price"))) ,number_of_char_5_center_right).getBytes("GB18030"));
                                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))) ,number_of_char_5_right).getBytes("GB18030"));
                                                }

                                                if(setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT"))
                                                {
                                                    this.mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")),number_of_char_5_center_left).getBytes("GB18030"));
                                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_discount_total"))) ,number_of_char_5_center_right).getBytes("GB18030"));
                                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))) ,number_of_char_5_right).getBytes("GB18030"));
                                                }

                                                if(setting_printing_format_item.equals("PRODUCT,DISC,AMT"))
                                                {
                                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_discount_total"))) ,number_of_char_6_center).getBytes("GB18030"));
                                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))) ,number_of_char_6_right).getBytes("GB18030"));
                                                }

                                                if(setting_printing_format_item.equals("PRODUCT,QTY"))
                                                {
                                                    this.mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")),number_of_char_7_right).getBytes("GB18030"));
                                                }
                                            }

                                            this.mmOutputStream.write("\n".getBytes("GB18030"));
                                        }
                                    }

                                    // The serial number and the remark each get their own labelled
                                    // line, and only when non-empty.
                                    String rti_serial_no = cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_serial_no"));

                                    if(!rti_serial_no.equals(""))
                                    {
                                        this.mmOutputStream.write("Serial No:".getBytes("GB18030"));
                                        this.mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_serial_no")).getBytes("GB18030"));
                                        this.mmOutputStream.write("\n".getBytes("GB18030"));
                                    }

                                    if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_remark")).equals(""))
                                    {
                                        this.mmOutputStream.write("Remark:".getBytes("GB18030"));
                                        this.mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_remark")).getBytes("GB18030"));
                                        this.mmOutputStream.write("\n".getBytes("GB18030"));
                                    }

                                    //Print Addon
                                    String Q3 = "select *" +
                                            " from t_return_item_addon " +
                                            "   where rtd_rti_id = ? ;";
                                    // Add-ons are looked up by the item's rti_id, one query per
                                    // item. Each prints below the item as its name on the left and
                                    // its quantity and unit on the right.
                                    Cursor cursor_get_addon = tranDB.rawQuery(Q3, new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_id")))});
                                    // The count check keeps the do-while from reading a row when
                                    // the item has no add-ons.
                                    if(cursor_get_addon != null && cursor_get_addon.getCount()>0)
                                    {
                                        cursor_get_addon.moveToFirst();
                                        if (cursor_get_addon != null)
                                        {
                                            do
                                            {
                                                this.mmOutputStream.write(padRight(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_addon_name")),number_of_char_1_left).getBytes("GB18030"));
                                                this.mmOutputStream.write(padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_uom")),number_of_char_1_right).getBytes("GB18030"));
                                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                                            }while(cursor_get_addon.moveToNext());
                                        }
                                    }
                                    cursor_get_addon.close();
                                }while(cursor_get_doc_item.moveToNext());
                            }
                            cursor_get_doc_item.close();

                            this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                            // With GST on, the before-tax total and tax lines come first. HEADER
                            // computation adds the configured rate to the label; a stored 6 prints
                            // as "Tax Amount (6.0%)", since String.valueOf of a float keeps one
                            // decimal.
                            if(setting_gst.equals("YES"))
                            {
                                this.mmOutputStream.write(padRight("Total Before Tax",number_of_char_2_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("rth_total_before_gst"))),number_of_char_2_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                if(set_gst_computation.equals("HEADER"))
                                {
                                    this.mmOutputStream.write(padRight("Tax Amount" + " (" + String.valueOf(set_gst_percentage) + "%)",number_of_char_2_left).getBytes("GB18030"));
                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("rth_gst_amount"))),number_of_char_2_right).getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                                else
                                {
                                    this.mmOutputStream.write(padRight("Tax Amount",number_of_char_2_left).getBytes("GB18030"));
                                    this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("rth_gst_amount"))),number_of_char_2_right).getBytes("GB18030"));
                                    this.mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                            }

                            // These three totals always print and are read from the header row
                            // still open in cursor_get_doc.
                            this.mmOutputStream.write(padRight("Total Amount",number_of_char_2_left).getBytes("GB18030"));
                            this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("rth_total_amount"))),number_of_char_2_right).getBytes("GB18030"));
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            this.mmOutputStream.write(padRight("Rounding",number_of_char_2_left).getBytes("GB18030"));
                            this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("rth_rounding_amount"))),number_of_char_2_right).getBytes("GB18030"));
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            this.mmOutputStream.write(padRight("Total Rounded",number_of_char_2_left).getBytes("GB18030"));
                            this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("rth_total_amount_rounded"))),number_of_char_2_right).getBytes("GB18030"));
                            // Closed only now, after the last rth_ value has been read.
                            cursor_get_doc.close();
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            // The tax summary prints only for "YES". Its figures come from its own
                            // grouped query over the items, not from the header totals.
                            if(setting_show_gst_summary.equals("YES"))
                            {
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                                this.mmOutputStream.write("Tax Summary: ".getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                                this.mmOutputStream.write(padRight("Tax %",number_of_char_3_left).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Amount",number_of_char_3_center).getBytes("GB18030"));
                                this.mmOutputStream.write(padLeft("Tax",number_of_char_3_right).getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));

                                this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                                // Sums the item amounts per distinct pair of tax code and rate,
                                // highest rate first, giving one summary row per pair.
                                String Q_gst = "select " +
                                        "   sum(rti_total_before_gst) as before_gst_amount, " +
                                        "   sum(rti_gst_amount) as gst_amount, " +
                                        "   sum(rti_total_amount) as total_amount " +
                                        "   ,rti_gst_code " +
                                        "   ,rti_gst_percentage  " +
                                        "   from t_return_item   " +
                                        " where rti_doc_no= ? " +
                                        " group by rti_gst_code, rti_gst_percentage  " +
                                        " order by rti_gst_percentage desc  " +
                                        ";";

                                Cursor cursor_get_gst_summary = tranDB.rawQuery(Q_gst, new String[]{String.valueOf(doc_no)});
                                cursor_get_gst_summary.moveToFirst();

                                if (cursor_get_gst_summary != null)
                                {
                                    do
                                    {
                                        // Each row shows the code with its rate text as stored,
                                        // then the summed before-tax amount and tax amount, each
                                        // with two decimals.
                                        this.mmOutputStream.write(padRight(cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_code")) + " (" + cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_percentage")) + "%)",number_of_char_3_left).getBytes("GB18030"));
                                        this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))) ,number_of_char_3_center).getBytes("GB18030"));
                                        this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))) ,number_of_char_3_right).getBytes("GB18030"));
                                        this.mmOutputStream.write("\n".getBytes("GB18030"));
                                    }while(cursor_get_gst_summary.moveToNext());
                                }
                                cursor_get_gst_summary.close();

                                this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            //Footer
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x01);
                            // Footer remark lines print centred, one per line. Alignment returns
                            // to left afterwards, so the time stamp prints left-aligned.
                            array_remark_split = setting_footer_remark.split("\\n");
                            for (int x = 0; x < array_remark_split.length; x++)
                            {
                                this.mmOutputStream.write(array_remark_split[x].getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                            this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x00);

                            // Calendar.MONTH counts from 0, which is why mon+1 is used. Every part
                            // is zero-padded, so month index 2 prints as 03 and hour 9 as 09.
                            Calendar kalendar = Calendar.getInstance();
                            yr = kalendar.get(Calendar.YEAR);
                            mon = kalendar.get(Calendar.MONTH);
                            dy = kalendar.get(Calendar.DAY_OF_MONTH);
                            hr = kalendar.get(Calendar.HOUR_OF_DAY);
                            min = kalendar.get(Calendar.MINUTE);
                            sec = kalendar.get(Calendar.SECOND);

                            hr = hr + 0;
                            min = min + 0;

                            this_time_stamp = yr+"-" + String.format("%02d",mon+1) +"-"+String.format("%02d",dy) + " ";
                            this_time_stamp = this_time_stamp + String.format("%02d",hr)+":" + String.format("%02d",min) +":"+String.format("%02d",sec) + " ";

                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            this.mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                            this.mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            // The active user's full name closes the footer; an empty name leaves
                            // that line out.
                            if (!active_user_full_name.equals(""))
                            {
                                this.mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                                this.mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            // line_break is reused here as four newlines that feed paper before
                            // the optional cut. UTF-8 and GB18030 both encode a newline as the
                            // same single byte.
                            line_break = "";
                            line_break = line_break + "\n";line_break = line_break + "\n";line_break = line_break + "\n";line_break = line_break + "\n";
                            this.mmOutputStream.write(line_break.getBytes("UTF-8"));

                            // The cut is the ESC/POS GS V command with a zero byte before and
                            // after it. It is sent only when the setting is exactly "YES".
                            if(setting_paper_cutting.equals("YES"))
                            {
                                //Paper cutting
                                this.mmOutputStream.write(0x00);
                                this.mmOutputStream.write(0x1D);
                                this.mmOutputStream.write(0x56);
                                this.mmOutputStream.write(0x01);
                                this.mmOutputStream.write(0x00);
                            }
                        }

                        // Each copy's buffer is sent in one call. The UsbPrinter write result
                        // becomes ret, while the PrinterAPI path leaves ret as it was.
                        if(device_type.equals("DORVINIX"))
                        {
                            byte[] SData = this.mmOutputStream.toByteArray();
                            ret = myprinter.WriteBuf(SData, SData.length);
                        }

                        if(device_type.equals("SZICOD"))
                        {
                            byte[] SData = this.mmOutputStream.toByteArray();
                            mPrinter.writeIO(SData, 0, SData.length, 100);
                        }

                        counter_print = counter_print+1;

                        if(counter_print>no_of_copy)
                        {
                            break;
                        }
                    }
                    catch(NullPointerException ex)
                    {
                        // Returning here skips the "Device Printing Finished" log and leaves the
                        // driver and both databases open for later calls.
                        ex.printStackTrace();
                        return;
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        return;
                    }
                }
                Log.d("Printer", "Device Printing Finished");
            }
            else
            {
                Log.d("Printer", "Device isConnected = False");
            }
        }
        catch(NullPointerException ex)
        {
            // Errors outside a single copy end up here and are only logged, for example when
            // unboxing a null no_of_copy.
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Prints no_of_copy copies of a job order for doc_no under the fixed title "JOB ORDER". Each
     * copy shows the document number and date, then for each item its code, quantity with unit and
     * amount, its name, a per-item tax line when configured, and its add-ons. It reads the same
     * tables as print but has no company header, totals, footer remark or drawer. Unlike print,
     * any exception calls close, which ends the instance's use for printing.
     */
    void sendData_JobOrder(String doc_no, Integer no_of_copy) throws IOException
    {
        String set_document_title = "JOB ORDER";

        try
        {
            Log.d("Printer", "Device Printing Started");

            if(ret)
            {
                mmOutputStream = new ByteArrayOutputStream();
                int counter_print = 1;

                while(counter_print<=no_of_copy)
                {
                    int number_of_char_1_left = 0;
                    int number_of_char_1_right = 0;
                    int number_of_char_3_left = 0;
                    int number_of_char_3_center = 0;
                    int number_of_char_3_right = 0;
                    int number_of_char_4_left = 0;
                    int number_of_char_4_center = 0;
                    int number_of_char_4_right = 0;
                    String line_break = "";

                    // Each group's widths add up to the same total per line for a given size: 32
                    // for 58MM and 42 otherwise, for example 15+12+15 or 5+5+32.
                    if(setting_printer_size.equals("58MM"))
                    {
                        number_of_char_1_left = 15; number_of_char_1_right = 17;
                        number_of_char_3_left = 12; number_of_char_3_center = 10; number_of_char_3_right = 10;
                        number_of_char_4_left = 5; number_of_char_4_center = 5; number_of_char_4_right = 22;
                        line_break = "--------------------------------";
                    }
                    else
                    {
                        number_of_char_1_left = 15; number_of_char_1_right = 27;
                        number_of_char_3_left = 15; number_of_char_3_center = 12; number_of_char_3_right = 15;
                        number_of_char_4_left = 5; number_of_char_4_center = 5; number_of_char_4_right = 32;
                        line_break = "------------------------------------------";
                    }

                    // Recreated for every copy, so each write sends exactly one copy.
                    mmOutputStream = new ByteArrayOutputStream();

                    //Print Header
                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x01);
                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x39);
                    this.mmOutputStream.write(set_document_title.getBytes("GB18030"));
                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("!".getBytes("GB18030"));this.mmOutputStream.write(0x00);
                    this.mmOutputStream.write("\n".getBytes("GB18030"));

                    this.mmOutputStream.write("\n".getBytes("GB18030"));

                    this.mmOutputStream.write(0x1B);this.mmOutputStream.write("a".getBytes("GB18030"));this.mmOutputStream.write(0x00);
                    String Q1 = "select *" +
                            " from t_return_header " +
                            "   where rth_doc_no= ? ;";

                    // Reads the same return header as print, here only for its number and date, so
                    // the cursor is closed right after. A missing header skips those two lines,
                    // but the item list still prints.
                    Cursor cursor_get_doc  = tranDB.rawQuery(Q1, new String[]{String.valueOf(doc_no)});
                    if(cursor_get_doc != null && (cursor_get_doc.moveToFirst()))
                    {

                        this.mmOutputStream.write(padRight("Doc No.",number_of_char_1_left).getBytes("GB18030"));
                        this.mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_doc_no")),number_of_char_1_right).getBytes("GB18030"));
                        this.mmOutputStream.write("\n".getBytes("GB18030"));

                        this.mmOutputStream.write(padRight("Doc Date",number_of_char_1_left).getBytes("GB18030"));
                        this.mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rth_date")),number_of_char_1_right).getBytes("GB18030"));
                        this.mmOutputStream.write("\n".getBytes("GB18030"));

                        this.mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    cursor_get_doc.close();

                    this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                    this.mmOutputStream.write(padRight("Product",number_of_char_3_left).getBytes("GB18030"));
                    this.mmOutputStream.write(padLeft("Qty",number_of_char_3_center).getBytes("GB18030"));
                    this.mmOutputStream.write(padLeft("Amt",number_of_char_3_right).getBytes("GB18030"));
                    this.mmOutputStream.write("\n".getBytes("GB18030"));

                    this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                    //Print Item
                    String Q2 = "select *" +
                            " from t_return_item " +
                            "   where rti_doc_no= ? ;";

                    Cursor cursor_get_doc_item = tranDB.rawQuery(Q2, new String[]{String.valueOf(doc_no)});
                    cursor_get_doc_item.moveToFirst();

                    if (cursor_get_doc_item != null)
                    {
                        do
                        {
                            // Item rows put the product code in the first column and the quantity
                            // with its unit, such as "2 PCS", right-aligned in the second. The
                            // full product name follows on its own unpadded line.
                            this.mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_code")),number_of_char_3_left).getBytes("GB18030"));
                            this.mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_uom")),number_of_char_3_center).getBytes("GB18030"));
                            this.mmOutputStream.write(padLeft(String.format("%.2f",cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))) ,number_of_char_3_right).getBytes("GB18030"));
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            this.mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_name")).getBytes("GB18030"));
                            this.mmOutputStream.write("\n".getBytes("GB18030"));

                            // A per-item tax line prints only when GST is on, the computation is
                            // not "HEADER", and the item's tax code is not "-". All three of its
                            // columns are left-justified.
                            if(setting_gst.equals("YES"))
                            {
                                if(!set_gst_computation.equals("HEADER"))
                                {
                                    if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_code")).equals("-"))
                                    {
                                        this.mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_code")), number_of_char_4_left).getBytes("GB18030"));
                                        this.mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_percentage")) + "%", number_of_char_4_center).getBytes("GB18030"));
                                        this.mmOutputStream.write(padRight(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_gst_amount"))), number_of_char_4_right).getBytes("GB18030"));
                                        this.mmOutputStream.write("\n".getBytes("GB18030"));
                                    }
                                }
                            }

                            //Print Addon
                            String Q3 = "select *" +
                                    " from t_return_item_addon " +
                                    "   where rtd_rti_id = ? ;";
                            Cursor cursor_get_addon = tranDB.rawQuery(Q3, new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_id")))});
                            if(cursor_get_addon != null && cursor_get_addon.getCount()>0)
                            {
                                cursor_get_addon.moveToFirst();
                                if (cursor_get_addon != null)
                                {
                                    do
                                    {
                                        // Add-on rows reuse the item columns but leave the amount
                                        // column blank.
                                        this.mmOutputStream.write(padRight(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_addon_name")),number_of_char_3_left).getBytes("GB18030"));
                                        this.mmOutputStream.write(padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_uom")),number_of_char_3_center).getBytes("GB18030"));
                                        this.mmOutputStream.write("\n".getBytes("GB18030"));
                                    }while(cursor_get_addon.moveToNext());
                                }
                            }
                            cursor_get_addon.close();
                        }while(cursor_get_doc_item.moveToNext());
                    }
                    cursor_get_doc_item.close();

                    this.mmOutputStream.write(line_break.getBytes("GB18030"));this.mmOutputStream.write("\n".getBytes("GB18030"));

                    // Same time-stamp rules as in print: the month is shifted from 0-based and
                    // every part is zero-padded to two digits.
                    Calendar kalendar = Calendar.getInstance();
                    yr = kalendar.get(Calendar.YEAR);
                    mon = kalendar.get(Calendar.MONTH);
                    dy = kalendar.get(Calendar.DAY_OF_MONTH);
                    hr = kalendar.get(Calendar.HOUR_OF_DAY);
                    min = kalendar.get(Calendar.MINUTE);
                    sec = kalendar.get(Calendar.SECOND);

                    hr = hr + 0;
                    min = min + 0;

                    this_time_stamp = yr+"-" + String.format("%02d",mon+1) +"-"+String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",hr)+":" + String.format("%02d",min) +":"+String.format("%02d",sec) + " ";

                    this.mmOutputStream.write("\n".getBytes("GB18030"));

                    this.mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                    this.mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                    this.mmOutputStream.write("\n".getBytes("GB18030"));

                    if (!active_user_full_name.equals(""))
                    {
                        this.mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                        this.mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    line_break = "";
                    line_break = line_break + "\n";line_break = line_break + "\n";line_break = line_break + "\n";line_break = line_break + "\n";
                    this.mmOutputStream.write(line_break.getBytes("UTF-8"));

                    //Paper cutting
                    if(setting_paper_cutting.equals("YES"))
                    {
                        this.mmOutputStream.write(0x00);
                        this.mmOutputStream.write(0x1D);
                        this.mmOutputStream.write(0x56);
                        this.mmOutputStream.write(0x01);
                        this.mmOutputStream.write(0x00);
                    }

                    if(device_type.equals("DORVINIX"))
                    {
                        byte[] SData = this.mmOutputStream.toByteArray();
                        ret = myprinter.WriteBuf(SData, SData.length);
                    }

                    if(device_type.equals("SZICOD"))
                    {
                        byte[] SData = this.mmOutputStream.toByteArray();
                        mPrinter.writeIO(SData, 0, SData.length, 100);
                    }

                    counter_print = counter_print+1;

                    if(counter_print>no_of_copy)
                    {
                        break;
                    }
                }
                Log.d("Printer", "Device Printing Finished");
            }
            else
            {
                Log.d("Printer", "Device isConnected = False");
            }
        }
        catch(NullPointerException ex)
        {
            // close releases the driver and both databases and sets ret false, so any later print
            // call on this instance only logs that the device is not connected.
            ex.printStackTrace();
            close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            close();
        }
    }

    /**
     * Clears ret first, so both print methods stop sending. It then releases whichever driver
     * device_type selected and closes both databases. After it returns, the driver fields are null
     * and the databases closed, so a new instance is needed to print again.
     */
    void close() throws IOException
    {
        ret = false;

        if(device_type.equals("DORVINIX"))
        {
            ret = false;
            myprinter.Close();
            myprinter = null;
        }

        if(device_type.equals("SZICOD"))
        {
            // The PrinterAPI driver is disconnected before its USB interface io is closed.
            mPrinter.disconnect();
            mPrinter = null;
            io.closeDevice();
        }
        posDB.close();
        tranDB.close();
        Log.d("Printer", "Device Closed");
    }

    /**
     * Joins the space-separated words of s, inserting deliminator before any word that would take
     * the current line past length. Line length is counted from the last inserted deliminator and
     * excludes the space before the next word. For "Apple Juice Box" at length 12: Juice gives
     * 5+5=10, so "Apple Juice"; Box gives 11+3=14, so the result is "Apple Juice", then
     * deliminator, then "Box". An overlong first word gets a leading deliminator, and no word is
     * ever split.
     */
    public static String wrapString(String s, String deliminator, int length) {

        String result = "", token;
        int lastdelimPos = 0;

        // The -1 limit keeps empty strings between or after spaces, so doubled or trailing spaces
        // survive in the result. For example, "a  b" comes back as "a  b".
        for (String t : s.split(" ", -1)) {
            token = t;
            if(((result.length() - lastdelimPos) + token.length()) > length) // token to big for line
            {
                result += deliminator + token;
                lastdelimPos = result.length() - token.length(); // the new line starts with token
            } else {
                result += ((result.isEmpty()) ? "" : " ") + token; // only add space if not empty
            }
        }

        return result;
    }

    /**
     * Pads x on the right with spaces up to n_new, measured in GB18030 bytes, so a two-byte
     * character counts twice. "牛奶" (4 bytes) and "Milk" (4 bytes) both get 14 spaces at width 18.
     * Text already at or over n_new is returned unchanged, never cut.
     */
    public static String padRight_Chinese(String x, int n_new)
    {
        int n_before = 0;
        try
        {
            byte[] bytes = x.getBytes("GB18030");
            n_before = bytes.length;
        }
        catch(UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }

        int n = n_new - n_before;

        String temp_char = "";

        if(n>0)
        {
            // new char[n] holds n NUL characters, and replacing each with a space yields exactly n
            // spaces.
            temp_char = new String(new char[n]).replace("\0", " ");
        }

        return x + temp_char;
    }

    /**
     * Left-justifies s in a field of at least n characters using the format "%1$-ns". Longer
     * strings come back whole, so a 20-character value stays 20 wide at n 15.
     */
    public static String padRight(String s, int n)
    {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-aligns s in at least n characters; for example, padLeft("Qty",7) gives four spaces
     * followed by Qty. As with padRight, longer text is not cut, and a null s prints as "null".
     */
    public static String padLeft(String s, int n)
    {
        return String.format("%1$" + n + "s", s);
    }
}
