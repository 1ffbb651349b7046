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

    private FileOutputStream mOut;

    /** A port for the device over the opened connection, or null when either is missing. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) return null;
        return new UsbSerialDevice();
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

    /** The stand-in's display sends nothing back, so the callback is never called. */
    public int read(UsbReadCallback callback) {
        return 0;
    }

    public void close() {
        if (mOut == null) return;
        try {
            mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOut = null;
    }

    // The stand-in's display takes any line settings.
    public void setBaudRate(int baudRate) {
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }
}
