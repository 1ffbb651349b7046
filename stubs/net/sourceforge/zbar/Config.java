// Stand-in for the ZBar barcode scanner library (its native decoder does not load on the JVM);
// not the library's code. Decoding is handed to zxing. Written from this project's calls only.
package net.sourceforge.zbar;

/** Scanner setting names. */
public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
