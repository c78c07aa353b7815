// Stand-in for the forked VTM library (org.oscim.theme.styles.SymbolStyle): a symbol bitmap.
package org.oscim.theme.styles;

import org.oscim.backend.canvas.Bitmap;

public class SymbolStyle extends RenderStyle<SymbolStyle> {
    public final Bitmap bitmap;

    public SymbolStyle(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
