/*
 * Reads the screen's width or height from the display metrics, in raw pixels for the unit "pixel"
 * and in dp for any other unit.
 */
package com.valdador.hdvideoplayer.Utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size in the current orientation, in "pixel" or else in dp.
 */
public class ScreenUtility {

    public static int getDeviceWidth(Context context, String unit) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Dp is pixels over density, truncated: 1080 px at density 2.75 gives 392.
        return unit.equals("pixel") ? metrics.widthPixels : (int) (metrics.widthPixels / metrics.density);
    }

    public static int getDeviceHeight(Context context, String unit) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return unit.equals("pixel") ? metrics.heightPixels : (int) (metrics.heightPixels / metrics.density);
    }
}
