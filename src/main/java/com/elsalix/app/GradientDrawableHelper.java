/*
 * Gives a view an oval background with a transparent fill and a 1.5dp outline in the given color,
 * converted to pixels through the activity.
 */
package com.elsalix.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Small drawable helpers. */
class GradientDrawableHelper {
    static void ring(View v, MainActivity activity, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Color.TRANSPARENT);
        d.setStroke(activity.dp(1.5f), color);
        v.setBackground(d);
    }
}
