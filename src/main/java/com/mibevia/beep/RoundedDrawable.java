/*
 * Bitmap drawable with rounded corners whose outline matches its drawn rectangle.
 */
package com.mibevia.beep;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;

public class RoundedDrawable extends RoundedDrawableBase {
    public RoundedDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void applyGravity(int gravity, int w, int h, Rect dst, Rect dst1) {
        // Passes layout direction 0, so start and end gravity resolve left to right.
        Gravity.apply(gravity, w, h, dst, dst1, 0);
    }

    @Override
    public void getOutline(Outline outline) {
        // Refreshes mDstRect first, so the outline uses the current bounds and gravity.
        updateDstRect();
        outline.setRoundRect(mDstRect, getCornerRadius());
    }
}
