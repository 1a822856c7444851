package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;
import su.levenetc.android.textsurface.TextSurface;

/**
 * Stand-in: shows the text when it starts; no movement.
 */
public class Slide extends SurfaceStep {

    private Slide(Text text, long duration) {
        super(text, duration);
    }

    /**
     * Side ignored; TextSurface slides the text in from it.
     */
    public static Slide showFrom(int side, Text text, int duration) {
        return new Slide(text, duration);
    }

    @Override
    void start(TextSurface surface, Text text) {
        text.setAlpha(255);
    }

    @Override
    void finish(Text text) {
    }
}
