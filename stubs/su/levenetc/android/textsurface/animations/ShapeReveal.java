package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;

/**
 * Stand-in: ends with the text shown or hidden, as its SideCut says; no clipping.
 */
public class ShapeReveal extends SurfaceStep {
    private final SideCut sideCut;

    private ShapeReveal(Text text, long duration, SideCut sideCut) {
        super(text, duration);
        this.sideCut = sideCut;
    }

    public static ShapeReveal create(Text text, int duration, SideCut sideCut, boolean toShow) {
        return new ShapeReveal(text, duration, sideCut);
    }

    @Override
    void finish(Text text) {
        text.setAlpha(sideCut.shows ? 255 : 0);
    }
}
