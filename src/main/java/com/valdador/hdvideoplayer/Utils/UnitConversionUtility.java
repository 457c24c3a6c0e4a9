/*
 * Turns a dp length into screen pixels by multiplying by the display density, e.g. 16 dp at 2.0
 * gives 32.
 */
package com.valdador.hdvideoplayer.Utils;

import android.content.Context;

public class UnitConversionUtility {

    /**
     * Density-independent pixels to the screen's pixels.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
