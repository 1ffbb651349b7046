// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter.connectivity;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bixolon.labelprinter.utility.Command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * What the link services share: the link state (0 none, 1 connecting, 2 connected) and the
 * printer at the other end. The stand-in's printer is a file: every byte written while connected
 * is appended to label_printer.bin in the app's files folder, so a run can read back what it was
 * told to print. Like a printer it answers the model query (^PI0) with its model name, which is
 * the name the device goes by on its link; a device without a name answers nothing.
 *
 * Messages to the handler: 1 state change (arg1 = state), 2 bytes read (obj), 3 bytes written
 * (obj), 4 device name (data "device_name"), 5 toast (data "toast").
 */
abstract class PrinterLink {

    static final String PRINTER_FILE = "label_printer.bin";

    private static final byte[] MODEL_QUERY = ("^PI0" + Command.TERMINATER).getBytes();

    private final Context mContext;
    private final Handler mHandler;
    private int mState = 0;
    private String mDeviceName;
    private FileOutputStream mOut;

    PrinterLink(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /** Brings the link up to the printer known on its link as deviceName (null: no name). */
    synchronized void connectTo(String deviceName) {
        close();
        setState(1);
        Context context = mContext != null ? mContext : ActivityThread.currentApplication();
        try {
            mOut = new FileOutputStream(new File(context.getFilesDir(), PRINTER_FILE), true);
        } catch (IOException | NullPointerException e) {
            connectionFailed();
            return;
        }
        mDeviceName = deviceName;
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", deviceName);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(2);
    }

    synchronized void connectionFailed() {
        close();
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect device");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(0);
    }

    public synchronized void stop() {
        close();
        if (mState != 0) setState(0);
    }

    public synchronized void write(byte[] out) {
        if (mState != 2 || mOut == null) return;
        try {
            mOut.write(out);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mHandler.obtainMessage(3, -1, -1, out).sendToTarget();
        if (mDeviceName != null && Arrays.equals(out, MODEL_QUERY)) {
            mHandler.obtainMessage(2, (mDeviceName + Command.TERMINATER).getBytes()).sendToTarget();
        }
    }

    private void close() {
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOut = null;
        }
        mDeviceName = null;
    }
}
