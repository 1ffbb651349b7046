// Stand-in for the built-in USB receipt printer's driver of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package com.szsicod.print.escpos;

import com.szsicod.print.io.InterfaceAPI;

/**
 * Sends ESC/POS bytes over an InterfaceAPI link (USBAPI keeps them in the app's files folder).
 */
public class PrinterAPI {

    private InterfaceAPI mIo;

    /** Opens io; 0 when connected, a negative value otherwise. */
    public int connect(InterfaceAPI io) {
        if (io == null) return -1;
        int ret = io.openDevice();
        if (ret == 0) mIo = io;
        return ret;
    }

    /** Sends len bytes of data from offset; the number of bytes sent, or a negative value. */
    public int writeIO(byte[] data, int offset, int len, int timeout) {
        if (mIo == null) return -1;
        return mIo.writeBuffer(data, offset, len, timeout);
    }

    /** Forgets the link; the caller closes it. */
    public int disconnect() {
        mIo = null;
        return 0;
    }
}
