package su.levenetc.android.textsurface.animations;

import su.levenetc.android.textsurface.Text;
import su.levenetc.android.textsurface.TextSurface;

/**
 * Stand-in for one TextSurface animation step: its text joins the surface and takes the step's
 * start state when the step starts, and takes its final state when the step's duration has run.
 */
public abstract class SurfaceStep {
    final Text text;
    final long duration;

    SurfaceStep(Text text, long duration) {
        this.text = text;
        this.duration = duration;
    }

    long duration() {
        return duration;
    }

    /** Puts the text in the state this step starts it in. */
    void start(TextSurface surface, Text text) {
    }

    /** Puts the text in the state this step leaves it in. */
    abstract void finish(Text text);

    public void schedule(final TextSurface surface, long delay) {
        if (text == null) {
            return;
        }
        surface.postDelayed(new Runnable() {
            @Override
            public void run() {
                surface.add(text);
                start(surface, text);
            }
        }, delay);
        surface.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(text);
                surface.invalidate();
            }
        }, delay + duration);
    }
}
