package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Flipboard's BottomSheetLayout: a FrameLayout around the content that shows one
 * view as a sheet at its bottom, over the content, until it is dismissed or the content above it
 * is touched. No drag or animation.
 */
public class BottomSheetLayout extends FrameLayout {

    private View sheetView;
    private Runnable onDismissed;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the view as the sheet; onDismissed runs once when the sheet is taken down. */
    public void showWithSheetView(View view, Runnable onDismissed) {
        dismissSheet();
        sheetView = view;
        this.onDismissed = onDismissed;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            sheetView = null;
            Runnable dismissed = onDismissed;
            onDismissed = null;
            if (dismissed != null) {
                dismissed.run();
            }
        }
    }

    /** A touch on the content above the sheet closes the sheet and goes no further. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (sheetView != null && event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getY() < sheetView.getTop()) {
            dismissSheet();
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
