// Stand-in for the USB serial port library used to drive the VFD pole display; not the library's
// code. Written from this project's calls only.
package com.felhr.usbserial;

import android.app.ActivityThread;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial port over a USB device. The stand-in's display is a file: every byte written while the
 * port is open is appended to vfd_serial.bin in the app's files folder (the callers give no
 * Context, so the running application's is used), so a run can read the display's bytes back.
 */
public class UsbSerialDevice implements UsbSerialInterface {

    public static final String PORT_FILE = "vfd_serial.bin";

    private final UsbDevice mDevice;
    private final UsbDeviceConnection mConnection;
    private FileOutputStream mOut;
    private UsbReadCallback mReadCallback;
    private int mBaudRate;
    private int mDataBits;
    private int mStopBits;
    private int mParity;
    private int mFlowControl;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        mDevice = device;
        mConnection = connection;
    }

    /** A port for the device over the opened connection, or null when either is missing. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) return null;
        return new UsbSerialDevice(device, connection);
    }

    public boolean open() {
        if (mOut != null) return true;
        Application app = ActivityThread.currentApplication();
        if (app == null) return false;
        try {
            mOut = new FileOutputStream(new File(app.getFilesDir(), PORT_FILE), true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void write(byte[] buffer) {
        if (mOut == null || buffer == null) return;
        try {
            mOut.write(buffer);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Registers the callback for bytes read; the stand-in's display sends nothing back. */
    public int read(UsbReadCallback callback) {
        mReadCallback = callback;
        return 0;
    }

    public void close() {
        mReadCallback = null;
        if (mOut == null) return;
        try {
            mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOut = null;
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        mDataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        mStopBits = stopBits;
    }

    public void setParity(int parity) {
        mParity = parity;
    }

    public void setFlowControl(int flowControl) {
        mFlowControl = flowControl;
    }
}
