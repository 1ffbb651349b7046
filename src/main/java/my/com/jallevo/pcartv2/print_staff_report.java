/*
 * Prints a staff sales report on a paired Bluetooth receipt printer. The constructor reads
 * company, printer and active-user settings from pcart_db, closes that database, and then findBT
 * picks the bonded device whose name equals the stored printer name. print(start, end) uses the
 * socket if it is connected, or else closes it and reopens it through openBT, and then calls
 * sendData. sendData writes ESC/POS bytes: a header, the date range, one row per salesperson from
 * posted invoices in pcart_transaction_db, the totals, a timestamp and an optional cut. The
 * settings, the socket and the stream live in fields shared by these methods, so openBT depends on
 * findBT having set mmDevice.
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

public class print_staff_report {

    Context this_context;

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    String setting_company_name; String setting_company_address;
    /**
     * These defaults stay in place when t_setting has no row; any size other than "58MM" gets the
     * wider layout in sendData.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";

    /**
     * An empty full name makes sendData skip the user line in the footer.
     */
    String active_user_full_name = "";
    String active_user_name = "";

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Buffer state for beginListenForData; stopWorker is also set by closeBT, which ends that
     * reader loop.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    /**
     * Filled in by sendData on each print to build this_time_stamp.
     */
    private int yr; private int mon; private int dy;
    private int hr; private int min; private int sec;
    String this_time_stamp;


    public  print_staff_report(Context context) {

        this_context = context;

        // posDB is closed at the end of this constructor, while tranDB stays open for the first
        // sendData, which closes it after querying and reopens it on later prints.
        posDB = this_context.openOrCreateDatabase("pcart_db", context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read; extra rows are ignored.
        final Cursor c = posDB.rawQuery("select * from t_setting ", null);
        if (c != null) {
            if (c.moveToFirst()) {

                setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address = c.getString(c.getColumnIndex("set_company_address"));

                setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
                setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));

            }
            c.close();
        }

        // As with settings, only the first active-user row is used.
        final Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null) {
            if (cursor_active.moveToFirst()) {
                active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
          }
            cursor_active.close();
        }
        posDB.close();

        // Runs after the settings are read because findBT matches devices against
        // setting_printer_name.
        findBT();

    }              //end constructor


    public void print(String selected_start_date,String selected_end_date) {

        try {

            // A socket that is still connected is reused, so repeated prints skip the RFCOMM
            // handshake.
            if (mmSocket != null && mmSocket.isConnected()) {
                Log.d("BT", "Connected");
                sendData(selected_start_date, selected_end_date);
            } else{
                Log.d("BT", "Disconnected, re-connect");
                // Closing first releases a stale socket; on the first print mmSocket is null, and
                // closeBT catches the resulting NullPointerException itself.
                closeBT();
                openBT();
                // openBT swallows its own errors, so this runs even when it failed; sendData then
                // logs or closes depending on whether mmSocket is connected or null.
                sendData (selected_start_date, selected_end_date);
            }


        }
        catch (NullPointerException a) {
            a.printStackTrace();
        }
        catch (IOException ex) { ex.printStackTrace(); }

    }                                   //end print




    //////////////////////////////////////////////////////// bluetooth printer ///////////////////



    void findBT() {

        Log.d("BT", "Find BT");

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // This only logs; with no adapter the next line throws NullPointerException, which the
            // catch below absorbs, leaving mmDevice null.
            if(mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            if(!mBluetoothAdapter.isEnabled())
            {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // may not be an Activity; the search below does not wait for the user's answer.
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                Log.d("BT", "Bluetooth Not Enabled");
            }



            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0)
            {
                for(BluetoothDevice device : pairedDevices)
                {
                    Log.d("BT", "Finding Device..."+device.getName());
                    // Exact, case-sensitive name match; the first bonded device that matches wins,
                    // and if none matches mmDevice stays null.
                    if(setting_printer_name.equals(device.getName()))
                    {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            // Logged whether or not a device matched.
            Log.d("BT", "Device Found" );


        }
        catch (NullPointerException a) {
            a.printStackTrace();
        }
        catch (Exception e) { e.printStackTrace(); }
    }              //end findBT



    // Tries to open a connection to the bluetooth printer device
    void openBT() throws IOException {

        try {

            Log.d("BT", "Trying Connection");

            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            // Cleared first so that a failed reflective call leaves no old socket behind.
            mmSocket = null;
            // The RFCOMM socket is created by reflection on the hidden createRfcommSocket method
            // with fixed channel 1, not through the UUID above.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            mmSocket = (BluetoothSocket)m.invoke(mmDevice, 1);

            // connect() blocks until it is connected or throws; every exception is caught below,
            // so callers never see an IOException from this method.
            mmSocket.connect();

            Log.d("BT", "Connection Established");

            Log.d("BT", "Device Socket Established");

            // Only the output stream is taken here; sendData writes everything through it.
            mmOutputStream = mmSocket.getOutputStream();

        }
        catch (NullPointerException a) {
            a.printStackTrace();
            Log.d("BT", "Error 1", a);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("BT", "Error 1", e);
        }
    }              // end openBT


    // Reads incoming data from the printer line by line on a worker thread.
    void beginListenForData() {

        try {

            final Handler handler = new Handler();

            // This is the ASCII code for a newline character
            final byte delimiter = 10;

            stopWorker = false;
            readBufferPosition = 0;
            // A line longer than 1024 bytes would overflow this buffer, because readBufferPosition
            // has no bound check before the write.
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    while (!Thread.currentThread().isInterrupted()
                            && !stopWorker) {

                        try {

                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0,encodedBytes, 0,encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        // Resetting the position starts the next line at offset 0
                                        // of the same buffer.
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
                            // Any read error ends the loop instead of retrying.
                            stopWorker = true;
                        }

                    }

                }
            });

            workerThread.start();


        }
        catch (NullPointerException a) {
            a.printStackTrace();
        }
        catch (Exception e) { e.printStackTrace(); }

    }              //end beginListenForData



    void sendData(String selected_date_start, String selected_date_end) throws IOException {

        try {

            Log.d("BT", "Device Printing Started");

            String msg = "";

            // These starting values are always replaced by one of the two size branches below.
            int margin_1_left = 10;   //left right
            int margin_1_right = 20;   //

            int margin_3_left = 22;   //left mid right
            int margin_3_center = 10;   //
            int margin_3_right = 10;   //

            String separator_line = "";


            if (mmSocket.isConnected()) {

                // The column widths add up to the paper width in characters: 58MM gives 15+17 = 32
                // and 17+7+8 = 32, and the other branch gives 15+27 = 42 and 22+10+10 = 42.
                if (setting_printer_size.equals("58MM")) {

                    margin_1_left = 15;   //left right
                    margin_1_right = 17;   //

                    margin_3_left = 17;   //left mid right
                    margin_3_center = 7;   //
                    margin_3_right = 8;   //

                    separator_line = "--------------------------------";

                }
                else {

                    margin_1_left = 15;   //left right
                    margin_1_right = 27;   //

                    margin_3_left = 22;   //left mid right
                    margin_3_center = 10;   //
                    margin_3_right = 10;   //

                    separator_line = "------------------------------------------";

                }

                // ESC a: alignment (1 = centre, 0 = left)
                mmOutputStream.write(0x1B);
                // ESC followed by "a" forms the ESC a command; GB18030 encodes ASCII characters as
                // single bytes, so "a" goes out as one byte.
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((0x01));

                // ESC !: print mode (0x39 = large emphasized, 0x00 = normal)
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                // The company name is printed in the large mode set just above, and the mode is
                // then reset to normal.
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);

                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((0x00));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((0x01));


                // The stored address may contain newlines, and each part is printed as its own
                // centred line.
                String[] address_array = setting_company_address.split("\\n");
                for (int i = 0; i < address_array.length; i++) {

                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((0x00));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((0x01));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x39);
                mmOutputStream.write("Staff Sales Report".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write((0x00));

                // The label is padded to the left column, for example "Date From" (9 characters)
                // padded to 15 on either paper size, followed by the value in the right column.
                mmOutputStream.write(padRight("Date From", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": " + selected_date_start, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Date To", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": " + selected_date_end, margin_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The header uses the same three widths as the data rows so the columns line up.
                mmOutputStream.write(padRight("Product", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Qty", margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amt", margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Double sum_quantity = 0.00;
                Double sum_amount = 0.00;

                // Joins headers to items, keeps only POSTED invoices whose ivh_date lies within
                // the inclusive bounds, and totals amount and quantity per salesperson, with the
                // highest amount first.
                String c_sql_g_report =  "Select sum(ivi_total_amount) as total_amount,   sum(ivi_quantity) as total_quantity ,  ivi_salesperson as staff  from" +
                        " t_invoice_header , t_invoice_item  where ivh_id = ivi_header_id " +
                        " and ivh_status  = 'POSTED' " +
                        " and ivh_date >= ?" +
                        "  and ivh_date <= ?" +
                        "  group by ivi_salesperson" +
                        "  order by total_amount desc " +
                        "  ; ";

                // sendData closes tranDB after each report, so every print after the first reopens
                // it here.
                if (!tranDB.isOpen()) {
                    tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
                }
                final Cursor c_report = tranDB.rawQuery(c_sql_g_report,
                        new String[] {String.valueOf(selected_date_start), String.valueOf(selected_date_end)});
                if (c_report != null) {
                    // With no matching rows, no data lines are printed and the totals below print
                    // as "0" and "0.00".
                    if (c_report.getCount() > 0) {

                        c_report.moveToFirst();
                        if (c_report != null){
                            do {

                                String product_name_full = c_report.getString(c_report.getColumnIndex("staff"));

                                // The salesperson name is wrapped to the first column's width (17
                                // or 22) so that long names continue on extra lines.
                                String product_name_wrapped = wrapString(product_name_full, "\n", margin_3_left);

                                String[] product_array = product_name_wrapped.split("\\n");
                                for (int i = 0; i < product_array.length; i++) {

                                    // Padding is based on encoded byte length so that double-width
                                    // characters still leave the quantity column aligned.
                                    mmOutputStream.write(padRight_Chinese(product_array[i], margin_3_left).getBytes("GB18030"));

                                    // quantity and amount only on the first line of a wrapped name
                                    if (i == 0) {
                                        // %.0f rounds half up, so 2.5 prints as "3", right-aligned
                                        // in the centre column.
                                        mmOutputStream.write(padLeft(String.format("%.0f", c_report.getFloat(c_report.getColumnIndex("total_quantity"))), margin_3_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft(String.format("%.2f", c_report.getDouble(c_report.getColumnIndex("total_amount"))), margin_3_right).getBytes("GB18030"));
                                    }

                                    mmOutputStream.write("\n".getBytes("GB18030"));
                                }

                                // The running totals add each group's raw values, not the rounded
                                // text that was printed.
                                sum_quantity = sum_quantity + c_report.getDouble(c_report.getColumnIndex("total_quantity"));
                                sum_amount = sum_amount + c_report.getDouble(c_report.getColumnIndex("total_amount"));

                            } while (c_report.moveToNext());
                        }
                    }
                    c_report.close();
                }
                // Closed on both the empty and the non-empty path, which is why the isOpen check
                // above is needed.
                tranDB.close();

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.0f",sum_quantity)), margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.valueOf(String.format("%.2f",sum_amount)), margin_3_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                // Calendar.MONTH counts from zero, so it has 1 added below, for example 3 prints
                // as "04".
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr+"-"+ String.format("%02d", mon+1)+"-"+ String.format("%02d", dy)+" ";
                // The timestamp has the form year-MM-dd HH:mm:ss with a trailing space.
                this_time_stamp =  this_time_stamp + String.format("%02d", hr + 0)+":"+ String.format("%02d", min+ 0)+":"+ String.format("%02d", sec)+" ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                if (!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }



                // feed blank lines before cutting
                msg += "\n";
                msg += "\n";
                msg += "\n";
                msg += "\n";

                // Four newlines feed the paper past the cutter; UTF-8 and GB18030 encode a newline
                // as the same byte.
                mmOutputStream.write(msg.getBytes("UTF-8"));

                // cutting
                if (setting_paper_cutting.equals("YES")) {
                    // A 0x00 byte comes first, then GS V (0x1D 'V') with mode byte 1, the ESC/POS
                    // cut command; it is sent only when the setting is exactly "YES".
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write('V');
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }

                // Flushing pushes any buffered bytes to the socket before the method returns.
                mmOutputStream.flush();

                Log.d("BT", "Device Printing Finished");

            }
            else {
                Log.d("BT", "Device isConnected = False");
            }//end if
        }
        catch (NullPointerException a) {
            a.printStackTrace();
            // Any failure during printing closes the connection, so the next print() takes the
            // reconnect path.
            closeBT();

        }
        catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }              //end sendData



    // Close the connection to bluetooth printer.
    void closeBT() throws IOException {

        try {
            Log.d("BT", "Device Closing Bluetooth Socket");
            // When mmSocket is null this throws immediately, the catch below absorbs it, and
            // nothing is closed.
            Log.d("BT", "SocketStatus: "+mmSocket.isConnected());

            stopWorker = true;
            // The stream is closed before its socket, and the null check covers the case where
            // openBT never reached getOutputStream.
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();

            Log.d("BT", "SocketStatus: "+mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket");

        }
        catch (NullPointerException a) {
            a.printStackTrace();
        }
        catch (Exception e) { e.printStackTrace(); }
    }            //end CloseBT






    //////////////////////////////////////////////////////// tools ///////////////////


    public static String padRight(String s, int n) {
        // Left-justifies s in a field of n characters; a longer s is returned whole, not
        // truncated, which pushes later columns right.
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        // Right-justifies s in n characters, used for the numeric columns; longer values are not
        // truncated.
        return String.format("%1$" + n + "s", s);
    }


    // pads by encoded byte length so double-width characters line up
    public static String padRight_Chinese(String s, int n) {

        int text_length=0;

        try {

            // Length in GB18030 bytes, where a Chinese character takes 2 bytes and ASCII takes 1,
            // which roughly matches printed width; for example, two Chinese characters give 4
            // bytes, so n = 17 adds 13 spaces.
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";

        // When the text is already wider than n, pad_n is zero or negative, and s is returned
        // unchanged and untruncated.
        int pad_n = n -text_length;

        if (pad_n > 0) {

            // A char array starts filled with '\0', and each of those is turned into a space to
            // give pad_n spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");

        }

        return s+ padding_text;
    }


    public static String wrapString (String s, String deliminator, int length) {
        String result = "";
        int lastdelimPos = 0;
        // Splits on single spaces; the -1 limit keeps empty pieces, so repeated or trailing spaces
        // survive as extra separators.
        String[] line = s.split(" ",-1);
        for (String subString : line) {
            // result.length() - lastdelimPos is the length of the current line, and +1 counts the
            // joining space. With length 10 and "John Smith Lee": "Smith" gives 4+1+5 = 10, which
            // fits, while "Lee" gives 10+1+3 = 14 > 10, so "Lee" starts a new line.
            if (!result.isEmpty() && result.length()-lastdelimPos+1+subString.length() > length) {
                result += deliminator + subString;
                // Marks where the new line begins, just after the delimiter. A single word longer
                // than the limit is never split.
                lastdelimPos = result.length()-subString.length();
            } else {
                result += (result.isEmpty()?"":" ") + subString ;
            }
        }
        return result;
    }




    double roundTwoDecimals(double d) {

        DecimalFormat twoDForm = new DecimalFormat("#.##");

        // "#.##" drops trailing zeros, for example 3.14159 is formatted as "3.14" and then parsed
        // back to a double.
        return Double.valueOf(twoDForm.format(d));
    }




}           // end class
