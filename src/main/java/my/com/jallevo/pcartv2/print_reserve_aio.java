/*
 * Builds each document copy from the databases as ESC/POS bytes and sends it to the USB printer.
 * The constructor opens both databases, loads the first settings row and the active user, and
 * opens the configured driver, recording the result in ret. print (reservations from posDB) and
 * sendData_JobOrder (return documents from tranDB) both test ret first. For every copy they then
 * re-query, lay out fixed-width columns with padRight, padLeft, padRight_Chinese and wrapString
 * into a fresh buffer, and hand that buffer to the driver in one write. close clears ret and
 * releases the driver and both databases, after which both printing methods only log that the
 * device is not connected.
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
 * Builds reservation slips and job orders as ESC/POS byte streams in GB18030 and sends them to a
 * USB printer. set_device_type picks the driver: DORVINIX or SZICOD. Settings and the active user
 * are read only once, in the constructor, so later setting changes need a new instance.
 */
public class print_reserve_aio {
    //bluetooth variables
    private int yr, mon, dy, hr, min, sec;
    /**
     * Used to open both databases and, for SZICOD, to build the USBAPI interface; held for the
     * instance's lifetime.
     */
    Context this_context;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    /**
     * Holds the bytes of the copy being built; each copy replaces it with a new buffer, and the
     * whole array goes to the driver in a single write at the end of that copy.
     */
    ByteArrayOutputStream mmOutputStream;
    boolean stopWorker;
    int readBufferPosition, counter;
    byte[] readBuffer;
    /**
     * Rebuilt for each copy from yr through sec as year-month-day hour:minute:second followed by a
     * trailing space.
     */
    String this_time_stamp;
    /**
     * posDB holds the settings, active user and reservation tables, while tranDB holds the return
     * tables read for job orders; close() is the only place either is closed.
     */
    SQLiteDatabase posDB, tranDB;

    //System / Receipt Setting
    String setting_company_name, setting_company_address;
    /**
     * These defaults apply only when t_setting has no row; once a row is read, every value comes
     * from its column. Flags count as on only for the exact text YES, and any printer size other
     * than 58MM selects the wider layout.
     */
    String setting_printer_name = "",setting_paper_cutting = "",setting_printer_size = "80MM", setting_open_drawer = "YES",setting_gst = "";
    String active_user_full_name = "", active_user_name = "";
    String setting_show_customer_gst = "",setting_show_customer_billing_address = "",setting_show_customer_delivery_address = "",setting_show_gst_summary = "";
    String setting_show_product_code = "",setting_show_product_barcode = "",setting_show_product_name = "",setting_footer_remark = "";
    /**
     * Printed centred in the enlarged font under the company name on reservation slips.
     */
    String setting_document_title;
    /**
     * When this equals HEADER, per-item GST codes and job-order GST lines are left out even if
     * setting_gst is YES.
     */
    String set_gst_computation;
    float set_gst_percentage = 0;
    /**
     * Chooses the driver: DORVINIX uses myprinter, SZICOD uses mPrinter over io. Any other value,
     * including the empty default, opens no printer, so ret stays false and nothing prints.
     */
    String device_type = "";

    /**
     * Only one of these is set, matching device_type; the other stays null.
     */
    UsbPrinter myprinter;
    PrinterAPI mPrinter;
    /**
     * Becomes true after a successful open or connect, and is the gate both printing methods test
     * before building anything. print also overwrites it with the drawer-unlock and DORVINIX write
     * results, and close() resets it to false.
     */
    boolean ret = false;
    /**
     * Kept so close() can release the USB device after mPrinter disconnects.
     */
    InterfaceAPI io = null;

    //Constructor
    public print_reserve_aio(Context context){
        this_context = context;
        //Init Database
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        //Get Setting Data
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row is read; any further rows are ignored.
        if(cursor != null && cursor.moveToFirst()) {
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
            setting_document_title = cursor.getString(cursor.getColumnIndex("set_return_document_title"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = 0 + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            device_type = cursor.getString(cursor.getColumnIndex("set_device_type"));
            // Replaces the value just read from set_return_document_title, so every reservation
            // slip titled from a settings row says Reservation.
            setting_document_title = "Reservation";
        }
        cursor.close();

        //get active user name
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ",null);
        // Only the first active-user row counts. With none, both names stay empty and the footer
        // leaves out the user line.
        if(cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();

        // The driver is opened once, here. A failed open leaves ret false and nothing in the class
        // retries, so a fresh instance is needed for another attempt.
        if(device_type.equals("DORVINIX")){
            //Init JOL Printer
            myprinter = new UsbPrinter();
            ret = myprinter.Open();
        }else if (device_type.equals("SZICOD")){
            //Init SZI Printer
            Log.d("PrinterDebug", "here1");
            io = new USBAPI(this_context);
            mPrinter = new PrinterAPI();
            // A return of 0 from connect is treated as success; any other code leaves the printer
            // marked closed.
            int rt = mPrinter.connect(io);
            if(rt == 0){
                ret = true;
            }else{
                ret = false;
            }
        }

        Log.d("Printer","Printer Init/Open Success");
    }

    /**
     * Prints no_of_copy copies of reservation doc_no; zero or a negative count prints nothing. The
     * drawer opens only when open_drawer is YES. Errors are caught and logged without closing the
     * printer. A copy that fails part-way is never sent, but earlier copies already went to the
     * driver.
     */
    void print(String doc_no,Integer no_of_copy,String open_drawer) throws IOException{
        try {
            Log.d("Printer","Device Printing Started");
            String msg = "";

            // Checked once before the loop. If a DORVINIX write fails part-way and sets ret false,
            // the remaining copies of this call are still built and sent, but later calls stop
            // here.
            if (ret){
                mmOutputStream = new ByteArrayOutputStream();

                // open cash box
                if (open_drawer.equals("YES")) {
                    // Opens the drawer once per call, before any copy, and only when both the
                    // caller flag and the setting say YES on a DORVINIX device. The unlock result
                    // overwrites ret.
                    if (setting_open_drawer.equals("YES") && device_type.equals("DORVINIX")) {
                        ret = myprinter.UnLockOfCashBox();
                    }
                }

                // Each copy re-runs every query and takes a new timestamp, so two copies printed
                // across a second boundary show different Printed on times.
                for(int copy=1;copy<=no_of_copy;copy++){
                    Log.d("Printer","Copy #" + String.valueOf(copy));

                    //each copy starts with an empty buffer
                    mmOutputStream = new ByteArrayOutputStream();

                    //set variables here
                    int head_1_margin_left,head_1_margin_right,head_1_margin_2_left, head_1_margin_2_right,head_1_margin_3_left,head_1_margin_3_center,head_1_margin_3_right,head_1_margin_3_width;
                    // Equal to the Product column width, so wrapped label lines stay inside that
                    // column.
                    int product_wrap_width;

                    String head_1_product,head_1_qty,head_1_disc,head_1_subttl;
                    String table_seperator_line;

                    //set width here
                    if(setting_printer_size.equals("58MM")){
                        //sepeartor size
                        table_seperator_line = "--------------------------------";

                        //account info -> receipt,date,name,salesppl,source
                        head_1_margin_left = 15;
                        head_1_margin_right = 17;
                        //document summary -> total amount
                        head_1_margin_2_left = 20;
                        head_1_margin_2_right = 12;
                        //product name wrapping width
                        product_wrap_width = 12;
                        //document item header -> product,qty,disc,amount
                        head_1_margin_3_left = 12;
                        head_1_margin_3_center = 6;//qty
                        head_1_margin_3_right = 7;//disc
                        head_1_margin_3_width = 7;//amount
                    }else{
                        table_seperator_line = "------------------------------------------------";

                        head_1_margin_left = 15;
                        head_1_margin_right = 33;
                        head_1_margin_2_left = 20;
                        head_1_margin_2_right = 28;
                        product_wrap_width = 21;
                        head_1_margin_3_left = 21;
                        head_1_margin_3_center = 6;
                        head_1_margin_3_right = 8;
                        head_1_margin_3_width = 12;
                    }

                    // The header cells use the same widths as the item rows so the columns line
                    // up. The label Amt keeps two trailing spaces, so padLeft right-aligns it two
                    // columns short of the row edge.
                    head_1_product = padRight("Product",head_1_margin_3_left);
                    head_1_qty = padLeft("Qty",head_1_margin_3_center);
                    head_1_disc = padLeft("Disc",head_1_margin_3_right);
                    head_1_subttl = padLeft("Amt  ",head_1_margin_3_width);

                    Log.d("Printer","Printing");
                    //Company Info
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    // The combined mode byte is 0x39. The ESC ! 0 that follows the name restores
                    // the normal font, so only the name is enlarged.
                    mmOutputStream.write(0x30 | 0x08 | 0x01); //Bold + Double width
                    mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //Company Address
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);
                    // The address is split on line feeds and each piece is printed centred on its
                    // own line. An empty address still yields one empty piece, so it prints a
                    // blank line.
                    String[] token_company_addr = setting_company_address.split("\\n");
                    for(int t=0;t<token_company_addr.length;t++){
                        mmOutputStream.write(token_company_addr[t].getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    // Left alignment is restored before the blank line; the title block below
                    // re-centres itself.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x30 | 0x08 | 0x01); //Bold + Double width
                    mmOutputStream.write(setting_document_title.getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);
                    // doc_no is bound as a parameter value. If no reservation matches, the whole
                    // info block is skipped and the slip goes straight to the item table.
                    Cursor cursor_get_doc = posDB.rawQuery("select * from t_reserve    " +
                            "where rsv_id= ? ;", new String[]{doc_no});
                    if (cursor_get_doc != null && cursor_get_doc.moveToFirst()) {
                        mmOutputStream.write(padRight("Reserve No.",head_1_margin_left).getBytes("GB18030"));
                        // padRight never truncates, so a value longer than the right width is
                        // printed whole and the row is simply longer. A NULL column formats as the
                        // text null.
                        mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rsv_id")),head_1_margin_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Date",head_1_margin_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rsv_date")),head_1_margin_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        String sales_person_list ="";
                        // Collects each distinct salesperson on the reservation's lines. ifnull
                        // maps NULL to an empty string, so both NULL and empty names are excluded.
                        Cursor cursor_get_item_sales_person = posDB.rawQuery("select distinct rcrt_salesperson  " +
                                "from t_reserve_cart    " +
                                "where rcrt_reserve_id= ?  " +
                                "and not ifnull(rcrt_salesperson,'') = ''  ;", new String[]{doc_no});
                        cursor_get_item_sales_person.moveToFirst();
                        // Names A and B become "A, B". When no line has a salesperson, the Sales
                        // Person row is not printed at all.
                        if(cursor_get_item_sales_person != null && cursor_get_item_sales_person.getCount() > 0) {
                            do {
                                if(sales_person_list.equals("")) {
                                    sales_person_list = cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("rcrt_salesperson"));
                                }else{
                                    sales_person_list = sales_person_list + ", " + cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("rcrt_salesperson"));
                                }
                            } while (cursor_get_item_sales_person.moveToNext());

                            mmOutputStream.write(padRight("Sales Person",head_1_margin_left).getBytes("GB18030"));
                            mmOutputStream.write(padRight(": " + sales_person_list,head_1_margin_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                        cursor_get_item_sales_person.close();

                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // Customer name, mobile number and remark come from the same header row as
                        // the reserve number and date.
                        mmOutputStream.write(padRight("Name",head_1_margin_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rsv_name")),head_1_margin_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Mobile No.",head_1_margin_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rsv_mobile_no")),head_1_margin_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Remark",head_1_margin_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rsv_remark")),head_1_margin_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    cursor_get_doc.close();


                    mmOutputStream.write(table_seperator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(head_1_product.getBytes("GB18030"));
                    mmOutputStream.write(head_1_qty.getBytes("GB18030"));
                    mmOutputStream.write(head_1_disc.getBytes("GB18030"));
                    mmOutputStream.write(head_1_subttl.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(table_seperator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    String doc_item_display, data_item_display;
                    // Adds each item's rcrt_total_amount exactly once, because the sum happens
                    // only on the item's first printed line. Discounts are shown per item but are
                    // not subtracted from this total.
                    float total_amount_reserve = 0;

                    // With no cart lines, only the separators and a total of 0.00 are printed.
                    Cursor cursor_get_doc_item= posDB.rawQuery("select * from t_reserve_cart    " +
                            "where rcrt_reserve_id= ? ;", new String[]{doc_no});
                    cursor_get_doc_item.moveToFirst();
                    if(cursor_get_doc_item != null && cursor_get_doc_item.getCount() > 0) {
                        do {
                            doc_item_display = "";

                            // The label is built from the enabled parts. With code P01 and name
                            // Mug both enabled, it becomes "P01 \nMug\n", so the code and the name
                            // sit on separate lines. With all three flags off, the label is a
                            // single dash.
                            if(setting_show_product_code.equals("YES")){
                                doc_item_display = doc_item_display + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_product_code")) + " ";
                            }

                            if(setting_show_product_barcode.equals("YES")){
                                doc_item_display = doc_item_display + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_product_barcode")) + " ";
                            }
                            if(setting_show_product_name.equals("YES")){
                                if (!doc_item_display.equals("")){
                                    doc_item_display = doc_item_display + "\n";
                                }
                                doc_item_display = doc_item_display + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_product_name")) + "\n";
                            }

                            if(doc_item_display.equals("")){
                                doc_item_display = "-";
                            }

                            // wrapString breaks only at spaces and keeps the existing line feeds.
                            // A single word longer than product_wrap_width stays whole on its own
                            // line.
                            doc_item_display = wrapString(doc_item_display,"\n",product_wrap_width);

                            // The split can give empty pieces, from the trailing line feed or from
                            // the leading delimiter wrapString adds when the first word alone is
                            // too long. trim and the empty check drop these pieces, and trim also
                            // removes the space left after the code or barcode.
                            String[] data_item_array = doc_item_display.split("\\n");
                            boolean draw_digit = false;
                            for(int i=0;i<data_item_array.length;i++){
                                //check blank space
                                data_item_array[i] = data_item_array[i].trim();
                                if(!data_item_array[i].equals("")){
                                    // padRight_Chinese counts GB18030 bytes, so a Chinese
                                    // character fills two columns here, where padRight would count
                                    // it as one.
                                    mmOutputStream.write(padRight_Chinese(data_item_array[i],head_1_margin_3_left).getBytes("GB18030"));
                                    //quantity, discount and amount only on the first line of the item
                                    if(draw_digit==false) {
                                        draw_digit = true;
                                        // Quantity is printed as stored. Discount and amount use
                                        // %.2f, which follows the default locale, so a
                                        // comma-decimal locale prints 10,50.
                                        mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_quantity")), head_1_margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rcrt_discount_total"))), head_1_margin_3_right).getBytes("GB18030"));

                                        data_item_display = "";
                                        // An amount of 10.5 with GST code SR becomes "10.50 SR"
                                        // before padLeft. The suffix is left out when GST is off,
                                        // when GST is computed at HEADER level, or when the code
                                        // is a dash.
                                        if (setting_gst.equals("YES")) {
                                            if((!set_gst_computation.equals("HEADER")) &&
                                                !(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_gst_code")).equals("-"))) {
                                                data_item_display = " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_gst_code"));
                                            }
                                        }
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rcrt_total_amount"))) + data_item_display, head_1_margin_3_width).getBytes("GB18030"));

                                        total_amount_reserve = total_amount_reserve + cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rcrt_total_amount"));
                                    }
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                            }

                            //Serial No
                            if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_serial_no")).equals("")) {
                                mmOutputStream.write("Serial No:".getBytes("GB18030"));
                                mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_serial_no")).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                            if(!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_remark")).equals("")) {
                                mmOutputStream.write("Remark:".getBytes("GB18030"));
                                mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rcrt_remark")).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                        } while (cursor_get_doc_item.moveToNext());
                    }
                    cursor_get_doc_item.close();

                    // The label is padded to 20 and the figure is right-aligned in 12 or 28, so
                    // the total ends at column 32 or 48.
                    mmOutputStream.write(table_seperator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total Amount",head_1_margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f", total_amount_reserve),head_1_margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //Footer Remark
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);
                    // The footer remark uses the same line-feed split and centring as the address,
                    // then alignment is reset to left.
                    String[] token_footer_remark = setting_footer_remark.split("\\n");
                    for(int t=0;t<token_footer_remark.length;t++){
                        mmOutputStream.write(token_footer_remark[t].getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    //time stamp
                    {
                        // Calendar.MONTH counts from zero, hence mon + 1. %02d zero-pads each
                        // field, so month index 0 prints as 01 and second 7 prints as 07.
                        Calendar c = Calendar.getInstance();
                        yr = c.get(Calendar.YEAR);
                        mon = c.get(Calendar.MONTH);
                        dy = c.get(Calendar.DAY_OF_MONTH);
                        hr = c.get(Calendar.HOUR_OF_DAY);
                        min = c.get(Calendar.MINUTE);
                        sec = c.get(Calendar.SECOND);
                        this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                        this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                        mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                    }
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // The user line is printed only when an active user's full name was loaded.
                    if(!active_user_full_name.equals("")) {
                        mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    // These blank feed lines are sent as UTF-8; for line feeds this gives the same
                    // 0x0A byte as GB18030.
                    msg = msg + "\n";
                    msg = msg + "\n";
                    msg = msg + "\n";
                    msg = msg + "\n";

                    mmOutputStream.write(msg.getBytes("UTF-8"));

                    // GS V with mode byte 1 is the ESC/POS cut command. It comes after the feed
                    // lines so the cut falls below the text, and it is sent only when paper
                    // cutting is set to YES.
                    if(setting_paper_cutting.equals("YES")) {
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x1D);
                        mmOutputStream.write('V');
                        mmOutputStream.write(0x01);
                        mmOutputStream.write(0x00);
                    }

                    // The DORVINIX write returns a boolean that becomes ret. The SZICOD writeIO
                    // call gets a timeout argument of 100 and its result is not stored, so for
                    // that driver ret reflects only connect.
                    if(device_type.equals("DORVINIX")){
                        byte[] SData = mmOutputStream.toByteArray();

                        ret = myprinter.WriteBuf(SData, SData.length);
                    }
                    if(device_type.equals("SZICOD")){
                        byte[] SData = mmOutputStream.toByteArray();
                        mPrinter.writeIO(SData, 0, SData.length, 100);
                    }
                }
                Log.d("Printer","Device Printing Finished");
            }else{
                Log.d("Printer","Device isConnected = False");
            }
        } catch (NullPointerException nullPointerException){
            nullPointerException.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Prints no_of_copy job-order copies for return document doc_no from tranDB. Each copy has a
     * JOB ORDER title, the document number and date, and one block per item with code, quantity
     * and unit, amount, name, an optional GST line and any add-ons, followed by the timestamp and
     * user. The drawer is never opened.
     */
    void sendData_JobOrder(String doc_no,Integer no_of_copy) throws IOException{
        try {
            Log.d("Printer","Device Printing Started");
            String msg = "";

            if (ret){
                mmOutputStream = new ByteArrayOutputStream();
                for(int p=1;p<=no_of_copy;p++){

                    //set variables here
                    int head_1_margin_left,head_1_margin_right,head_1_margin_3_left,head_1_margin_3_center,head_1_margin_3_right;
                    int document_summary_1_margin_left,document_summary_1_margin_right,document_summary_2_margin_right;

                    String head_1_product,head_1_qty,head_1_disc;
                    String table_seperator_line;

                    //set width here
                    if(setting_printer_size.equals("58MM")){
                        //sepeartor size
                        table_seperator_line = "--------------------------------";

                        //document info -> doc no,doc date
                        head_1_margin_left = 15;
                        head_1_margin_right = 17;
                        //document item header -> product,qty,amount
                        head_1_margin_3_left = 12;
                        head_1_margin_3_center = 10;//qty
                        head_1_margin_3_right = 10;//amount
                        //gst line -> code,percentage,amount
                        document_summary_1_margin_left = 5;
                        document_summary_1_margin_right = 5;
                        document_summary_2_margin_right = 22;
                    }else{
                        table_seperator_line = "------------------------------------------";

                        head_1_margin_left = 15;
                        head_1_margin_right = 27;
                        head_1_margin_3_left = 15;
                        head_1_margin_3_center = 12;
                        head_1_margin_3_right = 15;

                        document_summary_1_margin_left = 5;
                        document_summary_1_margin_right = 5;
                        document_summary_2_margin_right = 32;
                    }

                    head_1_product = padRight("Product",head_1_margin_3_left);
                    head_1_qty = padLeft("Qty",head_1_margin_3_center);
                    head_1_disc = padLeft("Amt",head_1_margin_3_right);

                    mmOutputStream = new ByteArrayOutputStream();

                    //Title
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x30 | 0x08 | 0x01); //Bold + Double width
                    mmOutputStream.write("JOB ORDER".getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);
                    // The header row is looked up by rsv_doc_no in t_return_header. If none
                    // matches, the document lines are skipped but the item table still prints.
                    Cursor cursor_get_doc = tranDB.rawQuery("select * from t_return_header    " +
                            "where rsv_doc_no= ? ;", new String[]{doc_no});
                    if (cursor_get_doc != null && cursor_get_doc.moveToFirst()) {
                        mmOutputStream.write(padRight("Doc No.",head_1_margin_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rsv_doc_no")),head_1_margin_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Doc Date",head_1_margin_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + cursor_get_doc.getString(cursor_get_doc.getColumnIndex("rsv_date")),head_1_margin_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    cursor_get_doc.close();

                    mmOutputStream.write(table_seperator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(head_1_product.getBytes("GB18030"));
                    mmOutputStream.write(head_1_qty.getBytes("GB18030"));
                    mmOutputStream.write(head_1_disc.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(table_seperator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    Cursor cursor_get_doc_item= tranDB.rawQuery("select * from t_return_item    " +
                            "where rti_doc_no= ? ;", new String[]{doc_no});
                    cursor_get_doc_item.moveToFirst();
                    if(cursor_get_doc_item != null && cursor_get_doc_item.getCount() > 0) {
                        do {
                            //Print Data
                            mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_code")),head_1_margin_3_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")) + " " + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_uom")),head_1_margin_3_center).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))),head_1_margin_3_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                            // The product name goes on its own line, with no padding or wrapping.
                            mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_name")).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                            //Print GST
                            if (setting_gst.equals("YES")) {
                                if((!set_gst_computation.equals("HEADER")) &&
                                    !(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_code")).equals("-"))) {
                                    mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_code")),document_summary_1_margin_left).getBytes("GB18030"));
                                    mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_percentage")) + "%",document_summary_1_margin_right).getBytes("GB18030"));
                                    mmOutputStream.write(padRight(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_gst_amount"))),document_summary_2_margin_right).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                }
                            }

                            // Add-ons are fetched per item using the item's rti_id, which costs
                            // one extra query per item. Each add-on row shows its name and its
                            // quantity with unit, but no amount.
                            Cursor cursor_get_addon = tranDB.rawQuery("select * from t_return_item_addon    " +
                                    "where ivd_rti_id = ? ;", new String[]{String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_id")))});

                            if(cursor_get_addon != null && cursor_get_addon.getCount() > 0){
                                cursor_get_addon.moveToFirst();
                                if(cursor_get_addon != null) {
                                    do {
                                        mmOutputStream.write(padRight(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_addon_name")),head_1_margin_3_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("ivd_uom")),head_1_margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    } while (cursor_get_addon.moveToNext());
                                }
                            }
                            cursor_get_addon.close();
                        } while (cursor_get_doc_item.moveToNext());
                    }
                    cursor_get_doc_item.close();

                    // Unlike the reservation slip, a job order closes its table with a separator
                    // and has no total row.
                    mmOutputStream.write(table_seperator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //Time Stamp
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                    mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    if(!active_user_full_name.equals("")) {
                        mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    msg = msg + "\n";
                    msg = msg + "\n";
                    msg = msg + "\n";
                    msg = msg + "\n";

                    mmOutputStream.write(msg.getBytes("UTF-8"));

                    if(setting_paper_cutting.equals("YES")) {
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x1D);
                        mmOutputStream.write('V');
                        mmOutputStream.write(0x01);
                        mmOutputStream.write(0x00);
                    }

                    // The whole copy goes to the driver in one write, after the optional cut
                    // command.
                    byte[] SData = mmOutputStream.toByteArray();

                    if(device_type.equals("DORVINIX")){
                        ret = myprinter.WriteBuf(SData, SData.length);
                    }
                    if(device_type.equals("SZICOD")){
                        mPrinter.writeIO(SData, 0, SData.length, 100);
                    }
                }
                Log.d("Printer","Device Printing Finished");
            }else{
                Log.d("Printer","Device isConnected = False");
            }
        }catch (NullPointerException nullPointerException){
            nullPointerException.printStackTrace();
            close();
        } catch (Exception ex) {
            ex.printStackTrace();
            close();
        }
    }

    /**
     * Clears ret, releases the driver for the configured type, then closes both databases. Nothing
     * in this class reopens them, so printing again needs a new instance.
     */
    void close() throws IOException {
        ret = false;
        if(device_type.equals("DORVINIX")){
            ret = false;
            myprinter.Close();
            myprinter = null;
        }
        if(device_type.equals("SZICOD")){
            // mPrinter is disconnected before the io device it was connected over is closed.
            mPrinter.disconnect();
            mPrinter = null;
            io.closeDevice();
        }
        // Both databases are closed for every device type, including when no printer was ever
        // opened.
        posDB.close();
        tranDB.close();
        Log.d("Printer","Device Closed");
    }

    //Method to format receipt string
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";

        int lastdelimPos = 0;   // for searching deliminator backwards
        for (String token : s.split(" ", -1)) {
            // The joining space is not counted, so a line can hold up to length + 1 characters.
            // Line feeds already inside s are not treated as line starts, so text after them still
            // counts toward the line that began at the last inserted deliminator.
            if (result.length() - lastdelimPos + token.length() > length) {   // excluding deliminator
                // A token longer than length is never split. If it is the first token, result
                // begins with the deliminator.
                result += deliminator + token;
                lastdelimPos = result.length() - token.length();    // start of the new line, where the token begins
            } else {
                // Only the very first token goes in without a space; each later token that fits on
                // the current line is joined with one space.
                result += result.isEmpty() ? "" :  " ";  // result is empty if starting a new line
                result += token;
            }
        }
        return result;
    }

    /**
     * Appends spaces until the GB18030 byte length of s reaches n, counting each byte as one
     * column. Three ASCII letters plus two Chinese characters encode as 7 bytes, so n = 12 adds 5
     * spaces. s is never truncated: at or above n bytes it comes back unchanged.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length=0;
        String padding_text = "";

        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException ex) {
            // If the encoding call fails, text_length stays 0 and n spaces are appended.
            ex.printStackTrace(); // Should never happen
        }

        int pad_n = n - text_length;
        if(pad_n > 0) {
            // new char[pad_n] holds only NUL characters; replace turns each of them into a space,
            // giving exactly pad_n spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s + padding_text;
    }

    /**
     * Left-justifies s in a field of n characters using a format width. A longer s is returned
     * whole, and a null s formats as the text null. Every caller passes a positive width, which
     * the format syntax requires.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in a field of n characters, so padLeft of Qty with width 6 gives three
     * spaces followed by Qty. A longer s is returned whole.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
