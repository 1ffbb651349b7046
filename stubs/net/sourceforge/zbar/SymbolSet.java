// Stand-in for the ZBar barcode scanner library (its native decoder does not load on the JVM);
// not the library's code. Decoding is handed to zxing. Written from this project's calls only.
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The codes found by the last scan. */
public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> mSymbols;

    SymbolSet(List<Symbol> symbols) {
        mSymbols = new ArrayList<>(symbols);
    }

    @Override
    public Iterator<Symbol> iterator() {
        return mSymbols.iterator();
    }
}
