package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;

/**
 * Stand-in: ends with the text in the new colour.
 */
public class ChangeColor extends SurfaceStep {
    private final int color;

    private ChangeColor(Text text, long duration, int color) {
        super(text, duration);
        this.color = color;
    }

    /**
     * Jumps at the end; TextSurface blends it gradually.
     */
    public static ChangeColor to(Text text, int duration, int color) {
        return new ChangeColor(text, duration, color);
    }

    @Override
    void finish(Text text) {
        text.setColor(color);
    }
}
