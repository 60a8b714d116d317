/*
 * Interpolates each edge of a Rect linearly for animators.
 */
package com.mibevia.beep;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator<Rect> {

    public Rect reusedRect;

    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
       // The product is truncated toward zero. With fraction 0.5, left 0 to 11 gives 5, and 10 to
       // 0 at 0.25 gives 8.
       int left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
       int top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
       int right = startValue.right + (int) ((endValue.right - startValue.right) * fraction);
       int bottom = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);

       // When reusedRect is set, the same object is returned and overwritten on every call.
       if (reusedRect == null) {
           return new Rect(left, top, right, bottom);
       } else {
           reusedRect.set(left, top, right, bottom);
           return reusedRect;
       }
   }
}
