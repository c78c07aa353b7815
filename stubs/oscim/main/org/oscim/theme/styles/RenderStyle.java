// Stand-in for the forked VTM library (org.oscim.theme.styles.RenderStyle): a style of a render
// theme, and the callback a tile loader gets for each style matching an element.
package org.oscim.theme.styles;

public abstract class RenderStyle<T extends RenderStyle<T>> {

    public interface Callback {
        void renderWay(LineStyle line, int level);

        void renderArea(AreaStyle area, int level);

        void renderSymbol(SymbolStyle symbol);

        void renderCircle(CircleStyle circle, int level);

        void renderText(TextStyle text);

        void renderExtrusion(ExtrusionStyle extrusion, int level);
    }

    public String cat;
    public int level;

    @SuppressWarnings("unchecked")
    public T current() {
        return (T) this;
    }

    public void dispose() {
    }
}
