// Stand-in for the built-in USB receipt printer's driver of an all-in-one POS device (second
// device type); not the vendor's code. Written from this project's calls only.
package com.dorvinix;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The stand-in's printer is a file: every byte written is appended to usb_printer.bin in the app's
 * files folder (the callers give no Context, so the running application's is used), so a run can
 * read a print job back by its bytes.
 */
public class UsbPrinter {

    public static final String PRINTER_FILE = "usb_printer.bin";

    /** ESC p 0 25 250: the drawer kick pulse the printer sends to its drawer port. */
    private static final byte[] DRAWER_KICK = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    private FileOutputStream mOut;

    public boolean Open() {
        if (mOut != null) return true;
        Application app = ActivityThread.currentApplication();
        if (app == null) return false;
        try {
            mOut = new FileOutputStream(new File(app.getFilesDir(), PRINTER_FILE), true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean WriteBuf(byte[] data, int len) {
        if (mOut == null) return false;
        try {
            mOut.write(data, 0, len);
            mOut.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean UnLockOfCashBox() {
        return WriteBuf(DRAWER_KICK, DRAWER_KICK.length);
    }

    public void Close() {
        if (mOut == null) return;
        try {
            mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOut = null;
    }
}
