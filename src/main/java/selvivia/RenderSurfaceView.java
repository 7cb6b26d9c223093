/*
 * Draws decoded video frames onto a SurfaceView, scaled into a render rectangle, and keeps the
 * newest frame so it can be saved as a JPEG. The decoder calls onBitmapFetched for each frame;
 * that method draws the frame and then either keeps it as mLastBmp or recycles it. Snapshots call
 * lockLastFrame and then unlockLastFrame on the same monitor, and the unlock recycles the kept
 * frame. Surface callbacks set mIsDestroyed, which makes later frames be refused. stopRend and
 * surfaceChanged show a centered background whenever no frame size is known.
 */
package selvivia;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.ACommonMethod;
import android.util.AttributeSet;
import android.util.VideoDecodeShell;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Assert;

import util.CommonMethod;

public abstract class RenderSurfaceView extends SurfaceView implements VideoDecodeShell.VideoDecodeCallback, SurfaceHolder.Callback {

    /**
     * Matches the 0 that onBitmapFetched returns after it accepts a frame.
     */
    public static final int ERROR_REND_SUCCESS = 0;

    public interface SnapshotCallback {
        public void onSnapshot(File file);
    }
    public abstract boolean isRending();

    protected Rect rendArea = new Rect();
    /**
     * Read only by fixDrawableRectangle, so a new value takes effect on the next view size change
     * or frame size change.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    protected Bitmap mLastBmp;
    private boolean mFrameLocked = false;
    protected Drawable mVideoBackground;

    private volatile boolean mIsDestroyed = false;

    public RenderSurfaceView(Context context) {
        super(context);
    }

    public RenderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor registers the surface callbacks, so surfaceCreated, surfaceChanged
        // and surfaceDestroyed reach only views built through it.
        getHolder().addCallback(this);
    }

    public RenderSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected String pictruePath;
    /**
     * 图像保存名前缀
     */
    protected String pictrueName;
    protected String cfgPath;

    /**
     * Returns null when there is no frame or no SD card, when the directory or file cannot be
     * created, or when encoding fails. Every path unlocks, and so recycles, the locked frame,
     * which leaves no last frame until the decoder delivers another.
     */
    public File snapshot() {
        Bitmap bmp = lockLastFrame();
        if (bmp != null && ACommonMethod.isSDCardExist()) {
            SimpleDateFormat formater = new SimpleDateFormat("yy-MM-dd HH.mm.ss");
            String time = formater.format(new Date());
            int nRet = CommonMethod.createDirectorys(pictruePath);
            if(nRet==0){
                // Builds a name of the form prefix, then "-", then a yy-MM-dd HH.mm.ss stamp, then
                // ".jpg". Two snapshots in the same second get the same name.
                String pic = pictrueName + "-" + time + ".jpg";
                File picture = new File(pictruePath, pic);
                if (CommonMethod.createFile(picture)) {
                    File file = doSnapshot(bmp, picture);
                    unlockLastFrame(bmp);
                    return file;
                }
            }

        }
        unlockLastFrame(bmp);
        return null;
    }


    /**
     * Sets the lock flag so later decoded frames do not replace or recycle the returned bitmap;
     * every caller must pass the result to unlockLastFrame, which recycles it, drops it as the last
     * frame and clears the flag.
     */
    public synchronized Bitmap lockLastFrame(){
        mFrameLocked = true;
        return mLastBmp;
    }

    public synchronized void unlockLastFrame(Bitmap frame){
        // Recycling here means a snapshot uses up the kept frame.
        if(frame!=null)
            frame.recycle();
        if(frame == mLastBmp)
            mLastBmp = null;
        mFrameLocked = false;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPictruePath(String pictruePath) {
        this.pictruePath = pictruePath;
    }

    public void setPictureConfigPath(String snapShotCfgPath) {
        this.cfgPath = snapShotCfgPath;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fixDrawableRectangle();
    }

    /**
     * A width of zero means no frame has been drawn since the start or since stopRend;
     * fixDrawableRectangle and surfaceChanged both test for it.
     */
    protected int mBmpWidth, mBmpHeight;
    @Override
    public int onBitmapFetched(VideoDecodeShell decoder, Bitmap bmp) {
        // Returns -1 without taking bmp when the surface is gone.
        if(mIsDestroyed || getHolder() == null)
            return -1;
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            // A change in width or height recomputes the render area.
            if (width !=mBmpWidth || height != mBmpHeight) {
                mBmpWidth = width;
                mBmpHeight = height;
                fixDrawableRectangle();
            }
            // The null source rectangle scales the whole bitmap into rendArea.
            canvas.drawBitmap(bmp, null, rendArea, null);
            getHolder().unlockCanvasAndPost(canvas);
        }
        // Runs after drawing, so bmp is never recycled before it is shown. While a snapshot holds
        // the lock, new frames are discarded instead of replacing the frame being saved.
        synchronized (this){
            if(!mFrameLocked){
                if(mLastBmp!=null)
                    mLastBmp.recycle();
                mLastBmp = bmp;
            }else
                bmp.recycle();
        }
        return 0;
    }

    protected File doSnapshot(Bitmap bmp, File file) {
        // Fails with a junit assertion error unless snapshot created the file first.
        Assert.assertTrue("make sure the file exist.", file != null && file.exists() && file.isFile());
        try {
            FileOutputStream fos = new FileOutputStream(file) ;
            // Saves as JPEG at quality 100. A false result or an IO error makes this method return
            // null.
            boolean bSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            if (bSuccess) {
                return file;
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void fixDrawableRectangle() {
        // Leaves rendArea unchanged until a frame size is known, which also avoids dividing by
        // zero.
        if (mBmpWidth == 0 || mBmpHeight == 0) return;
        getDrawingRect(rendArea);
        // In any other orientation rendArea stays the full drawing rect, so the frame is stretched
        // to fill it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int drawableWidth = rendArea.width();
            float rat = (float)drawableWidth / (float)mBmpWidth;
            int drawableHeight = rendArea.height();
            int fixDrawableHt = drawableHeight * 4 / 5;
            // For example, a 1080x1920 view and a 1280x720 frame give rat 0.84375 and fixedHeight
            // 607, which is under the cap of 1536. The inset of 656 at top and bottom then leaves
            // a band 608 tall.
            int fixedHeight = (int)(mBmpHeight * rat);

            if (fixDrawableHt < fixedHeight) {
                // limit the height to 4/5 of the view
                fixedHeight = fixDrawableHt;
            }
            rendArea.inset(0, (drawableHeight - fixedHeight)/ 2);
        }
    }

    /**
     * Clears the surface to black and draws the background.
     */
    public void stopRend() {
        // Resetting the width makes the next frame recompute rendArea and lets surfaceChanged draw
        // the background again.
        mBmpWidth = 0;
        if(getHolder()!=null) {
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                canvas.drawARGB(255, 0, 0, 0);
                if (mVideoBackground != null)
                    mVideoBackground.draw(canvas);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
        mLastBmp = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mBmpWidth == 0) {
            Rect rect = new Rect();
            getDrawingRect(rect);
            if (mVideoBackground != null) {
                int iw = mVideoBackground.getIntrinsicWidth(), ih = mVideoBackground.getIntrinsicHeight();
                // Centers the drawable at its intrinsic size. A 1080-wide view with a 200-wide
                // drawable is inset by 440 on each side.
                rect.inset((rect.width() - iw) / 2, (rect.height() - ih) / 2);
                mVideoBackground.setBounds(rect);

                Canvas canvas = holder.lockCanvas();
                canvas.drawARGB(255, 0, 0, 0);
                mVideoBackground.draw(canvas);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsDestroyed = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsDestroyed = true;
    }
}
