// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.labelprinter.service.ServiceManager;

/**
 * The label printer as the app uses it, over the project's own ServiceManager. Each drawing or
 * print call goes to the printer as one command line in the stand-in's own plain form, the call
 * as made, e.g. drawText("ABC",347,150,49,1,1,0,0,false,true,67) then print(1,1), each followed
 * by Command.TERMINATER; the stand-in's printer keeps them (see connectivity.PrinterLink).
 */
public class BixolonLabelPrinter {

    /** Set by the printer handler while the reply to its model query is awaited. */
    public static boolean MESSAGE_CHECKED_MODEL_NAME = false;

    private final ServiceManager mServiceManager;

    public BixolonLabelPrinter(Context context, Handler handler, Looper looper) {
        mServiceManager = new ServiceManager(context, handler, looper);
    }

    /** type 0: classic Bluetooth; any other value: Bluetooth LE. */
    public void connect(String address, int type) {
        mServiceManager.connect(address, type);
    }

    public void disconnect() {
        mServiceManager.disconnect();
    }

    public boolean isConnected() {
        return mServiceManager.isConnected();
    }

    public void drawText(String data, int x, int y, int font, int widthScale, int heightScale,
                         int rightSpace, int rotation, boolean reverse, boolean bold, int alignment) {
        send("drawText(\"" + data + "\"," + x + "," + y + "," + font + "," + widthScale + "," + heightScale
                + "," + rightSpace + "," + rotation + "," + reverse + "," + bold + "," + alignment + ")");
    }

    public void draw1dBarcode(String data, int x, int y, int barcodeType, int narrowBarWidth, int wideBarWidth,
                              int height, int rotation, int hri, int quietZone) {
        send("draw1dBarcode(\"" + data + "\"," + x + "," + y + "," + barcodeType + "," + narrowBarWidth + ","
                + wideBarWidth + "," + height + "," + rotation + "," + hri + "," + quietZone + ")");
    }

    public void drawQrCode(String data, int x, int y, int model, int eccLevel, int size, int rotation) {
        send("drawQrCode(\"" + data + "\"," + x + "," + y + "," + model + "," + eccLevel + "," + size + ","
                + rotation + ")");
    }

    public void print(int set, int copy) {
        send("print(" + set + "," + copy + ")");
    }

    private void send(String command) {
        mServiceManager.executeCommand(command, false);
    }
}
