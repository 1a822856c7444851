/*
 * Custom LinearLayout that draws its own bubble and handle and handles drags itself. Each touch
 * maps its vertical position to a row index, scrolls the linked RecyclerView there, moves the
 * handle and bubble to match, and shows that row's text when the adapter implements
 * BubbleTextGetter. setRecyclerView must be called before drags have any effect.
 */
package com.dortano.sender.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortano.sender.R;

/**
 * A handle beside a list: dragging it scrolls the list to the matching row and shows that row's
 * bubble text (from an adapter that is a BubbleTextGetter) beside the handle.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Returning an empty string hides the bubble for that row.
     */
    public interface BubbleTextGetter {
        String getBubbleText(int position);
    }

    private final TextView bubble;
    private final View handle;
    private RecyclerView recyclerView;

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Horizontal, so the bubble sits to the left of the handle.
        setOrientation(HORIZONTAL);
        // 40 dp is the base unit: the bubble is 80 dp square, and the handle is 10 dp wide and 40
        // dp tall.
        int px = DensityUtils.dpToPx(context, 40);
        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(24);
        bubble.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams(px * 2, px * 2));
        handle = new View(context);
        handle.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        addView(handle, new LayoutParams(px / 4, px));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting or cancelling the touch ends the drag, hides the bubble and consumes the event.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        // Touches left of the handle pass through to the views beneath, unless the bubble is
        // already showing from a drag in progress.
        if (event.getX() < handle.getLeft() && bubble.getVisibility() != VISIBLE) {
            return false;
        }
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        // With no list or no rows, the event is not consumed.
        if (adapter == null || adapter.getItemCount() == 0) {
            return false;
        }
        // The finger's height is clamped to the range 0 to 1. For a view 1000 px tall with 101
        // rows, y=250 gives 0.25 and row round(0.25*100)=25.
        float proportion = Math.max(0, Math.min(1, event.getY() / getHeight()));
        int position = Math.round(proportion * (adapter.getItemCount() - 1));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // The handle's top moves between 0 and the view height minus the handle height. With a
        // 1000 px view and a 120 px handle, 0.25 gives 220.
        float y = proportion * (getHeight() - handle.getHeight());
        handle.setY(y);
        // Clamped so the bubble never extends below the bottom of the view.
        bubble.setY(Math.min(y, getHeight() - bubble.getHeight()));
        // Adapters without bubble text leave the bubble's text and visibility unchanged.
        if (adapter instanceof BubbleTextGetter) {
            String text = ((BubbleTextGetter) adapter).getBubbleText(position);
            bubble.setText(text);
            // A row without a letter shows no bubble.
            bubble.setVisibility(text.isEmpty() ? INVISIBLE : VISIBLE);
        }
        return true;
    }
}
