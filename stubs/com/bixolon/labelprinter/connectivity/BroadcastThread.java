// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter.connectivity;

import android.os.Handler;

/**
 * Looks for label printers on the network for timeout milliseconds, then reports what it found as
 * message 12 (obj: the set found, or null for none) unless stopped first (mStop). The stand-in's
 * network has no label printers, so it reports none.
 */
public class BroadcastThread extends Thread {

    private final Handler mHandler;
    private final int mTimeout;
    volatile boolean mStop = false;

    public BroadcastThread(Handler handler, int timeout) {
        mHandler = handler;
        mTimeout = timeout;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + Math.max(0, mTimeout);
        while (!mStop && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                return;
            }
        }
        if (!mStop) mHandler.obtainMessage(12, null).sendToTarget();
    }
}
