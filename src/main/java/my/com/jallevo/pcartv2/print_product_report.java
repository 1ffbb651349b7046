/*
 * Prints a product and addon sales report to a paired Bluetooth receipt printer as ESC/POS bytes.
 * The constructor opens the two local SQLite databases, reads the company, printer and active-user
 * settings, and picks the bonded device whose name matches the configured printer. print() checks
 * the socket, reconnects through closeBT and openBT when it reports disconnected, and then calls
 * sendData. sendData streams the header, the date range, per-product and per-addon rows grouped
 * from posted invoices with totals, a timestamp and an optional cut. The static padding and
 * wrapping helpers keep the columns at a fixed width for the configured paper size.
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
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

public class print_product_report {

    /**
     * Context used to open the databases and to launch the Bluetooth enable request; the two
     * databases stay open for the object's lifetime.
     */
    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Connection state shared across methods: findBT sets mmDevice, openBT creates mmSocket and
     * takes mmOutputStream from it, sendData writes to that stream, and closeBT closes both.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Reader state for beginListenForData's worker thread; the thread loops until stopWorker turns
     * true, which closeBT also sets.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;



    /**
     * Defaults apply when t_setting has no row; the empty printer name lets findBT's equals call
     * run without a match, and "80MM" selects the wide layout.
     */
    String setting_company_name ;
    String setting_company_address;
    String setting_printer_name = "";
    String setting_paper_cutting = "" ;
    String setting_printer_size = "80MM";
    String active_user_full_name = "";
    String active_user_name = "";

    /**
     * Current date and time parts, refilled by sendData on each print to build the "Printed on"
     * line.
     */
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp;


    /**
     * Prints the report for the given date strings, which are bound unchanged into the ivh_date
     * range filters. Any I/O or null-reference error is only logged, so the caller gets no failure
     * signal.
     */
    public void print (String selected_start_date, String selected_end_date)  {

        try {
            // When the socket reports disconnected, the old socket is closed and a new one opened
            // before sending.
            if( mmSocket.isConnected() ) {
                Log.d( "BT", "Connected" );
                sendData ( selected_start_date, selected_end_date  );
            }else{
                Log.d( "BT", "Disconnected, re-connect" );
                closeBT();
                openBT();
                sendData( selected_start_date, selected_end_date );
            }
        }catch(NullPointerException e){
            e.printStackTrace();
        }catch(IOException ex){
            ex.printStackTrace();
        }

    }

    /**
     * Reads configuration once at construction, so later changes to t_setting or t_user_active are
     * not seen by an existing instance.
     */
    public print_product_report(  Context this_context ) {
        this.this_context = this_context;


        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read; if there are no rows, the field defaults stay
        // in place.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // read setting
                setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
                setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
                setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
                setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
                setting_printer_size = cursor.getString( cursor.getColumnIndex("set_printer_size"));

            }
            cursor.close();
        }

        // The active user's full name is printed at the end of the report and is skipped when it
        // is empty.
        Cursor cursor_active = posDB.rawQuery( "select * from t_user_active     ", null );

        if ( cursor_active != null ) {
            if ( cursor_active.moveToFirst() ) {
                // read active user
                active_user_full_name = cursor_active.getString( cursor_active.getColumnIndex("aur_full_name") ) ;
                active_user_name =  cursor_active.getString( cursor_active.getColumnIndex("aur_name")  ) ;
            }
            cursor_active.close();
        }

        // Chooses the printer device now so that openBT has an mmDevice to connect to.
        findBT();
    }

    /**
     * Selects the bonded device whose name exactly equals setting_printer_name. If no device
     * matches, mmDevice stays unchanged. Every exception is caught and logged.
     */
    void findBT() {
        Log.d( "BT", "Find BT" );
        try{
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter is only logged here; the isEnabled call below then throws, the catch
            // block takes it, and no device gets picked.
            if ( mBluetoothAdapter  == null ) {
                Log.d ( "BT", "No Adapter");
            }

            // Asks the system to turn Bluetooth on. FLAG_ACTIVITY_NEW_TASK is needed because the
            // context may not be an Activity. The code does not wait for the user's answer and
            // reads the bonded devices straight away.
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d ( "BT", "Bluetooth Not Enabled");
            }

            Set< BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0) {
                for(BluetoothDevice device : pairedDevices) {
                    Log.d ( "BT", "Finding Device..." + device.getName()  ) ;
                    // The first name match wins and ends the loop.
                    if(setting_printer_name.equals( device.getName() )) {
                        mmDevice = device;
                        Log.d ( "BT", "Device Selected");
                        break;
                    }
                }
            }
            // This is logged whether or not a device matched.
            Log.d ( "BT", "Device Found");
        }catch(NullPointerException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Connects to mmDevice through the hidden createRfcommSocket(int) method, called by reflection
     * on RFCOMM channel 1. Errors are caught and logged, so mmSocket can end up null or
     * unconnected, and print/sendData then fall into their own catch or disconnected branches.
     */
    void openBT()   throws IOException {
        try{
            // Standard SerialPortService ID
            Log.d("BT", "Trying Connection");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = null;

            Method m = mmDevice.getClass().getMethod(
                    "createRfcommSocket", new Class[] { int.class });

            mmSocket = (BluetoothSocket) m.invoke(mmDevice, Integer.valueOf(1));

            // connect() blocks until the link is up or fails; a failure throws into the catch
            // below.
            mmSocket.connect();
            Log.d( "BT", "Connection Established" );
            Log.d ( "BT", "Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();
        }catch(NullPointerException  e){
            e.printStackTrace();
            Log.d("BT", "Error 1", e);
        }catch(Exception e){
            e.printStackTrace();
            Log.d("BT", "Error 1", e);
        }
    }

    /**
     * Starts a background thread that polls mmInputStream. It collects bytes until a newline,
     * turns each completed line into a US-ASCII string, and then posts an empty Runnable to the
     * Handler.
     */
    void beginListenForData() {
        try{

            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // available() does not block, so the loop keeps polling until it is
                    // interrupted, stopWorker is set, or a read throws.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // The bytes gathered before the newline become one line,
                                        // and the position resets so the next line starts at index
                                        // 0.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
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
        }catch(NullPointerException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole report to mmOutputStream in a fixed order. Text goes out as GB18030 bytes,
     * so that Chinese names print and match the byte widths padRight_Chinese measures. Any
     * exception closes the socket, so the next print goes down the reconnect path.
     */
    void sendData(String selected_date_start, String selected_date_end ) throws IOException {
        try{

            Log.d("BT", "Device Printing Started");
            String msg = "";

            if( mmSocket.isConnected() ) {

                // Column widths in characters. For 80MM, two-column rows use 15+27=42 and
                // three-column rows use 22+10+10=42, both matching the 42-dash separator.
                int margin_1_left = 15 ;
                int margin_1_right = 27 ;
                int margin_3_left = 22 ;
                int margin_3_center = 10;
                int margin_3_right = 10 ;
                String separator_line = "------------------------------------------";

                // For 58MM the widths are 15+17=32 and 17+7+8=32, matching 32 dashes. Any other
                // size value keeps the 80MM layout.
                if ( setting_printer_size.equals("58MM") ) {
                    margin_1_left = 15 ;
                    margin_1_right = 17 ;
                    margin_3_left = 17 ;
                    margin_3_center = 7;
                    margin_3_right = 8 ;
                    separator_line = "--------------------------------";
                }


                // print company name in center bold
                mmOutputStream.write(  new byte[] {0x1B, 0x61, 1}    );
                // ESC ! with 0x39 turns on emphasized, double-height and double-width printing.
                // The 0x00 below resets it before the newline, so later lines print in normal
                // size.
                mmOutputStream.write(  new byte[] {0x1B, 0x21, 0x39}    );
                mmOutputStream.write(  setting_company_name.getBytes("GB18030")   );
                mmOutputStream.write(  new byte[] {0x1B, 0x21, 0x00}    );
                mmOutputStream.write( "\n".getBytes("GB18030") ); // new line

                // data alignment left
                mmOutputStream.write(  new byte[] {0x1B, 0x61, 0}    );

                // print company address in center
                mmOutputStream.write(  new byte[] {0x1B, 0x61, 1}    );
                // A multi-line address is printed centered, one stored line per printed line.
                String[] address_array = setting_company_address.split("\\n");
                for (int i = 0; i < address_array.length; i++) {
                    mmOutputStream.write(  address_array[i].getBytes("GB18030")   );
                    mmOutputStream.write( "\n".getBytes("GB18030") ); // new line
                }


                // data alignment left
                mmOutputStream.write(  new byte[] {0x1B, 0x61, 0}    );
                mmOutputStream.write( "\n".getBytes("GB18030") ); // new line

                mmOutputStream.write(  new byte[] {0x1B, 0x61, 1}    );
                mmOutputStream.write(  new byte[] {0x1B, 0x21, 0x39}    );
                mmOutputStream.write(  "Product Analysis Report".getBytes("GB18030")   );
                mmOutputStream.write(  new byte[] {0x1B, 0x21, 0x00}    );
                mmOutputStream.write( "\n".getBytes("GB18030") ); // new line

                mmOutputStream.write( "\n".getBytes("GB18030") ); // new line





                // data alignment left
                mmOutputStream.write(  new byte[] {0x1B, 0x61, 0}    );
                // "Date From" is padded to 15 characters, then ": " plus the date is padded to the
                // remaining width.
                mmOutputStream.write(  padRight ("Date From", margin_1_left ).getBytes("GB18030") );
                mmOutputStream.write(  padRight ( ": " +  selected_date_start, margin_1_right ).getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line

                mmOutputStream.write(  padRight ("Date To", margin_1_left ).getBytes("GB18030") );
                mmOutputStream.write(  padRight ( ": " +  selected_date_end, margin_1_right ).getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line


                // product heading
                mmOutputStream.write(  padRight ("Product", margin_3_left  ).getBytes("GB18030") );
                mmOutputStream.write(  padLeft ( "Qty", margin_3_center  ).getBytes("GB18030") );
                mmOutputStream.write(  padLeft ( "Amt" , margin_3_right ).getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line

                // line separator
                mmOutputStream.write(   separator_line.getBytes("GB18030")    );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line



                Double sum_quantity = 0.00;
                Double sum_amount = 0.00;

                // For each product name, this sums the item total before GST minus the addon total
                // (a null addon total counts as 0) and the quantity. Only POSTED invoices inside
                // the inclusive ivh_date range count. The dates are bound as text, so they must be
                // in the same comparable format as ivh_date. Rows come out sorted by amount,
                // highest first.
                Cursor c_report = tranDB.rawQuery (    "Select sum(ivi_total_before_gst-ifnull(ivi_total_addon,0)) as total_before_gst,   sum(ivi_quantity) as total_quantity ,  ivi_product_name as product  from t_invoice_header , t_invoice_item  " +
                        "where ivh_id = ivi_header_id  and ivh_status  = 'POSTED' " +
                        " and ivh_date >= ?" +
                        "  and ivh_date <= ?"  +
                        "  group by ivi_product_name  order by total_before_gst desc " +
                        " ; ", new String[] { String.valueOf(selected_date_start), String.valueOf(selected_date_end) } );

                if ( c_report != null ) {
                    // With no rows, the do-while is skipped and only the zero totals print, as "0"
                    // and "0.00".
                    if ( c_report.getCount() > 0) {
                        c_report.moveToFirst();
                        do {
                            if ( c_report != null ) {

                                // A long name is word-wrapped at margin_3_left characters and
                                // printed over several lines. Quantity and amount appear only on
                                // the first line.
                                String[] product_array = wrapString( c_report.getString( c_report.getColumnIndex("product")), "\n", margin_3_left ).split("\\n");
                                for (int i = 0; i < product_array.length; i++) {
                                    mmOutputStream.write(  padRight_Chinese (product_array[i], margin_3_left ).getBytes("GB18030") );

                                    if ( i == 0 ) {
                                        // %.0f rounds to a whole number with half-up rounding, so
                                        // a quantity of 2.5 prints as "3". The amount uses two
                                        // decimals.
                                        mmOutputStream.write(  padLeft ( String.format( "%.0f" , c_report.getDouble( c_report.getColumnIndex("total_quantity")) ), margin_3_center  ).getBytes("GB18030") );
                                        mmOutputStream.write(  padLeft ( String.format( "%.2f" , c_report.getDouble( c_report.getColumnIndex("total_before_gst")) ), margin_3_right ).getBytes("GB18030") );

                                    }
                                    mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                                }



                                // The totals add the unrounded doubles, so they can differ from
                                // the sum of the rounded figures printed above.
                                sum_quantity = sum_quantity + c_report.getDouble( c_report.getColumnIndex("total_quantity") );
                                sum_amount = sum_amount + c_report.getDouble( c_report.getColumnIndex("total_before_gst") );

                            }
                        } while( c_report.moveToNext() );
                    }
                    c_report.close();
                }

                mmOutputStream.write(   separator_line.getBytes("GB18030")    );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                // Totals row: the label takes the product column width, then quantity and amount
                // are right-aligned under their headings.
                mmOutputStream.write(  padRight ( "Total"  , margin_3_left ).getBytes("GB18030")  );
                mmOutputStream.write(  padLeft ( String.valueOf( String.format("%.0f", sum_quantity )) , margin_3_center ).getBytes("GB18030") );
                mmOutputStream.write(  padLeft ( String.valueOf( String.format("%.2f", sum_amount )) , margin_3_right  ).getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                mmOutputStream.write(   separator_line.getBytes("GB18030")    );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line




                ////////////////////////////////////////////////////////////////////////////////////////////////////////
                ////                Product ADDON
                /////////////////////////////////////////////////////////////////////////////////////////////////////
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line

                // addon heading
                mmOutputStream.write(  padRight ("Addon", margin_3_left  ).getBytes("GB18030") );
                mmOutputStream.write(  padLeft ( "Qty", margin_3_center  ).getBytes("GB18030") );
                mmOutputStream.write(  padLeft ( "Amt" , margin_3_right ).getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line

                // line separator
                mmOutputStream.write(   separator_line.getBytes("GB18030")    );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line




                // The accumulators are reused and reset, so the addon totals count only addon
                // rows.
                sum_quantity = 0.00;
                sum_amount = 0.00;

                // Same grouping as the product query, but over t_invoice_item_addon: it sums
                // ivd_total_amount and ivd_quantity for each addon name.
                Cursor c_addon = tranDB.rawQuery (    "Select sum(ivd_total_amount) as total_before_gst,   sum(ivd_quantity) as total_quantity ,  ivd_addon_name as product  from t_invoice_header , t_invoice_item_addon  " +
                        "where ivh_id = ivd_header_id  and ivh_status  = 'POSTED' " +
                        " and ivh_date >= ?" +
                        "  and ivh_date <= ?"  +
                        "  group by ivd_addon_name  order by total_before_gst desc " +
                        " ; ", new String[] { String.valueOf(selected_date_start), String.valueOf(selected_date_end) } );


                if ( c_addon != null ) {
                    if ( c_addon.getCount() > 0) {
                        c_addon.moveToFirst();
                        do {
                            if ( c_addon != null ) {

                                // Addon names wrap and align exactly like product names.
                                String[] product_array = wrapString( c_addon.getString( c_addon.getColumnIndex("product")), "\n", margin_3_left ).split("\\n");
                                for (int i = 0; i < product_array.length; i++) {
                                    mmOutputStream.write(  padRight_Chinese (product_array[i], margin_3_left ).getBytes("GB18030") );

                                    if ( i == 0 ) {
                                        mmOutputStream.write(  padLeft ( String.format( "%.0f" , c_addon.getDouble( c_addon.getColumnIndex("total_quantity")) ), margin_3_center  ).getBytes("GB18030") );
                                        mmOutputStream.write(  padLeft ( String.format( "%.2f" , c_addon.getDouble( c_addon.getColumnIndex("total_before_gst")) ), margin_3_right ).getBytes("GB18030") );

                                    }
                                    mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                                }



                                sum_quantity = sum_quantity + c_addon.getDouble( c_addon.getColumnIndex("total_quantity") );
                                sum_amount = sum_amount + c_addon.getDouble( c_addon.getColumnIndex("total_before_gst") );

                            }
                        } while( c_addon.moveToNext() );
                    }
                    c_addon.close();
                }

                mmOutputStream.write(   separator_line.getBytes("GB18030")    );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                mmOutputStream.write(  padRight ( "Total"  , margin_3_left ).getBytes("GB18030")  );
                mmOutputStream.write(  padLeft ( String.valueOf( String.format("%.0f", sum_quantity )) , margin_3_center ).getBytes("GB18030") );
                mmOutputStream.write(  padLeft ( String.valueOf( String.format("%.2f", sum_amount )) , margin_3_right  ).getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                mmOutputStream.write(   separator_line.getBytes("GB18030")    );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line



                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence the +1 below. For example, January is 0 and
                // prints as "01", giving a stamp like "2024-01-05 09:03:07 " with a trailing
                // space.
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d", mon + 1)
                        + "-" + String.format("%02d", dy) + " ";

                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0)
                        + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) +  " ";

                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line

                mmOutputStream.write( "Printed on: ".getBytes("GB18030") );
                mmOutputStream.write( this_time_stamp.getBytes("GB18030") );
                mmOutputStream.write( "\n".getBytes("GB18030") );	// new line
                if ( !active_user_full_name.equals("") ) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030")); // new line
                }



                // msg is still empty here, so this is four newlines that feed the paper past the
                // tear or cut line. The UTF-8 bytes of a newline are the same single byte as in
                // GB18030.
                String msg1 = msg + "\n";
                msg1 = msg1 + "\n";
                msg1 = msg1 + "\n";
                msg1 = msg1 + "\n";
                
                mmOutputStream.write(msg1.getBytes("UTF-8"));

                // The value must be exactly "YES". GS V 1 (0x1D 0x56 0x01) is the ESC/POS
                // partial-cut command, written between two 0x00 bytes.
                if ( setting_paper_cutting.equals("YES") ) {
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }

                // Flushing pushes any buffered bytes to the socket before the method returns.
                mmOutputStream.flush();
                Log.d("BT", "Device Printing Finished");

            }else{
                Log.d ( "BT", "Device isConnected = False");
            }
        }catch(NullPointerException e){
            e.printStackTrace();
            // Closing on failure means the next print() sees a disconnected or closed socket and
            // runs closeBT/openBT before sending again.
            closeBT();
        }catch(Exception e){
            e.printStackTrace();
            closeBT();
        }

    }

    /**
     * Sets stopWorker so that any listener thread leaves its loop, then closes the output stream
     * before the socket. The socket status is logged before and after closing. A null mmSocket
     * throws, and the catch below takes it.
     */
    void closeBT() throws IOException {
        try{

            Log.d ( "BT", "Device Closing Bluetooth Socket");
            Log.d ( "BT", "SocketStatus: " + mmSocket.isConnected() );
            stopWorker = true;
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d ( "BT", "SocketStatus: " + mmSocket.isConnected() );
            Log.d ( "BT", "Device Closed Bluetooth Socket");
        }catch(NullPointerException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Left-justifies s in a field of n characters using the %1$-Ns format. Longer strings are not
     * cut. For example, padRight("Date To", 15) gives "Date To" followed by 8 spaces.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }


    /**
     * Right-justifies s in n characters, so figures line up on their right edge. For example,
     * padLeft("12.50", 10) gives 5 spaces followed by "12.50".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    // pads by GB18030 byte length so double-width characters line up
    public static String padRight_Chinese(String s, int n) {

        // Width is the GB18030 byte count: a Chinese character is 2 bytes and an ASCII character
        // is 1. So a two-character Chinese name counts as 4, and with n=22 it gets 18 spaces. If
        // the encoding is unsupported, the length stays 0 and the full n spaces are added.
        int text_length = 0;
        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        String padding_text = "";
        // When the text is already n bytes or longer, pad_n is 0 or negative, nothing is added,
        // and the following columns shift right.
        int pad_n = n -  text_length;

        if ( pad_n > 0 ) {
            // A char array starts filled with NUL characters, and replace turns each into a space,
            // giving pad_n spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return  s + padding_text;
    }

    /**
     * Greedy word wrap on single spaces. A word that would push the current line past maxchar
     * starts a new line after delimString. Line length is measured from lastdelimPos, the start of
     * the current line, and the joining space is not counted. Splitting with limit -1 keeps empty
     * pieces from repeated or trailing spaces. Trace with maxchar 10 on "Nasi Lemak Special Ayam":
     * "Nasi" gives 4, "Lemak" gives 4+5=9, "Special" gives 10+7=17 > 10 so it starts a new line
     * with lastdelimPos 11, and "Ayam" gives 18-11+4=11 > 10 so it starts another. The result is
     * three lines.
     */
    public static String wrapString( String textString, String delimString, int maxchar) {
        String result = "";
        String[] words = textString.split(" ", -1 );
        int lastdelimPos = 0;
        for(String word:words) {
            // The check counts Java chars, not printer bytes, so Chinese names can wrap later than
            // their printed width would suggest.
            if(result.length() - lastdelimPos + word.length() > maxchar) {
                result += (delimString + word);
                lastdelimPos = result.length() - word.length();
            }
            else {
                result += ((result.isEmpty() ? "" : " ") + word );
            }
        }
        return result;
    }



    /**
     * Formats with "#.##" (up to two decimals, trailing zeros dropped) and parses the text back.
     * For example, 3.456 becomes "3.46" and then 3.46, and 3.0 becomes "3" and then 3.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }



}
