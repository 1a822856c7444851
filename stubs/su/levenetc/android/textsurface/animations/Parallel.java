package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;
import su.levenetc.android.textsurface.TextSurface;

/**
 * Stand-in: runs its steps together; it lasts as long as the longest.
 */
public class Parallel extends SurfaceStep {
    private final SurfaceStep[] steps;

    public Parallel(SurfaceStep... steps) {
        super(null, 0);
        this.steps = steps;
    }

    @Override
    long duration() {
        long longest = 0;
        for (SurfaceStep step : steps) {
            longest = Math.max(longest, step.duration());
        }
        return longest;
    }

    @Override
    void finish(Text text) {
    }

    @Override
    public void schedule(TextSurface surface, long delay) {
        for (SurfaceStep step : steps) {
            step.schedule(surface, delay);
        }
    }
}
