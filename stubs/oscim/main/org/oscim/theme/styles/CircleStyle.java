// Stand-in for the forked VTM library (org.oscim.theme.styles.CircleStyle): a circle of a radius
// and colours.
package org.oscim.theme.styles;

public class CircleStyle extends RenderStyle<CircleStyle> {
    public final float radius;
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;

    public CircleStyle(float radius, int fillColor, int strokeColor, float strokeWidth) {
        this.radius = radius;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }
}
