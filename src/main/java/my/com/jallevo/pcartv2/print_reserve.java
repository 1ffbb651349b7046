/*
 * Prints a reservation slip to a paired Bluetooth receipt printer. The constructor reads the
 * printing settings and the active user from the local SQLite database, then looks for a paired
 * device whose name equals the configured printer name. print() reuses the socket if it is still
 * connected; otherwise it closes and reopens it before sendData writes each copy. Each copy is
 * built from the t_reserve header row and its t_reserve_cart rows, written as printer control
 * bytes and GB18030 text. The padding and wrapping helpers lay out fixed-width columns whose
 * widths depend on whether the paper is 58MM or 80MM. The socket, streams and settings are
 * instance state shared by all methods, so findBT must have selected a device before openBT can
 * connect.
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

public class print_reserve {
    /**
     * Connection state shared by findBT, openBT, sendData and closeBT; mmDevice stays null until
     * findBT matches a paired device by name, and mmSocket and mmOutputStream are replaced on
     * every reconnect.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    /**
     * Line buffer for beginListenForData: incoming bytes collect here until a newline arrives, and
     * readBufferPosition is the next free index.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Set by closeBT and by a read failure to end the listener loop in beginListenForData.
     */
    boolean stopWorker;


    /**
     * posDB holds t_setting, t_user_active and the reservation tables that sendData reads.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * The "80MM" default only applies if t_setting has no row; any value other than "58MM" keeps
     * the 80MM column widths in sendData.
     */
    String setting_printer_size = "80MM";
    String active_user_full_name = "";
    String active_user_name = "";
    String setting_company_name;
    String setting_company_address;
    String setting_open_drawer;
    String setting_gst;
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_footer_remark = "";
    /**
     * The value read from t_setting is replaced with "Reservation" in the constructor, so the
     * stored title never reaches this slip.
     */
    String setting_document_title;
    String set_gst_computation;
    String setting_printing_format_item = "";
    String setting_operation_mode = "";
    String this_invoice_operation_mode = "";
    float set_gst_percentage = 0;
    String setting_select_staff = "";



    /**
     * Overwritten from the current clock for every copy in sendData and combined into
     * this_time_stamp.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    String this_time_stamp;

    Context this_context;

    public print_reserve(Context context) {
        // loads the printing settings and the active user, then looks up the paired printer

        this_context = context;

        // Both databases are opened in private mode and created if they are absent, so a fresh
        // install gets empty databases instead of an error.
        posDB = this_context.openOrCreateDatabase("pcart_db", this_context.MODE_PRIVATE, null);
        tranDB= this_context.openOrCreateDatabase("pcart_transaction_db", this_context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read; if the table is empty, the fields keep their
        // initial values and the ones without an initializer stay null.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);

        if (cursor != null && cursor.moveToFirst()) {

                //retrieve setting
            setting_operation_mode = cursor.getString(cursor.getColumnIndex("set_operation_mode"));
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
            // Adding 0 keeps the value a float; a missing or NULL column comes back as 0.
            set_gst_percentage = 0 + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            setting_printing_format_item = cursor.getString(cursor.getColumnIndex("set_printing_format_item"));
            setting_document_title = "Reservation";
            setting_select_staff = cursor.getString(cursor.getColumnIndex("set_select_staff"));

        }
        if (cursor != null) {
            cursor.close();
        }

        // The first row of t_user_active supplies the name printed under the timestamp; with no
        // row, both names stay empty and that line is skipped.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);

        if (cursor_active != null) {
            if (cursor_active.moveToFirst()) {
                active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }
            cursor_active.close();
        }

        // The printer is looked up once here; a later change to the printer name setting needs a
        // new instance.
        findBT();
    }

    /**
     * Sends no_of_copy copies of reservation ivh_doc_no. open_drawer must be "YES" for the drawer
     * to open, and the stored drawer setting must also be "YES". A socket that is still connected
     * is reused. Otherwise the old socket is closed first so that openBT starts from a fresh one,
     * then the data is sent.
     */
    public void print(String ivh_doc_no,Integer no_of_copy,String open_drawer){
        try {
            if(mmSocket != null && mmSocket.isConnected()){
                Log.d("BT","Connected");
                sendData(ivh_doc_no,no_of_copy,open_drawer);
            }else{
                Log.d("BT","Disconnected, re-connect");
                // closeBT catches its own null and I/O errors, so a first call with no socket yet
                // still reaches openBT.
                this.closeBT();
                openBT();
                sendData(ivh_doc_no,no_of_copy,open_drawer);
            }

        }catch(NullPointerException e1){
            e1.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }




     // this will find a bluetooth printer device
    void findBT() {
        Log.d("BT","Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {

                Log.d("BT","No Adapter");
            }

            // When Bluetooth is off, the system enable dialog is started with
            // FLAG_ACTIVITY_NEW_TASK because this_context need not be an Activity. The method does
            // not wait for the user's answer.
            if(!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT","Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0)
            {
                for(BluetoothDevice device : pairedDevices)
                {
                    Log.d("BT","Finding Device..."+device.getName());
                    if(setting_printer_name.equals(device.getName()))
                    {
                        mmDevice = device;
                        Log.d("BT","Device Selected");
                        break;
                    }
                }
            }
            Log.d("BT","Device Found");
        }catch(NullPointerException e1){
            e1.printStackTrace();
        }

        catch(Exception e){
            e.printStackTrace();
        }
    }

    // open bluetooth connection to bt printer
    void openBT() throws IOException {
        try {
            Log.d("BT","Trying Connection");
            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // Cleared first so that a failed reflection call does not leave the previous, already
            // closed socket in mmSocket.
            mmSocket=null;
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
            mmSocket.connect();
            Log.d("BT","Connection Established");
            Log.d("BT","Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();
        }catch(NullPointerException e1){
            e1.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e1);
        }
        catch(Exception e){
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
    }

    // reads incoming data from the bluetooth printer line by line
    void beginListenForData() {
        try {
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() is polled in a tight loop, so only the bytes already
                            // received are read each pass and a partial line carries over to the
                            // next pass.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // The buffer is 1024 bytes, so a line is expected to stay
                                        // below that length before its newline arrives.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException e) {
                            // Any read error ends the loop by setting stopWorker instead of
                            // rethrowing on the worker thread.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    // send data to bluetooth printer
    void sendData(String doc_no,Integer no_of_copy,String open_drawer) throws IOException {
        try
        {
            String current_doc_no=doc_no;
            Log.d("BT","Device Printing Started");
            // paper feed lines, extended by every printed copy
            String msg_item_text="";

            // If the socket is not connected, nothing is written and only a log line records it.
            if (mmSocket.isConnected()) {

                //open cash drawer
                if (open_drawer.equals("YES")) {
                    // The drawer sequence is written only when the caller asks for it and the
                    // stored setting also allows it. It goes out once per call, before the first
                    // copy.
                    if (setting_open_drawer.equals("YES")) {
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x1B);
                        mmOutputStream.write(0x70);
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x19);
                        mmOutputStream.write(0xFA);
                        mmOutputStream.write(0x00);
                    }
                }

                //print number of copy
                for (int i = 1; i <= no_of_copy; i++) {
                    Log.d("Printer","Copy #"+String.valueOf(i));
                    // Column widths for 80MM paper: a header label of 15 plus a value of 33 fills
                    // the 48-dash line, and the item columns are 21+6+8+12=47.
                    int padleft_1 = 15;
                    int padright_1 = 33;
                    int padright_2 = 28;
                    int padleft_2 = 20;
                    int padleft_3 = 21;
                    int padleft_5 = 21;
                    int padleftcenter_5 = 6;
                    int padrightcenter_5 = 8;
                    int padleftright_5 = 12;
                    int textlength_5 = 42;
                    String horizontal_line = "------------------------------------------------";

                    // For 58MM paper every layout sums to the 32-dash line: 15+17 for header
                    // fields, 12+6+7+7 for item columns, and 20+12 for the total.
                    if (setting_printer_size.equals("58MM")) {
                        padleft_1 = 15;
                        padright_1 = 17;
                        padright_2 = 12;
                        padleft_2 = 20;
                        padleft_3 = 12;
                        padleft_5 = 12;
                        padleftcenter_5 = 6;
                        padrightcenter_5 = 7;
                        padleftright_5 = 7;
                        textlength_5 = 32;
                        horizontal_line = "--------------------------------";
                    }
                    Log.d("Printer","Printing");
                    //company name in large font
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x01);//CENTER ALIGN
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x39);
                    mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x00);//LEFT ALIGN
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x01);//CENTER ALIGN

                    // Each line of the stored address is sent as its own centred printer line.
                    String[] company_address_array = setting_company_address.split("\\n");
                    for (int j = 0; j < company_address_array.length; j++) {
                        mmOutputStream.write(company_address_array[j].getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    // Alignment is set to left and back to centre around a blank line. The printer
                    // keeps the last alignment set, so the title that follows is centred.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x00);//LEFT ALIGN
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x01);//CENTER ALIGN


                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x39);
                    mmOutputStream.write(setting_document_title.getBytes("GB18030"));



                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x00);//LEFT ALIGN

                    //print header
                    Cursor cursor = posDB.rawQuery("select * from t_reserve    where rsv_id= ? ;", new String[]{String.valueOf(current_doc_no)});

                    if (cursor != null && cursor.moveToFirst()) {
                        mmOutputStream.write(padRight("Reserve No.",padleft_1).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor.getString(cursor.getColumnIndex("rsv_id")),padright_1).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Date",padleft_1).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor.getString(cursor.getColumnIndex("rsv_date")),padright_1).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        if (setting_select_staff.equals("YES")) {
                            String sales_person_list = "";
                            // Collects the distinct non-empty salespeople on the cart rows and
                            // joins them with ", ". For example, two staff give "first, second"
                            // after the ": " prefix. The line is omitted when no row has one.
                            Cursor cursor_get_item_sales_person = posDB.rawQuery("select distinct ifnull(rcrt_salesperson,'') as sales_person from t_reserve_cart    where rcrt_reserve_id= ?  and not ifnull(rcrt_salesperson,'') = ''  ;", new String[]{String.valueOf(current_doc_no)});
                            if(cursor_get_item_sales_person!=null && cursor_get_item_sales_person.getCount()>0){
                                cursor_get_item_sales_person.moveToFirst();
                                do {
                                    if (sales_person_list.equals("")) {
                                        sales_person_list = cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("sales_person"));
                                    } else {
                                        sales_person_list = sales_person_list + ", " + cursor_get_item_sales_person.getString(cursor_get_item_sales_person.getColumnIndex("sales_person"));
                                    }
                                } while (cursor_get_item_sales_person.moveToNext());
                            }
                            // The count check above runs after the null test. close() is called
                            // without a null test, so a null cursor here ends in the
                            // NullPointerException catch.
                            cursor_get_item_sales_person.close();
                            if (!sales_person_list.equals("")) {
                                mmOutputStream.write(padRight("Sales Person", padleft_1).getBytes("GB18030"));
                                mmOutputStream.write(padRight(": " + sales_person_list, padright_1).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                        }

                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Name",padleft_1).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor.getString(cursor.getColumnIndex("rsv_name")),padright_1).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Mobile No.",padleft_1).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor.getString(cursor.getColumnIndex("rsv_mobile_no")),padright_1).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Remark",padleft_1).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": "+cursor.getString(cursor.getColumnIndex("rsv_remark")),padright_1).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                    }

                    //print item
                    float total_amount_reserve = 0;
                    //print horizontal line
                    mmOutputStream.write((horizontal_line).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("Product",padleft_5).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty",padleftcenter_5).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Disc",padrightcenter_5).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amt  ",padleftright_5).getBytes("GB18030"));

                    mmOutputStream.write("\n".getBytes("GB18030"));


                    //print horizontal line
                    mmOutputStream.write((horizontal_line).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    if (cursor != null) {
                        cursor.close();
                    }
                    // A reservation without cart rows prints no item lines.
                    cursor = posDB.rawQuery("select * from t_reserve_cart    where rcrt_reserve_id= ? ;", new String[]{String.valueOf(current_doc_no)});
                    cursor.moveToFirst();
                    if (cursor != null && cursor.getCount() > 0) {
                        do {

                            String product_name_full ="";
                            //show product code
                            if (setting_show_product_code.equals("YES")) {
                                product_name_full = product_name_full + cursor.getString(cursor.getColumnIndex("rcrt_product_code")) + " ";
                            }

                            //show barcode
                            if (setting_show_product_barcode.equals("YES")) {
                                if(!product_name_full.equals("")){
                                    product_name_full = product_name_full + "\n";
                                }
                                product_name_full = product_name_full + cursor.getString(cursor.getColumnIndex("rcrt_product_barcode")) + " ";
                            }

                            //show product name
                            if (setting_show_product_name.equals("YES")) {
                                if(!product_name_full.equals("")){
                                    product_name_full = product_name_full + "\n";
                                }
                                product_name_full = product_name_full + cursor.getString(cursor.getColumnIndex("rcrt_product_name")) + "\n";
                            }

                            // The "-" placeholder gives a row with no name fields enabled a
                            // visible first line, so its quantity and amount are still printed.
                            if(product_name_full.equals("")){
                                product_name_full = "-";
                            }

                            // The first line is wrapped at the product column width (21 or 12) and
                            // later lines at the full paper width (42 or 32). Only the first line
                            // shares its row with the numbers.
                            product_name_full = wrapString_FirstLineOnly(product_name_full,"\n",padleft_3,textlength_5);
                            String[] product_name_array = product_name_full.split("\\n");

                            boolean second_line=false;
                            for (int j = 0; j < product_name_array.length; j++) {
                                // Lines are trimmed so the spaces left by the wrapper and by the
                                // trailing " " of code and barcode do not shift the columns, and
                                // blank lines are skipped.
                                product_name_array[j]=product_name_array[j].trim();
                                if(!product_name_array[j].equals("")) { //exclude empty lines
                                    // the first printed line carries quantity, discount and amount
                                    if (second_line == false) {
                                        second_line = true;
                                        // The product text is padded by byte length so that
                                        // double-byte GB18030 characters keep the Qty column
                                        // aligned.
                                        mmOutputStream.write(padRight_Chinese(product_name_array[j], padleft_5).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(cursor.getString(cursor.getColumnIndex("rcrt_quantity")), padleftcenter_5).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rcrt_discount_total"))), padrightcenter_5).getBytes("GB18030"));

                                        String gst_item_display = "";
                                        // A per-item GST code is shown only when GST is on, the
                                        // computation is not "HEADER", and the item's code is not
                                        // "-". For example, an amount of 12.50 with code "SR" is
                                        // printed as "12.50 SR", right-aligned in 12 columns.
                                        if (setting_gst.equals("YES") && !set_gst_computation.equals("HEADER") && (!cursor.getString(cursor.getColumnIndex("rcrt_gst_code")).equals("-"))) {
                                            gst_item_display = " " + cursor.getString(cursor.getColumnIndex("rcrt_gst_code"));
                                        }

                                        mmOutputStream.write(padLeft(String.format("%.2f", cursor.getFloat(cursor.getColumnIndex("rcrt_total_amount"))) + gst_item_display, padleftright_5).getBytes("GB18030"));
                                        // The total is summed from the same per-row amounts that
                                        // are printed, not read from the reservation header. It is
                                        // added only when a row prints its first line.
                                        total_amount_reserve = total_amount_reserve + cursor.getFloat(cursor.getColumnIndex("rcrt_total_amount"));
                                }else {
                                        mmOutputStream.write(product_name_array[j].getBytes("GB18030"));
                                    }
                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                }

                            }

                            //print serial number if applicable
                            if (!cursor.getString(cursor.getColumnIndex("rcrt_serial_no")).equals("")) {
                                mmOutputStream.write("Serial No:".getBytes("GB18030"));
                                mmOutputStream.write(cursor.getString(cursor.getColumnIndex("rcrt_serial_no")).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            if (!cursor.getString(cursor.getColumnIndex("rcrt_remark")).equals("")) {
                                mmOutputStream.write("Remark:".getBytes("GB18030"));
                                mmOutputStream.write(cursor.getString(cursor.getColumnIndex("rcrt_remark")).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                        } while (cursor.moveToNext());
                        cursor.close();
                    }


                    mmOutputStream.write((horizontal_line).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("Total Amount",padleft_2).getBytes("GB18030"));
                    // total_amount_reserve is formatted with two decimals and right-aligned. For
                    // example, 8.5 + 12.5 prints as "21.00" in a 28-column field on 80MM.
                    mmOutputStream.write(padLeft((String.format("%.2f", Float.valueOf(total_amount_reserve))),padright_2).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x01);//CENTER ALIGN

                    String[] footer_remark_array = setting_footer_remark.split("\\n");
                    for (int j = 0; j < footer_remark_array.length; j++) {
                        mmOutputStream.write(footer_remark_array[j].getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write((byte)0x00);//LEFT ALIGN

                    // Calendar.MONTH is zero-based, hence mon + 1 below. The stamp has the form
                    // year-month-day hour:minute:second, with a trailing space.
                    Calendar calendar = Calendar.getInstance();
                    yr = calendar.get(Calendar.YEAR);

                    mon = calendar.get(Calendar.MONTH);
                    dy = calendar.get(Calendar.DAY_OF_MONTH);
                    hr = calendar.get(Calendar.HOUR_OF_DAY);
                    min = calendar.get(Calendar.MINUTE);
                    sec = calendar.get(Calendar.SECOND);

                    this_time_stamp = String.valueOf(yr) + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                    //print timestamp
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                    mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    if (!active_user_full_name.equals("")) {
                        mmOutputStream.write(((active_user_full_name)).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    // msg_item_text is declared outside the copy loop, so it grows by four
                    // newlines each time. The first copy feeds 4 lines and the third feeds 12.
                    msg_item_text = msg_item_text + "\n";
                    msg_item_text = msg_item_text + "\n";
                    msg_item_text = msg_item_text + "\n";
                    msg_item_text = msg_item_text + "\n";

                    mmOutputStream.write((msg_item_text).getBytes("UTF-8"));

                    // The cut sequence ends each copy when paper cutting is enabled, so each copy
                    // comes out separately.
                    if(setting_paper_cutting.equals("YES")){
                        mmOutputStream.write(0x00);
                        mmOutputStream.write(0x1D);
                        mmOutputStream.write(0x56);
                        mmOutputStream.write(0x01);
                        mmOutputStream.write(0x00);
                    }

                    open_drawer.equals("YES");


                }

                // Flushed once after all copies, so the whole job goes out as one stream.
                mmOutputStream.flush();
                Log.d("BT","Device Printing Finished");
            }else{
                Log.d("BT","Device isConnected = False");
            }
        }
        catch(NullPointerException e1){
            e1.printStackTrace();
            closeBT();
        }
        catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    // close the connection to bluetooth printer
    void closeBT() throws IOException {
        try {
            Log.d("BT","Device Closing Bluetooth Socket");
            Log.d("BT","SocketStatus: "+mmSocket.isConnected());
            stopWorker = true;
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d("BT","SocketStatus: "+mmSocket.isConnected());
            Log.d("BT","Device Closed Bluetooth Socket");

        }
        catch(NullPointerException e1){
            e1.printStackTrace();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    ////////////////////printer commands start

    public static String wrapString(String s, String deliminator, int maxLength) {
        String ret = "";
        int lastdelimPos = 0;
        for( String w : s.split(" ", -1) )
        {
            // if the current line plus the next word exceeds maxLength, start a new line with the word
            if( ((ret.length() - lastdelimPos) + w.length()) > maxLength) {
                ret = ret + deliminator + w;
                lastdelimPos = ret.length() + 1;
            } else {
                // if ret is empty we are at the first word, so no leading space
                ret = ret + (ret.isEmpty()? "" : " ")+ w;
            }
        }
        return ret;
    }

    /**
     * Like wrapString, but only the first break uses maxLength; every later break uses
     * maxLength_2. Example: "Alpha Beta Gamma" with 8 and 20: "Beta" gives 5+4=9>8, so it starts a
     * new line. lastdelimPos then marks where "Beta" begins, so "Gamma" counts 4+5=9 against 20
     * and stays on that line: "Alpha\nBeta Gamma".
     */
    public static String wrapString_FirstLineOnly(String s, String deliminator, int maxLength, int maxLength_2) {
        String ret = "";
        int lastdelimPos = 0;
        int word_count=0;
        // The split is on spaces only, so newlines already in s stay inside a word and count
        // toward the line length.
        for( String w : s.split(" ", -1) )
        {
            // the first line wraps at maxLength, every following line at maxLength_2
            if( (((ret.length() - lastdelimPos) + w.length()) > maxLength)&& word_count<1) {
                ret = ret + deliminator + w;
                lastdelimPos = ret.length() - w.length();
                word_count++;
            } else if( (((ret.length() - lastdelimPos)) + w.length()) > maxLength_2&& word_count>0) {
                ret = ret + deliminator + w;
                lastdelimPos = ret.length() - w.length();
                word_count++;
            }
            else {
                // if ret is empty we are at the first word, so no leading space
                ret = ret + (ret.isEmpty()? "" : " ")+ w;
            }
        }
        return ret;
    }

    /**
     * Pads with spaces up to n bytes of GB18030 encoding instead of n characters. For example,
     * "Tea" is 3 bytes and gets 18 spaces for n=21, while two Chinese characters take 4 bytes and
     * get 17. Text that is already n bytes or longer is returned unchanged, not cut.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length=0;

        try{
            // pad by encoded byte length so that double-width characters are counted correctly
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length=utf8Bytes.length;
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        String append = "";

        if ((n - text_length) > 0) {
            // A char array of the needed length starts as all '\0'; replacing those with spaces
            // gives the padding string.
            append=new String(new char[n - text_length]).replace("\0", " ");
        }
        return s + append;

    }

    /**
     * Left-justifies s in a field of n characters with a format width. Longer text is not
     * truncated, which would push the following columns right.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n characters, e.g. padLeft("Qty", 6) gives three spaces and "Qty".
     * Longer text is returned whole.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }


   ////////////////////printer commands end
}
