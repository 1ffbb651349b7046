/*
 * Turns one stored sales invoice into ESC/POS receipt bytes and sends them over a Bluetooth RFCOMM
 * socket to a paired printer. The constructor reads the first row of t_setting and of
 * t_user_active from pcart_db, then picks the printer with findBT. print reuses the socket if it
 * is still connected, or closes it and calls openBT, and then calls sendData. sendData reads the
 * header, items, add-ons, payments and tax groups from pcart_transaction_db and lays out columns
 * with padRight, padLeft, padRight_Chinese and wrapString, at widths set by the paper size. The
 * socket and its stream are shared fields, so findBT must run before openBT, and openBT before
 * sendData.
 */
package my.com.jallevo.pcartv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * Prints a sales invoice (title from settings, "Receipt" if empty) on the paired Bluetooth
 * printer named by set_printer_name. The settings and the layout of the receipt are those of
 * print_invoice_aio; the transport is that of the other Bluetooth print_* classes.
 */
public class print_invoice {

    /**
     * The adapter, the chosen paired device and its socket are kept in fields so that later print
     * calls can reuse the same connection.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    /**
     * Stream of the current socket. openBT sets it, sendData writes every receipt byte to it, and
     * closeBT closes it.
     */
    OutputStream mmOutputStream;

    /**
     * These defaults stand only when t_setting has no row. When a row is found, the constructor
     * replaces every setting_ field, these included, with the stored values.
     */
    String setting_printer_name = "", setting_paper_cutting = "";
    String setting_printer_size = "80MM", setting_open_drawer = "YES",
            setting_company_name,setting_company_address,setting_gst="",
            active_user_full_name ="", active_user_name ="";
    /**
     * Show flags are compared with "YES" exactly, so any other stored value, including "yes",
     * hides the matching block of the receipt.
     */
    String setting_show_customer_gst = "", setting_show_customer_billing_address = "", setting_show_customer_delivery_address="", setting_show_gst_summary = "";
    String setting_show_product_code = "", setting_show_product_barcode = "", setting_show_product_name = "", setting_footer_remark = "";
    /**
     * Selects one of five column layouts, such as "PRODUCT,QTY,AMT". The same value picks the item
     * header row, the wrap width of the product text and the numbers printed beside each product.
     */
    String  setting_printing_format_item = "";
    /**
     * Read only for the "Tax Amount (n%)" label, which is used when set_gst_computation is
     * "HEADER".
     */
    float set_gst_percentage = 0;
    /**
     * The clock fields are filled again for each copy, just before its Printed on line, so every
     * copy carries the time it was printed.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String this_time_stamp ;
    String setting_document_title;
    String set_gst_computation;
    Context this_context;
    /**
     * posDB holds the settings and the active user, and tranDB holds the invoice tables. This
     * class never closes either database, so both stay open as long as the object lives.
     */
    SQLiteDatabase posDB, tranDB;

    ///////////////////////////////
    public print_invoice(Context con)
    {

        // Loads settings and the active user, then looks for the paired printer by name.
        this_context = con;
        posDB = this_context.openOrCreateDatabase("pcart_db", this_context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", this_context.MODE_PRIVATE, null);

        Cursor c;

        // Only the first settings row is read. With no row, the field defaults above are kept and
        // the title stays null.
        c = posDB.rawQuery("select * from t_setting ", null);
        if (c != null  ) {
            if (c.moveToFirst()) {
                setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address = c.getString(c.getColumnIndex("set_company_address"));
                setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
                setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
                setting_open_drawer = c.getString(c.getColumnIndex("set_open_drawer"));
                setting_gst = c.getString(c.getColumnIndex("set_gst"));
                setting_show_customer_gst = c.getString(c.getColumnIndex("set_show_customer_gst"));
                setting_show_customer_billing_address = c.getString(c.getColumnIndex("set_show_customer_billing_address"));
                setting_show_customer_delivery_address = c.getString(c.getColumnIndex("set_show_customer_delivery_address"));
                setting_show_gst_summary = c.getString(c.getColumnIndex("set_show_gst_summary"));
                setting_show_product_code = c.getString(c.getColumnIndex("set_show_product_code"));
                setting_show_product_barcode = c.getString(c.getColumnIndex("set_show_product_barcode"));
                setting_show_product_name = c.getString(c.getColumnIndex("set_show_product_name"));
                setting_footer_remark = c.getString(c.getColumnIndex("set_footer_remark"));
                setting_document_title = c.getString(c.getColumnIndex("set_document_title"));
                set_gst_computation = c.getString(c.getColumnIndex("set_gst_computation"));
                set_gst_percentage = c.getFloat(c.getColumnIndex("set_gst_percentage")) + (float) 0;
                setting_printing_format_item = c.getString(c.getColumnIndex("set_printing_format_item"));

                // An empty stored title prints as "Receipt". This check runs only when a settings
                // row exists.
                if (setting_document_title.equals("")) {setting_document_title = "Receipt";}
            }
            c.close();
        }

        Cursor c_active;
        // Only the first active-user row is used. With no row, both names stay empty and the user
        // line at the end of the receipt is left out.
        c_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (c_active != null  ) {
            if (c_active.moveToFirst()) {
                active_user_full_name = c_active.getString(c_active.getColumnIndex("aur_full_name"));
                active_user_name = c_active.getString(c_active.getColumnIndex("aur_name"));
            }
            c_active.close();
        }

        // findBT runs last because it matches paired devices against set_printer_name, which has
        // only just been read.
        findBT();

    }

    /**
     * Prints no_of_copy copies of the invoice whose header id is ivh_id. The drawer command goes
     * out only when open_drawer is "YES" and the stored drawer setting is also "YES".
     */
    public void print(String ivh_id, Integer no_of_copy, String open_drawer) {

        try{

            // A socket left connected by an earlier call is used as it is. Otherwise the old
            // socket is closed and a new one is opened before sending.
            if(mmSocket.isConnected()){
                Log.d("BT", "Connected");
                sendData(ivh_id, no_of_copy, open_drawer);
            } else{
                Log.d("BT", "Disconnected, re-connect");
                // closeBT logs and swallows its own errors, so even a socket that was never opened
                // does not stop openBT from running.
                closeBT();
                openBT();
                sendData(ivh_id, no_of_copy, open_drawer);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Picks mmDevice from the bonded devices by an exact, case-sensitive match of the name with
     * setting_printer_name. The first match wins and the loop stops there. With no match, mmDevice
     * keeps its earlier value, which is null on a new object.
     */
    void findBT() {
        Log.d("BT", "Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            // When Bluetooth is off, the system request to switch it on is started and the search
            // goes on without waiting for the user's answer.
            if(!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.
                        ACTION_REQUEST_ENABLE);
                // FLAG_ACTIVITY_NEW_TASK lets the request start from a Context that is not an
                // Activity.
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0)
            {
                for (BluetoothDevice device : pairedDevices)
                {
                    Log.d("BT", "Finding Device..." + device.getName());
                    if(setting_printer_name.equals(device.getName()))
                    {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            Log.d("BT", "Device Found");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a socket by calling the device's createRfcommSocket method, found by reflection,
     * with argument 1, then connects and keeps its output stream. Every exception is caught and
     * logged, so the declared IOException never leaves this method. After a failure, mmSocket is
     * null or unconnected and mmOutputStream keeps its old value.
     */
    void openBT() throws IOException
    {
        try {
            Log.d("BT", "Trying Connection");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // Cleared first, so a failed createRfcommSocket call leaves null here rather than the
            // socket of the previous connection.
            mmSocket = null;
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, Integer.valueOf(1));
            // connect blocks the calling thread until the link is up or the attempt fails.
            mmSocket.connect();
            Log.d("BT", "Connection Established");
            Log.d("BT", "Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }catch (Exception ex) {
            ex.printStackTrace();
            Log.d("BT", "Fail open Device Socket", ex);
        }

    }

    /**
     * Writes each copy as ESC/POS commands plus GB18030 text to the socket of the open printer.
     * The invoice is found by its ivh_id (the callers pass the header id). The drawer opens at
     * most once, before the first copy, and only when open_drawer and the stored setting are both
     * "YES". On an error the socket is closed.
     */
    void sendData(String ivh_id,Integer no_of_copy,String open_drawer) throws IOException {
        try
        {
            Log.d("BT", "Device Printing Started");
            String msg = "";
            // doc_no comes from the header row and keys the sales person, item, payment and tax
            // summary queries. It stays empty when no header row is found.
            String doc_no = "";

            //////print bluetooth device not connected
            if(!mmSocket.isConnected()){
                Log.d("BT", "Device isConnected = False");
                return;
            }

            // write(int) sends only the low eight bits of its argument, so each of these seven
            // values goes out as a single byte before any text.
            if (open_drawer.equals("YES") && setting_open_drawer.equals("YES")) {
                mmOutputStream.write((byte) 0x00);
                mmOutputStream.write(27);
                mmOutputStream.write(0x70);
                mmOutputStream.write((byte) 0x00);
                mmOutputStream.write((byte) 0x19);
                mmOutputStream.write((byte) 0xfa);
                mmOutputStream.write((byte) 0x00);
            }

            // A no_of_copy of 0 or less skips the loop, so only the drawer bytes and the flush are
            // sent. Each pass runs every query again, so each copy shows the database as it was
            // when that copy was printed.
            for (int copy_no = 1; copy_no <= no_of_copy; copy_no++) {

                Log.d("Printer", "Copy #" + String.valueOf(copy_no));

                int margin_1_left, margin_1_right;
                int margin_2_left, margin_2_right;
                int margin_3_left, margin_3_center, margin_3_right;
                int margin_5_left, margin_5_center_left, margin_5_center_right, margin_5_right;
                int margin_6_left, margin_6_center, margin_6_right;
                int margin_7_left, margin_7_right;
                String separator_line;

                // Any printer size other than "58MM" gets the wider widths. In the 58MM set, the
                // widths of each row add up to 32, the length of its separator: 15+17, 20+12,
                // 12+10+10, 12+6+7+7, 18+7+7 and 25+7.
                if (setting_printer_size.equals("58MM")) {
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_2_left = 20;
                    margin_2_right = 12;
                    margin_3_left = 12;
                    margin_3_center = 10;
                    margin_3_right = 10;
                    margin_5_left = 12;
                    margin_5_center_left = 6;
                    margin_5_center_right = 7;
                    margin_5_right = 7;
                    margin_6_left = 18;
                    margin_6_center = 7;
                    margin_6_right = 7;
                    margin_7_left = 25;
                    margin_7_right = 7;
                    separator_line = "--------------------------------";
                } else {
                    // In the wider set, the two-column rows and the tax-summary rows fill the
                    // 48-dash separator (15+33, 20+28, 21+12+15). The item layouts come to 47
                    // (21+6+8+12) or 42 (23+9+10 and 32+10), which leaves the end of the line
                    // blank.
                    margin_1_left = 15;
                    margin_1_right = 33;
                    margin_2_left = 20;
                    margin_2_right = 28;
                    margin_3_left = 21;
                    margin_3_center = 12;
                    margin_3_right = 15;
                    margin_5_left = 21;
                    margin_5_center_left = 6;
                    margin_5_center_right = 8;
                    margin_5_right = 12;
                    margin_6_left = 23;
                    margin_6_center = 9;
                    margin_6_right = 10;
                    margin_7_left = 32;
                    margin_7_right = 10;

                    separator_line = "------------------------------------------------";
                }

                Log.d("Printer", "Printing");

                // ESC a n selects alignment, ESC ! n selects print mode
                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                // The single byte 1 is the parameter of the alignment command. The company name
                // prints in this mode, and mode 0 is set again after the name.
                mmOutputStream.write(1);

                mmOutputStream.write("\u001b!9".getBytes("GB18030"));
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write("\u001b!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                mmOutputStream.write(0);

                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                mmOutputStream.write(1);
                // The stored address may hold several lines, split on newlines. Each line is
                // printed separately in alignment mode 1, and mode 0 is restored after the last
                // one.
                String[] address_array = setting_company_address.split("\\n");
                for (int i = 0; i < address_array.length; i++) {
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));

                ////////////PRINT TITLE
                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                mmOutputStream.write(1);
                mmOutputStream.write("\u001b!9".getBytes("GB18030"));
                // The title uses the same mode as the company name, and two line feeds follow it
                // before the document details.
                mmOutputStream.write(setting_document_title.getBytes("GB18030"));
                mmOutputStream.write("\u001b!".getBytes("GB18030"));
                mmOutputStream.write(0);

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                mmOutputStream.write(0);

                ////////////PRINT DOC NO
                Cursor c1 = tranDB.rawQuery("select * from t_invoice_header    where ivh_id= ? ;", new String[]{ivh_id});
                // c1 stays open and on the header row because the totals further down read it
                // again. An ivh_id with no header row skips this block, and those later reads
                // then throw, ending the call in the catch before anything is sent.
                if (c1 != null) {

                    // Only the first header row is read. The same cursor position is used later
                    // for the totals.
                    if (c1.moveToFirst()) {
                        doc_no = c1.getString(c1.getColumnIndex("ivh_doc_no"));
                        ////Print Rejected
                        if (c1.getString(c1.getColumnIndex("ivh_status")).equals("REJECTED")) {
                            mmOutputStream.write("\u001ba".getBytes("GB18030"));
                            mmOutputStream.write(1);
                            mmOutputStream.write("\u001b!9".getBytes("GB18030"));
                            mmOutputStream.write("[Rejected]".getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            mmOutputStream.write("\u001b!".getBytes("GB18030"));
                            mmOutputStream.write(0);
                            mmOutputStream.write("\u001ba".getBytes("GB18030"));
                            mmOutputStream.write(0);
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        } ////Print Rejected END
                        // Label and value rows use the margin_1 pair: the label is left-justified
                        // in margin_1_left columns, and the value follows ": " in margin_1_right.
                        // A value longer than its width is not cut, so it pushes the rest of the
                        // line to the right.
                        mmOutputStream.write(padRight("Doc No.", margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + c1.getString(c1.getColumnIndex("ivh_doc_no")), margin_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Doc Date", margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + c1.getString(c1.getColumnIndex("ivh_date")), margin_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        ////Get Sales Person Item
                        String sales_person = "";
                        // Lists each sales person named on the invoice items once, leaving out
                        // empty and NULL values. The items are matched by doc_no, not by ivh_id.
                        Cursor c_sales = tranDB.rawQuery("select distinct ivi_salesperson as ivi_salesperson  from t_invoice_item    " +
                                "where ivi_doc_no= ?" +
                                "    and not ifnull(ivi_salesperson,'') = ''  ;", new String[]{doc_no});
                        // When no item names a sales person, the whole Sales Person line is
                        // skipped.
                        if (c_sales != null && c_sales.getCount() > 0) {
                            if (c_sales.moveToFirst()) {
                                do {
                                    // Names are joined with ", ", so rows "A" and "B" give "A, B".
                                    if (sales_person.equals(""))
                                    {
                                        sales_person = c_sales.getString(c_sales.getColumnIndex("ivi_salesperson"));
                                    }
                                    else
                                    {
                                        sales_person += ", " + c_sales.getString(c_sales.getColumnIndex("ivi_salesperson"));
                                    }
                                } while (c_sales.moveToNext());
                            }
                            mmOutputStream.write(padRight("Sales Person", margin_1_left).getBytes("GB18030"));
                            mmOutputStream.write(padRight(": " + sales_person, margin_1_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                        // Closed outside the count check, so the cursor is released whether or not
                        // a line was printed.
                        c_sales.close();
                        ////Get Sales Person Item END

                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Bill To", margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + c1.getString(c1.getColumnIndex("ivh_customer_code")), margin_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        // An empty label padded to the same width puts the customer name under the
                        // code. The two leading spaces line it up past the ": " on the line above.
                        mmOutputStream.write(padRight("", margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight("  " + c1.getString(c1.getColumnIndex("ivh_customer_name")), margin_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));


                        if (setting_show_customer_gst.equals("YES")) {
                            mmOutputStream.write(padRight("GST No.", margin_1_left).getBytes("GB18030"));
                            mmOutputStream.write(padRight(": " + c1.getString(c1.getColumnIndex("ivh_customer_gst_no")), margin_1_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        if (setting_show_customer_billing_address.equals("YES")) {
                            // Addresses print unpadded below their label, so any line breaks
                            // stored in the address reach the printer unchanged.
                            mmOutputStream.write(padRight("Billing Address:", margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            mmOutputStream.write(c1.getString(c1.getColumnIndex("ivh_customer_address_billing")).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        if (setting_show_customer_delivery_address.equals("YES")) {
                            mmOutputStream.write(padRight("Delivery Address:", margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            mmOutputStream.write(c1.getString(c1.getColumnIndex("ivh_customer_address_delivery")).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                    }
                }
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // At most one of these five header blocks matches. An unrecognised format prints
                // the two separators with no header row between them.
                if (setting_printing_format_item.equals("PRODUCT,QTY,AMT")) {
                    mmOutputStream.write(padRight("Product", margin_6_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty", margin_6_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amt", margin_6_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                if (setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT")) {
                    mmOutputStream.write(padRight("Product", margin_5_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty", margin_5_center_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Price", margin_5_center_right).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amt", margin_5_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                if (setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT")) {
                    mmOutputStream.write(padRight("Product", margin_5_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty", margin_5_center_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Disc", margin_5_center_right).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amt", margin_5_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                if (setting_printing_format_item.equals("PRODUCT,DISC,AMT")) {
                    mmOutputStream.write(padRight("Product", margin_6_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Disc", margin_6_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amt", margin_6_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                if (setting_printing_format_item.equals("PRODUCT,QTY")) {
                    mmOutputStream.write(padRight("Product", margin_7_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty", margin_7_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                ////////////PRINT DOC ITEM
                Cursor c2 = tranDB.rawQuery("select * from t_invoice_item    where ivi_doc_no= ? ;", new String[]{doc_no});
                c2.moveToFirst();
                // With no item rows the do-while is skipped, so nothing prints between the two
                // separators.
                if (c2 != null && c2.getCount() > 0) {
                    do {
                        // Builds the product text from the parts that are switched on. Code and
                        // barcode each end in a space, and the name starts on a new line after
                        // them. With code and name shown, "P1" and "Apple" give "P1 \nApple\n".
                        // With nothing shown the text is "-".
                        String item_product_code = "";
                        if (setting_show_product_code.equals("YES")) {
                            item_product_code += c2.getString(c2.getColumnIndex("ivi_product_code")) + " ";
                        }
                        if (setting_show_product_barcode.equals("YES")) {
                            item_product_code += c2.getString(c2.getColumnIndex("ivi_product_barcode")) + " ";
                        }
                        if (setting_show_product_name.equals("YES")) {
                            if (!item_product_code.equals("")) {item_product_code += "\n";}
                            item_product_code += c2.getString(c2.getColumnIndex("ivi_product_name")) + "\n";
                        }
                        if (item_product_code.equals(""))
                        {
                            item_product_code = "-";
                        }
                        ////Wrap width of the product column
                        int this_wrap_length = 0;
                        // The wrap width is the width of the product column in the chosen layout.
                        // With an unknown format it stays 0, and wrapString then puts every
                        // non-empty word on a line of its own.
                        if (setting_printing_format_item.equals("PRODUCT,QTY,AMT")) {this_wrap_length = margin_6_left;}
                        if (setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT")) {this_wrap_length = margin_5_left;}
                        if (setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT")) {this_wrap_length = margin_5_left;}
                        if (setting_printing_format_item.equals("PRODUCT,DISC,AMT")) {this_wrap_length = margin_6_left;}
                        if (setting_printing_format_item.equals("PRODUCT,QTY")) {this_wrap_length = margin_7_left;}
                        // wrapString breaks only at spaces. A single word longer than the width
                        // stays whole on its own line, padRight_Chinese adds no padding to it, and
                        // the numbers on that row shift right.
                        item_product_code = wrapString(item_product_code, "\n", this_wrap_length);
                        String[] product_array = item_product_code.split("\\n");

                        boolean is_print = false;
                        for (int i = 0; i < product_array.length; i++) {
                            // Lines are trimmed, and blank ones are skipped. For example,
                            // wrapString makes a leading blank line when the first word is already
                            // too long.
                            product_array[i] = product_array[i].trim();
                            if (!product_array[i].equals("")) {
                                mmOutputStream.write(padRight_Chinese(product_array[i], this_wrap_length).getBytes("GB18030"));
                                // Only the first printed line of a product carries its numbers.
                                // Later wrapped lines hold product text only.
                                if (!is_print) {
                                    is_print = true;
                                    if (setting_printing_format_item.equals("PRODUCT,QTY,AMT")) {
                                        // Quantity prints as the stored text, while money columns
                                        // use two decimals, so 12.5 prints as 12.50.
                                        mmOutputStream.write(padLeft(c2.getString(c2.getColumnIndex("ivi_quantity")), margin_6_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", c2.getFloat(c2.getColumnIndex("ivi_total_amount"))), margin_6_right).getBytes("GB18030"));
                                    }
                                    if (setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT")) {
                                        mmOutputStream.write(padLeft(c2.getString(c2.getColumnIndex("ivi_quantity")), margin_5_center_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", c2.getFloat(c2.getColumnIndex("ivi_price"))),margin_5_center_right).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", c2.getFloat(c2.getColumnIndex("ivi_total_amount"))), margin_5_right).getBytes("GB18030"));
                                    }
                                    if (setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT")) {
                                        mmOutputStream.write(padLeft(c2.getString(c2.getColumnIndex("ivi_quantity")), margin_5_center_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", c2.getFloat(c2.getColumnIndex("ivi_discount_total"))), margin_5_center_right).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", c2.getFloat(c2.getColumnIndex("ivi_total_amount"))), margin_5_right).getBytes("GB18030"));
                                    }
                                    if (setting_printing_format_item.equals("PRODUCT,DISC,AMT")) {
                                        mmOutputStream.write(padLeft(String.format("%.2f", c2.getFloat(c2.getColumnIndex("ivi_discount_total"))), margin_6_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", c2.getFloat(c2.getColumnIndex("ivi_total_amount"))), margin_6_right).getBytes("GB18030"));
                                    }
                                    if (setting_printing_format_item.equals("PRODUCT,QTY")) {
                                        mmOutputStream.write(padLeft(c2.getString(c2.getColumnIndex("ivi_quantity")), margin_7_right).getBytes("GB18030"));
                                    }
                                }
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }/// skip blank lines left by wrapping
                        }

                        // The serial number and remark lines appear only for non-empty values,
                        // each on one unpadded line after the product lines.
                        if (c2.getString(c2.getColumnIndex("ivi_serial_no")).equals("") == false) {
                            mmOutputStream.write("Serial No:".getBytes("GB18030"));
                            mmOutputStream.write(c2.getString(c2.getColumnIndex("ivi_serial_no")).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        if (c2.getString(c2.getColumnIndex("ivi_remark")).equals("") == false) {
                            mmOutputStream.write("Remark:".getBytes("GB18030"));
                            mmOutputStream.write(c2.getString(c2.getColumnIndex("ivi_remark")).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        ////////////PRINT DOC ITEM ADDON
                        Cursor c3 = tranDB.rawQuery("select * from t_invoice_item_addon    where ivd_ivi_id = ? ;", new String[] { c2.getString(c2.getColumnIndex("ivi_id")) });
                        // Add-on rows of this item are matched by ivi_id. The name is
                        // left-justified in margin_1_left, and "quantity uom" is right-justified
                        // in margin_1_right.
                        if (c3 != null) {
                            if (c3.getCount() > 0) {
                                c3.moveToFirst();
                                do {
                                    mmOutputStream.write(padRight(c3.getString(c3.getColumnIndex("ivd_addon_name")), margin_1_left).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(c3.getString(c3.getColumnIndex("ivd_quantity")) + " " + c3.getString(c3.getColumnIndex("ivd_uom")), margin_1_right).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                } while (c3.moveToNext());
                            }
                            c3.close();
                        }
                    } while (c2.moveToNext());
                }
                c2.close();
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // The tax lines need setting_gst to be "YES". The remaining totals always print.
                if (setting_gst.equals("YES")) {
                    mmOutputStream.write(padRight("Total Before Tax", margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_total_before_gst"))), margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // In HEADER mode the label carries set_gst_percentage as a float string, so 6
                    // prints as "Tax Amount (6.0%)". In any other mode only the stored amount is
                    // shown.
                    if (set_gst_computation.equals("HEADER")) {
                        mmOutputStream.write(padRight("Tax Amount ("+String.valueOf(set_gst_percentage)+"%)", margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_gst_amount"))), margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    else
                    {
                        mmOutputStream.write(padRight("Tax Amount", margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_gst_amount"))), margin_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                }

                // The totals come from header cursor c1, still on its first row. Every figure is a
                // stored amount, and none is recalculated here.
                mmOutputStream.write(padRight("Total Amount", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_total_amount"))), margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Rounding", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_rounding_amount"))), margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Rounded", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_total_amount_rounded"))), margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Payment", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_payment_amount"))), margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                ////Payment breakdown by payment code
                Cursor c_payment_mode = tranDB.rawQuery("SELECT *     FROM  t_invoice_payment    " +
                        "where ivp_doc_no = ?" +
                        "     order by ivp_payment_code  ", new String[]{doc_no});
                // One line is printed for each payment record, sorted by payment code. A code X
                // prints as " [X]", indented under the Payment line.
                if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                    if (c_payment_mode.moveToFirst()) {
                        do {
                            String payment_code = " ["+c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code"))+"]";
                            mmOutputStream.write(padRight(payment_code, margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("ivp_amount"))), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        } while (c_payment_mode.moveToNext());
                    }
                }
                c_payment_mode.close();

                mmOutputStream.write(padRight("Change", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", c1.getFloat(c1.getColumnIndex("ivh_change_amount"))), margin_2_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // c1 is closed only after Change, its last read. The next copy opens a new header
                // cursor.
                c1.close();

                if (setting_show_gst_summary.equals("YES")) {

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Tax Summary: ".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Tax %", margin_3_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amount", margin_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Tax", margin_3_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Items are grouped by tax code and rate, highest rate first, with their
                    // amounts before tax and their tax summed. Two items with the same code and
                    // rate therefore share one line.
                    Cursor c_summary = tranDB.rawQuery("select    sum(ivi_total_before_gst) as before_gst_amount, " +
                            "   sum(ivi_gst_amount) as gst_amount, " +
                            "   sum(ivi_total_amount) as total_amount ," +
                            "    ivi_gst_code ,    ivi_gst_percentage     from t_invoice_item    " +
                            "where ivi_doc_no= ?" +
                            "    group by ivi_gst_code, ivi_gst_percentage   " +
                            " order by ivi_gst_percentage desc   ;", new String[]{doc_no});
                    c_summary.moveToFirst();
                    if (c_summary != null) {
                        do {
                            mmOutputStream.write(padRight(c_summary.getString(c_summary.getColumnIndex("ivi_gst_code")) + " (" + c_summary.getString(c_summary.getColumnIndex("ivi_gst_percentage")) + "%)", margin_3_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_summary.getFloat(c_summary.getColumnIndex("before_gst_amount"))), margin_3_center).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_summary.getFloat(c_summary.getColumnIndex("gst_amount"))), margin_3_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        } while (c_summary.moveToNext());
                        c_summary.close();
                    }

                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                }

                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                mmOutputStream.write((byte) 1);

                // Footer remark lines are split on newlines and printed in alignment mode 1. Mode
                // 0 is restored before the timestamp.
                String[] mystring = setting_footer_remark.split("\\n");
                for (int i = 0; i < mystring.length; i++) {
                    mmOutputStream.write(mystring[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write("\u001ba".getBytes("GB18030"));
                mmOutputStream.write(0);
                /////////////PRINT TIME STAMP
                Calendar c = Calendar.getInstance();
                // Current year
                yr = c.get(Calendar.YEAR);
                // Current month
                mon = c.get(Calendar.MONTH);
                // Current day
                dy = c.get(Calendar.DAY_OF_MONTH);
                // Current hour
                hr = c.get(Calendar.HOUR_OF_DAY);
                // Current minute
                min = c.get(Calendar.MINUTE);
                // Current second
                sec = c.get(Calendar.SECOND);
                // Calendar counts months from 0, hence mon + 1. Month, day, hour, minute and
                // second are each zero-padded to two digits, giving year-MM-dd HH:mm:ss with a
                // trailing space, on a 24-hour clock.
                this_time_stamp=yr+"-"+String.format("%02d",(mon + 1))+"-"+(String.format("%02d",dy))+" ";
                this_time_stamp=this_time_stamp+String.format("%02d",(hr + 0))+":"+(String.format("%02d",min + 0))+":"+(String.format("%02d",sec))+" ";
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                //////////////END PRINT TIME STAMP

                /////PRINT Logged in USER
                if (!active_user_full_name.equals(""))
                {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Four blank lines end every copy, before the optional cut. Newlines have the same
                // bytes in UTF-8 as in GB18030.
                msg += "\n";
                msg += "\n";
                msg += "\n";
                msg += "\n";
                mmOutputStream.write(msg.getBytes("UTF-8"));

                // paper cut
                if (setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }

            } //loop printing

            // A single flush after all copies pushes any buffered bytes to the socket.
            mmOutputStream.flush();
            Log.d("BT", "Device Printing Finished");

        }
        catch (NullPointerException  e) {
            e.printStackTrace();
            closeBT();
        }
        catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }////END PRINT FUNCTION

    /**
     * Closes the output stream before the socket.
     * Errors, including a socket that was never opened, are only logged.
     */
    void closeBT() throws IOException
    {
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");

            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            if (mmOutputStream != null) mmOutputStream.close();
            // The closed socket object stays in mmSocket. isConnected then returns false, and
            // print replaces it on the next call.
            mmSocket.close();
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds s word by word and starts a new line, with deliminator, whenever adding a space and
     * the next word would pass length. lastdelimPos marks where the current line starts, so
     * result.length() - lastdelimPos is the length of that line. With length 10, "ABC Big Red
     * Apple" gives "ABC Big\nRed Apple", because adding Red would make 7+1+3=11.
     */
    public static String wrapString(String s, String deliminator, int length){
        String result="";
        int lastdelimPos=0;
        // The -1 limit keeps the empty tokens made by runs of spaces or a trailing space. Each
        // empty token still adds one space to the line length.
        for (String token:s.split(" ",-1)){
            // When the very first word is already too long, the result starts with the delimiter:
            // length 3 and "ABCDE" give "\nABCDE".
            if ( result.length()-lastdelimPos+(result.isEmpty()?0:1)+token.length()>length ){
                result+=deliminator+token;
                lastdelimPos=result.length()-token.length();
            }else
                result+=(result.isEmpty()?"":" ")+token;
        }
        return result;
    }

    // pads by encoded byte length so double-width characters line up
    public static String padRight_Chinese(String s, int n) {
        int text_length = 0;
        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String padding_text = "";
        // Text already at or past n gets no padding and is not cut.
        int pad_n = n - text_length;
        if (pad_n > 0)
        {
            // An array of pad_n zero chars, with each zero replaced by a space, gives exactly
            // pad_n spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        return  s + padding_text;

    }

    /**
     * Left-justifies s in n columns by char count, so "Qty" at width 7 gives "Qty" plus four
     * spaces. Longer text is returned whole.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n columns, so "Qty" at width 7 gives four spaces then "Qty". Longer
     * text is returned whole.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}

