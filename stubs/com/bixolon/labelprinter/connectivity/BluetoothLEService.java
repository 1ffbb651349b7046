// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/** The Bluetooth LE link to a label printer (see PrinterLink for the stand-in's printer). */
public class BluetoothLEService extends PrinterLink {

    public BluetoothLEService(Context context, Handler handler) {
        super(context, handler);
    }

    public void connect(String address) throws InterruptedException, ExecutionException, IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth is not available");
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.ROOT)))
            throw new IOException("Bad Bluetooth address: " + address);
        BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase(Locale.ROOT));
        connectTo(device.getName());
    }

    public void disconnect() {
        stop();
    }
}
