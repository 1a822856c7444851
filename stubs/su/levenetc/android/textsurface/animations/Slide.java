package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;

/**
 * Stand-in: ends with the text shown; no movement.
 */
public class Slide extends SurfaceStep {

    private Slide(Text text, long duration) {
        super(text, duration);
    }

    public static Slide showFrom(int side, Text text, int duration) {
        return new Slide(text, duration);
    }

    @Override
    void finish(Text text) {
        text.setAlpha(255);
    }
}
