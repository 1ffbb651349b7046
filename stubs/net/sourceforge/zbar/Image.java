// Stand-in for the ZBar barcode scanner library (its native decoder does not load on the JVM);
// not the library's code. Decoding is handed to zxing. Written from this project's calls only.
package net.sourceforge.zbar;

/** One camera frame: its size, pixel format (fourcc, e.g. "Y800" greyscale) and bytes. */
public class Image {

    private final int mWidth;
    private final int mHeight;
    private final String mFormat;
    private byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    String getFormat() {
        return mFormat;
    }

    byte[] getData() {
        return mData;
    }
}
