// Stand-in for the forked VTM library (org.oscim.renderer.bucket.SymbolBucket): the symbols of a
// frame.
package org.oscim.renderer.bucket;

import java.util.ArrayList;
import java.util.List;

public class SymbolBucket extends TextureBucket {
    private final List<SymbolItem> symbols = new ArrayList<>();

    public SymbolBucket() {
        super(RenderBucket.SYMBOL);
    }

    public void pushSymbol(SymbolItem item) {
        symbols.add(item);
        numVertices += 4;
    }

    public List<SymbolItem> getSymbols() {
        return symbols;
    }

    @Override
    public void clear() {
        super.clear();
        symbols.clear();
    }
}
