// Stand-in for the USB link of the built-in USB receipt printer's driver of an all-in-one POS
// device; not the vendor's code. Written from this project's calls only.
package com.szsicod.print.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The stand-in's printer is a file: every byte sent is appended to usb_printer.bin in the app's
 * files folder, so a run can read a print job back by its bytes.
 */
public class USBAPI implements InterfaceAPI {

    public static final String PRINTER_FILE = "usb_printer.bin";

    private final Context mContext;
    private FileOutputStream mOut;

    public USBAPI(Context context) {
        mContext = context;
    }

    @Override
    public int openDevice() {
        if (mOut != null) return 0;
        try {
            mOut = new FileOutputStream(new File(mContext.getFilesDir(), PRINTER_FILE), true);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeBuffer(byte[] buffer, int offset, int len, int timeout) {
        if (mOut == null) return -1;
        try {
            mOut.write(buffer, offset, len);
            mOut.flush();
            return len;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int closeDevice() {
        if (mOut == null) return 0;
        try {
            mOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOut = null;
        return 0;
    }
}
