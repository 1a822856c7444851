package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;
import su.levenetc.android.textsurface.TextSurface;

/**
 * Stand-in: runs its steps one after another.
 */
public class Sequential extends SurfaceStep {
    private final SurfaceStep[] steps;

    public Sequential(SurfaceStep... steps) {
        super(null, 0);
        this.steps = steps;
    }

    @Override
    long duration() {
        long total = 0;
        for (SurfaceStep step : steps) {
            total += step.duration();
        }
        return total;
    }

    @Override
    void finish(Text text) {
    }

    @Override
    public void schedule(TextSurface surface, long delay) {
        for (SurfaceStep step : steps) {
            step.schedule(surface, delay);
            delay += step.duration();
        }
    }
}
