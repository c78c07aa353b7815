// Stand-in for the forked VTM library (org.oscim.theme.styles.TextStyle): a label's font, colours
// and outline, with the paints measuring it, built with TextStyle.builder().
package org.oscim.theme.styles;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.backend.canvas.Paint.FontFamily;
import org.oscim.backend.canvas.Paint.FontStyle;

/**
 * Unlike VTM's TextStyle, which can carry a symbol bitmap drawn with its label, this one holds
 * only the text paints. The stroke paint is null whenever the stroke width is zero or below, which
 * includes the builder's default width of 0.
 */
public class TextStyle extends RenderStyle<TextStyle> {
    public final String style;
    public final float fontSize;
    public final Paint paint;
    public final Paint stroke;
    public final boolean caption;
    public final float dy;
    public final int priority;
    public final float fontHeight;
    public final float fontDescent;

    private TextStyle(TextBuilder b) {
        this.style = b.style;
        this.fontSize = b.fontSize;
        this.caption = b.caption;
        this.dy = b.dy;
        this.priority = b.priority;
        paint = CanvasAdapter.newPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(b.fontFamily, b.fontStyle);
        paint.setColor(b.fillColor);
        paint.setTextSize(b.fontSize);
        if (b.strokeWidth > 0) {
            stroke = CanvasAdapter.newPaint();
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setTextAlign(Paint.Align.CENTER);
            stroke.setTypeface(b.fontFamily, b.fontStyle);
            stroke.setColor(b.strokeColor);
            stroke.setStrokeWidth(b.strokeWidth);
            stroke.setTextSize(b.fontSize);
        } else {
            stroke = null;
        }
        fontHeight = paint.getFontHeight();
        fontDescent = paint.getFontDescent();
    }

    public static TextBuilder builder() {
        return new TextBuilder();
    }

    public static class TextBuilder {
        String style;
        float fontSize = 12;
        FontFamily fontFamily = FontFamily.DEFAULT;
        FontStyle fontStyle = FontStyle.NORMAL;
        int fillColor = 0xff000000;
        int strokeColor = 0xff000000;
        float strokeWidth;
        boolean caption;
        float dy;
        int priority = Integer.MAX_VALUE;

        public TextBuilder style(String style) {
            this.style = style;
            return this;
        }

        public TextBuilder fontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public TextBuilder fontFamily(FontFamily family) {
            this.fontFamily = family;
            return this;
        }

        public TextBuilder fontStyle(FontStyle style) {
            this.fontStyle = style;
            return this;
        }

        public TextBuilder color(int color) {
            this.fillColor = color;
            return this;
        }

        public TextBuilder strokeColor(int color) {
            this.strokeColor = color;
            return this;
        }

        public TextBuilder strokeWidth(float width) {
            this.strokeWidth = width;
            return this;
        }

        public TextBuilder isCaption(boolean caption) {
            this.caption = caption;
            return this;
        }

        public TextBuilder offsetY(float dy) {
            this.dy = dy;
            return this;
        }

        public TextBuilder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public TextStyle build() {
            return new TextStyle(this);
        }
    }
}
