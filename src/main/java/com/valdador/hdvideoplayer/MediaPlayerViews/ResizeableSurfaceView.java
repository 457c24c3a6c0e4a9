package com.valdador.hdvideoplayer.MediaPlayerViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * A video surface that sizes itself for a screen size and a zoom.
 */
public class ResizeableSurfaceView extends SurfaceView {

    /**
     * The screen sizes, in the order the controller steps through them. "Fit Screen" keeps the
     * video's shape inside the area, "Stretch" fills the area, "Crop" keeps the shape and covers
     * the area, "100%" shows the video's own pixels.
     */
    public static final String[] SCREEN_SIZES = {"Fit Screen", "Stretch", "Crop", "100%"};
    public static final String ZOOM_IN = "zoom_in";
    public static final String ZOOM_OUT = "zoom_out";
    private static final int ZOOM_STEP = 10;

    private int mZoomPercentage = 100;

    public ResizeableSurfaceView(Context context) {
        super(context);
    }

    public ResizeableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeableSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sizes the surface for a video of videoWidth x videoHeight in an area of width x height, at
     * 100% zoom.
     */
    public void adjustSize(int width, int height, int videoWidth, int videoHeight, String screenSize) {
        mZoomPercentage = 100;
        int[] size = fitSize(width, height, videoWidth, videoHeight, screenSize);
        setSize(size[0], size[1]);
    }

    /**
     * Zooms one step in or out (ZOOM_IN, ZOOM_OUT) from the size adjustSize gives; the zoom never
     * falls below one step.
     */
    public void zoomVideo(int width, int height, int videoWidth, int videoHeight, String screenSize, String zoom) {
        if (zoom.equals(ZOOM_IN)) {
            mZoomPercentage += ZOOM_STEP;
        } else if (mZoomPercentage > ZOOM_STEP) {
            mZoomPercentage -= ZOOM_STEP;
        }
        int[] size = fitSize(width, height, videoWidth, videoHeight, screenSize);
        setSize(size[0] * mZoomPercentage / 100, size[1] * mZoomPercentage / 100);
    }

    public int getZoomPercentage() {
        return mZoomPercentage;
    }

    private int[] fitSize(int width, int height, int videoWidth, int videoHeight, String screenSize) {
        // Without the video's size yet, the surface fills the area.
        if (videoWidth <= 0 || videoHeight <= 0 || screenSize.equals("Stretch")) {
            return new int[]{width, height};
        }
        if (screenSize.equals("100%")) {
            return new int[]{videoWidth, videoHeight};
        }
        float widthScale = (float) width / videoWidth;
        float heightScale = (float) height / videoHeight;
        float scale = screenSize.equals("Crop") ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
        return new int[]{Math.round(videoWidth * scale), Math.round(videoHeight * scale)};
    }

    private void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }
}
