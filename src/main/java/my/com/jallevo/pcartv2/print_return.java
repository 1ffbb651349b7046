/*
 * Prints a return document from the local transaction database as a formatted receipt on a paired
 * Bluetooth printer, using ESC/POS control bytes and GB18030 text. Construction opens both SQLite
 * databases, loads the first t_setting row and the active-user row into fields, and looks up the
 * bonded device whose name matches the configured printer name. print checks the socket, rebuilds
 * it through closeBT and openBT when it is down, and then hands off to sendData. sendData streams
 * the header, item lines, totals, tax summary and footer for each copy. The static helpers at the
 * end pad and wrap strings to the fixed column widths that sendData picks for each paper size.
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

/**
 * Holds one Bluetooth connection and a snapshot of the print settings; settings are read once in
 * the constructor, so changes made to t_setting afterwards are not seen by an existing instance.
 */
public class print_return {

    /**
     * Set by findBT; the adapter, socket and device together form the connection state that openBT
     * builds and closeBT tears down.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Socket created and connected by openBT; print and sendData check isConnected on it before
     * writing anything.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    /**
     * Output stream taken from the socket in openBT; every byte of the receipt goes through it,
     * and closeBT closes it.
     */
    OutputStream mmOutputStream;
    /**
     * The input stream and the reader fields below are used only by beginListenForData. Bytes
     * gather in readBuffer at readBufferPosition until a newline arrives, and stopWorker ends the
     * reader loop.
     */
    InputStream mmInputStream;
    Thread workerThread;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    /**
     * Bluetooth name of the printer, compared for exact equality with each bonded device's name in
     * findBT.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Layout choice in sendData: "58MM" selects the 32-column widths, and any other value selects
     * the 42-column layout.
     */
    String setting_printer_size = "80MM";
    String active_user_full_name = "";
    String active_user_name= "";

    /**
     * Each flag below is switched on only by the exact text "YES"; any other value hides the
     * matching part of the receipt.
     */
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";

    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_show_product_gst_info = "";

    String setting_footer_remark = "";

    /**
     * One of five column layouts, such as "PRODUCT,QTY,AMT". It picks both the item header row and
     * the margin group that sizes the product column.
     */
    String setting_printing_format_item = "";

    /**
     * Printed only in the "Tax Amount (x%)" label when set_gst_computation is "HEADER". It goes
     * through String.valueOf on a float, so a stored 6 prints as "6.0".
     */
    float set_gst_percentage = 0;

    /**
     * Context used to open both databases and to start the enable-Bluetooth activity.
     */
    Context this_context;

    ///This is for display the Date & Time in Print
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    /**
     * Rebuilt for every copy in sendData from a fresh Calendar, so each copy shows its own print
     * time.
     */
    String this_time_stamp;

    /**
     * posDB holds the settings and the active user; tranDB holds return headers, items and
     * add-ons.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String setting_company_name;
    String setting_company_address;
    String setting_open_drawer;
    String setting_gst;
    /**
     * Falls back to "Credit Note" in the constructor when the stored title is empty.
     */
    String setting_document_title;
    /**
     * When this is "HEADER", tax is shown as one document-level rate and the per-item tax lines
     * are suppressed.
     */
    String set_gst_computation;

    /**
     * Settings are read before findBT is called, because findBT matches devices against
     * setting_printer_name. Calling findBT first would compare against the empty default.
     */
    public print_return(Context context) {

        this_context = context;


        //////////////////////POS DB/////////////////////////////////
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        /////////Transaction DB
        tranDB              = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        //setting
        Cursor cursor;
        // Only the first settings row is used. If the table is empty, every setting keeps its
        // field initializer, so the printer size stays "80MM".
        String query = "select * from t_setting ";
        cursor = posDB.rawQuery(query,null);
        if(cursor != null && cursor.moveToFirst()) {
            setting_company_name                         = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address                      = cursor.getString(cursor.getColumnIndex("set_company_address"));
            setting_printer_name                         = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_paper_cutting                        = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
            setting_printer_size                         = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            setting_open_drawer                          = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            setting_gst                                  = cursor.getString(cursor.getColumnIndex("set_gst"));
            setting_show_customer_gst                    = cursor.getString(cursor.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address        = cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address       = cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary                     = cursor.getString(cursor.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code                    = cursor.getString(cursor.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode                 = cursor.getString(cursor.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name                    = cursor.getString(cursor.getColumnIndex("set_show_product_name"));
            setting_show_product_gst_info                = cursor.getString(cursor.getColumnIndex("set_show_product_gst_info"));
            setting_footer_remark                        = cursor.getString(cursor.getColumnIndex("set_footer_remark"));
            setting_document_title                       = cursor.getString(cursor.getColumnIndex("set_return_document_title"));
            set_gst_computation                          = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage                           = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            setting_printing_format_item                 = cursor.getString(cursor.getColumnIndex("set_printing_format_item"));

            if (setting_document_title.equals("")) {
                setting_document_title = "Credit Note";
            }
        }

        Cursor cursor_active;
        // Takes the first row of t_user_active. With no row, the user names stay empty and the
        // footer leaves out the user line.
        String query_active = "select * from t_user_active     ";
        cursor_active = posDB.rawQuery(query_active,null);
        if(cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }

        findBT();

    }

    /**
     * Either writes on the current socket or rebuilds it first: a dropped link is closed, reopened
     * with openBT and then written to. NullPointerException and IOException are printed and not
     * rethrown, so the caller gets no signal about the outcome.
     */
    public void print(String rth_doc_no, Integer no_of_copy, String open_drawer) {

        try{

            if(mmSocket.isConnected()){
                Log.d("BT", "Connected");
                sendData(rth_doc_no, no_of_copy, open_drawer);
            } else{
                Log.d("BT", "Disconnected, re-connect");
                // closeBT runs first so the stale stream and socket are released before openBT
                // replaces them.
                closeBT();
                openBT();
                // If openBT could not connect, the isConnected check in sendData, or its catch for
                // a missing socket, stops the output before any receipt bytes are written.
                sendData(rth_doc_no, no_of_copy, open_drawer);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Resolves mmDevice from the already-paired list only. It does not scan for new devices and
     * does not open a connection.
     */
    void findBT() {
        Log.d("BT", "Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            // When Bluetooth is off, the system enable dialog is launched. FLAG_ACTIVITY_NEW_TASK
            // is needed because this_context need not be an Activity. The method carries on
            // without waiting for the user's answer, so the bonded list read next may be empty.
            if(!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.
                        ACTION_REQUEST_ENABLE);
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            // Takes the first bonded device whose name equals setting_printer_name exactly, case
            // included. If none matches, mmDevice keeps its previous value, which is null on first
            // use.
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
     * Builds a new RFCOMM socket to mmDevice, connects it, and keeps its output stream for
     * sendData. Failures are logged and not rethrown, so callers must check mmSocket.isConnected()
     * afterwards.
     */
    void openBT() throws IOException
    {
        try {
            Log.d("BT", "Trying Connection");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // Cleared first so that a failed creation leaves no reference to an older socket.
            mmSocket = null;
            // createRfcommSocket(int) is not part of the public BluetoothDevice API, so it is
            // looked up by reflection and invoked with channel 1. This connects straight to that
            // RFCOMM channel instead of looking up a service record.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, Integer.valueOf(1));
            // connect() blocks until the link is up or throws; only after it succeeds is the
            // output stream taken.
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
     * Starts a background thread that polls the input stream and splits incoming bytes into
     * newline-terminated lines. The Handler is created on the calling thread, so that thread needs
     * a Looper. Each completed line is decoded as US-ASCII, and a Runnable is posted back to that
     * thread.
     */
    void beginListenForData()
    {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            // Reset before the thread starts, so a restart after closeBT begins with an empty line
            // buffer and the loop is allowed to run.
            stopWorker = false;
            readBufferPosition =0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable(){
                public void run()
                {
                    // Runs until the thread is interrupted or stopWorker is set, either by closeBT
                    // or by a read error. It polls available() rather than blocking inside read.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker)
                    {
                        try
                        {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0)
                            {
                                // Reads exactly the bytes reported as available, then walks them
                                // one at a time. For example, bytes 'O', 'K', 10 store 'O' and
                                // 'K'; at the 10, those two bytes are copied out as "OK" and the
                                // position goes back to 0.
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++)
                                {
                                    byte b = packetBytes[i];
                                    if (b == delimiter)
                                    {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable(){
                                            public void run()
                                            {
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // The newline delimiter itself is never stored; only the
                                        // bytes before it form the line.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read failure ends the loop for good; beginListenForData must be
                            // called again to resume listening.
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the whole document no_of_copy times and flushes once at the end. Each copy re-reads
     * the header, items, add-ons and tax summary from tranDB. Any exception stops the rest of the
     * output and closes the connection through closeBT. This can leave a partly printed receipt,
     * and the next print call will reconnect.
     */
    void sendData(String doc_no,Integer no_of_copy, String open_drawer) throws IOException
    {

        try {
            Log.d("BT", "Device Printing Started");
            String msg = "";

            //////print bluetooth device not connected
            if(!mmSocket.isConnected()){
                Log.d("BT", "Device isConnected = False");
                return;
            }

            // The drawer pulse needs both the caller and the setting to say "YES". It is sent once
            // per call, before the first copy, not once per copy. The middle bytes are the ESC/POS
            // ESC p drawer-kick command, framed by zero bytes.
            if(open_drawer.equals("YES") && setting_open_drawer.equals("YES")) {
                mmOutputStream.write((byte) 0x00);
                mmOutputStream.write(27);
                mmOutputStream.write(0x70);
                mmOutputStream.write((byte) 0x00);
                mmOutputStream.write((byte) 0x19);
                mmOutputStream.write((byte) 0xfa);
                mmOutputStream.write((byte) 0x00);
            }


            // Copies are counted from 1, so a no_of_copy of 0 prints no receipt but still reaches
            // the flush, after any drawer pulse.
            for (int i = 1; i <= no_of_copy; i++) {

                //characters per line for printing

                int margin_1_left = 0 ;
                int margin_1_right = 0 ;

                int margin_2_left = 0 ;
                int margin_2_right = 0 ;

                int margin_3_left = 0;
                int margin_3_center = 0;
                int margin_3_right = 0 ;

                int margin_4_left = 0 ;
                int margin_4_center = 0 ;
                int margin_4_right = 0 ;

                int margin_5_left = 0 ;
                int margin_5_center_left = 0 ;
                int margin_5_center_right = 0 ;
                int margin_5_right = 0 ;

                int margin_6_left = 0 ;
                int margin_6_center = 0;
                int margin_6_right = 0 ;

                int margin_7_left = 0 ;
                int margin_7_right = 0;


                // Width allowed for product text after its first line; the first line is limited
                // to the product column width instead.
                int this_wrap_max_limit = 0 ;
                String separator_line = "";

                // Exact match on "58MM"; every other size value falls through to the 80MM widths.
                if (setting_printer_size.equals("58MM")) {

                    margin_1_left   = 15 ;
                    margin_1_right  = 17 ;

                    margin_2_left   = 20 ;
                    margin_2_right  = 12 ;

                    margin_3_left           = 12 ;
                    margin_3_center         = 10 ;
                    margin_3_right          = 10 ;

                    margin_4_left           = 5 ;
                    margin_4_center         = 5 ;
                    margin_4_right          = 22 ;

                    margin_5_left           = 12 ;
                    margin_5_center_left    = 6 ;
                    margin_5_center_right   = 7 ;
                    margin_5_right          = 7 ;

                    margin_6_left           = 17 ;
                    margin_6_center         = 7 ;
                    margin_6_right          = 8 ;

                    margin_7_left           = 24 ;
                    margin_7_right          = 8 ;

                    this_wrap_max_limit         = 32 ;
                    separator_line  = "--------------------------------";
                }
                else {
                    //80MM
                    margin_1_left   = 15 ;
                    margin_1_right  = 27 ;

                    margin_2_left   = 20 ;
                    margin_2_right  = 22 ;

                    margin_3_left = 15 ;
                    margin_3_center = 12;
                    margin_3_right = 15 ;

                    margin_4_left = 5 ;
                    margin_4_center = 5 ;
                    margin_4_right = 32 ;

                    margin_5_left = 15 ;
                    margin_5_center_left = 8 ;
                    margin_5_center_right = 9 ;
                    margin_5_right = 10 ;

                    margin_6_left = 23 ;
                    margin_6_center = 9 ;
                    margin_6_right = 10 ;

                    margin_7_left = 32 ;
                    margin_7_right = 10 ;

                    this_wrap_max_limit = 42 ;

                    separator_line  = "------------------------------------------";
                }

                ///////////////////////////PRINT HEADER START
                //set alignment
                mmOutputStream.write(27);  // 0x1B
                // ESC a 1 centres the text that follows. The alignment stays in force until the
                // next ESC a, which is why each block below sets its own alignment.
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(1);

                //set text bold
                mmOutputStream.write(27);  // 0x1B
                // ESC ! sets the print mode byte. It is reset to 0 right after the company name so
                // the emphasized style does not carry into the address.
                mmOutputStream.write("!".getBytes("GB18030"));  // 0x21
                mmOutputStream.write(57); // emphasized mode
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));

                //remove text bold
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("!".getBytes("GB18030"));  // 0x21
                mmOutputStream.write(0); // Regular mode

                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Set to left align
                mmOutputStream.write(27);  // 0x1B
                // This left-align is overridden straight away by the centre command that follows;
                // only the last ESC a before the text takes effect.
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(0);

                // Set to Center align
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(1);

                //loop Company Address
                String[] address_array = setting_company_address.split("\\n");
                // The stored address is split on newline characters, and each part is printed
                // centred on its own line. An empty address gives one empty part and prints a
                // single blank line.
                for (int i1 = 0; i1 < address_array.length; i1++) {
                    mmOutputStream.write(address_array[i1].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Set to left align
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(0);

                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Set to Center align
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(1);

                //set text bold
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("!".getBytes("GB18030"));  // 0x21
                mmOutputStream.write(57); // emphasized mode
                //print the title
                mmOutputStream.write(setting_document_title.getBytes("GB18030"));

                //remove text bold
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("!".getBytes("GB18030"));  // 0x21
                mmOutputStream.write(0); // Regular mode

                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));



                // Set to left align
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(0);

                //print order no
                Cursor cursor;
                // Only the first matching header row is used. This cursor stays open and
                // positioned through the item section so the totals below can read from it; it is
                // closed near the end of each copy.
                String query = "select * from t_return_header    where rth_doc_no= ? ;";
                cursor = tranDB.rawQuery(query, new String[] { String.valueOf(doc_no) });

                if (cursor != null && cursor.moveToFirst()) {

                    String rth_status = cursor.getString(cursor.getColumnIndex("rth_status"));
                    // A "REJECTED" status adds a centred, emphasized "[Rejected]" banner and a
                    // blank line before the document fields; any other status prints no banner.
                    if (rth_status.equals("REJECTED")) {

                        // Set to Center align
                        mmOutputStream.write(27);  // 0x1B
                        mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                        mmOutputStream.write(1);

                        //set text bold
                        mmOutputStream.write(27);  // 0x1B
                        mmOutputStream.write("!".getBytes("GB18030"));  // 0x21
                        mmOutputStream.write(57); // emphasized mode
                        //print the rejected mark
                        mmOutputStream.write("[Rejected]".getBytes("GB18030"));

                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        //remove text bold
                        mmOutputStream.write(27);  // 0x1B
                        mmOutputStream.write("!".getBytes("GB18030"));  // 0x21
                        mmOutputStream.write(0); // Regular mode

                        // Set to left align
                        mmOutputStream.write(27);  // 0x1B
                        mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                        mmOutputStream.write(0);

                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));

                    }

                    // Label/value rows share margin group 1: the label is padded to the label
                    // column and ": value" to the rest of the line. On 58MM, for example, "Doc
                    // No." becomes 15 characters and the value part 17; padRight does not cut
                    // longer values.
                    mmOutputStream.write(padRight("Doc No.", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + cursor.getString(cursor.getColumnIndex("rth_doc_no")), margin_1_right).getBytes("GB18030"));

                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("Doc Date", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + cursor.getString(cursor.getColumnIndex("rth_date")), margin_1_right).getBytes("GB18030"));

                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //setup sales person - get distincted
                    String sales_person_list = "";
                    Cursor cursor_get_item_sales_person;
                    // Collects each distinct salesperson on the document's items. ifnull makes
                    // NULL compare as '', so both NULL and empty names are left out.
                    String query_get_item_sales_person = "select distinct rti_salesperson  from t_return_item    where rti_doc_no= ?  and not ifnull(rti_salesperson,'') = ''  ;";
                    cursor_get_item_sales_person = tranDB.rawQuery(query_get_item_sales_person, new String[] { String.valueOf(doc_no) });
                    if (cursor_get_item_sales_person != null && cursor_get_item_sales_person.getCount() > 0) {
                        cursor_get_item_sales_person.moveToFirst();

                        if (cursor_get_item_sales_person != null) {
                            do {
                                // Joins the names with ", ", with no separator before the first
                                // one; rows "S1" then "S2" give "S1, S2".
                                if (sales_person_list.equals("")) {
                                    sales_person_list = cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("rti_salesperson"));
                                } else {
                                    sales_person_list = sales_person_list + ", " + cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("rti_salesperson"));
                                }
                            } while (cursor_get_item_sales_person.moveToNext());
                        }

                        // The Sales Person line appears only when the query returned at least one
                        // name.
                        mmOutputStream.write(padRight("Sales Person", margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + sales_person_list, margin_1_right).getBytes("GB18030"));

                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    cursor_get_item_sales_person.close();

                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Bill To takes two lines: the customer code after the colon, then the name
                    // beneath it. The name line has a blank label column plus two spaces so it
                    // lines up with the text after ": ".
                    mmOutputStream.write(padRight("Bill To", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + cursor.getString(cursor.getColumnIndex("rth_customer_code")), margin_1_right).getBytes("GB18030"));

                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight("  " + cursor.getString(cursor.getColumnIndex("rth_customer_name")), margin_1_right).getBytes("GB18030"));

                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    if (setting_show_customer_gst.equals("YES")) {
                        mmOutputStream.write(padRight("GST No.", margin_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + cursor.getString(cursor.getColumnIndex("rth_customer_gst_no")), margin_1_right).getBytes("GB18030"));

                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    if (setting_show_customer_billing_address.equals("YES")) {
                        // Each address block prints a heading line and then the stored address as
                        // it is, with no padding or wrapping, so newlines inside it become line
                        // breaks on paper.
                        mmOutputStream.write(padRight("Billing Address:", margin_2_left).getBytes("GB18030"));
                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(cursor.getString(cursor.getColumnIndex("rth_customer_address_billing")).getBytes("GB18030"));
                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    if (setting_show_customer_delivery_address.equals("YES")) {
                        mmOutputStream.write(padRight("Delivery Address:", margin_2_left).getBytes("GB18030"));
                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(cursor.getString(cursor.getColumnIndex("rth_customer_address_delivery")).getBytes("GB18030"));
                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                }

                // Dashed separator above the item column header; the same line closes the header
                // and, later, the item list.
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                // At most one of these five format checks can match. An unrecognised format prints
                // nothing between the two separators.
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
                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                //GET ITEM DETAIL
                Cursor cursor_get_doc_item;
                // The query variable is reused for the item list. There is no ORDER BY, so items
                // print in whatever order SQLite returns them.
                query = "select * from t_return_item    where rti_doc_no= ? ;";
                cursor_get_doc_item = tranDB.rawQuery(query, new String[] { String.valueOf(doc_no) });
                cursor_get_doc_item.moveToFirst();
                if (cursor_get_doc_item != null) {
                    do {
                        // Builds the product text from the enabled parts. The code and barcode
                        // each end with a space, each part after the first starts on a new line,
                        // and the name ends with a newline. With code and name on, "P01" and "Pen"
                        // give "P01 \nPen\n".
                        String product_name_unwrap = "";
                        if(setting_show_product_code.equals("YES")){
                            product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_code")) + " ";
                        }

                        if(setting_show_product_barcode.equals("YES")){
                            if(!product_name_unwrap.equals("")){
                                product_name_unwrap = product_name_unwrap + "\n";
                            }
                            product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_barcode")) + " ";
                        }

                        if(setting_show_product_name.equals("YES")){
                            if(!product_name_unwrap.equals("")){
                                product_name_unwrap = product_name_unwrap + "\n";
                            }
                            product_name_unwrap = product_name_unwrap + cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_product_name")) + "\n";
                        }

                        // With every part switched off, a lone "-" still gives a first line, so
                        // the numeric columns still print.
                        if(product_name_unwrap.equals("")){
                            product_name_unwrap = "-";
                        }

                        // The product column width is the leftmost margin of the active format. It
                        // limits only the first wrapped line, because that line shares the row
                        // with the numbers.
                        int this_wrap_length = 0;
                        if (setting_printing_format_item.equals("PRODUCT,QTY,AMT")) {
                            this_wrap_length = margin_6_left;
                        }
                        if (setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT")) {
                            this_wrap_length = margin_5_left;
                        }
                        if (setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT")) {
                            this_wrap_length = margin_5_left;
                        }
                        if (setting_printing_format_item.equals("PRODUCT,DISC,AMT")) {
                            this_wrap_length = margin_6_left;
                        }
                        if (setting_printing_format_item.equals("PRODUCT,QTY")) {
                            this_wrap_length = margin_7_left;
                        }

                        // Wrapping splits on spaces only, so the newlines added above stay inside
                        // tokens and count toward the measured width. The result is then split on
                        // newlines into printable lines.
                        String product_name_full = wrapString_FirstLineOnly(product_name_unwrap, "\n", this_wrap_length,this_wrap_max_limit);
                        String[] product_array = product_name_full.split("\\n");

                        boolean right_side_printed = false;
                        for (int i1 = 0; i1 < product_array.length; i1++) {

                            // Each line is trimmed, and lines left empty are skipped, so trailing
                            // newlines and extra spaces produce no blank rows.
                            product_array[i1] = product_array[i1].trim();

                            if (!product_array[i1].equals("")) {
                                //print leading line - 1st line only
                                if (!right_side_printed) {
                                    // Only the first non-empty line carries the quantity and
                                    // amount columns; later lines print the text on its own at
                                    // full width.
                                    right_side_printed = true;

                                    // Padding is counted in GB18030 bytes, not chars, so a common
                                    // Chinese character, which encodes to two bytes, fills two
                                    // columns. A two-character name is 4 bytes and gets 13 spaces
                                    // in a 17-column field.
                                    mmOutputStream.write(padRight_Chinese(product_array[i1],this_wrap_length).getBytes("GB18030"));

                                    // Money columns use %.2f on the stored float, so 12.5 prints
                                    // as "12.50", right-aligned in its column. Quantity is printed
                                    // as its stored text.
                                    if (setting_printing_format_item.equals("PRODUCT,QTY,AMT")) {
                                        //print quantity
                                        mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")), margin_6_center).getBytes("GB18030"));

                                        //print grand total
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))), margin_6_right).getBytes("GB18030"));

                                    }

                                    if (setting_printing_format_item.equals("PRODUCT,QTY,PRICE,AMT")) {
                                        //print quantity
                                        mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")), margin_5_center_left).getBytes("GB18030"));

                                        //price
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_price"))), margin_5_center_right).getBytes("GB18030"));

                                        //print grand total
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))), margin_5_right).getBytes("GB18030"));

                                    }

                                    if (setting_printing_format_item.equals("PRODUCT,QTY,DISC,AMT")) {
                                        //print quantity
                                        mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")), margin_5_center_left).getBytes("GB18030"));

                                        //discount
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_discount_total"))), margin_5_center_right).getBytes("GB18030"));

                                        //print grand total
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))), margin_5_right).getBytes("GB18030"));

                                    }

                                    if (setting_printing_format_item.equals("PRODUCT,DISC,AMT")) {
                                        //discount
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_discount_total"))), margin_6_center).getBytes("GB18030"));

                                        //print grand total
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_total_amount"))), margin_6_right).getBytes("GB18030"));

                                    }

                                    if (setting_printing_format_item.equals("PRODUCT,QTY")) {
                                        //print quantity
                                        mmOutputStream.write(padLeft(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_quantity")), margin_7_right).getBytes("GB18030"));

                                    }

                                } else { //2nd line onwards - print only product name
                                    // Continuation lines get no padding and no numbers; they can
                                    // run up to this_wrap_max_limit characters.
                                    mmOutputStream.write(product_array[i1].getBytes("GB18030"));
                                }

                                //set line feed
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                        }

                        //print serial no
                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_serial_no")).equals("")) {
                            // The serial number gets its own line after the product lines, and
                            // only when the stored value is non-empty.
                            mmOutputStream.write("Serial No:".getBytes("GB18030"));
                            mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_serial_no")).getBytes("GB18030"));
                            //set line feed
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        //remark
                        if (!cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_remark")).equals("")) {
                            // Same rule as the serial number: the remark line appears only for
                            // non-empty text.
                            mmOutputStream.write("Remark:".getBytes("GB18030"));
                            mmOutputStream.write(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_remark")).getBytes("GB18030"));
                            //set line feed
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        //print product tax
                        if (setting_gst.equals("YES")) {
                            // The per-item tax line needs GST on, a computation mode other than
                            // "HEADER", a GST code other than "-" and the product GST info flag.
                            // It uses margin group 4 for the code, "rate%" and the tax amount.
                            if (!set_gst_computation.equals("HEADER") && !cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_code")).equals("-") && setting_show_product_gst_info.equals("YES") ) {
                                mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_code")), margin_4_left).getBytes("GB18030"));
                                mmOutputStream.write(padRight(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_gst_percentage")) + "%", margin_4_center).getBytes("GB18030"));
                                mmOutputStream.write(padRight(String.format("%.2f", cursor_get_doc_item.getFloat(cursor_get_doc_item.getColumnIndex("rti_gst_amount"))), margin_4_right).getBytes("GB18030"));

                                //set line feed
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                        }

                        //print addon
                        Cursor cursor_get_addon;
                        String query_addon = "select * from t_return_item_addon    where rtd_rti_id = ? ;";
                        // Add-ons are linked to the item through its rti_id, so they print
                        // directly beneath the item they belong to.
                        cursor_get_addon = tranDB.rawQuery(query_addon, new String[] { String.valueOf(cursor_get_doc_item.getString(cursor_get_doc_item.getColumnIndex("rti_id"))) });

                        if(cursor_get_addon != null && cursor_get_addon.getCount() > 0) {
                            cursor_get_addon.moveToFirst();

                            if (cursor_get_addon != null) {
                                do {
                                    // The add-on name fills the label column, and "quantity uom"
                                    // is right-aligned in the remaining width; quantity 2 with uom
                                    // "PCS" gives "2 PCS".
                                    mmOutputStream.write(padRight(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_addon_name")), margin_1_left).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_quantity")) + " " + cursor_get_addon.getString(cursor_get_addon.getColumnIndex("rtd_uom")), margin_1_right).getBytes("GB18030"));

                                    //set line feed
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                } while (cursor_get_addon.moveToNext());
                            }

                        }
                        cursor_get_addon.close();

                    } while (cursor_get_doc_item.moveToNext());
                }
                // Closed after every item row has been printed; a fresh item cursor is opened for
                // the next copy.
                cursor_get_doc_item.close();


                mmOutputStream.write(separator_line.getBytes("GB18030"));
                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The two tax rows need GST on. Total Amount, Rounding and Total Rounded print in
                // every case, and all of them read from the header cursor opened earlier.
                if (setting_gst.equals("YES")) {
                    mmOutputStream.write(padRight("Total Before Tax", margin_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rth_total_before_gst"))), margin_2_right).getBytes("GB18030"));
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // HEADER mode adds the configured rate to the label. Other modes show the
                    // label without a rate.
                    if(set_gst_computation.equals("HEADER")){ //show tax %
                        mmOutputStream.write(padRight("Tax Amount (" + String.valueOf(set_gst_percentage) + "%)", margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rth_gst_amount") )), margin_2_right).getBytes("GB18030"));
                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }else{ // no tax % for display
                        mmOutputStream.write(padRight("Tax Amount", margin_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rth_gst_amount") )), margin_2_right).getBytes("GB18030"));
                        //set line feed
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                }

                mmOutputStream.write(padRight("Total Amount", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rth_total_amount"))), margin_2_right).getBytes("GB18030"));
                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Rounding", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rth_rounding_amount"))), margin_2_right).getBytes("GB18030"));
                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Rounded", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rth_total_amount_rounded"))), margin_2_right).getBytes("GB18030"));
                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));
                // Closed here, after its last use in the totals, so each copy opens and closes its
                // own header cursor.
                cursor.close();

                // The tax summary groups the document's items by GST code and rate, highest rate
                // first, and prints the summed pre-tax amount and tax for each group. For example,
                // two items with code SR and stored rate 6 give one row labelled "SR (6%)" with
                // both amounts added together.
                if (setting_show_gst_summary.equals("YES")) {
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    //Tax Summary
                    mmOutputStream.write("Tax Summary: ".getBytes("GB18030"));
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    //heading Tax %, Amount, Tax
                    mmOutputStream.write(padRight("Tax %", margin_3_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amount", margin_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Tax", margin_3_right).getBytes("GB18030"));
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //loop tax summary
                    Cursor cursor_get_gst_summary;
                    String query_get_gst_summary = "select " +
                            "   sum(rti_total_before_gst) as before_gst_amount, " +
                            "   sum(rti_gst_amount) as gst_amount, " +
                            "   sum(rti_total_amount) as total_amount , " +
                            "   rti_gst_code , " +
                            "   rti_gst_percentage " +
                            "    from t_return_item " +
                            "   where rti_doc_no= ? " +
                            "   group by rti_gst_code, rti_gst_percentage " +
                            "   order by rti_gst_percentage desc   ;";
                    cursor_get_gst_summary = tranDB.rawQuery(query_get_gst_summary, new String[] { String.valueOf(doc_no) });
                    cursor_get_gst_summary.moveToFirst();

                    if (cursor_get_gst_summary != null) {
                        do {
                            mmOutputStream.write(padRight(  cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_code")) + " ("  + cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_percentage")) + "%)" , margin_3_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))), margin_3_center).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))), margin_3_right).getBytes("GB18030"));
                            //set line feed
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        } while (cursor_get_gst_summary.moveToNext());
                    }
                    cursor_get_gst_summary.close();

                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));

                }

                // Set to Center align
                mmOutputStream.write(27);  // 0x1B
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(1);

                //Footer Label
                String[] footer_remark_array = setting_footer_remark.split("\\n");
                // Footer remark lines are printed centred, one per line, split on newlines in the
                // same way as the company address.
                for (int i1 = 0; i1 < footer_remark_array.length; i1++) {
                    mmOutputStream.write(footer_remark_array[i1].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Set to left align
                mmOutputStream.write(27);  // 0x1B
                // Returns to left alignment so the timestamp and user lines are not centred.
                mmOutputStream.write("a".getBytes("GB18030"));  // 0x61
                mmOutputStream.write(0);

                //Print User Login and Date/Time
                // Get the Calendar instance
                Calendar c = Calendar.getInstance();
                // Get the year
                yr = c.get(Calendar.YEAR);
                // Get the month
                mon = c.get(Calendar.MONTH);
                // Get the date
                dy = c.get(Calendar.DATE);
                // Get the hour
                hr = c.get(Calendar.HOUR_OF_DAY);
                // Get the minute
                min = c.get(Calendar.MINUTE);
                // Get the second
                sec = c.get(Calendar.SECOND);

                // Calendar.MONTH is zero-based, hence mon + 1, so month index 0 prints as "01".
                // Each field is zero-padded to two digits, giving year-MM-dd HH:mm:ss followed by
                // a trailing space.
                this_time_stamp = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp += String.format("%02d", (hr + 0)) + ":" + String.format("%02d",  (min + 0)) + ":" + String.format("%02d", sec) + " ";

                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Set Time Stamp
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));

                //set line feed
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The user line is skipped when no active user row supplied a full name.
                if(!active_user_full_name.equals("")){
                    //print the active user's full name
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    //set line feed
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Four line feeds advance the paper past the cutter before the cut command. They
                // are plain ASCII, so the UTF-8 encoding below produces the same bytes as GB18030
                // would.
                msg +="\n";
                msg +="\n";
                msg +="\n";
                msg +="\n";


                mmOutputStream.write(msg.getBytes("UTF-8"));

                //paper cut
                if (setting_paper_cutting.equals("YES") ) {
                    // The cut is sent inside the copy loop, so with cutting on, each copy comes
                    // off as its own slip.
                    mmOutputStream.write((byte) 0x00);
                    mmOutputStream.write(0x1D); // 0x1D - GS
                    mmOutputStream.write(0x56); // 0x56 - V, cut paper
                    mmOutputStream.write(0x01); // cut mode
                    mmOutputStream.write(0x00);

                }
            }


            // Flushed once after all copies; bytes may stay buffered until every copy has been
            // written.
            mmOutputStream.flush();
            Log.d("BT", "Device Printing Finished");

        } catch (NullPointerException e) {
            e.printStackTrace();
            // On any failure the connection is closed, so the next print call finds it
            // disconnected and reconnects.
            closeBT();

        } catch (Exception ex) {
            ex.printStackTrace();
            closeBT();
        }

    }

    /**
     * Stops the reader loop, then closes the output stream and the socket. With no socket yet, the
     * NullPointerException is caught and printed, so the method does not throw to the caller in
     * that case.
     */
    void closeBT() throws IOException
    {
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");

            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            stopWorker = true;
            // The stream is closed before its socket; a null stream is skipped.
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //text handling
    public static String wrapString(String s, String deliminator, int length) {
        // Joins space-separated tokens into lines, inserting deliminator before a token that would
        // overflow. The check adds the token length to the current line length without counting
        // the joining space. With length 4, "AB CD EF" gives "AB CD\nEF", because "CD" measures
        // 2+2 = 4 and still joins.
        String result = "";
        int lastdelimPos = 0;
        // The -1 limit keeps empty tokens from doubled or trailing spaces, so those spaces survive
        // in the output.
        for(String token : s.split(" ",-1)) {
            if(result.length()-lastdelimPos+token.length()>length) {
                result += deliminator +token;
                lastdelimPos = result.length()+1;
            }
            else {
                result += (result.isEmpty() ? "" : " " )+ token;
            }
        }
        return result;
    }

    /**
     * Works like wrapString but with two widths. The first break happens when the first line would
     * go past length, and every later line is measured against length2. wrap_count records whether
     * that first break has happened. A single token longer than the width is never split.
     */
    public static String wrapString_FirstLineOnly(String s, String deliminator, int length, int length2) {
        String result = "";
        int lastdelimPos = 0;
        int wrap_count = 0;

        for(String token : s.split(" ",-1)) {
            // After a break, lastdelimPos is set to where the new line starts, so the token that
            // starts the new line is counted in that line's width. Example with length 5, length2
            // 32 and "ABC DEF GHI": "ABC" fits (3). "DEF" gives 3+3 = 6 > 5 and breaks. "GHI"
            // then measures 7-4+3 = 6 and joins, giving "ABC\nDEF GHI".
            if(result.length()-lastdelimPos+token.length()>length && wrap_count < 1) {
                result += deliminator +token;
                lastdelimPos = result.length()-token.length();
                wrap_count ++;
            }else if(result.length()-lastdelimPos+token.length()>length2 && wrap_count > 0) {
                result += deliminator +token;
                lastdelimPos = result.length()-token.length();
                wrap_count ++;
            }
            else {
                result += (result.isEmpty() ? "" : " " )+ token;
            }
        }
        return result;
    }

    /**
     * Pads with spaces up to n, measured in GB18030 bytes; text already at or beyond n bytes is
     * returned unchanged, without truncation. "Pen" is 3 bytes, so n = 15 adds 12 spaces. If the
     * encoding were unavailable, text_length would stay 0 and the full n spaces would be added.
     */
    public static String padRight_Chinese(String s, int n) {

        int text_length = 0;

        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";
        int pad_n = n - text_length;
        if(pad_n > 0){
            // new char[pad_n] is filled with '\0', and replace turns each of those into a space.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s + padding_text;
    }
    /**
     * Left-justifies s in a field of n characters using String.format; longer strings come back
     * whole. n is written into the format pattern, so it must be a positive width.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n characters, so padLeft("Qty", 7) gives four spaces then "Qty". The
     * numeric columns use it so their right edges line up.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
