package su.levenetc.android.textsurface;

import android.graphics.Canvas;
import android.graphics.Paint;

import su.levenetc.android.textsurface.contants.Align;

/**
 * Stand-in for a TextSurface text: a string with its paint, alpha, colour and placement.
 */
public class Text {
    final String value;
    final Paint paint;
    final Align align;
    final Text relative;
    int alpha;
    int color;

    Text(String value, Paint paint, Align align, Text relative, int alpha, int color) {
        this.value = value;
        this.paint = paint;
        this.align = align;
        this.relative = relative;
        this.alpha = alpha;
        this.color = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setColor(int color) {
        this.color = color;
    }

    float width() {
        return paint.measureText(value);
    }

    /** Left edge and baseline of this text on a surface of the given size. */
    float[] position(int surfaceWidth, int surfaceHeight) {
        if (align == Align.SURFACE_CENTER || relative == null) {
            return new float[]{(surfaceWidth - width()) / 2, surfaceHeight / 2f};
        }
        float[] of = relative.position(surfaceWidth, surfaceHeight);
        if (align == Align.BOTTOM_OF) {
            return new float[]{of[0], of[1] + paint.getFontSpacing()};
        }
        return new float[]{of[0] + relative.width(), of[1]};
    }

    void draw(Canvas canvas, int surfaceWidth, int surfaceHeight) {
        float[] at = position(surfaceWidth, surfaceHeight);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawText(value, at[0], at[1], paint);
    }
}
