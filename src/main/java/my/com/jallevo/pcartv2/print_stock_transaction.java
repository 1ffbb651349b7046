/*
 * Builds a stock-movement report for one product over a date range and prints it on a paired
 * Bluetooth receipt printer. The constructor opens two SQLite databases, copies the first row of
 * t_setting and t_user_active into fields, then calls findBT to choose the bonded device whose
 * name equals the configured printer name. print() reuses a connected socket or runs closeBT then
 * openBT. It then calls sendData, which writes ESC-command formatted text: company header, product
 * name, column headings, one line per transaction row ordered by created_date, then a timestamp
 * and the user name. Column widths depend on whether the printer size setting is "58MM".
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

public class print_stock_transaction {

    Context this_context;
    BluetoothDevice mmDevice;

    /**
     * posDB holds settings, the active user and products; tranDB holds the stock transaction rows
     * read in sendData.
     */
    SQLiteDatabase posDB, tranDB;

    /**
     * Set by openBT from the connected socket and closed by closeBT; sendData writes every byte of
     * the report through it.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Line-assembly state for the beginListenForData worker: bytes collect in readBuffer at
     * readBufferPosition until a newline arrives.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Volatile because closeBT sets it on the caller's thread while the worker thread polls it in
     * its loop condition.
     */
    volatile boolean stopWorker;

    BluetoothSocket mmSocket;
    BluetoothAdapter mBluetoothAdapter;

    /**
     * These defaults stay in effect only when t_setting has no row; with the "80MM" default,
     * sendData takes its wider layout branch.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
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
    String setting_footer_remark = "";
    String setting_printing_format_item = "";

    String setting_operation_mode= "";
    String this_invoice_operation_mode= "";


    String setting_company_name, setting_company_address, setting_open_drawer, setting_gst, setting_document_title;




    float set_gst_percentage = 0;
    String set_gst_computation;
    String this_time_stamp;

    /**
     * Filled from Calendar in sendData only to build the "Printed on" timestamp.
     */
    private int yr, mon, dy, hr, min, sec;





    /**
     * Loads everything sendData needs up front, so settings changed after construction are not
     * seen by this instance.
     */
    public print_stock_transaction(Context context) {

        this_context = context;
        posDB = this_context.openOrCreateDatabase("pcart_db", this_context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", this_context.MODE_PRIVATE, null);


        // Only the first row of t_setting is read; additional rows are ignored.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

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
                set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;
                setting_printing_format_item = cursor.getString(cursor.getColumnIndex("set_printing_format_item"));

            }
        }

        cursor.close();

        // As with settings, only the first active-user row is used; with no row the full name
        // stays "" and sendData skips the user line.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);


        if (cursor_active != null) {
            if (cursor_active.moveToFirst()) {

                active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }

        }

        cursor_active.close();



        // Must run after the settings load because findBT matches devices against
        // setting_printer_name.
        findBT();
    }

    /**
     * start_date and end_date are bound as strings and compared with >= and <= in SQL, so the
     * range is inclusive, and with text-stored dates it only selects correctly when both sides use
     * the same sortable format.
     */
    public void print(String product_id, String start_date, String end_date) {

        try {

            // mmSocket is only assigned by openBT(). Until a connection has been attempted, it is
            // null and the reconnect branch below runs.
            if (mmSocket != null && mmSocket.isConnected()) {
                Log.d("BT", "Connected");
                sendData(product_id, start_date, end_date);
            } else {
                // closeBT first releases any stale socket. openBT swallows its own errors, so the
                // socket may still be null or unconnected afterwards; sendData then either logs
                // the disconnected state or catches the resulting NullPointerException.
                Log.d("BT", "Disconnected, re-connect");

                closeBT();
                openBT();
                sendData(product_id, start_date, end_date);

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    // this will find a bluetooth printer device
    void findBT() {
        // Picks the first bonded device whose name matches the configured printer name exactly;
        // with no match mmDevice keeps its previous value, null on a fresh instance.
        Log.d("BT", "Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            // The enable request starts an activity with FLAG_ACTIVITY_NEW_TASK because the
            // context need not be an activity; it returns at once without waiting, and while the
            // adapter is off the bonded set is empty, so no device is chosen on this pass.
            if (!mBluetoothAdapter.isEnabled()) {
                this_context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.getName());
                    if (setting_printer_name.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }

            // Logged whether or not a matching device was selected.
            Log.d("BT", "Device Found");

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    // tries to open a connection to the bluetooth printer device
    void openBT() throws IOException {
        try {
            Log.d("BT", "Trying Connection");
            // Standard SerialPortService ID
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            mmSocket = null;
            // Calls the hidden createRfcommSocket(int) through reflection to open RFCOMM channel 1
            // directly rather than looking the service up by UUID; a null mmDevice throws here and
            // lands in the catch below.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            mmSocket = (BluetoothSocket)m.invoke(mmDevice, 1);
            // connect() blocks until the link is up or fails.
            mmSocket.connect();
            Log.d("BT", "Connection Established");

            Log.d("BT", "Device Socket Established");
            // Only the output stream is taken from the socket here.
            mmOutputStream = mmSocket.getOutputStream();

        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket" ,e);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket" ,e);
        }


    }

    // reads newline-terminated data coming back from the bluetooth printer
    void beginListenForData() {
        try {
            // new Handler() binds to the calling thread's Looper, so this method must be called
            // from a thread that has one.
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

                            // Polls available() in a loop, reading only what is already buffered
                            // so read() does not block.
                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // On a newline the bytes gathered since the previous newline
                                    // are copied out and the position reset to 0, so the delimiter
                                    // itself never enters readBuffer.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length
                                        );

                                        // specify US-ASCII encoding
                                        new String(encodedBytes, "US-ASCII");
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
                            // A read failure ends the loop by setting the same flag closeBT uses.
                            stopWorker = true;
                        }

                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    // this will send text data to be printed by the bluetooth printer
    void sendData(String product_id, String start_date, String end_date) throws IOException {

        try {

            int dot_length_1_left = 15;
            int dot_length_1_right = 17;
            int dot_length_5_left;
            int dot_length_5_center_left;
            int dot_length_5_center_right;
            int dot_length_5_right;

            String pMsg = "";
            String pUnderLine = "";


            Log.d("BT", "Device Printing Started");

            // A NullPointerException from a null socket is caught below and triggers closeBT.
            if (mmSocket.isConnected()) {

                // Widths are in characters: the 58MM layout sums to 32 (15+17 and 11+7+7+7) and
                // the other layout to 42 (15+27 and 12+10+10+10).
                if(setting_printer_size.equals("58MM")){
                    dot_length_1_left = 15;
                    dot_length_1_right = 17;

                    dot_length_5_left = 11;
                    dot_length_5_center_left = 7;
                    dot_length_5_center_right = 7;
                    dot_length_5_right = 7;

                    pUnderLine = "--------------------------------";
                }
                else{
                    dot_length_1_left = 15;
                    dot_length_1_right = 27;

                    dot_length_5_left = 12;
                    dot_length_5_center_left = 10;
                    dot_length_5_center_right = 10;
                    dot_length_5_right = 10;

                    pUnderLine = "------------------------------------------";
                }


                // Each ESC command is 0x1B, a command letter, then one parameter byte, as the
                // inline comments label them; alignment and print mode stay in effect until
                // changed again.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));  // Align Center
                mmOutputStream.write(1);

                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));  // Print mode
                mmOutputStream.write(57);

                // The company name is printed in print mode 57 and the mode is reset to 0 straight
                // after, so only this text uses it.
                mmOutputStream.write(setting_company_name.getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));  // Print mode
                mmOutputStream.write(0);

                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));  // Align left
                mmOutputStream.write(0);

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));  // Align Center
                mmOutputStream.write(1);

                // The stored address is split on newlines and each part printed centered on its
                // own line.
                String[] address_array = setting_company_address.split("\\n");

                for(int line_index = 0; line_index < address_array.length; line_index++){
                    mmOutputStream.write(address_array[line_index].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));  // Align left
                mmOutputStream.write(0);

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));  // Align Center
                mmOutputStream.write(1);

                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));  // Print mode
                mmOutputStream.write(57);

                mmOutputStream.write("Stock Transaction".getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));  // Print mode
                mmOutputStream.write(0);
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));  // Align left
                mmOutputStream.write(0);


                String this_product_name = "";

                // If no product row matches, the name stays "" and the line prints as "Product
                // : ".
                Cursor cursor_product = posDB.rawQuery("select * from t_product   where pdt_id = ?  ",
                        new String[] {String.valueOf(product_id)});

                if (cursor_product != null) {
                    if (cursor_product.moveToFirst()) {
                        this_product_name = cursor_product.getString(cursor_product.getColumnIndex("pdt_name"));
                    }
                }

                cursor_product.close();


                // padRight pads but never truncates, so a long product name makes the line longer
                // than the layout width.
                mmOutputStream.write(padRight("Product" ,dot_length_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": " + this_product_name ,dot_length_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(pUnderLine.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                mmOutputStream.write(padRight( "Date" , dot_length_5_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft( "Plus" , dot_length_5_center_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft( "Minus" , dot_length_5_center_right).getBytes("GB18030"));
                mmOutputStream.write(padLeft( "Bal" , dot_length_5_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(pUnderLine.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // Rows for the product within the inclusive date range, in creation order; each
                // prints date, plus, minus and resulting balance.
                Cursor cursor_transaction = tranDB.rawQuery("select * from t_stock_transaction    where tra_product_id = ?   and tra_date >= ? and tra_date<= ?   order by created_date  ",
                        new String[] {String.valueOf(product_id), String.valueOf(start_date), String.valueOf(end_date)});

                try {
                // The getCount check ensures the do-while body runs only when moveToFirst has a
                // row to land on.
                if (cursor_transaction != null && cursor_transaction.getCount() > 0) {
                    cursor_transaction.moveToFirst();

                    if (cursor_transaction != null) {
                        do {

                            // Columns are padded as strings: padLeft("5", 7) gives six spaces then
                            // "5", right-aligning quantities; a null column value formats as
                            // "null".
                            mmOutputStream.write(padRight( cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_date")) , dot_length_5_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft( cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_quantity_plus")) , dot_length_5_center_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft( cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_quantity_minus")) , dot_length_5_center_right).getBytes("GB18030"));
                            mmOutputStream.write(padLeft( cursor_transaction.getString(cursor_transaction.getColumnIndex("tra_balance_after")), dot_length_5_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));


                        } while (cursor_transaction.moveToNext());
                    }
                }


                } finally {
                // The cursor is closed even when a write to the printer throws mid-loop.
                cursor_transaction.close();
                }





                mmOutputStream.write(pUnderLine.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));



                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Calendar.MONTH is zero-based, so 1 is added: January (0) prints as "01". Fields
                // are zero-padded to two digits, giving yyyy-MM-dd HH:mm:ss with a trailing space.
                this_time_stamp =  yr + "-" +String.format("%02d", (mon+1)) + "-" +String.format("%02d", dy)  + " ";
                this_time_stamp = this_time_stamp +String.format("%02d", (hr+0)) + ":" +String.format("%02d", (min+0))  + ":" +String.format("%02d", sec) + " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(("Printed on: ").getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                if(!active_user_full_name.equals("")){
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }


                // pMsg becomes two newlines; encoding it as UTF-8 yields the same bytes as the
                // GB18030 writes above.
                pMsg  = pMsg + "\n" + "" + "\n";

                mmOutputStream.write(pMsg.getBytes("UTF-8"));



                // cut paper
                if(setting_paper_cutting.equals("YES")){
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x01);
                    mmOutputStream.write(0x00);
                }


                Log.d("BT", "Device Printing Finished");

                // Tells Outputstream to send out the data
                mmOutputStream.flush();
                Log.d("BT", "Device Printing Finished");
            } else {
                Log.d("BT", "Device isConnected = False");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            closeBT();
        }
        catch (Exception e) {
            e.printStackTrace();
            closeBT();
        }

    }

    // close the connection to bluetooth printer.
    void closeBT() throws IOException {
        // With a null socket the isConnected call throws and is caught, so stopWorker is left
        // unchanged and nothing is closed in that case.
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
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Splits on single spaces, keeping empty parts from repeated spaces, and inserts deliminator
     * before a word when the characters since the last break plus that word exceed length.
     * Example: ("ab cd ef", "\n", 5): "ab" (0+2), then "ab cd" (2+2=4), then 5+2=7 > 5 so the
     * result is "ab cd\nef" and lastdelimPos becomes 6.
     */
    public static String wrapString(String s, String deliminator, int length) {

        String result = "";
        int lastdelimPos = 0; // last delim pos in result string

        String[] parts = s.split(" ", -1); // space as delim
        for (String p : parts) {
            if (result.length() - lastdelimPos + p.length() > length) {
                result += deliminator + p;
                // Marks where the current line starts, so later length checks count only
                // characters after the inserted delimiter.
                lastdelimPos = result.length() - p.length();
            } else result += (result.isEmpty() ? "" : " ") + p;

        }

        return result;

    }

    /**
     * Pads by GB18030 byte count rather than character count, since common Chinese characters take
     * two bytes and two print columns. Example: "AB" with n=5 gives 2 bytes and 3 trailing spaces;
     * text already at or over n bytes is returned unchanged.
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

        if (pad_n > 0) {
            // A new char array is filled with '\0'; replacing those with spaces yields pad_n
            // spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s + padding_text;
    }

    /**
     * Left-justifies s in a field of n characters with trailing spaces, e.g. padRight("Date", 11)
     * is "Date" plus 7 spaces; longer strings are not cut.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n characters with leading spaces, e.g. padLeft("Bal", 7) is 4 spaces
     * then "Bal".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }


}
