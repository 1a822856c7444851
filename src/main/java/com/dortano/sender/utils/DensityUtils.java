package com.dortano.sender.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * Converts density-independent pixels to whole pixels for the screen's density.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
