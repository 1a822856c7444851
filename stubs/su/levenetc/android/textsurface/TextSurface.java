package su.levenetc.android.textsurface;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import su.levenetc.android.textsurface.animations.SurfaceStep;

/**
 * Stand-in for the TextSurface renderer: draws its texts where their Align places them and plays
 * the steps over their durations, each step ending in its final state. No clipping, shape or
 * camera effects.
 */
public class TextSurface extends View {
    private final List<Text> texts = new ArrayList<>();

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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Text text : texts) {
            text.draw(canvas, getWidth(), getHeight());
        }
    }
}
