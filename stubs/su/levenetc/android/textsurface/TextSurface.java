package su.levenetc.android.textsurface;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import su.levenetc.android.textsurface.animations.SurfaceStep;

/**
 * Stand-in for the TextSurface renderer: draws its texts where their Align places them and plays
 * the steps over their durations, each step ending in its final state; a camera move shifts the
 * whole drawing. No clipping or shape effects.
 */
public class TextSurface extends View {
    private final List<Text> texts = new ArrayList<>();
    /** The camera move: the drawing's shift goes from (fromX, fromY) to (toX, toY). */
    private float fromX, fromY, toX, toY;
    private long moveStart, moveDuration;

    public TextSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play(SurfaceStep animation) {
        animation.schedule(this, 0);
    }

    public void add(Text text) {
        if (!texts.contains(text)) {
            texts.add(text);
            invalidate();
        }
    }

    /** Shifts the drawing, over the given time, until the text's centre is the surface's. */
    public void moveCameraTo(Text text, long duration) {
        float[] at = text.position(getWidth(), getHeight());
        float[] now = camera();
        fromX = now[0];
        fromY = now[1];
        toX = getWidth() / 2f - (at[0] + text.width() / 2);
        toY = getHeight() / 2f - (at[1] + (text.paint.ascent() + text.paint.descent()) / 2);
        moveStart = SystemClock.uptimeMillis();
        moveDuration = duration;
        invalidate();
    }

    /** The shift now: the move eases in and out over its duration. */
    private float[] camera() {
        float done = moveDuration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - moveStart) / (float) moveDuration);
        done = (float) (1 - Math.cos(done * Math.PI)) / 2;
        return new float[]{fromX + (toX - fromX) * done, fromY + (toY - fromY) * done};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] shift = camera();
        canvas.translate(shift[0], shift[1]);
        for (Text text : texts) {
            text.draw(canvas, getWidth(), getHeight());
        }
        if (SystemClock.uptimeMillis() < moveStart + moveDuration) {
            postInvalidateDelayed(16);
        }
    }
}
