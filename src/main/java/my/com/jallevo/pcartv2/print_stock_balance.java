/*
 * Prints a stock balance report to a paired Bluetooth receipt printer using ESC/POS byte commands.
 * The report covers one product category, or every category when given "ALL". The constructor
 * loads printer and layout settings from the first row of t_setting and the active user from
 * t_user_active, then findBT picks the paired device whose name equals the configured printer
 * name. print reuses a connected socket or reconnects through closeBT and openBT, and then
 * sendData writes the header, one line per inventory-tracked product with its balance, a timestamp
 * and an optional paper cut. All of these methods share state through the fields: the settings,
 * the device, the socket and its output stream.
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

public class print_stock_balance {

    /**
     * Current date and time parts, refreshed by sendData just before the "Printed on" line is
     * built from them.
     */
    private int yr, mon, dy, hr, min, sec;


    /**
     * Connection state shared by findBT, openBT, sendData and closeBT: findBT sets mmDevice,
     * openBT replaces mmSocket and mmOutputStream, and closeBT closes them.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Printed timestamp in the form year-MM-dd HH:mm:ss, with a trailing space, rebuilt on every
     * sendData call.
     */
    String this_time_stamp;


    /**
     * State of the listener thread: readBuffer collects bytes up to a newline, readBufferPosition
     * is the next free index, and stopWorker ends the loop when closeBT sets it.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    SQLiteDatabase posDB, tranDB;
    Context this_context;

    /**
     * Copies of t_setting columns. The "" defaults keep the equals checks working when t_setting
     * has no row. Any printer size other than "58MM" gets the wider layout in sendData.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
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
    String setting_document_title;
    String set_gst_computation;
    String setting_printing_format_item = "";
    String setting_operation_mode = "";
    String this_invoice_operation_mode = "";
    float set_gst_percentage = 0;

    public print_stock_balance(Context context) {

        // Settings must be read before findBT, because findBT matches paired devices against
        // setting_printer_name.
        this_context = context;
        //open database
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        //get setting info
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is used; if the table is empty every field keeps its
        // declared default.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            setting_operation_mode = cursor_setting.getString(cursor_setting.getColumnIndex("set_operation_mode"));
            setting_company_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_name"));
            setting_company_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_address"));
            setting_printer_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_printer_name"));
            setting_paper_cutting = cursor_setting.getString(cursor_setting.getColumnIndex("set_paper_cutting"));
            setting_printer_size = cursor_setting.getString(cursor_setting.getColumnIndex("set_printer_size"));
            setting_open_drawer = cursor_setting.getString(cursor_setting.getColumnIndex("set_open_drawer"));
            setting_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            setting_show_customer_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_customer_gst"));
            setting_show_customer_billing_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_customer_billing_address"));
            setting_show_customer_delivery_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_customer_delivery_address"));
            setting_show_gst_summary = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_gst_summary"));
            setting_show_product_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_product_code"));
            setting_show_product_barcode = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_product_barcode"));
            setting_show_product_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_show_product_name"));
            setting_footer_remark = cursor_setting.getString(cursor_setting.getColumnIndex("set_footer_remark"));
            setting_document_title = cursor_setting.getString(cursor_setting.getColumnIndex("set_document_title"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            // A missing or NULL percentage yields 0.
            set_gst_percentage = 0 + cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
            setting_printing_format_item = cursor_setting.getString(cursor_setting.getColumnIndex("set_printing_format_item"));
        }
        cursor_setting.close();

        //get active user info
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        // Only the first active-user row is read; its full name is printed at the bottom of the
        // report when not empty.
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor_active.close();


        // Looks up the printer device at construction; the socket is not opened until print is
        // called.
        findBT();
    }

    /**
     * Prints the report for category_code, which is either "ALL" or a t_category cat_code. If the
     * socket is not connected, any previous socket is closed first so openBT starts clean.
     * Failures are only logged, so the caller gets no error signal.
     */
    public void print(String category_code) {
        try {
            // A null socket, as on the first call, takes the reconnect branch.
            if (mmSocket != null && mmSocket.isConnected()) {
                Log.d("BT", "Connected");
                sendData(category_code);
            } else {
                Log.d("BT", "Disconnected, re-connect");
                closeBT();
                openBT();
                sendData(category_code);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    // this will find a bluetooth printer device
    void findBT() {
        Log.d("BT", "Find BT");
        try {
            // The Bluetooth adapter is only obtained here; when the device has none, the next call
            // throws a NullPointerException, which the catch below logs.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            // When Bluetooth is off, this asks the system to show the enable prompt and carries on
            // without waiting for the answer. FLAG_ACTIVITY_NEW_TASK is needed because
            // this_context may not be an Activity.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();
            if (pairedDevices.size() > 0) {

                // The first paired device whose name equals the configured printer name exactly
                // wins. If none matches, mmDevice keeps its previous value, which is null on a
                // fresh instance.
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.getName());
                    if (setting_printer_name.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }

            // This message is logged whether or not a matching device was selected.
            Log.d("BT", "Device Found");

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // tries to open a connection to the bluetooth printer device
    void openBT() throws IOException {
        // Opens an RFCOMM socket on channel 1 of mmDevice and keeps its output stream for
        // sendData. The socket is built by reflection through createRfcommSocket instead of by a
        // service UUID lookup. Errors are caught and logged, so the caller must check the socket
        // state afterwards; sendData does this.
        try {
            // Standard SerialPortService ID
            Log.d("BT", "Trying Connection");
            UUID uuid = UUID
                    .fromString("00001101-0000-1000-8000-00805f9b34fb");
            // Clearing the old socket first means a failed createRfcommSocket leaves mmSocket
            // null. If only connect fails, mmSocket holds an unconnected socket.
            mmSocket = null;

            Method m = mmDevice.getClass().getMethod("createRfcommSocket", int.class);
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
            mmSocket.connect();

            Log.d("BT", "Connection Established");

            Log.d("BT", "Device Socket Established");
            // mmOutputStream is only replaced after connect succeeds, so on failure it still
            // refers to the previous, closed stream.
            mmOutputStream = mmSocket.getOutputStream();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Log.d("BT", "Fail open Device Socket", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("BT", "Fail open Device Socket", ex);
        }
    }

    // listens for newline-terminated data coming back from the printer
    void beginListenForData() {
        // Starts a background thread that polls mmInputStream and splits incoming bytes into lines
        // at byte 10. new Handler() binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Loops until the thread is interrupted, closeBT sets stopWorker, or a read
                    // throws IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() is polled so the thread never blocks in read; each pass
                            // reads exactly the bytes reported.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // On a newline, the buffered bytes are turned into an ASCII
                                    // string and the buffer index is reset for the next line; the
                                    // newline itself is not stored.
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
                                        // Non-newline bytes build up in readBuffer, which holds
                                        // 1024 bytes per line.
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
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // this will send text data to be printed by the bluetooth printer
    void sendData(String category_code) throws IOException {
        // Writes the whole report in one pass over the open socket. Any exception closes the
        // connection, so the next print call goes through the reconnect branch in print.
        try {
            Log.d("BT", "Device Printing Started");
            // A null mmSocket throws here; the catch below then calls closeBT.
            if (mmSocket.isConnected()) {

                String line_separator = "";
                int margin_1_left = 0;
                int margin_1_right = 0;
                int margin_4_left = 0;
                int margin_4_right = 0;
                String tag = "BT";
                String date_time_format = "%02d";

                // Column widths in characters. Each pair adds up to the separator length: on 58MM,
                // 15+17 and 24+8 both give 32, matching the 32 dashes. On other sizes, 15+27 and
                // 27+15 both give 42, matching the 42 dashes.
                if (setting_printer_size.equals("58MM")) {
                    line_separator = "--------------------------------";
                    margin_1_left = 15;
                    margin_1_right = 17;
                    margin_4_left = 24;
                    margin_4_right = 8;
                } else {
                    line_separator = "------------------------------------------";
                    margin_1_left = 15;
                    margin_1_right = 27;
                    margin_4_left = 27;
                    margin_4_right = 15;
                }

                OutputStream this_stream = mmOutputStream;

                //company name
                this_stream.write(27);
                this_stream.write("a".getBytes("GB18030"));
                this_stream.write(1);
                this_stream.write(27);
                this_stream.write("!".getBytes("GB18030"));
                this_stream.write(57);
                this_stream.write(setting_company_name.getBytes("GB18030"));
                this_stream.write(27);
                this_stream.write("!".getBytes("GB18030"));
                this_stream.write(0);
                this_stream.write("\n".getBytes("GB18030"));

                // The alignment is set to left and then straight back to centre, so the address
                // lines below print centred.
                this_stream.write(27);
                this_stream.write("a".getBytes("GB18030"));
                this_stream.write(0);
                this_stream.write(27);
                this_stream.write("a".getBytes("GB18030"));
                this_stream.write(1);

                //store address
                String[] address_array = setting_company_address.split("\\n");
                for (int i = 0; i < address_array.length; i++) {
                    this_stream.write(address_array[i].getBytes("GB18030"));
                    this_stream.write("\n".getBytes("GB18030"));
                }

                //document title
                this_stream.write(27);
                this_stream.write("a".getBytes("GB18030"));
                this_stream.write(0);
                this_stream.write("\n".getBytes("GB18030"));
                this_stream.write(27);
                this_stream.write("a".getBytes("GB18030"));
                this_stream.write(1);
                this_stream.write(27);
                this_stream.write("!".getBytes("GB18030"));
                this_stream.write(57);
                this_stream.write("Stock Balance".getBytes("GB18030"));
                this_stream.write(27);
                this_stream.write("!".getBytes("GB18030"));
                this_stream.write(0);
                this_stream.write("\n".getBytes("GB18030"));

                this_stream.write("\n".getBytes("GB18030"));

                this_stream.write(27);
                this_stream.write("a".getBytes("GB18030"));
                this_stream.write(0);


                //category
                String activity_category_name = "";
                // "ALL" is a reserved code that skips the category lookup. An unknown code leaves
                // the name empty but still prints the Category line.
                if (category_code.equals("ALL")) {
                    activity_category_name = "All Category";
                } else {
                    Cursor cursor_category = posDB.rawQuery("select * from t_category   where cat_code = ?  ", new String[]{category_code});
                    //get category cat_name
                    if (cursor_category != null && cursor_category.moveToFirst()) {
                        activity_category_name = cursor_category.getString(cursor_category.getColumnIndex("cat_name"));
                    }
                    cursor_category.close();
                }
                // Label and value are padded with spaces to margin_1_left and margin_1_right, for
                // example "Category" becomes 15 characters wide.
                this_stream.write((padRight("Category", margin_1_left)).getBytes("GB18030"));
                this_stream.write((padRight(": " + activity_category_name, margin_1_right)).getBytes("GB18030"));
                this_stream.write("\n".getBytes("GB18030"));

                this_stream.write(line_separator.getBytes("GB18030"));
                this_stream.write("\n".getBytes("GB18030"));


                //product info
                Cursor cursor_product = null;
                // Only products whose pdt_inventory_tracking is 'YES' are listed. ifnull turns
                // NULL into '', so products with no value are left out.
                if (category_code.equals("ALL")) {
                    cursor_product = posDB.rawQuery("select * from t_product        where ifnull(pdt_inventory_tracking,'') = 'YES'  ", null);
                } else {
                    cursor_product = posDB.rawQuery("select * from t_product         where pdt_category_code = ?       and ifnull(pdt_inventory_tracking,'') = 'YES'  ", new String[]{category_code});
                }
                // With no matching products the body stays empty, but both separator lines and the
                // footer are still printed.
                if (cursor_product == null || cursor_product.getCount() <= 0) {
                } else {
                    cursor_product.moveToFirst();

                    if (cursor_product != null) {
                        do {
                            // Splits the product name at spaces into lines of about margin_4_left
                            // characters. For example, with width 10, "Red Apple Juice" becomes
                            // "Red Apple" and "Juice".
                            String product_name_full = wrapString(cursor_product.getString(cursor_product.getColumnIndex("pdt_name")), "\n", margin_4_left);

                            String[] product_array = product_name_full.split("\\n");
                            for (int i = 0; i < product_array.length; i++) {
                                // Pads each name line by GB18030 byte count, so Chinese characters
                                // count as two columns and the quantity column lines up.
                                this_stream.write((padRight_Chinese(product_array[i], margin_4_left)).getBytes("GB18030"));
                                // The balance goes only on the first line of a wrapped name; any
                                // further lines hold just the name.
                                if (i == 0) {
                                    // Decimal places follow pdt_decimal_quantity: "0" to "3" give
                                    // that many places, for example a balance of 12.5 with "2"
                                    // prints "12.50". Any other value keeps the float's default
                                    // text, "12.5".
                                    String current_qty = String.valueOf(cursor_product.getFloat(cursor_product.getColumnIndex("pdt_balance")));
                                    if (cursor_product.getString(cursor_product.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                                        current_qty = String.valueOf(String.format("%.0f", cursor_product.getFloat(cursor_product.getColumnIndex("pdt_balance"))));
                                    }
                                    if (cursor_product.getString(cursor_product.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                                        current_qty = String.valueOf(String.format("%.1f", cursor_product.getFloat(cursor_product.getColumnIndex("pdt_balance"))));
                                    }
                                    if (cursor_product.getString(cursor_product.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                                        current_qty = String.valueOf(String.format("%.2f", cursor_product.getFloat(cursor_product.getColumnIndex("pdt_balance"))));
                                    }
                                    if (cursor_product.getString(cursor_product.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                                        current_qty = String.valueOf(String.format("%.3f", cursor_product.getFloat(cursor_product.getColumnIndex("pdt_balance"))));
                                    }
                                    // Right-aligns the quantity in margin_4_right characters, for
                                    // example "12.50" in 8 becomes three spaces then "12.50".
                                    this_stream.write(padLeft(current_qty, margin_4_right).getBytes("GB18030"));
                                }
                                this_stream.write("\n".getBytes("GB18030"));
                            }


                        } while (cursor_product.moveToNext());
                    }
                }
                cursor_product.close();

                this_stream.write(line_separator.getBytes("GB18030"));
                this_stream.write("\n".getBytes("GB18030"));

                //print date time
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, which is why the timestamp adds 1 to it; January
                // is 0 and prints as "01".
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Each part is zero-padded to two digits by "%02d", so 7 seconds prints as "07".
                this_time_stamp = yr + "-" + String.format(date_time_format, mon + 1) + "-" + String.format(date_time_format, dy) + " ";
                this_time_stamp = this_time_stamp + String.format(date_time_format, hr + 0) + ":" + String.format(date_time_format, min + 0) + ":" + String.format(date_time_format, sec) + " ";

                this_stream.write("\n".getBytes("GB18030"));
                this_stream.write("Printed on: ".getBytes("GB18030"));
                this_stream.write(this_time_stamp.getBytes("GB18030"));
                this_stream.write("\n".getBytes("GB18030"));

                if (!active_user_full_name.equals("")) {
                    this_stream.write(active_user_full_name.getBytes("GB18030"));
                    this_stream.write("\n".getBytes("GB18030"));
                }


                // Two blank lines feed the paper past the cutter. In UTF-8 a newline is the same
                // single byte as in GB18030.
                String msg = "";
                msg = msg + "\n";
                msg = msg + "\n";
                this_stream.write(msg.getBytes("UTF-8"));

                // paper cut command (GS V)
                if (setting_paper_cutting.equals("YES")) {
                    this_stream.write(0);
                    this_stream.write(29);
                    this_stream.write('V');
                    this_stream.write(1);
                    this_stream.write(0);
                }


                Log.d(tag, "Device Printing Finished");

                // Flushing makes sure all buffered bytes reach the printer before sendData
                // returns.
                this_stream.flush();
                Log.d(tag, "Device Printing Finished");
            } else {
                Log.d("BT", "Device isConnected = False");
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
            // Closing on any failure leaves the socket disconnected, so the next print reconnects.
            closeBT();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeBT();
        }
    }

    // close the connection to bluetooth printer.
    void closeBT() throws IOException {
        // Stops the listener loop and closes the output stream and the socket. With a null
        // mmSocket the first log line throws, and the catch below swallows it, so stopWorker is
        // not set in that case.
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            stopWorker = true;
            // The output stream is closed before the socket; it may be null if no connection ever
            // succeeded.
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket");

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //wrapping text
    public static String wrapString(String s, String deliminator, int length) {

        String result = "";

        int lastdelimPos = 0;
        for (String st : s.split(" ", -1)) {

            // Current line length is result.length() minus lastdelimPos. For example, with length
            // 10 and "Red Apple" on the line, adding "Juice" gives 9+5=14, which is more than 10,
            // so "Juice" starts a new line.
            if (result.length() - lastdelimPos + st.length() > length) {
                result = result + deliminator + st;
                lastdelimPos = result.length() - st.length();
            } else {
                result = result + (result.isEmpty() ? "" : " ") + st;
            }
        }
        return result;
    }

    // pads to n bytes as measured in GB18030, so wide characters count double
    public static String padRight_Chinese(String s, int n) {

        String remark = s;
        String space = "";
        int text_length = 0;

        try {
            byte[] bytes = remark.getBytes("GB18030");
            text_length = bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A text at or beyond n bytes gets no padding, so a long name pushes the quantity column
        // to the right.
        int space_length = n - text_length;
        if (space_length > 0) {
            // Builds space_length spaces by turning a char array of '\0' characters into spaces.
            space = new String(new char[space_length]).replace("\0", " ");
        }
        return s + space;
    }

    public static String padRight(String s, int n) {

        // Left-justifies s in a field of n characters, for example "Category" with n=15 gains 7
        // trailing spaces; longer strings are returned whole.
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {

        // Right-justifies s in a field of n characters by adding leading spaces; longer strings
        // are returned whole.
        return String.format("%1$" + n + "s", s);
    }

}
