/*
 * Prints a shift-closing report to a paired Bluetooth receipt printer using ESC/POS commands and
 * GB18030 text. The constructor loads printer, company and active-user settings from the pcart_db
 * database, then finds the paired device whose name matches the configured printer.
 * print(batch_no) reuses a connected socket, or closes and reopens one over RFCOMM. It then calls
 * sendData, which reads that batch's closing totals, payment-mode breakdown and collections from
 * pcart_transaction_db and writes them in fixed-width columns sized for 80MM or 58MM paper.
 * openBT, sendData and closeBT share the connection held in mmSocket and mmOutputStream, and a
 * failure while printing closes it so the next print reconnects.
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
 * Each instance owns its own database handles and Bluetooth connection; print can be called
 * repeatedly on one instance, reusing the socket while it still reports connected.
 */
public class print_closing {
    Context this_context;
    /**
     * Opened in the constructor: posDB holds the settings and active user, tranDB holds the
     * closing, payment-mode and collection records that sendData reads.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    BluetoothAdapter mBluetoothAdapter;
    /**
     * Assigned in openBT and closed by closeBT; print and sendData both check isConnected on it to
     * decide whether to reconnect or to stop before writing.
     */
    BluetoothSocket mmSocket;
    /**
     * Set by findBT; stays null when no bonded device's name equals setting_printer_name, and
     * openBT then cannot create a socket.
     */
    BluetoothDevice mmDevice;

    /**
     * Every report byte goes through this stream, which openBT takes from mmSocket.
     */
    OutputStream mmOutputStream;
    /**
     * Read by the listener thread started in beginListenForData.
     */
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * State of the beginListenForData worker: bytes of the current line gather in readBuffer up to
     * readBufferPosition, and stopWorker ends its loop; closeBT also sets it.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    /**
     * These defaults survive only when t_setting has no row; otherwise the constructor overwrites
     * each field with the stored value, which may be null.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    /**
     * Only the exact value 58MM switches sendData to narrow columns; any other value, this default
     * included, prints at 80MM widths.
     */
    String setting_printer_size = "80MM";
    /**
     * Filled from t_user_active; an empty full name makes sendData leave out the user line.
     */
    String active_user_full_name = "";
    String active_user_name = "";
    String setting_operation_mode = "";
    String this_invoice_operation_mode = "";
    String setting_company_name;
    String setting_company_address;

    /**
     * Built by sendData at print time as year-month-day hour:minute:second plus a trailing space;
     * yr through sec hold the Calendar values it is made from.
     */
    String this_time_stamp;
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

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
    String setting_printing_format_item = "";
    String set_gst_computation;
    /**
     * Starts at 0, so the constructor's addition leaves exactly the stored percentage.
     */
    float set_gst_percentage = 0;

    /**
     * Opens or creates both private databases and copies the first row of t_setting and of
     * t_user_active into fields before findBT runs. sendData writes setting_company_name and
     * setting_company_address, so t_setting needs a row with both set before printing.
     */
    public print_closing(Context context) {
        //Start Bluetooth Printer Driver
        this_context = context;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        // Only the first row is read; any further rows are ignored.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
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
            set_gst_percentage = set_gst_percentage + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
            setting_printing_format_item = cursor.getString(cursor.getColumnIndex("set_printing_format_item"));
        }
        if (cursor != null) cursor.close();

        //Get Active User Full Name
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        // With no active-user row, both names keep their empty defaults.
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        if (cursor_active != null) cursor_active.close();
        // Runs last because matching a paired device needs setting_printer_name, which is loaded
        // above.
        findBT();
    }

    /**
     * Entry point for one report. It passes batch_no unchanged to sendData, where it keys all
     * three queries.
     */
    public void print(String batch_no ) {
        try {
            // mmSocket is assigned only in openBT. Until a connection has been attempted it is
            // null, and the else branch below opens the connection.
            if (mmSocket != null && mmSocket.isConnected()) {
                Log.d("BT", "Connected");
                sendData( batch_no );
            } else {
                Log.d("BT", "Disconnected, re-connect");
                // closeBT first releases any stale stream and socket. If openBT then fails,
                // sendData finds the socket missing or unconnected and ends without printing.
                closeBT();
                openBT();
                sendData( batch_no );
            }
        } catch(NullPointerException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Picks the first bonded device whose name equals setting_printer_name exactly, case included,
     * and leaves mmDevice null when none matches. When Bluetooth is off, it starts the system
     * enable request but goes on without waiting for the user's answer.
     */
    void findBT() {
        Log.d("BT", "Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // is not an Activity.
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.getName());
                    // setting_printer_name is on the left, so a device with a null name compares
                    // as unequal instead of throwing.
                    if (setting_printer_name.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            Log.d("BT", "Device Found");
        }catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to mmDevice on RFCOMM channel 1 through the hidden createRfcommSocket(int) method,
     * reached by reflection, which bypasses the service lookup a UUID-based socket performs.
     * Exceptions are caught and logged, so callers see the outcome only through mmSocket's state
     * afterward; a socket whose connect failed is closed.
     */
    void openBT() throws IOException {
        try {
            Log.d("BT", "Trying Connection");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard //SerialPortService ID
            // Cleared first, so a failure before the new socket exists leaves null rather than the
            // previous socket.
            mmSocket = null;
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            mmSocket = (BluetoothSocket)m.invoke(mmDevice, 1);
            mmSocket.connect();

            Log.d("BT", "Connection Established");
            Log.d("BT", "Device Socket Established");

            // Only the output stream is taken here.
            mmOutputStream = mmSocket.getOutputStream();

        } catch(NullPointerException e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }catch (Exception e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts a background thread that polls mmInputStream and splits the incoming bytes into
     * newline-terminated lines, each decoded as US-ASCII and posted to a Handler bound to the
     * calling thread. new Handler() needs a Looper on that thread; without one the constructor
     * throws, the catch logs it, and no thread starts. The loop ends when the thread is
     * interrupted, stopWorker is set, or a read throws.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // available() does not block, so the loop keeps polling while no bytes
                            // arrive.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // A newline ends a line: the bytes gathered so far are copied
                                    // out and readBufferPosition resets to 0, so the newline
                                    // itself is never stored. For example, the bytes O, K and a
                                    // newline yield the two-character line OK.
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
                                        // Bytes between newlines accumulate here, and readBuffer
                                        // holds 1024, so a line must stay under that length.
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
        } catch(NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole closing report for batch_no as ESC/POS commands and GB18030 text, then
     * flushes. It returns at once when the socket is not connected. Any exception closes the
     * connection through closeBT, and the finally block closes the three cursors whatever
     * happened.
     */
    void sendData( String batch_no ) throws IOException {
        Cursor cursor_closing = null;
        Cursor c_payment_mode = null;
        Cursor c_collection_mode = null;
        try {
            Log.d("BT", "Device Printing Started");
            //Check Bluetooth Connection

            if( mmSocket.isConnected() ) {
            } else {
                Log.d("BT", "Device isConnected = False");
                return;
            }

            // Column widths in characters for one printed row. Each group sums to the paper width,
            // 42 at 80MM, which matches the 42 dashes of line_0; margin_1 gives 15 + 27 = 42.
            int margin_1_left = 15;
            int margin_1_right = 27;

            int margin_2_left = 20;
            int margin_2_right = 22;

            //80MM
            int margin_3_left = 22;
            int margin_3_right = 10;
            int margin_3_center = 10;
            String line_0 = "------------------------------------------";
            String text_format =  "%02d";
            String char_equal = "=";


            // A wider label column for the long total labels: 27 + 15 = 42.
            int margin_4_left = 27;
            int margin_4_right = 15;

            // Stays empty until the closing line feeds, and the active-user check compares against
            // that empty value.
            String printer_buffer = "";

            // Only the exact string 58MM narrows the layout to 32 characters: 15 + 17, 20 + 12, 17
            // + 8 + 7 and 24 + 8 all sum to 32, as does the 32-dash line_0. padRight and padLeft
            // never cut text, so a value longer than its column pushes the row past the paper
            // width.
            if( setting_printer_size.equals("58MM")) {
                margin_1_left = 15;
                margin_1_right = 17;

                margin_2_left = 20;
                margin_2_right = 12;

                //58MM
                margin_3_left = 17;
                margin_3_right = 8;
                margin_3_center = 7;
                line_0 = "--------------------------------";
                text_format =  "%02d";
                char_equal =  "=";

                margin_4_left = 24;
                margin_4_right = 8;
            }

            //------------------------------------------------ Print Company Name
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1); //0=left, 1=center, 2=right

            // ESC ! selects a print mode for the company name; mode 0 afterward restores the body
            // style before the newline.
            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(57);
            mmOutputStream.write(setting_company_name.getBytes("GB18030"));
            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0);
            mmOutputStream.write("\n".getBytes("GB18030"));

            // Alignment is set to left and then straight back to center; the second command is the
            // one in force for the address lines.
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0); //0=left, 1=center, 2=right
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);

            // The stored address may contain newlines, and each part prints as its own centered
            // line; an address without newlines prints as one line.
            String[] seperated_text = setting_company_address.split("\\n");
            for(int i=0;i<seperated_text.length;i++) {
                mmOutputStream.write(seperated_text[i].getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }
            // A blank line is printed left-aligned to separate the address from the title, and
            // then centering is restored for the title.
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0); //0=left, 1=center, 2=right
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(1);



            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(57);
            mmOutputStream.write("Shift Closing".getBytes("GB18030"));
            mmOutputStream.write(27);
            mmOutputStream.write("!".getBytes("GB18030"));
            mmOutputStream.write(0);
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // Body rows are left-aligned, and their columns come from space padding rather than
            // printer alignment.
            mmOutputStream.write(27);
            mmOutputStream.write("a".getBytes("GB18030"));
            mmOutputStream.write(0); //0=left, 1=center, 2=right

            // padRight fills Batch# to 15 characters at 80MM, so it is followed by 9 spaces before
            // the value column of 27.
            mmOutputStream.write(padRight("Batch#", margin_1_left).getBytes("GB18030"));
            mmOutputStream.write(padRight(": " + batch_no, margin_1_right).getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write(line_0.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // Only the first t_closing row matching the batch is printed. With no match, the
            // totals and both breakdowns are skipped, and only the header, rule lines, time and
            // user print.
            cursor_closing = tranDB.rawQuery("select * from t_closing        where cls_batch = ? ", new String[] { String.valueOf(batch_no) });
            if (cursor_closing != null && cursor_closing.moveToFirst()) {
                // The label is left-aligned and the amount right-aligned with two decimals:
                // padLeft of 12.50 in 22 gives 17 spaces, then 12.50.
                mmOutputStream.write(padRight("Initial Cash", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_initial_cash"))), margin_2_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Each denomination row prints the stored count after x and its value after =,
                // which is the count times the face value. At 80MM, a count of 3 for 5 Cents
                // prints the label padded to 22, then x3.00 and =0.15, each right-aligned in 10.
                mmOutputStream.write(padRight("1 Cent", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_1"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_1")) * 0.01 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("5 Cents", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_5"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_5")) * 0.05 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("10 Cents", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_10"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_10")) * 0.1 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("20 Cents", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_20"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_20")) * 0.2 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("50 Cents", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_50"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_cents_50")) * 0.5 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Notes use the same layout, and the multiplier is the face value, from 1 up to
                // 100.
                mmOutputStream.write(padRight("1 Dollar", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_1"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_1")) * 1 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("5 Dollar", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_5"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_5")) * 5).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("10 Dollar", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_10"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_10")) * 10 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("20 Dollar", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_20"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_20")) * 20 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("50 Dollar", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_50"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_50")) * 50 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("100 Dollar", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("x" + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_100"))).toString(), margin_3_center) .getBytes("GB18030"));
                mmOutputStream.write(padLeft(char_equal + String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_money_notes_100")) * 100 ).toString(), margin_3_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // A different print mode sets off the counted-cash total; mode 0 a few lines below
                // restores normal text before the rule.
                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(8);
                // [A] is read straight from cls_closing_cash and is not summed from the
                // denomination rows above.
                mmOutputStream.write(padRight("[A] Total Counted Cash", margin_4_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_closing_cash"))), margin_4_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write(line_0.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Sales", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_sales"))), margin_2_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Return", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_return"))), margin_2_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Total Nett", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_sales_nett"))), margin_2_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(line_0.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // These two amounts are the parts that are added together for [B] below.
                mmOutputStream.write(padRight("Total Checkout(Cash)", margin_4_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_sales_cash"))), margin_4_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Money Collection(Cash)", margin_4_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_collection"))), margin_4_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(8);
                mmOutputStream.write(padRight("[B] Total Recorded Cash", margin_4_left).getBytes("GB18030"));
                // [B] is computed here rather than stored: cls_total_collection plus
                // cls_total_sales_cash, so 20.00 and 130.50 print as 150.50.
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_collection")) + cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_sales_cash"))), margin_4_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write(line_0.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(8);
                // The difference is the stored cls_total_different and is not recomputed from the
                // [A] and [B] printed above.
                mmOutputStream.write(padRight("[A] - [B] Difference", margin_2_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(String.format("%.2f", cursor_closing.getFloat(cursor_closing.getColumnIndex("cls_total_different"))), margin_2_right) .getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(27);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);
                mmOutputStream.write(line_0.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write("[Checkout By Payment Mode]: ".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // The batch's payment-mode rows print in cpm_id order, one label and amount each;
                // with none, only the heading prints.
                c_payment_mode = tranDB.rawQuery("SELECT  *    FROM t_closing_payment_mode    where cpm_batch  = ?    order by cpm_id   ", new String[] { String.valueOf(batch_no) });
                if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                    if (c_payment_mode.moveToFirst()) {
                        do {
                            mmOutputStream.write(padRight(c_payment_mode.getString(c_payment_mode.getColumnIndex("cpm_payment_mode")), margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_payment_mode.getFloat(c_payment_mode.getColumnIndex("cpm_amount"))), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        } while (c_payment_mode.moveToNext());
                    }
                }
                c_payment_mode.close();

                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write("[Collection By Payment Mode]: ".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // Collections are summed per payment mode in SQL, so each mode prints once with
                // its total of rounded amounts; without an ORDER BY, the query does not fix the
                // order of the modes.
                c_collection_mode = tranDB.rawQuery("SELECT   sum(coh_total_amount_rounded) as total_rounded ,    coh_payment_mode  from t_collection_header  where coh_closing_batch   = ?  group by coh_payment_mode ; ", new String[] { String.valueOf(batch_no) });
                if (c_collection_mode != null && c_collection_mode.getCount() > 0) {
                    if (c_collection_mode.moveToFirst()) {
                        do {
                            mmOutputStream.write(padRight(c_collection_mode.getString(c_collection_mode.getColumnIndex("coh_payment_mode")), margin_2_left).getBytes("GB18030"));
                            mmOutputStream.write(padLeft(String.format("%.2f", c_collection_mode.getFloat(c_collection_mode.getColumnIndex("total_rounded"))), margin_2_right).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        } while (c_collection_mode.moveToNext());
                    }
                }
                c_collection_mode.close();
            }
            cursor_closing.close();

            mmOutputStream.write(line_0.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            //------------------------------------------------ Get Printed On Data
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence mon+1 below, so that month index 0 prints as 01.
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);
            // Each part below 10 gets a leading zero from text_format, so 9:05:07 prints as
            // 09:05:07.
            this_time_stamp = yr + "-" + String.format(text_format, mon+1) + "-" + String.format(text_format, dy) + " ";
            this_time_stamp = this_time_stamp + String.format(text_format, hr + 00) + ":" + String.format(text_format, min + 00) + ":" + String.format(text_format, sec) + " ";

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("Printed on: ".getBytes("GB18030"));
            mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            //------------------------------------------------ Print Active User
            if(active_user_full_name.equals(printer_buffer)) {}
            else {
                mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }
            // The two newlines gathered in printer_buffer feed two blank lines after the last
            // text; UTF-8 encodes a newline as the same single byte that GB18030 does.
            printer_buffer = printer_buffer + "\n";

            printer_buffer = printer_buffer + "\n";
            mmOutputStream.write(printer_buffer.getBytes("UTF-8"));

            //------------------------------------------------ Paper Cut
            if(setting_paper_cutting.equals("YES")) {
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x1D);
                mmOutputStream.write(0x56);
                mmOutputStream.write(0x01);
                mmOutputStream.write(0x00);
            }

            Log.d("BT", "Device Printing Finished");

            // A single flush at the end pushes any buffered report bytes to the socket before the
            // method returns.
            mmOutputStream.flush();

            Log.d("BT", "Device Printing Finished");
        } catch(NullPointerException e) {
            e.printStackTrace();
            // Closing on failure leaves the socket disconnected, so the next print call reopens
            // it.
            closeBT();
        }catch (Exception e) {
            e.printStackTrace();
            closeBT();
        } finally {
            // closeCursor skips null and already-closed cursors, so the cursors closed above and
            // any never opened are handled alike.
            closeCursor(cursor_closing);
            closeCursor(c_payment_mode);
            closeCursor(c_collection_mode);
        }
    }

    /**
     * A null-tolerant close used by sendData's finally block; each cursor is closed at most once.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    //Close Socket
    void closeBT() throws IOException {
        // Sets stopWorker for any listener loop, then closes the output stream and the socket. The
        // first log line already reads mmSocket, so a missing socket ends the method before
        // stopWorker or the stream are touched. The declared IOException never escapes, because
        // every Exception is caught here.
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            stopWorker = true;
            // The stream, when present, is closed before the socket. A null socket throws a
            // NullPointerException, which is caught.
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d("BT","SocketStatus: " + mmSocket.isConnected());
            Log.d("BT","Device Closed Bluetooth Socket");

        }catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the space-separated words of s with single spaces, but puts deliminator instead of a
     * space before any word that would push the current line past length; lastdelimPos marks where
     * the current line starts. With length 5, aa bb cc becomes aa bb, then deliminator, then cc.
     * The split keeps empty tokens from repeated or trailing spaces, and a first word longer than
     * length is itself preceded by deliminator.
     */
    public static String wrapString(String s, String deliminator, int length) {
        String result = "";

        int lastdelimPos = 0;

        for(String token : s.split(" ",-1))
        {
            if ( (result.length()-lastdelimPos+token.length()) > length) {
                result = result + deliminator + token;
                lastdelimPos = result.length() - token.length();
            } else {
                result = result + (result.isEmpty() ? "" : " ") + token;
            }
        }

        return result;
    }

    /**
     * Pads text with spaces up to single_space_length measured in GB18030 bytes, so characters
     * that encode to two bytes, such as common Chinese characters, take two columns. Two such
     * characters are 4 bytes, so a width of 10 adds 6 spaces. Text already at or over the width
     * comes back unchanged, and if encoding fails the length counts as 0 and the full width is
     * added.
     */
    public static String padRight_Chinese(String text, int single_space_length ) {
        byte[] convertedText = null;
        int text_length = 0;
        try {
            convertedText = text.getBytes("GB18030");

            text_length = convertedText.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";
        int pad_n = single_space_length - text_length;
        if(pad_n > 0) {
            // Makes pad_n spaces by replacing the NUL characters of a freshly allocated char
            // array.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return text + padding_text;
    }
    /**
     * Left-justifies s in n characters with String.format; longer text comes back whole, and a
     * null s prints as null.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n characters; sendData uses it for amounts, and since each one has two
     * decimals, their decimal points line up.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }
}
