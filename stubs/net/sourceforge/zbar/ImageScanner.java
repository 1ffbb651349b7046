// Stand-in for the ZBar barcode scanner library (its native decoder does not load on the JVM);
// not the library's code. Decoding is handed to zxing. Written from this project's calls only.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans a greyscale frame for a code; only the Y800 format is read. The frame (or the Y plane at
 * the start of an NV21 camera frame) is decoded by zxing's MultiFormatReader.
 */
public class ImageScanner {

    private final MultiFormatReader mReader = new MultiFormatReader();
    private List<Symbol> mResults = Collections.emptyList();

    /**
     * Takes a scanner setting. zxing reads every row and column of the frame, so the scan
     * densities (X_DENSITY, Y_DENSITY) need no change to it.
     */
    public int setConfig(int symbology, int config, int value) {
        return 0;
    }

    /** Scans the frame; answers the number of codes found (0 or 1), kept for getResults. */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if ("Y800".equals(image.getFormat()) && data != null && width > 0 && height > 0 && data.length >= width * height) {
            LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            try {
                Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                found.add(new Symbol(result.getText()));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                mReader.reset();
            }
        }
        mResults = found;
        return found.size();
    }

    public SymbolSet getResults() {
        return new SymbolSet(mResults);
    }
}
