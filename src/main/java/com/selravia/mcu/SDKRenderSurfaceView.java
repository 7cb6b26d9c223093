/*
 * Draws decoded bitmaps onto the surface, scaled into rendArea. Unless a fixed rectangle is set,
 * rendArea is recomputed when the view size or the bitmap size changes. In portrait orientation
 * the area spans the view width and is centred vertically at the bitmap's aspect height, capped at
 * four fifths of the view height; in other orientations it is the whole drawing rect. Subclasses
 * supply isRending and may override doSnapshot.
 */
package com.selravia.mcu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.VideoDecodeShell;
import android.view.SurfaceView;

import java.io.File;

public abstract class SDKRenderSurfaceView extends SurfaceView implements
        VideoDecodeShell.VideoDecodeCallback {
    public static final int ERROR_REND_SUCCESS = 0;
    protected Rect rendArea = new Rect();
    private int bmpWidth;
    private int bmpHeight;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean useCommonRect = true;

    public SDKRenderSurfaceView(Context context) {
        super(context);
    }

    public SDKRenderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDKRenderSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * A null rect switches back to the computed area.
     */
    public void setRendRect(Rect rect) {
        useCommonRect = rect == null;
        if (!useCommonRect) {
            rendArea = rect;
        } else {
            rendArea = new Rect();
            fixDrawableRectangle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (useCommonRect) {
            fixDrawableRectangle();
        }
    }

    @Override
    public int onBitmapFetched(VideoDecodeShell decoder, Bitmap bmp) {
        if (getHolder() == null) {
            // Without a holder nothing is drawn and -1 is returned.
            return -1;
        }

        Canvas canvas = getHolder().lockCanvas();

        // lockCanvas can return null when the surface is not ready; the frame is then skipped, but
        // doSnapshot still runs.
        if (canvas != null) {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            if (width != bmpWidth || height != bmpHeight) {
                bmpWidth = width;
                bmpHeight = height;
                if (useCommonRect) {
                    fixDrawableRectangle();
                }
            }

            // A null source rect draws the whole bitmap, stretched into rendArea.
            canvas.drawBitmap(bmp, null, rendArea, null);
            getHolder().unlockCanvasAndPost(canvas);
        }

        doSnapshot(bmp);

        return ERROR_REND_SUCCESS;
    }

    /**
     * Hook for subclasses; the default keeps no snapshot.
     */
    protected File doSnapshot(Bitmap bmp) {
        return null;
    }

    private void fixDrawableRectangle() {
        // Until the first bitmap arrives its size is 0, so rendArea is left unchanged.
        if (bmpWidth == 0 || bmpHeight == 0) {
            return;
        }

        getDrawingRect(rendArea);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int drawableWidth = rendArea.width();
            float rat = ((float) drawableWidth) / bmpWidth;
            int drawableHeight = rendArea.height();
            // Example: a 480x800 view with a 320x240 bitmap gives rat 1.5 and fixedHeight 360,
            // under the cap of 640, so h is 220 and the area becomes 480x360 centred.
            int fixDrawableHt = (drawableHeight * 4) / 5;
            int fixedHeight = (int) (bmpHeight * rat);
            if (fixDrawableHt < fixedHeight) {
                fixedHeight = fixDrawableHt;
            }

            int h = (drawableHeight - fixedHeight) / 2;
            rendArea.inset(0, h);
        }
    }

    public void stopRend() {
        if(getHolder() != null) {
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                // Paints the surface opaque black so the last frame no longer shows.
                canvas.drawARGB(255, 0, 0, 0);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }
    
    public abstract boolean isRending();
}
