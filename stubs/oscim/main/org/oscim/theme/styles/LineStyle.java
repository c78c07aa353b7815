// Stand-in for the forked VTM library (org.oscim.theme.styles.LineStyle): a line's colour, width,
// caps and stipple, built with LineStyle.builder() (the fork adds join(Cap) and roundStipple).
package org.oscim.theme.styles;

import org.oscim.backend.canvas.Paint.Cap;

/**
 * Unlike VTM's LineStyle, whose builder can set a texture, this builder has no texture setting, so
 * every style built here gets a null texture.
 */
public class LineStyle extends RenderStyle<LineStyle> {
    public final int color;
    public final float width;
    public final Cap cap;
    public final Cap join;
    public final boolean outline;
    public final boolean fixed;
    public final float repeatGap;
    public final int stipple;
    public final int stippleColor;
    public final float stippleWidth;
    public final boolean roundStipple;
    /** Texture of a textured line; none here. */
    public final Object texture;

    private LineStyle(LineBuilder b) {
        this.level = b.level;
        this.color = b.color;
        this.width = b.strokeWidth;
        this.cap = b.cap;
        this.join = b.join;
        this.outline = b.outline;
        this.fixed = b.fixed;
        this.repeatGap = b.repeatGap;
        this.stipple = b.stipple;
        this.stippleColor = b.stippleColor;
        this.stippleWidth = b.stippleWidth;
        this.roundStipple = b.roundStipple;
        this.texture = null;
    }

    public static LineBuilder builder() {
        return new LineBuilder();
    }

    public static class LineBuilder {
        int level;
        int color = 0xff000000;
        float strokeWidth = 1;
        Cap cap = Cap.ROUND;
        Cap join = Cap.ROUND;
        boolean outline;
        boolean fixed;
        float repeatGap;
        int stipple;
        int stippleColor;
        float stippleWidth = 1;
        boolean roundStipple;

        public LineBuilder level(int level) {
            this.level = level;
            return this;
        }

        public LineBuilder color(int color) {
            this.color = color;
            return this;
        }

        public LineBuilder strokeWidth(float width) {
            this.strokeWidth = width;
            return this;
        }

        public LineBuilder cap(Cap cap) {
            this.cap = cap;
            return this;
        }

        public LineBuilder join(Cap join) {
            this.join = join;
            return this;
        }

        public LineBuilder isOutline(boolean outline) {
            this.outline = outline;
            return this;
        }

        public LineBuilder fixed(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        public LineBuilder repeatGap(float repeatGap) {
            this.repeatGap = repeatGap;
            return this;
        }

        public LineBuilder stipple(int stipple) {
            this.stipple = stipple;
            return this;
        }

        public LineBuilder stippleColor(int color) {
            this.stippleColor = color;
            return this;
        }

        public LineBuilder stippleWidth(float width) {
            this.stippleWidth = width;
            return this;
        }

        public LineBuilder roundStipple(boolean round) {
            this.roundStipple = round;
            return this;
        }

        public LineStyle build() {
            return new LineStyle(this);
        }
    }
}
