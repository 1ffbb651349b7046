/*
 * Prints a product price list to a paired Bluetooth receipt printer as a stream of ESC-prefixed
 * command bytes and GB18030 text. The constructor opens two local SQLite databases and reads the
 * first row of t_setting and t_user_active into fields. It then picks the bonded device whose name
 * matches the configured printer name. print reconnects through closeBT and openBT when the socket
 * is not connected, then calls sendData. sendData writes the header, column titles, one or more
 * rows per product from t_product (optionally filtered), a timestamp, the user name, feed lines
 * and an optional cut, laid out by the static padding and wrapping helpers.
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

public class print_product_list {

    /**
     * Set by findBT (adapter, device) and openBT (socket); print checks mmSocket to decide whether
     * to reconnect.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    /**
     * sendData writes every byte to mmOutputStream, which openBT sets from the socket and closeBT
     * closes; mmInputStream is only read by the listener thread.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * State of the beginListenForData worker: bytes of the current incoming line, the next write
     * index, and a stop flag that closeBT also sets.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    /**
     * Filled from the clock at print time and joined into this_time_stamp for the footer.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String this_time_stamp;

    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Loaded from the first t_setting row; the initial values only remain when that table has no
     * rows. Any printer size other than exactly "58MM" selects the wide layout.
     */
    String setting_company_name;
    String setting_company_address;
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";
    String search_word = "";


    /**
     * Loaded from the first t_user_active row; stay empty when there is none, which suppresses the
     * user line in the footer.
     */
    String active_user_full_name = "";
    String active_user_name = "";

    public print_product_list( Context context) {

        this_context = context;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row is used, however many the table holds.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
                setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
                setting_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
                setting_paper_cutting = cursor.getString(cursor.getColumnIndex("set_paper_cutting"));
                setting_printer_size = cursor.getString(cursor.getColumnIndex("set_printer_size"));
            }
            cursor.close();
        }

        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null) {
            if (cursor_active.moveToFirst()) {
                active_user_full_name =  cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
                active_user_name =  cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
            }
            cursor_active.close();
        }

        // Must run after the settings are read, because findBT matches devices against
        // setting_printer_name.
        findBT();
    }

    /**
     * mmSocket is assigned only in openBT. While it is null, or if it is not connected, it is
     * closed and reopened before sending.
     */
    public void print( String search_word) {

            // Both branches end in sendData; the reconnect branch closes first so the old stream
            // and socket are released before openBT replaces them. Errors are only logged, so the
            // caller gets no sign that printing failed.
            try {
                if (mmSocket != null && mmSocket.isConnected()) {
                    Log.d("BT", "Connected");
                    sendData(search_word);
                } else {
                    Log.d("BT","Disconnected, re-connect");
                    closeBT();
                    openBT();
                    sendData(search_word);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

    }

    void findBT() {
        Log.d("BT", "Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            // When Bluetooth is off, the system enable request is started as a new task (the
            // context need not be an Activity) and the search continues at once on the bonded
            // list.
            if (!mBluetoothAdapter.isEnabled()) {
                this_context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.getName() );

                    // Exact, case-sensitive name match; the first match wins. If none matches,
                    // mmDevice keeps its earlier value, which is null on the first call.
                    if (setting_printer_name.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            Log.d("BT", "Device Found");
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    void openBT() throws IOException
    {
        try {
            Log.d("BT", "Trying Connection");
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // Cleared first so that a failed socket creation leaves null rather than the previous
            // socket.
            mmSocket = null;

            // Gets an RFCOMM socket on channel 1 through the hidden createRfcommSocket method via
            // reflection; connect then blocks until it connects or throws. On any failure the
            // error is logged and mmSocket is left null or unconnected, which sendData detects.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class});
            mmSocket = (BluetoothSocket)m.invoke(mmDevice, 1);
            mmSocket.connect();
            Log.d("BT", "Connection Established");

            Log.d("BT", "Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();

        }
        catch(NullPointerException e){
            e.printStackTrace();
            Log.d("BT", "Error 1", e);
        }
        catch(Exception e){
            e.printStackTrace();
            Log.d("BT", "Error 1", e);
        }
    }

    void beginListenForData() {


        try {

            // The Handler binds to the calling thread's Looper; if that thread has none, the
            // constructor throws and the generic catch logs it.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls without blocking through available(), so the loop spins until
                    // interrupted, stopped by stopWorker, or ended by an IOException.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // Example: receiving 'O','K',newline copies the two stored
                                        // bytes into encodedBytes, then resets readBufferPosition
                                        // to 0 for the next line.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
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
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    void sendData(String search_word) throws IOException
    {
        try {
            Log.d("BT", "Device Printing Started");
            String msg = "";

            if (mmSocket.isConnected()) {

                int margin_3_left = 0;
                int margin_3_center = 0;
                int margin_3_right = 0;
                String separator_line = "";


                // Column widths sum to the separator length: 9+17+6 = 32 dashes for 58MM, 12+22+8
                // = 42 dashes otherwise, so every row fills one printed line.
                if (setting_printer_size.equals("58MM")) {
                    margin_3_left = 9;
                    margin_3_center = 17;
                    margin_3_right = 6;
                    separator_line = "--------------------------------";
                }
                else  {
                    margin_3_left = 12;
                    margin_3_center = 22;
                    margin_3_right = 8;
                    separator_line = "------------------------------------------";
                }

               mmOutputStream.write(0x1B);   // ESC align command
               mmOutputStream.write( "a".getBytes("GB18030"));
               mmOutputStream.write((byte) 0x01);     //Sets center alignment

               mmOutputStream.write(0x1B);       // ESC bold
               mmOutputStream.write( "!".getBytes("GB18030"));
               mmOutputStream.write( (byte)0x39);   // double height 0x10  double size 0x30 bold 0x08
               mmOutputStream.write( setting_company_name.getBytes("GB18030"));
               mmOutputStream.write(0x1B);       // ESC cancel bold
               mmOutputStream.write( "!".getBytes("GB18030"));
               mmOutputStream.write( (byte)0x00);     //Resets print mode
               mmOutputStream.write( "\n".getBytes("GB18030"));

               // The left-then-center pair leaves center alignment in effect for the address
               // lines.
               mmOutputStream.write(0x1B);   // ESC align command
               mmOutputStream.write( "a".getBytes("GB18030"));
               mmOutputStream.write((byte) 0x00);     //Sets left alignment
               mmOutputStream.write(0x1B);   // ESC align command
               mmOutputStream.write( "a".getBytes("GB18030"));
               mmOutputStream.write((byte) 0x01);     //Sets center alignment

               // Each stored address line is printed centered on its own line.
               String[] address_array =  setting_company_address.split("\\n");
               for (int i = 0; i < address_array.length; i++) {
                   mmOutputStream.write( address_array[i].getBytes("GB18030"));
                   mmOutputStream.write( "\n".getBytes("GB18030"));
               }

               mmOutputStream.write(0x1B);   // ESC align command
               mmOutputStream.write( "a".getBytes("GB18030"));
               mmOutputStream.write((byte) 0x00);     //Sets left alignment
               mmOutputStream.write( "\n".getBytes("GB18030"));

               mmOutputStream.write(0x1B);   // ESC align command
               mmOutputStream.write( "a".getBytes("GB18030"));
               mmOutputStream.write((byte) 0x01);     //Sets center alignment

               mmOutputStream.write(0x1B);       // ESC bold
               mmOutputStream.write( "!".getBytes("GB18030"));
               mmOutputStream.write( (byte)0x39);   // double height 0x10  double size 0x30 bold 0x08
               mmOutputStream.write( "Product List".getBytes("GB18030"));
               mmOutputStream.write(0x1B);       // ESC cancel bold
               mmOutputStream.write( "!".getBytes("GB18030"));
               mmOutputStream.write( (byte)0x00);     //Resets print mode

               mmOutputStream.write( "\n".getBytes("GB18030"));
               mmOutputStream.write( "\n".getBytes("GB18030"));

               mmOutputStream.write(0x1B);   // ESC align command
               mmOutputStream.write( "a".getBytes("GB18030"));
               mmOutputStream.write((byte) 0x00);     //Sets left alignment

               // Header row uses the same widths as the data rows, e.g. on 58MM "Code" padded to
               // 9, "Name" to 17 and "Price" right-aligned in 6.
               mmOutputStream.write( padRight("Code", margin_3_left).getBytes("GB18030"));
               mmOutputStream.write( padRight("Name",  margin_3_center).getBytes("GB18030"));
               mmOutputStream.write( padLeft("Price", margin_3_right).getBytes("GB18030"));
               mmOutputStream.write( "\n".getBytes("GB18030"));
               mmOutputStream.write( separator_line.getBytes("GB18030"));
               mmOutputStream.write( "\n".getBytes("GB18030"));

               Cursor c_report = null;
               // An empty word lists every product. Otherwise the same %word% pattern is bound to
               // the three placeholders for name, code and barcode rather than being concatenated
               // into the SQL. A null word throws here, and the catch below closes the connection.
               if (search_word.equals("")) {
                   c_report = posDB.rawQuery("select *   from t_product   order by pdt_code  ; ", null);
               }
               else {
                   String like_word = "%" + search_word + "%";
                   c_report = posDB.rawQuery("select *   from t_product  where (  pdt_name like ? or pdt_code like ? " +
                           "  or pdt_barcode like ?   )     order by pdt_code  ; ", new String[] { like_word, like_word, like_word });
               }
                try {
                if (c_report != null) {
                    if (c_report.getCount() > 0) {
                        if (c_report.moveToFirst()) {
                            do {
                                // Wraps the name at the Name column width. Example on 58MM:
                                // "Chicken Rice Special Large" becomes "Chicken Rice" and "Special
                                // Large". The code and price are written only on the first line,
                                // so continuation lines start at the left edge under the Code
                                // column.
                                String product_name_full = wrapString(c_report.getString(c_report.getColumnIndex("pdt_name")), "\n", margin_3_center);
                                String[] product_array =  product_name_full.split("\\n");
                                for (int i = 0; i < product_array.length; i++) {
                                    if (i == 0) {
                                        mmOutputStream.write( padRight(c_report.getString(c_report.getColumnIndex("pdt_code")), margin_3_left).getBytes("GB18030"));
                                    }

                                    // Pads by GB18030 byte count rather than char count, so each
                                    // two-byte character reduces the padding by two.
                                    mmOutputStream.write( padRight_Chinese(product_array[i], margin_3_center).getBytes("GB18030"));
                                    // Price uses %.2f in the default locale, then right-aligns,
                                    // e.g. 3.5 becomes "3.50" and then "  3.50" in width 6.
                                    if (i == 0)   mmOutputStream.write(padLeft(String.format("%.2f", c_report.getFloat(c_report.getColumnIndex("pdt_price"))), margin_3_right).getBytes("GB18030"));
                                    mmOutputStream.write( "\n".getBytes("GB18030"));
                                }

                            } while (c_report.moveToNext());
                        }
                    }
                }
                } finally {
                    // Closes the cursor even when a write to the printer throws partway through
                    // the list.
                    if (c_report != null) c_report.close();
                }

                mmOutputStream.write( separator_line.getBytes("GB18030"));
                mmOutputStream.write( "\n".getBytes("GB18030"));

                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence the +1 below: index 0 prints as "01". The
                // result reads year-MM-dd HH:mm:ss with a trailing space.
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                mmOutputStream.write( "\n".getBytes("GB18030"));
                mmOutputStream.write( "Printed on: ".getBytes("GB18030"));
                mmOutputStream.write( this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write( "\n".getBytes("GB18030"));

                if (!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // Four blank lines feed the last printed text past the tear-off or cutting point;
                // they are sent as UTF-8, which gives the same newline bytes.
                msg += "\n";
                msg += "\n";
                msg += "\n";
                msg += "\n";
                mmOutputStream.write( msg.getBytes( "UTF-8" ) );

                    // The cut byte sequence is sent only when the setting is exactly "YES", after
                    // the feed lines.
                    if(setting_paper_cutting.equals("YES")) {
                    mmOutputStream.write(0);
                    mmOutputStream.write(29);
                    mmOutputStream.write(86);
                    mmOutputStream.write(1);
                    mmOutputStream.write(0);
                }

                // Flushes so the whole job leaves the stream before the method returns; the socket
                // stays open for the next print.
                mmOutputStream.flush();
                Log.d("BT", "Device Printing Finished");

            }
            else {
                Log.d("BT", "Device isConnected = False");
            }
        }
        catch(NullPointerException e){
            e.printStackTrace();
            // Any failure closes the connection, so the next print takes the reconnect path.
            closeBT();
        }
        catch(Exception e){
            e.printStackTrace();
            closeBT();
        }
    }

    //Close connection
    void closeBT() throws IOException
    {
        // Closes the stream before the socket. When mmSocket is null, the first log line throws,
        // nothing else runs, and the exception is only logged.
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            stopWorker = true;
            if (mmOutputStream != null) mmOutputStream.close();
            mmSocket.close();
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket");

        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Left-justifies s in a field of n characters; longer strings are not cut, e.g. padRight("A1",
     * 9) gives "A1" plus 7 spaces.
     */
    public static String padRight(String s, int n) {
        return  String.format("%1$-"+n+"s", s);
    }

    /**
     * Right-justifies s in a field of n characters without truncation, e.g. padLeft("3.50", 6)
     * gives "  3.50".
     */
    public static String padLeft(String s, int n) {
        return  String.format("%1$"+n+"s", s);
    }

    /**
     * Example with n = 17: "Tea" is 3 bytes, so 14 spaces are added; two Chinese characters take 4
     * bytes, so 13 are added. If the text already meets or exceeds n bytes, it is returned
     * unchanged. If encoding fails, the length stays 0 and the full width is padded.
     */
    public static String padRight_Chinese(String s, int n) {
        byte[] utf8Bytes = new byte[0];

        int text_length = 0;
        try {
            utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";
        int pad_n = n - text_length ;

        if (pad_n > 0) {
            // The new char array holds only '\0' characters; replace turns each into a space,
            // giving pad_n spaces.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        return s + padding_text;
    }

    /**
     * Greedy word wrap: the length of the current line is measured from lastdelimPos, the start of
     * the last inserted line. A single word longer than length is never split. split with -1 keeps
     * empty tokens, so runs of spaces are preserved.
     */
    public static String wrapString(String s, String deliminator, int length){
        String result = "";
        String[] split = s.split(" ",-1);

        int lastdelimPos = 0;
        for (String token : split){
            // The isEmpty check keeps the first word on the first line even when it alone exceeds
            // length. The +1 counts the joining space.
            if (!result.isEmpty() && result.length() - lastdelimPos + 1 + token.length() > length){
                result += deliminator + token;
                // Marks where the new line begins, just after the delimiter, so the next length
                // check counts only that line.
                lastdelimPos = result.length() - token.length();
            }else{
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }

        return  result;
    }

    /**
     * Formats with pattern "#.##" and parses the text back, e.g. 3.14159 becomes "3.14" and then
     * 3.14; trailing zeros are dropped.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }




}
