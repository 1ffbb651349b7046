// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter.connectivity;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/** The USB link to a label printer (see PrinterLink for the stand-in's printer). */
public class UsbService extends PrinterLink {

    public UsbService(Handler handler) {
        super(null, handler);
    }

    /**
     * Connects to usbDevice, or with null to the first attached device that has a USB
     * printer-class interface (class 7, subclass 1, protocol 2). usbInterface names the interface
     * to use; null takes the device's printer-class interface.
     */
    public void connect(UsbManager usbManager, UsbDevice usbDevice, UsbInterface usbInterface) {
        UsbDevice device = usbDevice;
        if (device == null && usbManager != null) {
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (printerInterface(d) != null) {
                    device = d;
                    break;
                }
            }
        }
        if (device == null || (usbInterface == null && printerInterface(device) == null)) {
            connectionFailed();
            return;
        }
        connectTo(device.getProductName());
    }

    private static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == 7 && intf.getInterfaceSubclass() == 1 && intf.getInterfaceProtocol() == 2)
                return intf;
        }
        return null;
    }
}
