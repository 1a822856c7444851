package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;
import su.levenetc.android.textsurface.TextSurface;

/**
 * Stand-in for a camera move towards a text: over its duration it moves the drawing until the
 * text is centred on the surface. The pivot is not used.
 */
public class TransSurface extends SurfaceStep {

    public TransSurface(int duration, Text text, int pivot) {
        super(text, duration);
    }

    @Override
    void start(TextSurface surface, Text text) {
        surface.moveCameraTo(text, duration);
    }

    @Override
    void finish(Text text) {
    }
}
