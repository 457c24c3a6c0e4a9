/*
 * Tells whether the device runs Android Lollipop (API 21) or later.
 */
package com.valdador.hdvideoplayer.Utils;

import android.os.Build;

public class APIVersionUtility {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
