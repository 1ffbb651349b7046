// Stand-in for the ZBar barcode scanner library (its native decoder does not load on the JVM);
// not the library's code. Decoding is handed to zxing. Written from this project's calls only.
package net.sourceforge.zbar;

/** One code found in a frame. */
public class Symbol {

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    /** The text the code carries. */
    public String getData() {
        return mData;
    }
}
