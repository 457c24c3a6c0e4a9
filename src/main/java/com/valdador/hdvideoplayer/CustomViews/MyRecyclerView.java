/*
 * Provides a RecyclerView whose vertical flings are cut to 90% of their starting velocity;
 * horizontal velocity passes through unchanged.
 */
package com.valdador.hdvideoplayer.CustomViews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyRecyclerView extends RecyclerView {

    /**
     * Set only by the single-argument constructor; the XML constructors leave it null.
     */
    Context context;

    public MyRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Slows vertical flings down to 90% of their velocity
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The compound assignment casts back to int, which truncates toward zero: 1005 becomes
        // 904.5 and then 904, and -1005 becomes -904.
        velocityY *= 0.9;
        return super.fling(velocityX, velocityY);
    }
}
