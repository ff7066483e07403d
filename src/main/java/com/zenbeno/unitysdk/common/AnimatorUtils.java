/*
 * Builds a PropertyValuesHolder that animates a view's alpha between two given values.
 */
package com.zenbeno.unitysdk.common;

import android.animation.PropertyValuesHolder;
import android.view.View;

public class AnimatorUtils {
    public static PropertyValuesHolder alpha(float from, float to) {
        return PropertyValuesHolder.ofFloat(View.ALPHA, from, to);
    }
}
