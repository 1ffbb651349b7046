// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter.connectivity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/** The classic Bluetooth link to a label printer (see PrinterLink for the stand-in's printer). */
public class BluetoothService extends PrinterLink {

    public BluetoothService(Context context, Handler handler) {
        super(context, handler);
    }

    /** secure chooses a secure or an insecure channel; the stand-in's printer takes either. */
    public void connect(BluetoothDevice device, boolean secure) {
        if (device == null) {
            connectionFailed();
            return;
        }
        connectTo(device.getName());
    }
}
