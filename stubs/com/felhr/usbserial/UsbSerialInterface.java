// Stand-in for the USB serial port library used to drive the VFD pole display; not the library's
// code. Written from this project's calls only.
package com.felhr.usbserial;

/** Settings and callbacks of a USB serial port. */
public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    /** Told of every block of bytes read from the port. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
