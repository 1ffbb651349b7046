/*
 * Reads the printer settings from the first row of t_setting in the local pcart_db database, then
 * searches the bonded Bluetooth devices for one whose name equals the configured printer name.
 * print() reuses a socket that is still connected, or closes and reopens it through openBT, and
 * then sendData writes the drawer-kick bytes. mmDevice, mmSocket and mmOutputStream are shared
 * state: findBT must run before openBT, which the constructor ensures, and openBT must succeed
 * before sendData has a stream to write to. Connection and write failures are caught and logged,
 * so callers of print() never see an exception.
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
import java.util.Set;
import java.util.UUID;

public class print_open_drawer {

    /**
     * Used both to open the database and to start the request to enable Bluetooth from findBT.
     */
    Context this_context;
    private int yr, mon, dy, hr, min, sec;
    SQLiteDatabase tranDB, posDB;

    String this_time_stamp;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    String setting_company_name, setting_company_address, setting_open_drawer, setting_gst, setting_document_title;
    /**
     * These defaults remain in place when t_setting has no row.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";

    public print_open_drawer(Context context) {
        this_context = context;

        //open db
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        // Every row is selected, but only the first row is read.
        String sql = "select * from t_setting ";

        Cursor c = posDB.rawQuery(sql, null);

        if (c != null) {
            if (c.moveToFirst()) {
                setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address = c.getString(c.getColumnIndex("set_company_address"));
                setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
                setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
                setting_open_drawer = c.getString(c.getColumnIndex("set_open_drawer"));
                setting_gst = c.getString(c.getColumnIndex("set_gst"));
                setting_document_title = c.getString(c.getColumnIndex("set_document_title"));

                // An empty title falls back to "Receipt".
                if (setting_document_title.equals("")) {
                    setting_document_title = "Receipt";
                }


            }
            c.close();
        }
        // The database is closed as soon as the settings are read, so no connection outlives the
        // constructor.
        posDB.close();

        // The device is chosen once, at construction; a printer paired later is not seen until a
        // new instance is made.
        findBT();

    }

    public void print() {
        try {

            // A socket that is still connected is reused, which avoids a reconnect for every
            // drawer kick.
            if (mmSocket != null && mmSocket.isConnected()) {

                Log.d("BT", "Connected");

                sendData();

            } else {

                Log.d("BT", "Disconnected, re-connect");

                // On the first call mmSocket is null, so closeBT throws a NullPointerException on
                // its first socket access and catches it itself, and openBT still runs; on later
                // calls closeBT releases the stale socket before the new one is made.
                closeBT();
                openBT();

                sendData();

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
            // The default adapter is null on hardware without Bluetooth; the isEnabled call below
            // then throws a NullPointerException, the catch logs it, and mmDevice keeps its
            // earlier value.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
            }

            if (!mBluetoothAdapter.isEnabled()) {
                // FLAG_ACTIVITY_NEW_TASK is required because this_context need not be an Activity;
                // the search continues at once without waiting for the user to answer.
                Intent enableBluetooth = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("BT", "Bluetooth Not Enabled");
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {

                    // the configured printer name selects the paired device
                    Log.d("BT", "Finding Device..." + device.getName());
                    // The match is exact and case-sensitive, and the break keeps the first match;
                    // when no name matches, mmDevice is left unchanged.
                    if (setting_printer_name.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                }
            }
            Log.d("BT", "Device Found");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // tries to open a connection to the bluetooth printer device
    void openBT() throws IOException {
        try {
            Log.d("BT", "Trying Connection");

            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // Cleared first, so that if the reflective call below fails, mmSocket stays null
            // rather than pointing at an older socket.
            mmSocket = null;

            // create bt printer socket on RFCOMM channel 1
            Method mMethod = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            mmSocket = (BluetoothSocket)mMethod.invoke(mmDevice, Integer.valueOf(1));

            // connect() blocks until the link is up or throws; on failure the catches log it,
            // mmSocket remains unconnected, and mmOutputStream keeps its previous value.
            mmSocket.connect();

            Log.d("BT", "Connection Established");
            Log.d("BT", "Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Log.d("BT", "Fail open Device Socket", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("BT", "Fail open Device Socket", ex);
        }
    }

    // listens for newline-terminated data from the bluetooth printer
    void beginListenForData() {
        try {
            // A Handler created with no arguments binds to the calling thread's Looper, so this
            // method must be called from a thread that has one.
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            // The state is reset before the worker starts, so a restarted listener does not reuse
            // a partial line.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted()
                            && !stopWorker) {

                        try {

                            // The loop polls available() and reads only that many bytes, so read()
                            // does not block waiting for more input.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // Bytes accumulate in readBuffer until a byte equal to 10
                                    // arrives; for example, 'O','K',10 yields "OK", and
                                    // readBufferPosition returns to 0 for the next line.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(
                                                encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });

                                    } else {
                                        // readBuffer holds at most 1024 bytes between delimiters.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            // Any read error ends the loop through stopWorker rather than through
                            // interruption.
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

    // sends the cash drawer kick command
    void sendData() throws IOException {
        try {

            Log.d("BT", "Device Printing Started");

            // isConnected() reports the state last seen by the socket; if it is false, nothing is
            // written and no reconnect is tried here.
            if (mmSocket.isConnected()) {
                // ESC p 0 25 250: pulse drawer pin 2
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x1B);
                mmOutputStream.write(0x70);
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x19);
                mmOutputStream.write(0xfa);
                mmOutputStream.write(0x00);
                mmOutputStream.flush();

                Log.d("BT", "Device Printing Finished");
            } else {

                Log.d("BT", "Device isConnected = False");

            }

        } catch (NullPointerException ex) {
            // On any failure the socket is closed, so the next print() sees it disconnected and
            // reconnects.
            ex.printStackTrace();
            closeBT();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeBT();
        }
    }

    // closes the connection to bluetooth printer.
    void closeBT() throws IOException {
        try {
            Log.d("BT", "Device Closing Bluetooth Socket");
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());

            // Setting stopWorker ends the beginListenForData loop on its next check.
            stopWorker = true;
            // The stream may be null if openBT failed before assigning it.
            if (mmOutputStream != null) {
                mmOutputStream.close();
            }
            // mmSocket is closed but not cleared, so print()'s isConnected check returns false
            // next time and takes the reconnect path.
            mmSocket.close();

            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());

            Log.d("BT", "Device Closed Bluetooth Socket");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The "-" flag left-justifies within width n; for example, padRight("ab", 5) returns "ab   ".
     * Longer strings are not cut, and n must be positive for the format to parse.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Without the flag the text is right-justified; for example, padLeft("ab", 5) returns "   ab".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
