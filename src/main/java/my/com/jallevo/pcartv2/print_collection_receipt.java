/*
 * Prints a collection (payment) receipt on a paired Bluetooth printer by streaming ESC/POS-style
 * control bytes and GB18030 text over an RFCOMM socket. The constructor loads printer and layout
 * settings plus the active user from the pcart_db database, closes that database, then picks the
 * paired device whose name matches the configured printer. print() reuses the socket if it is
 * connected, otherwise runs closeBT then openBT, and hands off to sendData. sendData reads the
 * collection header and its item rows from pcart_transaction_db once per copy and lays them out in
 * fixed-width columns built with padRight and padLeft. The static helpers pad or wrap text to
 * column widths.
 */
package my.com.jallevo.pcartv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

public class print_collection_receipt {
    int counter;
    Thread workerThread;
    /**
     * Line buffer for beginListenForData: bytes pile up here until a newline arrives, and
     * readBufferPosition marks the next free slot.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Stays null until openBT assigns it, and openBT replaces it on every reconnect.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Taken from the socket in openBT and closed in closeBT, so it belongs to the current
     * connection only.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    /**
     * Shared between closeBT and the listener thread: setting it to true makes the worker loop
     * exit on its next check.
     */
    boolean stopWorker;

    /**
     * Compared by exact match against each paired device's Bluetooth name in findBT.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Only the exact value "58MM" picks the narrow layout in sendData; this default and any other
     * value get the 80MM widths.
     */
    String setting_printer_size = "80MM";
    String active_user_full_name = "";
    String active_user_name = "";

    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";

    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_show_product_gst_info = "";

    String setting_footer_remark = "";
    String setting_document_title;
    String setting_printing_format_item = "";
    String setting_operation_mode = "";

    String setting_company_name;
    String setting_company_address;
    String setting_open_drawer;
    String setting_gst;
    String set_gst_computation;

    float set_gst_percentage = 0;


    /**
     * Overwritten for each printed copy, so they hold the time of the most recent copy.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp;

    Context this_context;
    SQLiteDatabase posDB;
    /**
     * Unlike posDB, this one stays open after the constructor because sendData queries it on every
     * print.
     */
    SQLiteDatabase tranDB;

    /**
     * Loads every setting from the first row of t_setting and the user from the first row of
     * t_user_active, then searches for the printer; it does not open a connection, which print()
     * does later.
     */
    public print_collection_receipt( Context context) {
        this_context = context;

        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            setting_operation_mode = cursor.getString(cursor.getColumnIndex("set_operation_mode")); //return string data type

            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name")); //return string data type
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address")); //return string data type

            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name")); //return string data type
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting")); //return string data type
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size")); //return string data type
            setting_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer")); //return string data type

            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst")); //return string data type
            setting_show_customer_gst = cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));

            setting_show_gst_summary = cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code = cursor.getString(cursor.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode = cursor.getString(cursor.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name = cursor.getString(cursor.getColumnIndex("set_show_product_name"));
            setting_show_product_gst_info = cursor.getString(cursor.getColumnIndex("set_show_product_gst_info"));

            setting_footer_remark = cursor.getString(cursor.getColumnIndex("set_footer_remark")); //return string data type

            // An empty title in the settings row falls back to "Receipt" just below, so the title
            // line is never blank on paper.
            setting_document_title = cursor.getString(cursor.getColumnIndex("set_collection_document_title"));; //return string data type
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation")); //return string data type
            // getFloat returns 0 when the column is SQL NULL, so the value is 0 when unset.
            set_gst_percentage = 0 + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));

            setting_printing_format_item = cursor.getString(cursor.getColumnIndex("set_printing_format_item")); //return string data type

            if(setting_document_title.equals(""))
                setting_document_title = "Receipt";
        }
        if (cursor != null) cursor.close();
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null  &&  cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }

        if (cursor_active != null) cursor_active.close();
        // Every value sendData needs from posDB has been copied into fields by now, so the handle
        // can be closed; only tranDB is used afterwards.
        posDB.close();

        // Selects mmDevice only; the socket is created later, when print() finds it not connected.
        findBT();
    }

    /**
     * coh_doc_no is passed straight through to sendData, where it is matched against coh_id in
     * t_collection_header and coi_header_id in t_collection_item. no_of_copy sets how many copies
     * are printed, and open_drawer must be "YES" for the drawer kick to be sent.
     */
    public void print(String coh_doc_no, Integer no_of_copy, String open_drawer) {
        try {
            // A live connection is reused, so many prints can go over one socket without
            // reconnecting each time.
            if(mmSocket.isConnected()) {
                Log.d("BT", "Connected");

                sendData(coh_doc_no, no_of_copy, open_drawer);
            } else {
                Log.d("BT", "Disconnected, re-connect");
                // The old socket and stream are closed before openBT replaces them, so the
                // previous output stream is not left open.
                closeBT();
                openBT();

                sendData(coh_doc_no, no_of_copy, open_drawer);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the bonded devices and keeps the first one whose name equals setting_printer_name;
     * mmDevice stays unchanged when none match.
     */
    void findBT() {
        Log.d("BT", "Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            // This only asks the system to show the enable-Bluetooth prompt and does not wait for
            // it. The device search below uses the bonded list that exists at this moment.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // FLAG_ACTIVITY_NEW_TASK is needed because this_context may not be an Activity
                // context.
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.getName());
                    if (setting_printer_name.equals(device.getName())) {

                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        // Stops at the first name match, so with two paired devices of the same
                        // name the order of the bonded set decides which one is used.
                        break;
                    }
                }
            }
            // Logged even when no device matched, so this line does not confirm a selection.
            Log.d("BT", "Device Found");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the socket through reflection on createRfcommSocket with channel 1, connects it, and
     * keeps its output stream for sendData. Any failure is logged and swallowed, so the throws
     * clause never fires from this body.
     */
    void openBT() throws IOException {
        try {
            Log.d("BT", "Trying Connection");
            //standard uuid from string
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // Bluetooth printer
            // Cleared first so that a failed reflection call or connect leaves no earlier socket
            // in mmSocket.
            mmSocket = null;

            Method m = mmDevice.getClass().getMethod("createRfcommSocket", int.class);
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
            // connect() blocks until the printer accepts or the attempt fails; on failure
            // mmOutputStream keeps its previous value.
            mmSocket.connect();

            Log.d("BT", "Connection Established");
            Log.d("BT", "Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
    }

    /**
     * Starts a background thread that polls mmInputStream and splits incoming bytes into
     * newline-terminated lines. Each line is decoded as US-ASCII and a Runnable is posted to a
     * Handler created on the calling thread.
     */
    void beginListenForData() {
        try {
            // The Handler binds to the Looper of the thread that calls this method, so that thread
            // needs a Looper.
            final Handler handler = new Handler();
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop ends on thread interruption, on stopWorker being set by closeBT, or
                    // on an IOException from the stream.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // The newline byte itself is never stored. For input "OK\n"
                                    // the buffer holds 'O','K', a 2-byte line is copied out, and
                                    // the position goes back to 0.
                                    if (b == '\n') {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {

                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes no_of_copy full receipts to mmOutputStream and flushes once at the end. Any exception
     * closes the connection through closeBT, so the next print() goes through the reconnect
     * branch.
     */
    void sendData(String doc_no, Integer no_of_copy, String open_drawer) throws IOException {
        try {
            Log.d("BT", "Device Printing Started");
            String msg = "";
            if(mmSocket.isConnected()) {

                // The drawer kick goes out only when both the caller's open_drawer and the stored
                // setting_open_drawer are "YES", and only once, before the first copy.
                if(open_drawer.equals("YES")) //only proceed to open drawer if printing with drawer
                {
                    if(setting_open_drawer.equals("YES"))
                    {
                        //cash drawer kick command
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x1b);
                        mmOutputStream.write(0x70);
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x19);
                        mmOutputStream.write(0xfa);
                        mmOutputStream.write(0x00);
                    }
                }

                //loop print receipt here by no of copy here
                int p = 1;
                // A no_of_copy of 0 or less skips the loop and only the flush runs. A null
                // no_of_copy throws on unboxing and is handled by the catch blocks below.
                while (p <= no_of_copy) {

                    //for 58mm and 80mm paper size we use different line length for spacing customization
                    int margin_1_left = 15;
                    int margin_1_right = 17;
                    int margin_2_left = 20;
                    int margin_2_right = 12;
                    int margin_7_left = 24;
                    int margin_7_right = 8;

                    String separator_line = "--------------------------------";

                    // Each column pair adds up to the separator length. For 58MM: 15+17, 20+12 and
                    // 24+8 all give 32, the 32 dashes. For 80MM: 15+27, 20+22 and 32+10 all give
                    // 42, the 42 dashes.
                    if (setting_printer_size.equals("58MM")) {
                        margin_1_left = 15;
                        margin_1_right = 17;
                        margin_2_left = 20;
                        margin_2_right = 12;
                        margin_7_left = 24;
                        margin_7_right = 8;
                        separator_line = "--------------------------------";
                    } else {
                        margin_1_left = 15;
                        margin_1_right = 27;
                        margin_2_left = 20;
                        margin_2_right = 22;
                        margin_7_left = 32;
                        margin_7_right = 10;
                        separator_line = "------------------------------------------";
                    }

                    //centre align
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);

                    // The company name is printed in the enlarged style and ESC '!' 0 returns to
                    // the normal style before the newline, so the style does not carry into the
                    // address.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x39);
                    mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //reset format
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);

                    // The regex "\\n" splits the stored address at line breaks and prints each
                    // part as its own centred line; an address with no break prints as one line.
                    String[] address_array = setting_company_address.split("\\n");
                    for (int i = 0; i < address_array.length; i++) {
                        mmOutputStream.write(address_array[i].getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    //reset format
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    mmOutputStream.write("\n".getBytes("GB18030"));


                    //print document title in bold, big font size and centre aligned
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);

                    //set font size and bold
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x39);
                    mmOutputStream.write(setting_document_title.getBytes("GB18030")); //document name
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //reset format
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);


                    //get coh_status data from database, print receipt of rejected if status is rejected
                    Cursor cursor_get_doc = tranDB.rawQuery("select * from t_collection_header    where coh_id = ? ;", new String[]{doc_no});
                    if (cursor_get_doc != null && cursor_get_doc.moveToFirst()) {
                        // A status of exactly "REJECTED" adds a centred "[Rejected]" banner above
                        // the details. Any other status prints the receipt without it.
                        if(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_status")).equals("REJECTED"))
                        {
                            //print rejected text
                            mmOutputStream.write(0x1B);
                            mmOutputStream.write("a".getBytes("GB18030"));
                            mmOutputStream.write(1);
                            mmOutputStream.write(0x1B);
                            mmOutputStream.write("!".getBytes("GB18030"));
                            mmOutputStream.write(0x39);
                            mmOutputStream.write("[Rejected]".getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                            mmOutputStream.write(0x1B);
                            mmOutputStream.write("!".getBytes("GB18030"));
                            mmOutputStream.write(0x00);
                            mmOutputStream.write(0x1B);
                            mmOutputStream.write("a".getBytes("GB18030"));
                            mmOutputStream.write(0);

                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        // Label and value go side by side as two padded columns. On 58MM, "Doc
                        // No." is padded to 15 and ": " plus the number to 17, so a short value
                        // fills exactly the 32-character line.
                        mmOutputStream.write(padRight("Doc No.",margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_doc_no")),margin_1_right).getBytes("GB18030"));

                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Doc Date",margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_date")),margin_1_right).getBytes("GB18030"));

                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Received From",margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_customer_code")),margin_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        // An empty label padded to margin_1_left lines the customer name up under
                        // the customer code on the next line.
                        mmOutputStream.write(padRight("",margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight("  "+cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_customer_name")),margin_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // The three optional blocks depend on the stored "YES" flags. The address
                        // blocks print the raw address text with no padding, so long addresses
                        // wrap however the printer wraps them.
                        if(setting_show_customer_gst.equals("YES"))
                        {
                            mmOutputStream.write(padRight("GST No.",margin_1_left).getBytes("GB18030"));
                            mmOutputStream.write(padRight(": "+cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_customer_gst_no")),margin_1_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                        if(setting_show_customer_billing_address.equals("YES"))
                        {
                            mmOutputStream.write(padRight("Billing Address:",margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            mmOutputStream.write(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_customer_address_billing")).getBytes("GB18030")); //print billing address
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                        if(setting_show_customer_delivery_address.equals("YES"))
                        {
                            mmOutputStream.write(padRight("Delivery Address:",margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                            mmOutputStream.write(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_customer_address_delivery")).getBytes("GB18030")); //print delivery address
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }
                    }
                    mmOutputStream.write(separator_line.getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));

                    //print payment item header, no tax, only amount
                    mmOutputStream.write(padRight("Payment For",margin_7_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amount",margin_7_right).getBytes("GB18030"));

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));

                    //get documents from t_collection_item to print here
                    Cursor cursor_get_doc_item = tranDB.rawQuery("select * from t_collection_item    where coi_header_id = ? ;", new String[]{doc_no});
                    // The do-while runs only after moveToFirst succeeds, so a document with no
                    // items prints just the header and the separators around an empty table.
                    if(cursor_get_doc_item != null && cursor_get_doc_item.moveToFirst()) {
                        do{
                            mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("coi_pay_doc_no")),margin_7_left).getBytes("GB18030"));
                            // The amount is printed as stored, with no %.2f formatting, unlike the
                            // totals below.
                            mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("coi_pay_doc_amount")),margin_7_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                        }while(cursor_get_doc_item.moveToNext());
                    }
                    if (cursor_get_doc_item != null) cursor_get_doc_item.close();
                    mmOutputStream.write(separator_line.getBytes("GB18030")); mmOutputStream.write("\n".getBytes("GB18030"));

                    // The totals read from the header cursor positioned by moveToFirst above, so
                    // they need that query to have found a row. Each is formatted with "%.2f" and
                    // right-aligned, e.g. 12.5 becomes "12.50" padded to width 12 on 58MM.
                    mmOutputStream.write(padRight("Total Amount",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("coh_total_amount"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Rounding",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("coh_rounding_amount"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total Amount Rounded",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc.getFloat(cursor_get_doc.getColumnIndex("coh_total_amount_rounded"))),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Payment Mode",margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(cursor_get_doc.getString(cursor_get_doc.getColumnIndex("coh_payment_mode")),margin_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    // Closed here, after the totals, because the totals still read the header row
                    // after the item loop.
                    cursor_get_doc.close();


                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);
                    // Footer remark lines are split the same way as the address and printed
                    // centred, one per stored line.
                    String[] footer_remark_array = setting_footer_remark.split("\\n");
                    for(int i =0; i<footer_remark_array.length;i++){
                        mmOutputStream.write(footer_remark_array[i].getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }


                    //reset format
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    //set time stamp
                    final Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    // Calendar.MONTH is zero-based, hence mon + 1: month index 0 prints as "01".
                    // Each part is zero-padded to two digits, giving a "yyyy-MM-dd HH:mm:ss "
                    // stamp with a trailing space.
                    this_time_stamp = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp += String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                    mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // The user's full name goes under the timestamp only when it is non-empty;
                    // with no active user row the field stays "" and the line is left out.
                    if(!active_user_full_name.equals("")) {
                        mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }






                    // The trailing newlines are written before the optional cut command, so they
                    // come out between the footer and the cut.
                    msg += "\n";
                    msg += "\n";
                    msg += "\n";
                    msg += "\n";
                    mmOutputStream.write(msg.getBytes("UTF-8"));


                    // Following the file's comment, this byte sequence is the cut command; it is
                    // sent after every copy, so each copy is cut off separately.
                    if(setting_paper_cutting.equals("YES"))
                    {
                        //paper cut command
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x1D);
                        mmOutputStream.write(0x56);
                        mmOutputStream.write(0x01);
                        mmOutputStream.write(0x00);
                    }

                    p++;
                }
                //end loop print receipt by no of copy

                mmOutputStream.flush();
                Log.d("BT", "Device Printing Finished");
            } else {
                Log.d("BT", "Device isConnected = False");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            closeBT();
        } catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    /**
     * Sets stopWorker so any listener thread ends its loop, then closes the output stream before
     * the socket. A null mmSocket, as before any successful openBT, is caught and only logged.
     */
    void closeBT() throws IOException {
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            stopWorker = true;
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Greedy word wrap on single spaces. The line length is measured from lastdelimPos, where the
     * latest wrapped token starts, and the joining space is not counted. Example with "\n" and
     * length 5: "aa bb cc" takes "aa" (0+2), then "bb" (2+2=4, stays on the line), then "cc"
     * (5+2=7>5, wraps), giving "aa bb\ncc".
     */
    public static String wrapString(String s, String deliminator, int length) {

        String result = "";
        int lastdelimPos = 0;
        // split with limit -1 keeps empty tokens, so runs of spaces and leading or trailing spaces
        // survive as extra spaces in the result.
        for(String token : s.split(" ", -1))
        {
            // A single token longer than length is never split. If it comes first it is also put
            // after the deliminator, since 0+token length already exceeds length.
            if(result.length() - lastdelimPos + token.length() > length)
            {
                result += deliminator + token;
                // This stores where the wrapped token starts, so the next line's length is counted
                // from there.
                lastdelimPos = result.length() - token.length();
            }
            else
                result += (result.isEmpty() ? "" : " ") + token;
        }

        return result;
    }

    /**
     * Same greedy wrap as wrapString, but the first break uses length and every later break uses
     * length2, so the first line can have a different width from the rest. Example with "\n",
     * length 5, length2 8: "aa bb cc dd" gives "aa bb\ncc dd", since the second line is measured
     * as 2+2=4 against 8.
     */
    public static String wrapString_FirstLineOnly(String s, String deliminator, int length, int length2) {

        String result = "";
        int lastdelimPos = 0;
        int wrap_count = 0;
        for(String token : s.split(" ", -1))
        {
            // wrap_count is 0 only until the first break, which moves every later width check to
            // length2.
            if(result.length() - lastdelimPos + token.length() > length && wrap_count<1)
            {
                result += deliminator + token;
                lastdelimPos = result.length() - token.length();
                wrap_count++;
            }
            else if(result.length() - lastdelimPos + token.length() > length2 && wrap_count>0)
            {
                result += deliminator + token;
                lastdelimPos = result.length() - token.length();
                wrap_count++;
            }
            else
                result += (result.isEmpty() ? "" : " ") + token;
        }

        return result;
    }

    /**
     * Pads to n printer columns, measured in GB18030 bytes instead of characters, so a two-byte
     * character takes two columns. Example: "ab" with n=5 gets 3 spaces; a string of 5 or more
     * bytes gets no padding and is not cut.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length = 0;
        try {
            byte bytes[] = s.getBytes("GB18030");
            text_length = bytes.length;
        } catch (UnsupportedEncodingException e) {e.printStackTrace(); }

        String padding_text = "";
        int pad_n = n - text_length;
        if(pad_n>0)
            padding_text = new String(new char[pad_n]).replace("\0", " ");

        return s + padding_text;

    }

    /**
     * Left-aligns s in a field of n characters through the format "%1$-ns", e.g. padRight("Doc
     * No.", 15) adds 8 spaces. Longer strings are returned whole, and a null s prints as "null".
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-aligns s in a field of n characters, e.g. padLeft("12.50", 12) puts 7 spaces in front.
     * Longer strings are not cut.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
