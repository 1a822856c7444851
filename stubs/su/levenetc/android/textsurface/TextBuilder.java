package su.levenetc.android.textsurface;

import android.graphics.Paint;

import su.levenetc.android.textsurface.contants.Align;

/**
 * Stand-in for TextSurface's text builder.
 */
public class TextBuilder {
    private final String value;
    private Paint paint = new Paint();
    private float size;
    private int alpha = 255;
    private int color;
    private Align align = Align.SURFACE_CENTER;
    private Text relative;

    private TextBuilder(String value) {
        this.value = value;
    }

    public static TextBuilder create(String value) {
        return new TextBuilder(value);
    }

    public TextBuilder setPaint(Paint paint) {
        this.paint = new Paint(paint);
        return this;
    }

    public TextBuilder setSize(float size) {
        this.size = size;
        return this;
    }

    public TextBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public TextBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public TextBuilder setPosition(Align align) {
        return setPosition(align, null);
    }

    public TextBuilder setPosition(Align align, Text relative) {
        this.align = align;
        this.relative = relative;
        return this;
    }

    public Text build() {
        paint.setTextSize(size);
        return new Text(value, paint, align, relative, alpha, color);
    }
}
