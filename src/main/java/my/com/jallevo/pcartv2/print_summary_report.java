/*
 * Prints a daily sales summary for a chosen date to a paired Bluetooth receipt printer, using
 * ESC/POS control bytes. The constructor reads company and printer settings and the active user
 * from the pcart_db database. It then calls findBT, which picks the paired device whose name
 * matches the configured printer name. print reuses the open RFCOMM socket or rebuilds it through
 * closeBT and openBT. sendData then queries posted invoices, returns, payments, collections and
 * tax lines from pcart_transaction_db and streams the formatted report as GB18030 text over the
 * shared socket stream, so openBT must succeed before sendData can write.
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
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one printer connection and the settings read at construction; within this class the
 * settings fields are assigned only in the constructor, so a changed setting is picked up by a new
 * instance.
 */
public class print_summary_report {

    /**
     * Default adapter found by findBT, used to check that Bluetooth is enabled and to list the
     * bonded devices.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * RFCOMM socket created by openBT; print tests it for null and isConnected to decide whether
     * to reconnect before writing.
     */
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    BluetoothConnector.BluetoothSocketWrapper mmSocket2;

    /**
     * Output stream of mmSocket that sendData writes every report byte to; it is replaced on each
     * openBT and closed by closeBT.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Bytes of the line currently being received by beginListenForData, collected up to the next
     * newline; readBufferPosition counts the bytes stored so far.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Set by closeBT or by a read failure to end the listener loop in beginListenForData.
     */
    boolean stopWorker;

    /**
     * Printer settings from t_setting, whose defaults stay in place when the table has no row;
     * setting_printer_name must equal a paired device name exactly for findBT to select it.
     */
    String setting_printer_name="";
    String setting_paper_cutting="";
    /**
     * Any value other than "58MM" selects the 42-column layout in sendData, and that includes this
     * default.
     */
    String setting_printer_size="80MM";
    String setting_company_name;
    String setting_company_address;
    String setting_gst;
    /**
     * Stays empty unless t_user_active has a row; sendData prints the full name in the footer only
     * when it is not empty.
     */
    String active_user_full_name="";
    String active_user_name="";

    /**
     * Parts of the current time captured by sendData just before it prints the footer timestamp;
     * mon is zero-based, as Calendar returns it.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    Context this_context;
    /**
     * posDB holds the settings and users; tranDB holds the invoice, return and collection tables
     * that the report sums. Both handles stay open for the object's lifetime, and nothing in this
     * class closes them.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Footer timestamp in year-month-day hour:minute:second form, rebuilt on each sendData call.
     */
    String this_time_stamp;

    /**
     * Needs a context that can open the app's private databases and start activities, because
     * findBT may launch the Bluetooth enable request from here.
     */
    public print_summary_report(Context context)
    {
        //Get Required Data
        this_context=context;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE,null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE,null);



        //Find Settings
        Cursor cs=posDB.rawQuery("select * from t_setting ",null);
        // Only the first settings row is read; if t_setting is empty, the company name, address
        // and GST setting stay null and the other settings keep their defaults.
        if(cs!=null){
            if ( cs.moveToFirst() ) {
                setting_company_name=cs.getString(cs.getColumnIndex("set_company_name"));
                setting_company_address=cs.getString(cs.getColumnIndex("set_company_address"));
                setting_printer_name=cs.getString(cs.getColumnIndex("set_printer_name"));
                setting_paper_cutting=cs.getString(cs.getColumnIndex("set_paper_cutting"));
                setting_printer_size=cs.getString(cs.getColumnIndex("set_printer_size"));
                setting_gst=cs.getString(cs.getColumnIndex("set_gst"));
            }
            cs.close();
        }

        // Only the first active-user row is used; with no row, both user fields stay empty
        // strings.
        Cursor cursor_active=posDB.rawQuery("select * from t_user_active     ",null);
        if(cursor_active!=null){
            if ( cursor_active.moveToFirst() ) {
                active_user_full_name=cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name=cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }
            cursor_active.close();
        }


        //check the printer
        findBT();
    }

    /**
     * selected_date is bound unchanged against ivh_date, rth_date and coh_date, so it must match
     * the stored date text exactly for any rows to be summed.
     */
    public void print(String selected_date){
        try{
            // A socket that is still connected is reused, so repeated prints avoid a new RFCOMM
            // connect.
            if(mmSocket != null && mmSocket.isConnected()) {
                Log.d("BT", "Connected");
                sendData(selected_date);
            } else {
                Log.d("BT", "Disconnected, re-connect");
                // closeBT first releases any stale stream and socket. If openBT then throws, the
                // IOException skips sendData and lands in the catch below, so nothing is printed
                // and only a stack trace is logged.
                closeBT();
                openBT();
                sendData(selected_date);


            }
        }
        catch (NullPointerException err){
            err.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects mmDevice from the bonded devices by exact name match with setting_printer_name; with
     * no match, mmDevice keeps its previous value, which is null on a fresh instance.
     */
    void findBT() {
        Log.d("BT", "Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            // When Bluetooth is off, it only asks the user to enable it, and the search below
            // continues without waiting for the answer; FLAG_ACTIVITY_NEW_TASK is needed because
            // this_context may not be an Activity.
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this_context.startActivity(enableBluetooth);
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0) {
                for(BluetoothDevice device : pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.getName());
                    // equals is called on the setting, so a device whose name is null simply fails
                    // to match; the first matching device wins and ends the loop.
                    if(setting_printer_name.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            // Logged even when no device matched, so check mmDevice rather than this message.
            Log.d("BT", "Device Found");
        }
        catch (NullPointerException err){
            err.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Connects to mmDevice on RFCOMM channel 1 through createRfcommSocket, found by reflection,
     * and then keeps the socket's output stream. Any failure, including a null mmDevice, is
     * rethrown as IOException, so print handles all connect errors in one catch.
     */
    void openBT() throws IOException {
        try {
            Log.d("BT", "Trying Connection");
            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // Cleared first, so a failed attempt does not leave the previous socket behind for
            // print to test.
            mmSocket = null;

            // getMethod looks up createRfcommSocket(int) on the device's runtime class; if it is
            // absent, NoSuchMethodException is raised, and the general catch below wraps it.
            Method m = mmDevice.getClass().getMethod( "createRfcommSocket", new Class[] { int.class }  );
            mmSocket = (BluetoothSocket)m.invoke( mmDevice, 1 ); // 1 == RFCOMM channel
            // connect blocks until the printer accepts the connection or the attempt fails.
            mmSocket.connect();

            Log.d("BT", "Connection Established");
            Log.d("BT", "Device Socket Established");
            // Only the output stream is taken here; mmInputStream is not assigned in this class.
            mmOutputStream = mmSocket.getOutputStream();
        }
        catch (NullPointerException err){
            Log.d("BT", "Null Pointer E 1");
            err.printStackTrace();
            throw new IOException(err);
        }
        catch (Exception ex){
            Log.d("BT", "Exception 1 ");
            ex.printStackTrace();
            // A socket that was created but failed to connect is closed here before the wrapped
            // exception propagates.
            if (mmSocket != null) {
                try { mmSocket.close(); } catch (IOException closeErr) { closeErr.printStackTrace(); }
            }
            throw new IOException(ex);
        }
    }

    /**
     * Starts a background thread that splits incoming bytes from mmInputStream into
     * newline-terminated ASCII lines. It polls available() instead of blocking in read, and it
     * stops when stopWorker is set or the thread is interrupted.
     */
    void beginListenForData() {
        try {
            // The Handler is bound to the calling thread, so that thread must have a Looper for
            // this constructor to succeed.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            // Position and buffer are reset on each start, which drops any partial line left by an
            // earlier listener.
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() reports the bytes that can be read without blocking;
                            // when there are none, the loop runs again immediately.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // Example: receiving 'O', 'K', 10 stores 'O' and 'K' at
                                    // positions 0 and 1; the newline then copies those two bytes
                                    // into a 2-byte array and resets the position to 0.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        // The newline itself is not part of the decoded string.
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
                            // A read failure ends the loop after this pass, and no retry is made.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        }
        catch (NullPointerException err){
            err.printStackTrace();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Writes the report in one pass in this order: header; sales totals with payment modes;
     * returns and nett when returns exist; money collection; tax summaries when GST is enabled;
     * then timestamp, user, paper feed and optional cut. Any exception closes the connection so
     * the next print reconnects, and the exception is not passed on to the caller.
     */
    void sendData(String selected_date) throws IOException {
        try {


            Log.d("BT", "Device Printing Started");

            String msg = "";

            // Bound as a query parameter instead of being spliced into the SQL
            String[] date_args = new String[] { String.valueOf(selected_date) };

            //Header
            String print101 = "";

            // Column widths for each line layout: pair 1 for the date and payment lines, pair 2
            // for most totals, triple 3 for tax rows, and pair 4 for the longer "Total Before
            // Rounding" label. Each set adds up to the line width, the same as the dash rule: 32
            // columns for 58MM (e.g. 15+17 and 17+7+8) and 42 for 80MM.
            int space_1_left = 0;
            int space_1_right = 0;
            int space_2_left = 0;
            int space_2_right = 0;
            int space_3_left = 0;
            int space_3_center = 0;
            int space_3_right = 0;
            int space_4_left = 0;
            int space_4_right = 0;

            // Exact, case-sensitive match; any other value falls through to the 80MM widths.
            if(setting_printer_size.equals("58MM")){
                space_1_left = 15;
                space_1_right = 17;

                space_2_left = 20;
                space_2_right = 12;

                space_3_left = 17;
                space_3_center = 7;
                space_3_right = 8;

                space_4_left = 24;
                space_4_right = 8;

                print101 = "--------------------------------";
            }
            else{
                space_1_left = 15;
                space_1_right = 27;

                space_2_left = 20;
                space_2_right = 22;

                space_3_left = 22;
                space_3_center = 10;
                space_3_right = 10;

                space_4_left = 27;
                space_4_right = 15;

                print101 = "------------------------------------------";
            }

            // Nett figures start at zero, add the sales sums, then subtract the return sums; for
            // example, rounded sales of 100.00 minus returns of 15.00 prints 85.00 in the Nett
            // section.
            Float total_discount_nett = 0.0f;
            Float total_before_gst_nett = 0.0f;
            Float total_gst_nett = 0.0f;
            Float total_before_rounding_nett = 0.0f;
            Float total_rounding_nett = 0.0f;
            Float total_rounded_nett = 0.0f;

            // ESC a 1 centres the text that follows; ESC a 0, written further down, returns to
            // left alignment.
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);

            // ESC ! sets the print mode for the company name, and ESC ! 0 right after it restores
            // the normal mode before the newline.
            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(57);
            mmOutputStream.write(setting_company_name.getBytes("GB18030"));
            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0);

            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0);

            // The left-alignment command just before is immediately overridden by centring, so the
            // address lines print centred.
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);

            // Each stored line of the address is printed on its own line; an address without line
            // breaks prints as a single line.
            String[] address_array = setting_company_address.split("\\n");

            for (int i = 0; i < address_array.length; i++) {
                mmOutputStream.write(address_array[i].getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }


            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0);

            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);

            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(57);

            mmOutputStream.write("Daily Sales Summary Report".getBytes("GB18030"));


            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0);

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));


            // Left alignment for the rest of the body, where padRight and padLeft build the
            // columns.
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0);

            // Example for 58MM: "Report Date" is padded to 15 columns, then ": " plus the date is
            // padded to 17, giving a 32-column line.
            mmOutputStream.write(padRight("Report Date", space_1_left).getBytes("GB18030"));
            mmOutputStream.write(padRight(": " + selected_date, space_1_right).getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write("Sales".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(print101.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));


            //Section 2
            Cursor cursor_amount= tranDB.rawQuery( "Select sum(ivh_discount_total) as total_discount,   " +
                    "sum(ivh_total_before_gst) as total_before_gst ,  " +
                    "sum(ivh_gst_amount) as total_gst,   " +
                    "sum(ivh_total_amount) as total_amount,  " +
                    "sum(ivh_rounding_amount) as total_rounding,  " +
                    "sum(ivh_total_amount_rounded) as total_rounded   " +
                    "from t_invoice_header  " +
                    "where ivh_status  = 'POSTED'  " +
                    "and ivh_date = ?; " , date_args );

            if (cursor_amount != null) {
                // An aggregate without GROUP BY returns exactly one row even when no invoice
                // matches, so this branch runs on a day with no sales, with every sum NULL in
                // SQLite.
                if ( cursor_amount.moveToFirst() ) {
                    mmOutputStream.write(padRight("Total Discount", space_2_left).getBytes("GB18030"));
                    // padLeft right-aligns the two-decimal amount so the numbers line up at the
                    // right edge; for example, 12.5 becomes "12.50" after 7 spaces at width 12.
                    mmOutputStream.write(padLeft(String.format("%.2f",cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))), space_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Tax lines are printed only when the setting is exactly "YES"; the same test
                    // guards the tax lines in the return and nett sections and the tax summaries.
                    if(setting_gst.equals("YES")) {
                        mmOutputStream.write(padRight("Total Before Tax", space_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f",cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Total Tax", space_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f",cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    // This label uses the wider left column of pair 4 (24+8 on 58MM) because
                    // "Total Before Rounding" has 21 characters and would overrun the 20-column
                    // left field of pair 2.
                    mmOutputStream.write(padRight("Total Before Rounding", space_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f",cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))), space_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("Rounding", space_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f",cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))), space_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("Total (Rounded)", space_2_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(String.format("%.2f",cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))), space_2_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));


                    mmOutputStream.write(print101.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //Accumilate Nett
                    total_discount_nett = total_discount_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                    // The nett accumulators read the same columns just printed, and they change
                    // only here and in the return section.
                    total_before_gst_nett = total_before_gst_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                    total_gst_nett= total_gst_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                    total_before_rounding_nett = total_before_rounding_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                    total_rounding_nett = total_rounding_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                    total_rounded_nett = total_rounded_nett + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));



                    //Get Payment Modes
                    Cursor c_payment_mode = tranDB.rawQuery( "SELECT ivp_payment_code ,    " +
                            "sum(ivp_amount - ivp_change) as total   " +
                            "FROM " +
                            "t_invoice_header , " +
                            "t_invoice_payment   " +
                            " where ivh_id = ivp_ivh_id   " +
                            " and ivh_status  = 'POSTED'   " +
                            " and ivh_date  = ?   " +
                            " group by ivp_payment_code  ", date_args );

                    // Each row is one payment code with the sum of amount minus change, so a 50.00
                    // payment with 7.50 change counts as 42.50. The list prints inside the sales
                    // branch, directly under the sales totals.
                    if(c_payment_mode!=null) {
                        if (c_payment_mode.getCount() > 0) {
                            c_payment_mode.moveToFirst();
                            do {
                                if (c_payment_mode != null) {
                                    // Payment code left-aligned in 15 columns, with its total
                                    // right-aligned in the rest of the line (17 or 27 columns).
                                    mmOutputStream.write(padRight(c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code")), space_1_left).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total"))), space_1_right).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));

                                    }
                            } while (c_payment_mode.moveToNext());
                        }
                        c_payment_mode.close();
                    }
                }
            }
            // Closed after both branches, before the variable is reused for the return query.
            cursor_amount.close();

            //Print Return
            mmOutputStream.write(print101.getBytes("GB18030"));
            // The second rule closes the sales section before the returns.
            mmOutputStream.write("\n".getBytes("GB18030"));

            // Return total for the day; it stays zero unless the return query yields a positive
            // rounded total, and it decides whether the return, nett and return tax sections
            // appear.
            double return_amount = 0.0;
             cursor_amount= tranDB.rawQuery( "Select sum(rth_discount_total) as total_discount,   " +
                    "sum(rth_total_before_gst) as total_before_gst ,  " +
                    "sum(rth_gst_amount) as total_gst,   " +
                    "sum(rth_total_amount) as total_amount,  " +
                    "sum(rth_rounding_amount) as total_rounding,  " +
                    "sum(rth_total_amount_rounded) as total_rounded   " +
                    "from t_return_header  " +
                    "where rth_status  = 'POSTED'  " +
                    "and rth_date = ?; " , date_args );

            if (cursor_amount != null) {
                if ( cursor_amount.moveToFirst() ) {

                    // Only the rounded total decides; a day whose returns sum to zero or less
                    // skips the Return and Nett sections, and the nett accumulators then go
                    // unprinted.
                    return_amount = cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));

                    // Return and nett sections are printed only when there are returns
                    if(return_amount>0) {

                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("Return".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(print101.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Total Discount", space_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        if (setting_gst.equals("YES")) {
                            mmOutputStream.write(padRight("Total Before Tax", space_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))), space_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                            mmOutputStream.write(padRight("Total Tax", space_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))), space_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        mmOutputStream.write(padRight("Total Before Rounding", space_4_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))), space_4_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Rounding", space_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Total (Rounded)", space_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        //Accumilate total
                        total_discount_nett = total_discount_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                        // Subtracting here makes each nett value equal to sales minus returns for
                        // that column.
                        total_before_gst_nett = total_before_gst_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                        total_gst_nett = total_gst_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                        total_before_rounding_nett = total_before_rounding_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                        total_rounding_nett = total_rounding_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                        total_rounded_nett = total_rounded_nett - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));


                        mmOutputStream.write(print101.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        // The Nett section reuses the labels and widths of the sales and return
                        // blocks, so the three blocks line up column for column.
                        mmOutputStream.write("Nett".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(print101.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write(padRight("Total Discount", space_2_left).getBytes("GB18030"));
                        // Float values go through %.2f, so for example 85.0 prints as "85.00".
                        mmOutputStream.write(padLeft(String.format("%.2f",total_discount_nett), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        if(setting_gst.equals("YES")) {
                            mmOutputStream.write(padRight("Total Before Tax", space_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f",total_before_gst_nett), space_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                            mmOutputStream.write(padRight("Total Tax", space_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f",total_gst_nett), space_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        mmOutputStream.write(padRight("Total Before Rounding", space_4_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f",total_before_rounding_nett), space_4_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Rounding", space_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f",total_rounding_nett), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Total (Rounded)", space_2_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(String.format("%.2f",total_rounded_nett), space_2_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(print101.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                }
            }



            // cursor_amount now refers to the return cursor, which is closed here.
            cursor_amount.close();

            //Collection
            //Print Collection
            mmOutputStream.write("\n".getBytes("GB18030"));
            // This section prints on every report; with no collections, only the heading and the
            // rule appear.
            mmOutputStream.write("Money Collection".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(print101.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // Groups the day's posted collection headers by payment mode and sums their rounded
            // totals, reading t_collection_header rather than invoice payments.
            Cursor c_collection = tranDB.rawQuery("SELECT " +
                    "  sum(coh_total_amount_rounded) as total_rounded ,    " +
                    "coh_payment_mode  " +
                    "from t_collection_header  " +
                    "where coh_status  = 'POSTED'  " +
                    "and  coh_date = ?  " +
                    "group by coh_payment_mode ; ", date_args );


            if(c_collection!=null) {
                if (c_collection.getCount() > 0) {
                    c_collection.moveToFirst();
                    do {
                        if (c_collection != null) {
                            // Same layout as the payment-mode lines: mode in pair 1's left width,
                            // amount right-aligned in the remainder.
                            mmOutputStream.write(padRight(c_collection.getString(c_collection.getColumnIndex("coh_payment_mode")), space_1_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_collection.getFloat(c_collection.getColumnIndex("total_rounded"))), space_1_right).getBytes("GB18030"));

                            mmOutputStream.write("\n".getBytes("GB18030"));


                        }
                    } while (c_collection.moveToNext());
                }
                c_collection.close();
            }

            //Print Sales Tax Summary
            mmOutputStream.write("\n".getBytes("GB18030"));
            // The sales tax summary and the return tax summary both print only when GST is
            // enabled.
            if(setting_gst.equals("YES")) {

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Tax Summary (Sales): ".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(print101.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //Column header
                mmOutputStream.write(padRight("Tax %", space_3_left).getBytes("GB18030"));
                // The header uses the same three widths as the rows, so "Amount" and "Tax" sit
                // right-aligned over their numbers.
                mmOutputStream.write(padLeft("Amount", space_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Tax", space_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(print101.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Sums the day's posted invoice items for each tax code and rate, highest rate
                // first, joining items to their headers by ivh_id.
                Cursor cursor_get_gst_summary = tranDB.rawQuery("select  " +
                        "  sum(ivi_total_before_gst) as before_gst_amount,  " +
                        "  sum(ivi_gst_amount) as gst_amount,  " +
                        "  sum(ivi_total_amount) as total_amount ,  " +
                        "  ivi_gst_code ,  " +
                        "  ivi_gst_percentage   " +
                        "  from t_invoice_header, t_invoice_item  " +
                        "  where ivh_id = ivi_header_id   " +
                        "  and ivh_status  = 'POSTED'  " +
                        "  and ivh_date = ?   " +
                        "  group by ivi_gst_code, ivi_gst_percentage  " +
                        "  order by ivi_gst_percentage desc   ;", date_args);

                if (cursor_get_gst_summary != null) {
                    if (cursor_get_gst_summary.getCount() > 0) {
                        cursor_get_gst_summary.moveToFirst();
                        do {
                            if (cursor_get_gst_summary != null) {
                                // The label joins code and rate; for example, code "SR" with rate
                                // "6" gives "SR (6%)", padded to 17 or 22 columns, followed by the
                                // right-aligned amount and tax.
                                mmOutputStream.write(padRight(cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_code"))+" ("+cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_percentage"))+"%" +")", space_3_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))), space_3_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))), space_3_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));


                            }
                        } while (cursor_get_gst_summary.moveToNext());
                    }
                }
                // Closed after the loop, because the variable is reused for the return tax query.
                cursor_get_gst_summary.close();

                //Close Line
                mmOutputStream.write(print101.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                //Get GST For Return
                if (return_amount>0){
                    // The return tax summary appears only when the return section above was
                    // printed.
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("Tax Summary (Return): ".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(print101.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //Column header
                    mmOutputStream.write(padRight("Tax %", space_3_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amount", space_3_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Tax", space_3_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(print101.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Same grouping and order as the sales tax query, applied to posted return
                    // items joined on rth_id.
                    cursor_get_gst_summary = tranDB.rawQuery("select  " +
                            "  sum(rti_total_before_gst) as before_gst_amount,  " +
                            "  sum(rti_gst_amount) as gst_amount,  " +
                            "  sum(rti_total_amount) as total_amount ,  " +
                            "  rti_gst_code ,  " +
                            "  rti_gst_percentage   " +
                            "  from t_return_header, t_return_item  " +
                            "  where rth_id = rti_header_id   " +
                            "  and rth_status  = 'POSTED'  " +
                            "  and rth_date = ?   " +
                            "  group by rti_gst_code, rti_gst_percentage  " +
                            "  order by rti_gst_percentage desc   ;", date_args);

                    if (cursor_get_gst_summary != null) {
                        if (cursor_get_gst_summary.getCount() > 0) {
                            cursor_get_gst_summary.moveToFirst();
                            do {
                                if (cursor_get_gst_summary != null) {
                                    mmOutputStream.write(padRight(cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_code"))+" ("+cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("rti_gst_percentage"))+"%" +")", space_3_left).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))), space_3_center).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(String.format("%.2f", cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))), space_3_right).getBytes("GB18030"));
                                    mmOutputStream.write("\n".getBytes("GB18030"));


                                }
                            } while (cursor_get_gst_summary.moveToNext());
                        }
                    }
                    // Closes the return tax cursor before the footer is written.
                    cursor_get_gst_summary.close();

                    //Close Line
                    mmOutputStream.write(print101.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));



                }


            }



            //Date TIme
            Calendar cal = Calendar.getInstance();
            // Current device time at printing, not the report date.
            yr  = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence mon+1 in the stamp.
            mon = cal.get(Calendar.MONTH);
            dy  = cal.get(Calendar.DAY_OF_MONTH);
            hr  = cal.get(Calendar.HOUR_OF_DAY);
            min = cal.get(Calendar.MINUTE);
            sec = cal.get(Calendar.SECOND);

            // Each part is zero-padded to two digits; for example, mon 0 and dy 5 give "-01-05".
            this_time_stamp = yr + "-" + String.format("%02d", mon+1)+ "-" + String.format("%02d", dy) + " ";
            // hr comes from HOUR_OF_DAY (0 to 23), so the clock is 24-hour; the trailing space is
            // part of the stamp.
            this_time_stamp += String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":" + String.format("%02d", sec) +" ";

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("Printed on: ".getBytes("GB18030"));
            mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // The full name is printed only when an active user row supplied one.
            if(!active_user_full_name.equals("")){
                mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }





            // Four newlines feed the paper past the last printed line before the optional cut.
            msg += "\n";
            msg += "\n";
            msg += "\n";
            msg += "\n";
            // Newlines encode to the same single byte in UTF-8 as in GB18030.
            mmOutputStream.write(msg.getBytes("UTF-8"));

            // Cuts only when the setting is exactly "YES".
            if(setting_paper_cutting.equals("YES")) {
                // Paper cut command (GS V)
                mmOutputStream.write(0);
                // 29 and 86 are GS and 'V'; the following 1 is the ESC/POS parameter that selects
                // a partial cut.
                mmOutputStream.write(29);
                mmOutputStream.write(86);
                mmOutputStream.write(1);
                mmOutputStream.write(0);
            }



            // flush pushes any buffered bytes to the socket before the method returns.
            mmOutputStream.flush();
            Log.d("BT", "Device Printing Finished");
        }
        catch (NullPointerException err){
            // Logged before closing, so the log shows which path failed.
            Log.d("BT", "Null Pointer E 2");
            // Closing on failure leaves mmSocket disconnected, so the next print call goes through
            // openBT again.
            closeBT();
            err.printStackTrace();
        }
        catch (Exception ex){
            Log.d("BT", "Exception E 2");
            closeBT();
            ex.printStackTrace();
        }
    }

    /**
     * Stops any listener thread, then closes the stream and the socket. A null mmSocket raises a
     * NullPointerException that is caught here, which lets print call this before any connection
     * exists.
     */
    void closeBT() throws IOException {
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");
            stopWorker = true;
            // The stream is closed before its socket, and only when one was opened.
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d("BT", "Device Closed Bluetooth Socket");
        }
        catch (NullPointerException err){
            err.printStackTrace();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //Helper function
    public static String padRight(String s, int n) {
        // Left-justifies s in a field of at least n characters; longer strings come back whole,
        // not truncated, so a 21-character label at n = 20 makes the line one column wider than
        // the rule.
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        // Right-justifies s in at least n characters; for example, padLeft("7.50", 8) gives four
        // spaces then "7.50". Like padRight, it does not truncate.
        return String.format("%1$" + n + "s", s);
    }
}
