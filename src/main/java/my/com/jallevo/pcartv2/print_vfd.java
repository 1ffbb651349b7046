/*
 * Sends raw bytes to a USB serial device. The constructor reads company and active-user details
 * once, closes both databases, registers a receiver for the permission answer and for attach and
 * detach events, and then calls connect_usb(). connect_usb() picks the first device in the
 * manager's list whose vendor id is 1900, asks for permission, and opens the port at once if
 * permission is already held. Otherwise the receiver opens the port when the grant arrives.
 * send_data() writes only while a device and port are held, and the owner must call
 * unregister_usb_receiver() when done.
 */
package my.com.jallevo.pcartv2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class print_vfd {

    UsbManager usbManager;
    UsbDevice device;
    UsbSerialDevice serialPort;
    UsbDeviceConnection connection;

    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String setting_company_name;
    String setting_company_address;
    String active_user_full_name = "";
    String active_user_name = "";

    /**
     * The same action string is used in the filter and in the permission PendingIntent, so the
     * receiver sees the grant only while both match.
     */
    String ACTION_USB_PERMISSION = "my.com.jallevo.pcartv2_aio.USB_PERMISSION";

    /**
     * The receiver attaches this callback after opening the port, and it decodes each received
     * chunk as UTF-8.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() { //Defining a Callback which triggers whenever data is read.
        @Override
        public void onReceivedData(byte[] arg0) {
            String data = null;
            try {
                data = new String(arg0, "UTF-8");
                data.concat("/n");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Both databases are closed before the USB setup, so the company and user fields are a
     * one-time snapshot. The receiver is registered before connect_usb(), so the permission answer
     * that call triggers is not missed.
     */
    public print_vfd(Context _context) {

        this_context = _context;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_address = cursor.getString(cursor.getColumnIndex("set_company_address"));
        }
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null && cursor_active.moveToFirst()) {
            active_user_full_name = cursor_active.getString(cursor_active.getColumnIndex("aur_full_name"));
            active_user_name = cursor_active.getString(cursor_active.getColumnIndex("aur_name"));
        }
        cursor.close();
        cursor_active.close();
        posDB.close();
        tranDB.close();
        Log.d("USB_SERIAL", "USB Serial Init");

        usbManager = (UsbManager) this_context.getSystemService(Context.USB_SERVICE); //Creating the instance of USB

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this_context.registerReceiver(broadcastReceiver, filter); //Listen for the permission answer, attach and detach

        Log.d("USB_SERIAL", "USB Serial Init Complete");
        Log.d("USB_SERIAL", "connect_usb()");
        connect_usb(); //Start Connection to USB

    }

    /**
     * device ends up non-null only when a vendor-1900 device is found, because each non-matching
     * entry clears it and a match stops the loop. With an empty list, device keeps its earlier
     * value.
     */
    public void connect_usb() {
        Log.d("USB_SERIAL", "Start Connect");
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList(); //get device list from usbManager class

        if (!usbDevices.isEmpty()) {
            Log.d("USB_SERIAL", "In Connection");
            boolean keep = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();
                Log.d("USB_SERIAL", "Device ID:" + String.valueOf(deviceVID));//for debugging
                if (String.valueOf(deviceVID).equals("1900"))//Going for Specific VendorID
                {
                    Log.d("USB_SERIAL", "Inside Device");
                    // Permission is asked for asynchronously. The answer arrives as an
                    // ACTION_USB_PERMISSION broadcast, which broadcastReceiver handles.
                    PendingIntent pi = PendingIntent.getBroadcast(this_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi); //Request User Permission
                    keep = false;
                    Log.d("USB_SERIAL", "Finished Inside Device");
                } else {
                    connection = null;
                    device = null;
                }
                if (!keep)
                    break;
            }
            Log.d("USB_SERIAL", "End Loop");
        }

        if(device != null && usbManager.hasPermission(device)){
            // Opens the port straight away if permission is already held, without waiting for the permission broadcast.
            connection = usbManager.openDevice(device);
            serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection); //Creating the serial port for Communication
            if (serialPort != null) {
                if (serialPort.open()) { //Set Serial Connection Parameters.
                    Log.d("USB_SERIAL", "Serial Port Openning");
                    // The port runs at 9600 baud with 8 data bits, 1 stop bit, no parity and no
                    // flow control. The receiver path applies the same values, so both must be
                    // changed together.
                    serialPort.setBaudRate(9600);
                    serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                    serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                    Log.d("USB_SERIAL", "Serial Port Open Complete");
                } else {
                    Log.d("USB_SERIAL", "PORT NOT OPEN");
                }

            } else {
                Log.d("USB_SERIAL", "PORT IS NULL");
            }
        }
    }
    /**
     * Clearing device makes send_data() drop later writes, even though serialPort keeps its
     * reference. connect_usb() must run again to resume.
     */
    public void disconnect_usb() {
        Log.d("USB_SERIAL", "Closing USB Serial Port");
        if(device != null && serialPort != null){
            serialPort.close();
        }

        connection = null;
        device = null;
    }

    /**
     * Stops listening for the USB broadcasts. The screen that created this object calls it when it
     * is destroyed.
     */
    public void unregister_usb_receiver() {
        this_context.unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("USB_SERIAL", "Start Broadcast Receiver");
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                Log.d("USB_SERIAL", "Permission Granted");
                // The grant refers to the device field chosen by connect_usb(), and that is the
                // device opened here.
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) //User accepts our USB connection. Try to open the device as a serial port

                {
                    connection = usbManager.openDevice(device);
                    serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection); //Creating the serial port for Communication
                    if (serialPort != null) {
                        if (serialPort.open()) { //Set Serial Connection Parameters.
                            Log.d("USB_SERIAL", "Serial Port Openning");
                            serialPort.setBaudRate(9600);
                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                            serialPort.read(mCallback);
                            Log.d("USB_SERIAL", "Serial Port Open Complete");

                        } else {
                            Log.d("USB_SERIAL", "PORT NOT OPEN");
                        }
                    } else {
                        Log.d("USB_SERIAL", "PORT IS NULL");
                    }
                } else { // User does not accept our USB connection

                    Log.d("USB_SERIAL", "PERM NOT GRANTED");
                }

            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Log.d("USB_SERIAL", "USB device attached");
                connect_usb();

            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                Log.d("USB_SERIAL", "USB device detached");
                disconnect_usb();
            }
        }

    };
    /**
     * Bytes are written only while both device and serialPort are set. Otherwise they are dropped
     * without error.
     */
    public void send_data(byte[] strToSend)
    {
        Log.d("USB_SERIAL", "Writing:" + strToSend);
        if(device != null && serialPort != null){
            serialPort.write(strToSend);
        }

    }


}
