/*
 * Prints a sales summary for a date range to a paired Bluetooth receipt printer by writing control
 * bytes and space-padded text straight to an RFCOMM socket. The constructor reads company, printer
 * and tax settings and the active user from the pcart_db database, then calls findBT to pick the
 * paired device whose name matches the configured printer. print reuses a connected socket or
 * rebuilds it with closeBT then openBT, and then calls sendData. sendData runs several aggregate
 * queries against pcart_transaction_db and streams each section (sales, returns, nett,
 * collections, daily totals, optional tax tables) to mmOutputStream. The socket and stream fields
 * are the shared state: findBT must set mmDevice before openBT can connect, and openBT must set
 * mmOutputStream before sendData writes.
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
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * Each instance holds its own database handles, settings snapshot and printer connection, so one
 * instance can print several reports over the same socket.
 */
public class print_month_summary_report {

    /**
     * Bluetooth state kept across calls: findBT sets the adapter and mmDevice, and openBT sets
     * mmSocket, which print checks before every job.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    /**
     * These defaults stay in effect when t_setting has no row; the printer name must then match a
     * paired device's name exactly, so an empty name selects nothing.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Any value other than "58MM" keeps the 42-column layout in sendData.
     */
    String setting_printer_size = "80MM";
    /**
     * Printed under the timestamp only when it is non-empty.
     */
    String active_user_full_name = "";
    String active_user_name = "";
    /**
     * Needed both to open the databases and to start the Bluetooth enable request in findBT.
     */
    Context this_context;

    /**
     * Loaded from the first t_setting row; sendData prints the name and the address, and compares
     * the tax flag with "YES".
     */
    String setting_company_name;
    String setting_company_address;
    String setting_gst;

    /**
     * posDB supplies settings and the active user; tranDB supplies every figure on the report.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Set by openBT from the connected socket; every sendData write goes through it.
     */
    OutputStream mmOutputStream;
    /**
     * Read only by the listener thread in beginListenForData.
     */
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Line buffer for beginListenForData: bytes accumulate here until a newline, and
     * readBufferPosition is the next free slot.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Loop flag for the listener thread; closeBT sets it so the thread exits on its next check.
     */
    boolean stopWorker;

    /**
     * Filled from the current clock on each sendData call and joined into this_time_stamp.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String this_time_stamp;

    //constructor
    public print_month_summary_report (Context cntxt) {

        // Stored before anything else because the database opens below and findBT both depend on
        // it.
        this_context = cntxt;
        // openOrCreateDatabase creates an empty file if none exists, so the queries below need
        // their tables to already exist or rawQuery will throw.
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row is read; the table is treated as a single settings record.
        String c1 = "select * from t_setting ";
        Cursor cursor = posDB.rawQuery(c1, null);

        // When the table is empty, moveToFirst returns false and every setting keeps its field
        // default.
        if( cursor != null && cursor.moveToFirst() ){
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));

            setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));

            setting_gst = cursor.getString(cursor.getColumnIndex("set_gst"));

            // A stored value of "58MM" switches sendData to the 32-column layout.
            setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
        }
        // Closed outside the if so the cursor is released even when no row matched.
        cursor.close();

        // Like t_setting, only the first row counts as the logged-in user.
        String c2 = "select * from t_user_active     ";
        Cursor cursor_active = posDB.rawQuery(c2, null);
        if(cursor_active != null  && cursor_active.moveToFirst()){
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        // findBT runs after the settings load because it matches paired devices against
        // setting_printer_name.
        cursor_active.close();
        //Find the paired printer
        findBT();
    }

    /**
     * Prints the report for the inclusive range from selected_date_start to selected_date_end;
     * both strings are bound straight into the date comparisons in sendData.
     */
    public void print(String selected_date_start, String selected_date_end)  {

        try{

            // A socket left connected by an earlier job is reused, saving a new RFCOMM handshake.
            if(mmSocket != null && mmSocket.isConnected()){
                Log.d("BT", "Connected");
                // Log output and the printed page are the only results: print returns nothing, and
                // failures only show up as stack traces.
                sendData(selected_date_start,selected_date_end);
            }else{
                Log.d("BT", "Disconnected, re-connect");
                // Closing first discards a stale socket. On the very first call mmSocket is still
                // null, and closeBT's own NullPointerException handler absorbs that.
                closeBT();
                // openBT swallows its own errors, so sendData can be reached with a missing or
                // unconnected socket; sendData then returns early or fails inside its own catch.
                openBT();
                sendData(selected_date_start,selected_date_end);
            }
        }
        catch (NullPointerException e) {
            // Exceptions are only logged here, so the caller gets no sign that nothing was
            // printed.
            e.printStackTrace();
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the printer from already-paired devices only; it never starts discovery or pairing.
     */
    void findBT()
    {
        Log.d("BT", "Find BT");
        try
        {
            // getDefaultAdapter returns null on hardware with no Bluetooth; the later isEnabled
            // call then throws, and the catch below handles it.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null)
            {
                Log.d("BT", "No Adapter");
            }

            // When Bluetooth is off, the system enable dialog is requested and the search
            // continues at once without waiting for the user's answer.
            if(!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // FLAG_ACTIVITY_NEW_TASK is required because this_context may not be an Activity,
                // and Android refuses to start an activity from such a context without it.
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            // The paired set may be empty, in which case mmDevice keeps its old value, which is
            // null on first use.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0)
            {
                for (BluetoothDevice device : pairedDevices)
                {
                    Log.d("BT", "Finding Device..." + device.getName());
                    // An exact, case-sensitive name match; the first matching device wins and the
                    // loop stops.
                    if(setting_printer_name.equals(device.getName()))
                    {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            // Logged whether or not a device matched, so check for "Device Selected" to know that
            // mmDevice was set.
            Log.d("BT", "Device Found");

        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }//////////find BT

    /**
     * Opens an RFCOMM connection to mmDevice and stores its output stream; mmDevice must have been
     * set by findBT.
     */
    void openBT() throws IOException
    {
        try
        {
            Log.d("BT", "Trying Connection");

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID

            // Cleared first so that a failed reflection call leaves no earlier socket in the
            // field.
            mmSocket = null;
            // createRfcommSocket(int) is looked up by reflection so the socket can be opened on a
            // fixed RFCOMM channel instead of through a service record lookup.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            // The argument 1 is the channel number passed to createRfcommSocket.
            mmSocket = (BluetoothSocket)m.invoke(mmDevice, 1);
            // connect blocks until the link is up or throws; if it throws, mmSocket stays set but
            // unconnected, and sendData's isConnected check stops the print.
            mmSocket.connect();

            Log.d("BT", "Connection Established");

            Log.d("BT", "Device Socket Established");

            // Only the output stream is kept; sendData writes every command and text byte through
            // it.
            mmOutputStream = mmSocket.getOutputStream();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }///////openBT

    /**
     * Starts a background thread that polls mmInputStream and cuts incoming bytes into lines at
     * each newline.
     */
    void beginListenForData()
    {
        try
        {
            // The Handler binds to the calling thread's Looper, so this method must be called from
            // a thread that has one, such as the main thread.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            // A fixed 1024-byte buffer; readBufferPosition counts the bytes of the line still
            // being collected.
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Runs until the thread is interrupted or stopWorker is set, either by closeBT
                    // or by a read failure below.
                    while(!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() does not block, so the loop keeps polling while no data
                            // has arrived.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // At a newline, the bytes collected so far become one ASCII
                                    // line and the position resets for the next line.
                                    if (b == delimiter) {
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
                                        // Bytes other than the delimiter are appended after the
                                        // bytes of the current line.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A failed read ends the loop for good; a new thread is needed to
                            // resume listening.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }////////beginListenForData

    /**
     * Builds the whole report in one pass, writing each section to mmOutputStream as soon as its
     * query returns. The socket must be connected; any exception closes it so the next print
     * reconnects.
     */
    void sendData(String selected_date_start, String selected_date_end) throws IOException
    {
        try
        {
            // These copies hold the same values as the arguments and are used for the date rows
            // and the return queries.
            String selected_date_start_for_return = selected_date_start;
            String selected_date_end_for_return = selected_date_end;

            Log.d("BT", "Device Printing Started");

            String msg = "";
            // Reused for the sales summary and then for the return summary, each closed after its
            // section.
            Cursor cursor_amount;
            String amount_format = "%.2f";
            double sum_quantity = 0 ;
            double sum_amount = 0;
            String qty_format = "%.0f";

            // Guards against the unconnected socket that openBT can leave behind; nothing is
            // written in that case.
            if( !mmSocket.isConnected() ){
                Log.d("BT", "Device isConnected = False");
                return;
            }

            // Column widths for the 80 mm layout; each pair or triple adds up to the 42-dash
            // separator, for example 15+27, 20+22, 22+10+10 and 27+15.
            int margin_1_left = 15;
            int margin_1_right = 27;

            int margin_2_left = 20;
            int margin_2_right = 22;

            int margin_3_left = 22;
            int margin_3_center = 10;
            int margin_3_right = 10;

            int margin_4_left = 27;
            int margin_4_right = 15;

            String seperator_line = "------------------------------------------";
            String time_numeric_format = "%02d";

            // The 58 mm layout narrows every row to 32 columns: 15+17, 20+12, 17+7+8 and 24+8,
            // matching the 32-dash separator.
            if(setting_printer_size.equals("58MM")){
                margin_1_left = 15;
                margin_1_right = 17;

                margin_2_left = 20;
                margin_2_right = 12;

                margin_3_left = 17;
                margin_3_center = 7;
                margin_3_right = 8;

                margin_4_left = 24;
                margin_4_right = 8;

                seperator_line = "--------------------------------";
                time_numeric_format = "%02d";

            }
            // Command byte, "a" and 0x01 form the centre-align sequence the comment names; it
            // stays in effect until the next alignment command.
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030")); // to center align.
            mmOutputStream.write(0x01);

            /////bigger font size
            mmOutputStream.write(0x1B);
            // Together with the 0x39 mode byte this selects the enlarged print mode named in the
            // comment, so the company name prints larger.
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0x39);
            msg = this.setting_company_name ;
            mmOutputStream.write(msg.getBytes("GB18030"));

            /////reset font size
            mmOutputStream.write(0x1B);
            // The 0x00 mode byte returns to the normal size so that later text is not enlarged.
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0x00);
            ////new line
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));
            /////left align
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            // This left align is replaced at once by the centre align below, so the address lines
            // print centred.
            mmOutputStream.write(0);///left
            ////center align
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0x01);
            ////////////////////////////// write address
            String[] temp = setting_company_address.split("\\n");
            for(int i = 0 ; i < temp.length; i++)
            {
                mmOutputStream.write(temp[i].getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }
            ////////////////////left align
            mmOutputStream.write(0x1B);
            // Back to left alignment before the blank line and the report title sequence.
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0);
            /////new line
            mmOutputStream.write("\n".getBytes("GB18030"));
            ////////////////////center align
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0x01);
            ////Summary Report
            ////bigger font size
            mmOutputStream.write(0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0x39);
            // The title uses the same enlarged mode as the company name and is reset straight
            // after.
            msg = "Monthly Sales Summary Report";
            mmOutputStream.write(msg.getBytes("GB18030"));

            /////reset font size
            mmOutputStream.write(0x1B);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0x00);
            ////new Line
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));
            ////// left align
            mmOutputStream.write(0x1B);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0);
            /////// Date from
            msg = padRight(String.valueOf("Date From"), margin_1_left);
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = padRight(String.valueOf(": " + selected_date_start_for_return), margin_1_right);
            mmOutputStream.write(msg.getBytes("GB18030"));
            ////new line
            mmOutputStream.write("\n".getBytes("GB18030"));

            msg = padRight(String.valueOf("Date To"), margin_1_left);
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = padRight(String.valueOf(": " + selected_date_end_for_return), margin_1_right);
            mmOutputStream.write(msg.getBytes("GB18030"));
            ////new line
            mmOutputStream.write("\n".getBytes("GB18030"));
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            // Running totals for the Nett section: the sales sums are added below, then the return
            // sums are subtracted.
            Float Total_discount = 0.0f ;
            Float Total_before_gst = 0.0f ;
            Float total_gst = 0.0f ;
            Float total_amount = 0.0f ;
            Float Total_rounding = 0.0f ;
            Float Total_rounded = 0.0f ;

            /////sales
            msg = "Sales";
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line
            ///**------------------------**///
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line
            ///get sales summary
            String c_summary = "Select sum(ivh_discount_total) as total_discount,   " +
                    "sum(ivh_total_before_gst) as total_before_gst ,  " +
                    "sum(ivh_gst_amount) as total_gst,   " +
                    "sum(ivh_total_amount) as total_amount,  " +
                    "sum(ivh_rounding_amount) as total_rounding,  " +
                    "sum(ivh_total_amount_rounded) as total_rounded   " +
                    "from t_invoice_header  " +
                    "where ivh_status  = 'POSTED'  " +
                    "and ivh_date >= ?  " +
                    "and ivh_date <= ?; ";

            // Both bounds are inclusive and compared with the stored ivh_date values; with text
            // values SQLite compares lexically, so the passed strings must use the same format as
            // the stored dates.
            cursor_amount = tranDB.rawQuery(c_summary, new String[] { selected_date_start, selected_date_end });
            // An aggregate query without GROUP BY always yields exactly one row, even when no
            // invoice matches, so this block runs for any range.
            if( cursor_amount != null && cursor_amount.moveToFirst() ){
                msg = padRight(String.valueOf("Total Discount"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                // Amounts are right-aligned in the value column with two decimals; 12.5 becomes
                // "12.50" padded on the left to 22 or 12 characters.
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                // The pre-tax and tax lines appear only when the tax setting is exactly "YES".
                if( setting_gst.equals("YES") ) {
                    msg = padRight(String.valueOf("Total Before Tax"), margin_2_left);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))), margin_2_right);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                    msg = padRight(String.valueOf("Total Tax"), margin_2_left);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))), margin_2_right);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030")); ////next line
                }

                // "Total Before Rounding" is 21 characters, longer than margin_2_left's 20, so the
                // wider margin_4 pair keeps a space before the amount while the row keeps the same
                // total width.
                msg = padRight(String.valueOf("Total Before Rounding"), margin_4_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))), margin_4_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                msg = padRight(String.valueOf("Rounding"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                msg = padRight(String.valueOf("Total (Rounded)"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                msg = seperator_line;
                mmOutputStream.write(msg.getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                // The sales sums are read again from the same row and added into the nett totals.
                Total_discount = Total_discount + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                Total_before_gst = Total_before_gst + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                total_gst = total_gst + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                total_amount = total_amount + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                Total_rounding = Total_rounding + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                Total_rounded = Total_rounded + cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));

                ///get sales by payment code
                String c_payment = "SELECT ivp_payment_code ,  " +
                        "  sum(ivp_amount - ivp_change) as total   " +
                        "FROM t_invoice_header , t_invoice_payment  " +
                        "  where ivh_id = ivp_ivh_id  " +
                        "  and ivh_status  = 'POSTED'  " +
                        "  and ivh_date  >= ?  " +
                        "  and ivh_date  <= ?  " +
                        "  group by ivp_payment_code  ";

                // Joins each posted invoice to its payments and sums the amount minus the change
                // per payment code; a payment of 50.00 with 7.50 change counts as 42.50.
                Cursor c_payment_mode = tranDB.rawQuery(c_payment, new String[] { selected_date_start, selected_date_end });
                // When no payment rows exist, getCount is 0 and the do-while is skipped; a
                // do-while is safe here only because moveToFirst has a row to land on.
                if( c_payment_mode != null && c_payment_mode.getCount() > 0 ){
                    c_payment_mode.moveToFirst();
                    if(c_payment_mode != null){
                        do{
                            msg = padRight(String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code"))), margin_2_left);
                            mmOutputStream.write(msg.getBytes("GB18030"));
                            msg = padLeft(String.format(amount_format, c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total"))), margin_2_right);
                            mmOutputStream.write(msg.getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030")); ///next line
                        }while( c_payment_mode.moveToNext() );
                    }
                }
                // Runs only inside the sales block, so payment lines are printed under the sales
                // totals.
                c_payment_mode.close();
            }
            cursor_amount.close();

            ///**----------------------**///
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line

            ////Return
            msg = "Return";
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line
            ///**------------------------**///
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line

            ///get return summary
            String c_summary_return = "Select sum(rth_discount_total) as total_discount,   " +
                    "sum(rth_total_before_gst) as total_before_gst ,  " +
                    "sum(rth_gst_amount) as total_gst,   " +
                    "sum(rth_total_amount) as total_amount,  " +
                    "sum(rth_rounding_amount) as total_rounding,  " +
                    "sum(rth_total_amount_rounded) as total_rounded   " +
                    "from t_return_header  " +
                    "where rth_status  = 'POSTED'  " +
                    "and rth_date >= ?  " +
                    "and rth_date <= ?; ";

            // Returns are filtered on rth_date with the same inclusive bounds as the sales
            // section.
            cursor_amount = tranDB.rawQuery(c_summary_return, new String[] { selected_date_start_for_return, selected_date_end_for_return });
            if( cursor_amount != null && cursor_amount.moveToFirst() ){
                msg = padRight(String.valueOf("Total Discount"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line


                if( setting_gst.equals("YES") ) {
                    msg = padRight(String.valueOf("Total Before Tax"), margin_2_left);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))), margin_2_right);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                    msg = padRight(String.valueOf("Total Tax"), margin_2_left);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))), margin_2_right);
                    mmOutputStream.write(msg.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030")); ////next line
                }

                msg = padRight(String.valueOf("Total Before Rounding"), margin_4_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))), margin_4_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                msg = padRight(String.valueOf("Rounding"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                msg = padRight(String.valueOf("Total (Rounded)"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                // Return sums are taken away from the sales sums; for example, sales of 1000.00
                // and returns of 50.00 leave a nett of 950.00.
                Total_discount = Total_discount - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"));
                Total_before_gst = Total_before_gst - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"));
                total_gst = total_gst - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"));
                total_amount = total_amount - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"));
                Total_rounding = Total_rounding - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"));
                Total_rounded = Total_rounded - cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"));
            }
            cursor_amount.close();

            ///**----------------------**///
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line

            ////Nett
            msg = "Nett";
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line
            ///**------------------------**///
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line

            // The Nett rows print the Float accumulators; when neither summary row was read they
            // print as 0.00.
            msg = padRight(String.valueOf("Total Discount"), margin_2_left);
            mmOutputStream.write(msg.getBytes("GB18030"));
            msg = padLeft(String.format(amount_format, Total_discount), margin_2_right);
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line

            if( setting_gst.equals("YES") ) {
                msg = padRight(String.valueOf("Total Before Tax"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, Total_before_gst), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line

                msg = padRight(String.valueOf("Total Tax"), margin_2_left);
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = padLeft(String.format(amount_format, total_gst), margin_2_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030")); ////next line
            }

            msg = padRight(String.valueOf("Total Before Rounding"), margin_4_left);
            mmOutputStream.write(msg.getBytes("GB18030"));
            msg = padLeft(String.format(amount_format, total_amount), margin_4_right);
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line

            msg = padRight(String.valueOf("Rounding"), margin_2_left);
            mmOutputStream.write(msg.getBytes("GB18030"));
            msg = padLeft(String.format(amount_format, Total_rounding), margin_2_right);
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line

            msg = padRight(String.valueOf("Total (Rounded)"), margin_2_left);
            mmOutputStream.write(msg.getBytes("GB18030"));
            msg = padLeft(String.format(amount_format, Total_rounded), margin_2_right);
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line

            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line

            msg = "Money Collection";
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line
            ///**------------------------**///
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030")); ////next line

            //////////////////////summary***********///
            String c4 = "SELECT " +
                    "  sum(coh_total_amount_rounded) as total_rounded ,  " +
                    "  coh_payment_mode  " +
                    "from t_collection_header  " +
                    "where coh_status  = 'POSTED'  " +
                    "and coh_date >= ?  " +
                    "and coh_date <= ?  " +
                    "group by coh_payment_mode ; ";

            // Collections are summed per payment mode across posted collection headers in the
            // range.
            Cursor c_collection = tranDB.rawQuery(c4, new String[] { selected_date_start, selected_date_end });
            if( c_collection != null && c_collection.getCount() > 0 ){
                c_collection.moveToFirst();
                if(c_collection != null){
                    do{
                        // Uses the margin_1 widths (15 and 27, or 15 and 17), so a payment mode
                        // name longer than 15 characters pushes its amount to the right.
                        msg = padRight(String.valueOf(c_collection.getString(c_collection.getColumnIndex("coh_payment_mode"))), margin_1_left);
                        mmOutputStream.write(msg.getBytes("GB18030"));
                        msg = padLeft(String.format(amount_format, c_collection.getFloat(c_collection.getColumnIndex("total_rounded"))), margin_1_right);
                        mmOutputStream.write(msg.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030")); ///next line
                    }while( c_collection.moveToNext() );
                }
            }
            c_collection.close();
            //////////////////End -Collection*************////
            ///space
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line
            mmOutputStream.write("\n".getBytes("GB18030")); ///next line
            ////////////// Write report header
            msg = padRight(String.valueOf("Date"), margin_3_left);
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = padLeft(String.valueOf("Trans"), margin_3_center);
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = padLeft(String.valueOf("Amount"), margin_3_right);
            mmOutputStream.write(msg.getBytes("GB18030"));
            ////new Line
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            ////seperator line
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            ////new Line
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            //////////////////////Daily Summary***********///
            String c0 = "Select sum(ivh_total_amount_rounded) as total_amount,   " +
                    "count(ivh_id) as total_transaction ,  " +
                    "ivh_date as vdate  " +
                    "from t_invoice_header   " +
                    "where ivh_status  = 'POSTED'  " +
                    "and ivh_date >= ?  " +
                    "and ivh_date <= ?  " +
                    "group by vdate  " +
                    "order by vdate   ; ";

            // One row per distinct ivh_date value in ascending order, with its invoice count and
            // rounded total.
            Cursor c_report = tranDB.rawQuery(c0, new String[] { selected_date_start, selected_date_end });
            if( c_report != null && c_report.getCount() > 0 ){
                c_report.moveToFirst();
                if(c_report != null){
                    do{
                        msg = padRight(String.valueOf(c_report.getString(c_report.getColumnIndex("vdate"))), margin_3_left);
                        mmOutputStream.write(msg.getBytes("GB18030"));

                        // The count is read as a float and printed with no decimals, so 12 prints
                        // as "12".
                        msg = padLeft(String.format(qty_format, c_report.getFloat(c_report.getColumnIndex("total_transaction"))), margin_3_center);
                        mmOutputStream.write(msg.getBytes("GB18030"));

                        msg = padLeft(String.format(amount_format, c_report.getFloat(c_report.getColumnIndex("total_amount"))), margin_3_right);
                        mmOutputStream.write(msg.getBytes("GB18030"));

                        mmOutputStream.write("\n".getBytes("GB18030")); ///next line
                        // The totals are read with getDouble and kept as double so that the Total
                        // row matches the sum of the printed days.
                        sum_quantity = sum_quantity + c_report.getDouble(c_report.getColumnIndex("total_transaction"));
                        sum_amount = sum_amount + c_report.getDouble(c_report.getColumnIndex("total_amount"));
                    }while( c_report.moveToNext() );
                }
            }
            c_report.close();

            ////seperator line
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            ////new Line
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            //////// Write Total
            msg = padRight(String.valueOf("Total"), margin_3_left);
            mmOutputStream.write(msg.getBytes("GB18030"));

            // The Total row sums the days printed above; with no rows both stay 0 and print as "0"
            // and "0.00".
            msg = padLeft(String.valueOf(String.format(qty_format, sum_quantity)), margin_3_center);
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = padLeft(String.format(amount_format, sum_amount), margin_3_right);
            mmOutputStream.write(msg.getBytes("GB18030"));


            ////new Line
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            ////seperator line
            msg = seperator_line;
            mmOutputStream.write(msg.getBytes("GB18030"));
            ////new Line
            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));
            /////Write GST summary
            if( setting_gst.equals("YES") ) {
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));

                // Both tax tables below print only under the same "YES" tax setting as the summary
                // lines.
                msg = "Tax Summary (Sales): ";
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////seperator line
                msg = seperator_line;
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));
                ///Tax Header
                msg = padRight(String.valueOf("Tax %"), margin_3_left);
                mmOutputStream.write(msg.getBytes("GB18030"));

                msg = padLeft(String.valueOf("Amount"), margin_3_center);
                mmOutputStream.write(msg.getBytes("GB18030"));

                msg = padLeft(String.valueOf("Tax"), margin_3_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = seperator_line;
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));

                //////////////////////gst_Summary***********///
                String c_get_gst_summary = "select " +
                        "   sum(ivi_total_before_gst) as before_gst_amount, " +
                        "   sum(ivi_gst_amount) as gst_amount, " +
                        "   sum(ivi_total_amount) as total_amount , " +
                        "   ivi_gst_code , " +
                        "   ivi_gst_percentage  " +
                        "   from t_invoice_header, t_invoice_item " +
                        "   where ivh_id = ivi_header_id  " +
                        "   and ivh_status  = 'POSTED' " +
                        "   and ivh_date >= ? " +
                        "   and ivh_date <= ? " +
                        "   group by ivi_gst_code, ivi_gst_percentage " +
                        "   order by ivi_gst_percentage desc " +
                        "  ;";

                // Joins invoice items to posted headers and groups by tax code and rate, highest
                // rate first.
                Cursor cursor_get_gst_summary = tranDB.rawQuery(c_get_gst_summary, new String[] { selected_date_start, selected_date_end });
                if( cursor_get_gst_summary != null && cursor_get_gst_summary.getCount() > 0 ){
                    cursor_get_gst_summary.moveToFirst();
                    if(cursor_get_gst_summary != null){
                        do{

                            // The label is the tax code followed by the rate in brackets, for
                            // example code SR with rate 6 gives "SR (6%)", padded to
                            // margin_3_left.
                            msg = padRight(String.valueOf(cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_code")) +
                                    " (" + cursor_get_gst_summary.getString(cursor_get_gst_summary.getColumnIndex("ivi_gst_percentage")) +
                                    "%)"), margin_3_left);
                            mmOutputStream.write(msg.getBytes("GB18030"));

                            // The pre-tax sum goes in the centre column and the tax amount in the
                            // right column.
                            msg = padLeft(String.format(amount_format, cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("before_gst_amount"))), margin_3_center);
                            mmOutputStream.write(msg.getBytes("GB18030"));

                            msg = padLeft(String.format(amount_format, cursor_get_gst_summary.getFloat(cursor_get_gst_summary.getColumnIndex("gst_amount"))), margin_3_right);
                            mmOutputStream.write(msg.getBytes("GB18030"));

                            mmOutputStream.write("\n".getBytes("GB18030")); ///next line

                        }while( cursor_get_gst_summary.moveToNext() );
                    }
                }
                cursor_get_gst_summary.close();
                ////seperator line
                msg = seperator_line;
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));

                msg = "Tax Summary (Return): ";
                mmOutputStream.write(msg.getBytes("GB18030"));

                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////seperator line
                msg = seperator_line;
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));

                ///Tax Header
                msg = padRight(String.valueOf("Tax %"), margin_3_left);
                mmOutputStream.write(msg.getBytes("GB18030"));

                msg = padLeft(String.valueOf("Amount"), margin_3_center);
                mmOutputStream.write(msg.getBytes("GB18030"));

                msg = padLeft(String.valueOf("Tax"), margin_3_right);
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = seperator_line;
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));

                String c_get_gst_summary_return = "select " +
                        "   sum(rti_total_before_gst) as before_gst_amount, " +
                        "   sum(rti_gst_amount) as gst_amount, " +
                        "   sum(rti_total_amount) as total_amount , " +
                        "   rti_gst_code , " +
                        "   rti_gst_percentage  " +
                        "   from t_return_header, t_return_item " +
                        "   where rth_id = rti_header_id  " +
                        "   and rth_status  = 'POSTED' " +
                        "   and rth_date >= ? " +
                        "   and rth_date <= ? " +
                        "   group by rti_gst_code, rti_gst_percentage " +
                        "   order by rti_gst_percentage desc " +
                        "  ;";

                // Same grouping as the sales tax table, but over return items and return headers.
                Cursor cursor_get_gst_summary_return = tranDB.rawQuery(c_get_gst_summary_return, new String[] { selected_date_start_for_return, selected_date_end_for_return });
                if( cursor_get_gst_summary_return != null && cursor_get_gst_summary_return.getCount() > 0 ){
                    cursor_get_gst_summary_return.moveToFirst();
                    if(cursor_get_gst_summary_return != null){
                        do{

                            msg = padRight(String.valueOf(cursor_get_gst_summary_return.getString(cursor_get_gst_summary_return.getColumnIndex("rti_gst_code")) +
                                    " (" + cursor_get_gst_summary_return.getString(cursor_get_gst_summary_return.getColumnIndex("rti_gst_percentage")) +
                                    "%)"), margin_3_left);
                            mmOutputStream.write(msg.getBytes("GB18030"));

                            msg = padLeft(String.format(amount_format, cursor_get_gst_summary_return.getFloat(cursor_get_gst_summary_return.getColumnIndex("before_gst_amount"))), margin_3_center);
                            mmOutputStream.write(msg.getBytes("GB18030"));

                            msg = padLeft(String.format(amount_format, cursor_get_gst_summary_return.getFloat(cursor_get_gst_summary_return.getColumnIndex("gst_amount"))), margin_3_right);
                            mmOutputStream.write(msg.getBytes("GB18030"));

                            mmOutputStream.write("\n".getBytes("GB18030")); ///next line

                        }while( cursor_get_gst_summary_return.moveToNext() );
                    }
                }
                cursor_get_gst_summary_return.close();
                ////seperator line
                msg = seperator_line;
                mmOutputStream.write(msg.getBytes("GB18030"));
                ////new Line
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));

                ///////////End GST////////////////////
            }

            ////////////// Write Printed Date
            Calendar now = Calendar.getInstance();
            // The print time comes from the device clock at the moment the report is sent.
            yr = now.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, which is why the formatting below adds 1; month
            // index 2 prints as "03".
            mon = now.get(Calendar.MONTH);
            dy = now.get(Calendar.DAY_OF_MONTH);
            hr = now.get(Calendar.HOUR_OF_DAY);
            min = now.get(Calendar.MINUTE);
            sec = now.get(Calendar.SECOND);

            // Builds year-month-day, then a space, then hour:minute:second, each part zero-padded
            // with "%02d" so 9 becomes "09"; the result ends with a trailing space.
            this_time_stamp = yr + "-" + String.format(time_numeric_format, mon + 1) + "-" + String.format(time_numeric_format, dy) + " ";
            this_time_stamp += String.format(time_numeric_format, hr + 0) + ":" + String.format(time_numeric_format, min + 0) + ":" + String.format(time_numeric_format, sec) + " ";

            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = "Printed on: ";
            mmOutputStream.write(msg.getBytes("GB18030"));
            msg = this_time_stamp;
            mmOutputStream.write(msg.getBytes("GB18030"));

            msg = "\n";
            mmOutputStream.write(msg.getBytes("GB18030"));

            // The active user line is left out when no user row was found or the name is empty.
            if( ! active_user_full_name.equals("") ){
                msg = active_user_full_name;
                mmOutputStream.write(msg.getBytes("GB18030"));
                msg = "\n";
                mmOutputStream.write(msg.getBytes("GB18030"));
            }

            ////////////// msg
            msg = "";

            // Four line feeds advance the paper past the last printed line before the optional
            // cut.
            msg += "\n";

            msg += "\n";

            msg += "\n";

            msg += "\n";

            // Encoded as UTF-8 rather than GB18030; for plain line feeds both encodings give the
            // same bytes.
            mmOutputStream.write(msg.getBytes("UTF-8"));
            // The cut bytes, marked with the cut comment, are sent only when the paper cutting
            // setting is exactly "YES".
            if( setting_paper_cutting.equals("YES") ){
                ////////cut
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x1D);
                mmOutputStream.write(0x56);
                mmOutputStream.write(0x01);
                mmOutputStream.write(0x00);
            }

            // flush pushes any buffered bytes to the socket before the method returns.
            mmOutputStream.flush();

            Log.d("BT", "Device Printing Finished");
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            // Any failure closes the socket, so the next print call finds it disconnected and
            // reconnects from scratch.
            closeBT();
        }
        catch(Exception ex){
            ex.printStackTrace();
            closeBT();
        }
    }///////sendData

    /**
     * Stops the listener loop, then closes the output stream and the socket; it absorbs its own
     * exceptions, including those from a null mmSocket.
     */
    void closeBT() throws IOException
    {
        try {

            Log.d("BT", "Device Closing Bluetooth Socket");
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            // Set first so that a running listener thread leaves its loop instead of reading from
            // a closed socket.
            stopWorker = true;
            // The stream is closed before the socket, and only when openBT actually got as far as
            // creating it.
            if (mmOutputStream != null) mmOutputStream.close();
            // After this the socket cannot be reopened; print relies on openBT creating a new one.
            mmSocket.close();

            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket");
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }////////////close bluetooth

    /**
     * Left-justifies s in a field of at least n characters using a format string such as
     * "%1$-15s"; "Total" with n of 20 gets 15 trailing spaces. Longer strings are not cut, and n
     * must be at least 1 or the format string is invalid.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in a field of at least n characters through "%1$Ns"; "12.50" with n of 10
     * gets 5 leading spaces. Like padRight, it never truncates and needs n of at least 1.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Joins the words of text with spaces, putting delim before any word that would push the
     * current line past atPos characters. With "aa bb cc", "\n" and 5, the first two words fit as
     * "aa bb" (length 5), and "cc" would make 7, so the result is "aa bb\ncc".
     */
    public static String wrapString(String text, String delim, int atPos)
    {
        String cur = "";
        int lastdelimPos = 0;
        // The -1 limit keeps empty strings between repeated spaces and at the ends, so runs of
        // spaces survive the rejoin.
        String[] split = text.split(" ", -1);

        for (String x : split)
        {
            // The length check does not count the joining space. The -1 in lastdelimPos below
            // balances this for every line after the first.
            if (cur.length() - lastdelimPos + x.length() > atPos)
            {
                // If the very first word is already longer than atPos, cur is empty and the result
                // starts with delim.
                cur += delim + x;
                // With a one-character delim this is the index of the delim just added; in the
                // example above it is 8-2-1=5, the position of the newline.
                lastdelimPos = cur.length() - x.length() - 1;
            }
            else
                cur += (cur.isEmpty() ? "" : " ") + x;
        }

        // Words longer than atPos are never split, so a line can still exceed atPos.
        return cur;
    }

    /**
     * Rounds by formatting with at most two decimals and parsing the text back, so 3.14159 becomes
     * 3.14 and 2.0 stays 2.0.
     */
    double roundTwoDecimals(double d) {
        // The "#.##" pattern drops trailing zeros and uses DecimalFormat's default HALF_EVEN
        // rounding mode.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


}
