// Stand-in for the I/O interface of the built-in USB receipt printer's driver of an all-in-one POS
// device; not the vendor's code. Written from this project's calls only.
package com.szsicod.print.io;

/**
 * A link to the printer that PrinterAPI connects over. The project itself only calls closeDevice.
 */
public interface InterfaceAPI {

    /** Opens the link; 0 on success, a negative value on failure. */
    int openDevice();

    /** Sends len bytes of buffer from offset; answers the number of bytes sent or a negative value. */
    int writeBuffer(byte[] buffer, int offset, int len, int timeout);

    /** Closes the link; 0 on success. */
    int closeDevice();
}
