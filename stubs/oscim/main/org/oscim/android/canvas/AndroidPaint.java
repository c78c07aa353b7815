// Stand-in for the forked VTM library (org.oscim.android.canvas.AndroidPaint, vtm-android): an
// android.graphics.Paint behind the backend's Paint.
package org.oscim.android.canvas;

import android.graphics.Typeface;

import org.oscim.backend.canvas.Paint;

class AndroidPaint implements Paint {
    final android.graphics.Paint mPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

    @Override
    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void setStrokeCap(Cap cap) {
        mPaint.setStrokeCap(android.graphics.Paint.Cap.valueOf(cap.name()));
    }

    @Override
    public void setStrokeWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    @Override
    public void setStyle(Style style) {
        mPaint.setStyle(android.graphics.Paint.Style.valueOf(style.name()));
    }

    @Override
    public void setTextAlign(Align align) {
        mPaint.setTextAlign(android.graphics.Paint.Align.valueOf(align.name()));
    }

    @Override
    public void setTextSize(float textSize) {
        mPaint.setTextSize(textSize);
    }

    @Override
    public void setTypeface(FontFamily fontFamily, FontStyle fontStyle) {
        Typeface family;
        switch (fontFamily) {
            case MONOSPACE:
                family = Typeface.MONOSPACE;
                break;
            case SERIF:
                family = Typeface.SERIF;
                break;
            case SANS_SERIF:
                family = Typeface.SANS_SERIF;
                break;
            // DEFAULT_BOLD falls through to here as well, so this stub gives it Typeface.DEFAULT
            // and it comes out bold only when fontStyle asks for bold; VTM's AndroidPaint maps
            // DEFAULT_BOLD to Typeface.DEFAULT_BOLD.
            default:
                family = Typeface.DEFAULT;
        }
        int style;
        switch (fontStyle) {
            case BOLD:
                style = Typeface.BOLD;
                break;
            case BOLD_ITALIC:
                style = Typeface.BOLD_ITALIC;
                break;
            case ITALIC:
                style = Typeface.ITALIC;
                break;
            default:
                style = Typeface.NORMAL;
        }
        mPaint.setTypeface(Typeface.create(family, style));
    }

    @Override
    public float measureText(String text) {
        return mPaint.measureText(text);
    }

    @Override
    public float getFontHeight() {
        android.graphics.Paint.FontMetrics fm = mPaint.getFontMetrics();
        return (float) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
    }

    @Override
    public float getFontDescent() {
        return (float) Math.ceil(Math.abs(mPaint.getFontMetrics().descent));
    }
}
