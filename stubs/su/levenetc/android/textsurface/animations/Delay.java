package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;

/**
 * Stand-in: a pause.
 */
public class Delay extends SurfaceStep {

    private Delay(long duration) {
        super(null, duration);
    }

    public static Delay duration(int duration) {
        return new Delay(duration);
    }

    @Override
    void finish(Text text) {
    }
}
