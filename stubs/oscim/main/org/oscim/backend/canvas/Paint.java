// Stand-in for the forked VTM library (org.oscim.backend.canvas.Paint): a platform paint.
package org.oscim.backend.canvas;

public interface Paint {
    enum Align {
        CENTER, LEFT, RIGHT
    }

    enum Cap {
        BUTT, ROUND, SQUARE
    }

    enum Join {
        MITER, ROUND, BEVEL
    }

    enum Style {
        FILL, STROKE
    }

    enum FontFamily {
        DEFAULT, DEFAULT_BOLD, MONOSPACE, SANS_SERIF, SERIF
    }

    enum FontStyle {
        BOLD, BOLD_ITALIC, ITALIC, NORMAL
    }

    int getColor();

    void setColor(int color);

    void setStrokeCap(Cap cap);

    void setStrokeWidth(float width);

    void setStyle(Style style);

    void setTextAlign(Align align);

    void setTextSize(float textSize);

    void setTypeface(FontFamily fontFamily, FontStyle fontStyle);

    float measureText(String text);

    float getFontHeight();

    float getFontDescent();
}
