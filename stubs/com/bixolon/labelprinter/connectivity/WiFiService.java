// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter.connectivity;

import android.os.Handler;

/**
 * The network link to a label printer (see PrinterLink for the stand-in's printer). A printer
 * reached by address has no name on its link, so the stand-in's printer answers no model query.
 */
public class WiFiService extends PrinterLink {

    public WiFiService(Handler handler) {
        super(null, handler);
    }

    /** Makes the service ready for a new connection, ending any earlier one. */
    public void start() {
        stop();
    }

    public void connect(String address, int port, int timeout) {
        if (address == null || address.isEmpty() || port <= 0 || port > 65535) {
            connectionFailed();
            return;
        }
        connectTo(null);
    }
}
