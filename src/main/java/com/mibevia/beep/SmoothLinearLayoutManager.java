/*
 * Linear layout manager whose smooth scrolls run at a fixed speed set by screen density.
 */
package com.mibevia.beep;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothLinearLayoutManager extends LinearLayoutManager {
    public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {

                        // Returns milliseconds per pixel. At 400 dpi that is 0.25 ms, so 1000
                        // pixels take about 250 ms. A larger numerator gives a slower scroll.
                        return 100f / (float) displayMetrics.densityDpi;
                    }
                };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
