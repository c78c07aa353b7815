// Stand-in for the forked VTM library (org.oscim.theme.styles.ExtrusionStyle): building extrusion
// colours and height, with the fork's wall outline settings.
package org.oscim.theme.styles;

public class ExtrusionStyle extends RenderStyle<ExtrusionStyle> {
    public final int colorSide;
    public final int colorTop;
    public final int colorLine;
    public final int defaultHeight;
    /** Fork: draw walls along the outline instead of a solid block. */
    public final boolean outline;
    /** Fork: also draw walls along the holes. */
    public final boolean outlineHoles;
    /** Fork: wall thickness. */
    public final float outlineTickness;

    public ExtrusionStyle(int level, int colorSide, int colorTop, int colorLine, int defaultHeight,
                          boolean outline, boolean outlineHoles, float outlineTickness) {
        this.level = level;
        this.colorSide = colorSide;
        this.colorTop = colorTop;
        this.colorLine = colorLine;
        this.defaultHeight = defaultHeight;
        this.outline = outline;
        this.outlineHoles = outlineHoles;
        this.outlineTickness = outlineTickness;
    }
}
