package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;

/**
 * Stand-in for a camera move towards a text: it takes its time and moves nothing.
 */
public class TransSurface extends SurfaceStep {

    public TransSurface(int duration, Text text, int pivot) {
        super(text, duration);
    }

    @Override
    void finish(Text text) {
    }
}
