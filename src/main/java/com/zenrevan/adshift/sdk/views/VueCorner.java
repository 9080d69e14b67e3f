/*
 * A full-screen View that shows an ad bitmap behind a page-peel corner at the top right, which the
 * user can drag open or closed. Each fold point (curX, curY) is turned by modifieSrc into a black
 * mask in mSrcB, and by modifieSrc_inv into the folded-flap overlay in mSrcB_inv. onDraw then
 * composites the ad through the mask and paints the overlay on top. Three runnables on a
 * main-looper Handler move the fold point: a short wiggle at start, an accelerating full open that
 * ends in OnClick, and a stepwise close back to rest. Touch events move the fold directly and pick
 * open or close on release. Detaching cancels the runnables, nulls the handler so they stop
 * re-posting, and recycles the bitmaps.
 */
package com.zenrevan.adshift.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import com.zenrevan.adshift.sdk.models.Format;

public class VueCorner extends View
{
    /**
     * Static, so every instance shares the display size last read by a constructor; all geometry
     * and bitmap sizes are in these pixels.
     */
    static int height;
    static int width;

    /**
     * Passed as the type argument: PUB_OVER selects SRC_OUT compositing, and any other value
     * selects SRC_IN.
     */
    public static int PUB_OVER = 1;
    public static int PUB_UNDER = 2;

    /**
     * Delay in milliseconds between animation ticks, roughly one frame at 60 fps.
     */
    static int delay = 16;
    Canvas invCanvas;
    Canvas srcCanvas;
    /**
     * minX and maxY bound the region to repaint while the fold sits inside the screen; minY and
     * maxX are computed by modifieSrc_inv and used by optimizedInvalidate once the fold has left
     * the screen.
     */
    float maxY, minY, maxX, minX;
    float lastY, lastX;
    /**
     * Set true when a touch starts and false when a tap completes or an open or close animation
     * ends.
     */
    public boolean isInUse = false;
    Paint paint = new Paint();
    private VueCornerListener listener;
    private int bkg_color;
    PorterDuffXfermode xferMode;

    /**
     * OnClick is fired on a plain tap or when the open animation finishes; OnStop is fired on the
     * back key.
     */
    public static interface VueCornerListener
    {
        public void OnClick();

        public void OnStop();
    }

    public void setVueCornerListener(VueCornerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Every runnable re-posts itself only while this is non-null, so nulling it in
     * onDetachedFromWindow ends any running animation.
     */
    private Handler handler;

    /**
     * Teaser wiggle: moves the fold point 8 px per tick left and down to past width - to, then
     * back up, and stops once it passes width - from. For example, at density 1 with width 1080,
     * curX goes 1020, 1012, 1004, 996, 988, then turns back at 988 < 990, climbs to 1028 > 1020,
     * and snaps to 1020.
     */
    private Runnable animateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (goDown)
            {
                if (curX > -width)
                    curX -= 8.F;
                if (curY < height * 2)
                    curY += 8.F;
                minX = curX;
                maxY = curY;
            }
            else
            {
                minX = curX;
                maxY = curY;
                if (curX > -width)
                    curX += 8.F;
                if (curY < height * 2)
                    curY -= 8.F;
            }
            // Past the inner limit, so reverse direction on the next tick.
            if (curX < width - to)
            {
                goDown = false;
            }
            // Back beyond the rest position: snap exactly to rest and stop posting, which ends the
            // wiggle.
            if (curX > width - from)
            {
                goDown = true;
                curX = width - from;
                curY = from;
            }
            else
            {
                if (handler != null)
                {
                    handler.postDelayed(animateRunnable, delay);
                }
            }
            modifieSrc(curX, curY);
            optimizedInvalidate(curX, curY);
        }
    };

    private int displayMode;

    long time = 0;

    AccelerateInterpolator interpolator = new AccelerateInterpolator();

    float duration = 800.F;
    float endX;
    float endY;
    float startX;
    float startY;

    /**
     * Opening animation: interpolates the fold from where the finger left it toward (-width, 2 *
     * height) over duration milliseconds, posting itself each frame with no delay, then calls
     * OnClick.
     */
    private Runnable openRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A time of zero marks the first frame, so the start point and start time are captured
            // once; resetting it at the end lets a later open start fresh.
            if (time == 0)
            {
                time = System.currentTimeMillis();
                startX = curX;
                startY = curY;
                endX = -width;
                endY = height * 2;
            }

            float delta = System.currentTimeMillis() - time;

            // Linear blend from start to end weighted by the accelerating curve: at half the
            // duration the factor is 0.25, so the fold has covered a quarter of the way.
            curX = startX - interpolator.getInterpolation(delta / duration) * (startX - endX);
            curY = startY - interpolator.getInterpolation(delta / duration) * (startY - endY);

            minX = curX;
            maxY = curY;

            modifieSrc(curX, curY);
            optimizedInvalidate(curX, curY);

            // The last frame is drawn before this check, so the listener sees the fold at or past
            // its end point.
            if (delta > duration)
            {
                if (listener != null)
                {
                    listener.OnClick();
                }
                isInUse = false;
                time = 0;
            }
            else if (handler != null)
                handler.post(openRunnable);
            else {
                isInUse = false;
            }
        }
    };

    /**
     * Closing animation: steps the fold 40 dp per tick up and to the right until it clamps at the
     * rest point (width - from, from).
     */
    private Runnable closeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            minX = curX;
            maxY = curY;
            if (curX > -width)
                curX += 40.F * scale;
            if (curY < height * 2)
                curY -= 40.F * scale;

            // Overshooting either limit snaps both coordinates to rest, which makes curY equal
            // from and ends the loop below.
            if (curX > width - from || curY < from)
            {
                curX = width - from;
                curY = from;
            }
            modifieSrc(curX, curY);
            optimizedInvalidate(curX, curY);

            if (handler != null && curY != from)
            {
                handler.postDelayed(closeRunnable, delay);
            }
            else {
                isInUse = false;
            }
        }
    };

    /**
     * Field initializers run after super(context), so getResources() is available here; values of
     * the form n * scale + 0.5 round n dp to whole pixels.
     */
    final float scale = getResources().getDisplayMetrics().density;
    private int distance = (int) (60 * scale + 0.5f);
    float deltaX = 1.5F;
    float offsetX = ((20 * scale + 0.5f));
    float zoneCarre = ((20 * scale + 0.5f));
    float zoneRonde = ((6.5f * scale + 0.5f));

    int size_logo = (int) ((20 * scale + 0.5f));
    private boolean goDown;
    private boolean onClick = false;
    /**
     * top is the height above which a touch-down may grab the corner; from is the rest offset of
     * the fold from the top-right corner; to is how far the wiggle pulls it inward.
     */
    final int top = (int) ((55 * scale + 0.5f));
    final int from = (int) ((60 * scale + 0.5f));
    final int to = (int) ((90 * scale + 0.5f));
    private Bitmap mBitmap;
    private Bitmap mSrcB;
    private Bitmap mSrcB_inv;



    Runnable currentRunnable;

    float curX;
    float curY;


    /**
     * Builds the composited ad bitmap and both mask bitmaps at full display size, draws the
     * resting fold, and schedules the wiggle.
     */
    public VueCorner(Context context, Bitmap image, int type, int bkg_color, Format.Positions valign,
            Format.Positions horizAlign)
    {
        super(context);

        // During onDraw the ad is drawn onto the mask layer: SRC_IN keeps the ad only inside the
        // black corner shape, and SRC_OUT keeps it everywhere except that shape.
        xferMode = new PorterDuffXfermode((type == PUB_OVER)?PorterDuff.Mode.SRC_OUT:PorterDuff.Mode.SRC_IN);

        lastY = top;
        lastX = width;
        minX = width;
        maxY = top;
        goDown = true;


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display size must be read before prepareBitmap and makeSrc, which size their bitmaps
        // from these statics.
        width = display.getWidth();
        height = display.getHeight();

        mBitmap = prepareBitmap(image, bkg_color, valign, horizAlign);
        mSrcB = makeSrc(width, height);
        mSrcB_inv = makeSrc_inv(width, height);
        curX = width - from;
        curY = from;

        // Both masks start at the rest position so the first onDraw shows the closed corner.
        modifieSrc_inv(width - from, from);
        modifieSrc(width - from, from);
        handler = new Handler(Looper.getMainLooper());
        paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(255, 220, 220, 220);
        paint.setStrokeWidth(1.F);
        displayMode = type;

        currentRunnable = animateRunnable;

        if (handler != null)
        {
            // Posted twice, so the wiggle plays almost immediately and again after ten seconds.
            handler.postDelayed(currentRunnable, delay);
            handler.postDelayed(currentRunnable, 10000L);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        // The callbacks are removed and the handler nulled before the bitmaps are recycled, so no
        // runnable redraws into a recycled bitmap afterwards.
        if (handler != null)
        {
            handler.removeCallbacks(currentRunnable);
            handler.removeCallbacks(closeRunnable);
            handler.removeCallbacks(openRunnable);
            handler = null;
        }

        this.setFocusable(false);
        this.setFocusableInTouchMode(false);

        mBitmap.recycle();

        mSrcB.recycle();

        mSrcB_inv.recycle();
        super.onDetachedFromWindow();
    }

    /**
     * The back key always reports OnStop and is consumed; other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consume = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (this.listener != null)
            {
                this.listener.OnStop();
            }
            consume = true;
        }
        return consume;
    }

    Paint dpaint = new Paint();

    @Override
    protected void onDraw(Canvas c)
    {
        // After detach the bitmaps are recycled, so drawing stops here.
        if(mBitmap.isRecycled())
            return;

        dpaint.setFilterBitmap(false);
        int saveFlags = Canvas.ALL_SAVE_FLAG;
        // An offscreen layer keeps the mask compositing from mixing with whatever lies under this
        // view; restoring it merges the result before the overlay is drawn.
        int sc = c.saveLayer(0, 0, width, height, null, saveFlags);
        c.translate(0, 0);

        c.drawBitmap(mSrcB, 0, 0, dpaint);
        dpaint.setXfermode(xferMode);
        // Centred; a bitmap built by prepareBitmap is screen-sized, so its offset is zero.
        c.drawBitmap(mBitmap, (width - mBitmap.getWidth())/2, (height - mBitmap.getHeight())/2, dpaint);
        dpaint.setXfermode(null);


        c.restoreToCount(sc);
        // The folded flap is drawn last and without a transfer mode, so it sits over the masked
        // ad.
        c.drawBitmap(mSrcB_inv, 0, 0, dpaint);
    }

    Path path = new Path();
    Paint shapePaint = new Paint();

    // touch event handling
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean retVal = true;
        // Any touch cancels a pending or running wiggle.
        handler.removeCallbacks(animateRunnable);
        float x = event.getX();
        float y = event.getY();

        // The fold point is clamped so it never moves further into the corner than the rest
        // position.
        if (x > width - from) x = width - from;
        if (y < from) y = from;
        if (x < minX) minX = x;
        // maxY grows with 1.5 times the touch y, which widens the repaint area below the fold.
        if (deltaX * y > maxY) maxY = deltaX * y;

        switch (event.getAction())
        {
            case (MotionEvent.ACTION_DOWN):
                onClick = true;
                isInUse = true;

                // A touch-down below top, or while the fold is at the bottom edge, does not grab
                // the corner; the view keeps the touch only if it lands at or above the current
                // fold.
                if ((event.getY() > top) || (curY == height))
                {
                    retVal = y <= curY;
                    break;
                }

                modifieSrc(x, y);
                optimizedInvalidate(x, y);
                retVal = true;
                break;
            case (MotionEvent.ACTION_MOVE):
                this.setFocusable(true);
                this.setFocusableInTouchMode(true);
                this.requestFocus();

                // Points more than width from the top-left origin are pulled back onto that circle
                // along the same ray. For example, with width 1000 a touch at (800, 800) has
                // distance 1131, slope 1, and becomes (707, 707).
                if (Math.sqrt(x * x + y * y) > width)
                {
                    float a = y / x;
                    x = (float) (width / Math.sqrt(a * a + 1));
                    y = x * a;
                }

                if (deltaX * y > maxY) maxY = deltaX * y;
                if (x < minX) minX = x;

                modifieSrc(x, y);
                optimizedInvalidate(x, y);

                // A move means the gesture is a drag, so the later ACTION_UP will not count as a
                // tap; after updating the fold, control falls into default.
                onClick = false;
                // falls through to the default handling
            default:
                retVal = super.onTouchEvent(event);
                break;
            case (MotionEvent.ACTION_UP):
                // No move happened between down and up, so the touch is a tap and the listener
                // gets OnClick at once.
                if (onClick)
                {
                    if (listener != null)
                    {
                        listener.OnClick();
                    }
                    retVal = false;
                    onClick = false;
                    isInUse = false;
                }
                else
                {
                    if (Math.sqrt(x * x + y * y) > width)
                    {
                        float a = y / x;
                        x = (float) (width / Math.sqrt(a * a + 1));
                        y = x * a;
                    }

                    if (deltaX * y > maxY) maxY = deltaX * y;
                    if (x < minX) minX = x;

                    this.invalidate();
                    retVal = false;
                    curX = x;
                    curY = y;
                    // Released left of the screen middle, the page opens fully; otherwise it
                    // springs back closed.
                    if (curX < width / 2)
                    {
                        currentRunnable = openRunnable;
                    }
                    else
                    {
                        currentRunnable = closeRunnable;
                    }

                    if (handler != null)
                    {
                        handler.post(currentRunnable);
                    }

                }
                break;
        }
        return retVal;
    }

    /**
     * Repaints only the area touched by the fold. While the fold point is inside the screen, that
     * is the strip from minX - offsetX to the right edge and from the top to maxY + offsetX.
     * Otherwise it is the bottom-left area bounded by the crossing points that modifieSrc_inv
     * saved in minY and maxX on the previous call.
     */
    public void optimizedInvalidate(float x, float y)
    {
        if (curX > 0)
        {
            this.invalidate(
                    (int) ((int) minX - offsetX),
                    0,
                    width,
                    (int) ((int) maxY + offsetX));
            lastY = 5;
            lastX = width - 5;
        }
        else
        {
            this.invalidate(
                    0,
                    (int) (lastY - 6 * scale),
                    (int) (lastX + 6 * scale),
                    (int) height);
            lastY = minY;
            lastX = maxX;
        }
    }

    /**
     * Create an empty bitmap, used as the mask for the ad image
     */
    static Bitmap makeSrc(int w, int h)
    {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        return bm;
    }

    void modifieSrc(float x, float y)
    {
        // On the first call mSrcB is replaced by a fresh bitmap of the same size with its own
        // Canvas; later calls only clear it to transparent.
        if (srcCanvas == null)
        {
            mSrcB = Bitmap.createBitmap(mSrcB.getWidth(), mSrcB.getHeight(), Bitmap.Config.ARGB_8888);
            srcCanvas = new Canvas(mSrcB);
        }
        else
        {
            srcCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        }

        shapePaint.reset();
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0xFF000000);

        // Traces the cut-off corner: from (x - offsetX, 0) along a rounded end, down to the right
        // edge at y + offsetX with another rounded end, up to (width, 0), and back.
        path.reset();
        path.moveTo(x - offsetX, 0);
        drawsemicercle(x - offsetX, 0, x - offsetX + zoneRonde, zoneRonde / 3, distance, path);
        path.lineTo(width - (zoneRonde / 3), y + offsetX - zoneRonde);
        drawsemicercle(width - (zoneRonde / 3), y + offsetX - zoneRonde, width, y + offsetX, distance, path);
        path.lineTo(width, 0);
        path.lineTo(x - offsetX, 0);
        path.close();
        srcCanvas.drawPath(path, shapePaint);

        // The overlay is rebuilt on every mask change, so both stay at the same fold point.
        modifieSrc_inv(x, y);
    }

    /**
     * Create an empty bitmap, used for the folded corner overlay
     */
    Bitmap makeSrc_inv(int w, int h)
    {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        return bm;
    }

    /**
     * Redraw the folded corner overlay for the given fold point
     */
    void modifieSrc_inv(float x, float y)
    {
        int x1, y0, y1;
        if (invCanvas == null)
        {
            mSrcB_inv = Bitmap.createBitmap(mSrcB_inv.getWidth(), mSrcB_inv.getHeight(), Bitmap.Config.ARGB_8888);
            invCanvas = new Canvas(mSrcB_inv);
        }
        else
        {
            invCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        }

        shapePaint.reset();
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0xFF338899);

        path.reset();

        // True only when x <= 0 and y >= height, meaning the fold line crosses the left and bottom
        // edges; the flap is then drawn down to (0, height).
        if (!(x > 0 || y < height))
        {
            // minY is where the fold line meets x = 0, and maxX is where it meets y = height;
            // these are the crossing points optimizedInvalidate reads.
            minY = getP(x - offsetX, 0, width, y + offsetX);
            maxX = getY0(x - offsetX, 0, width, y + offsetX);
            y0 = (int) minY;
            x1 = (int) maxX;
            y1 = height;
            path.moveTo(x - offsetX, 0);
            drawsemicercle(x - offsetX, 0, x - offsetX + zoneRonde, zoneRonde / 3, distance, path);
            path.lineTo(width - (zoneRonde / 3), y + offsetX - zoneRonde);
            drawsemicercle(width - (zoneRonde / 3), y + offsetX - zoneRonde, width, y + offsetX, distance, path);
            path.lineTo(0, height);
            path.lineTo(x - offsetX, 0);
            path.close();

            paint.reset();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1.F);
            paint.setARGB(255, 243, 243, 243);
            paint.setAntiAlias(true);
            invCanvas.drawPath(path, paint);

            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.F);
            paint.setARGB(0, 133, 133, 133);
            paint.setShadowLayer(5, -3, +3, 0xFFAFAFAF);
            paint.setAntiAlias(true);
            paint.setDither(true);
            invCanvas.drawLine(x - offsetX, y0, x1, y1, paint);
        }
        else
        {
            path.moveTo(x - offsetX, 0);
            drawsemicercle(x - offsetX, 0, x - offsetX + zoneRonde, zoneRonde / 3, distance, path);
            path.lineTo(width - (zoneRonde / 3), y + offsetX - zoneRonde);
            minY = getP(x - offsetX + zoneRonde, zoneRonde / 3, width - (zoneRonde / 3), y + offsetX - zoneRonde);
            maxX = getY0(x - offsetX + zoneRonde, zoneRonde / 3, width - (zoneRonde / 3), y + offsetX - zoneRonde);
            drawsemicercle(width - (zoneRonde / 3), y + offsetX - zoneRonde, width, y + offsetX, distance, path);
            // The rounded outer corner of the flap; sweeping -90 degrees from 0 runs
            // counter-clockwise toward the top of this rectangle, then the path goes to the fold
            // point (x, y) and up by zoneCarre.
            RectF arcRect = new RectF(width - 2 * (width - x) + 2 * zoneCarre,
                    y, width, 2 * offsetX + y);
            path.arcTo(arcRect, 0, -90);
            path.lineTo(x, y);
            path.lineTo(x, y - zoneCarre);
            if (x > 0)
            {
                RectF arcRect2 = new RectF(x - 2 * offsetX, 0, x, (y - zoneCarre) * 2);
                path.arcTo(arcRect2, 0, -90);
            }
            path.lineTo(x - offsetX, 0);
            path.close();

            paint.reset();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            float blurRadius = 6;
            // The shadow offset shrinks as the fold point moves away from the origin.
            float px = 1 / curX;
            float py = 1 / curY;
            paint.setShadowLayer(blurRadius, px, py, 0xFF444444);
            paint.setStrokeWidth(1.F);
            paint.setARGB(255, 243, 243, 243);
            paint.setAntiAlias(true);
            invCanvas.drawPath(path, paint);

            paint.reset();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.F);
            paint.setARGB(0, 133, 133, 133);
            paint.setShadowLayer(5, -3, +3, 0xFFAFAFAF);
            paint.setAntiAlias(true);
            paint.setDither(true);
            invCanvas.drawLine(x - offsetX + zoneRonde, zoneRonde / 3, width - (zoneRonde / 3), y + offsetX - zoneRonde, paint);

            paint.reset();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0.F);
            paint.setARGB(255, 133, 133, 133);
            paint.setAntiAlias(true);
            // A small arrow glyph about 8 dp tall, drawn just up and to the right of the fold
            // point.
            invCanvas.drawPath(drawsemiArrow(x + 6, y - 6), paint);
        }
    }

    /**
     * Returns a new closed polygon of seven points in units of 1 dp, rounded to whole pixels, with
     * its bottom-left corner at (x, y).
     */
    private Path drawsemiArrow(float x, float y)
    {
        Path path = new Path();
        int size = (int) (1 * scale + 0.5f);
        path.moveTo(x, y);
        path.lineTo(x + 5 * size, y);
        path.lineTo(x + 3 * size, y - 2 * size);
        path.lineTo(x + 7 * size, y - 7 * size);
        path.lineTo(x + 6 * size, y - 8 * size);
        path.lineTo(x + 2 * size, y - 3 * size);
        path.lineTo(x, y - 5 * size);
        path.moveTo(x, y);
        path.close();
        return path;
    }

    /**
     * Returns the y-intercept of the line through (x, y) and (r, s). For example, (0, 10) and (10,
     * 30) give slope 2 and intercept 10.
     */
    private float getP(float x, float y, float r, float s)
    {

        float a = (s - y) / (r - x);
        float b = s - (a * r);
        return b;
    }

    /**
     * Returns width when s lies above the bottom edge; otherwise it returns the x where the line
     * through both points reaches y = height. For example, with height 100, (0, 0) and (50, 200)
     * give slope 4 and 25.
     */
    private float getY0(float x, float y, float r, float s)
    {
        int height = VueCorner.height;
        if (s < height)
        {
            return width;
        }
        else
        {
            float a = (s - y) / (r - x);
            float b = s - (a * r);
            return (height - b) / a;
        }
    }

    // Approximates a circular arc between (x, y) and (r, s) with one line segment per pixel row
    private void drawsemicercle(float x, float y, float r, float s, float distance, Path path)
    {
        // The centre is placed on the perpendicular bisector of the chord, so the circle passes
        // through both end points; cx is set from r, s and distance, and cy follows from the
        // bisector.
        float a = (s - y) / (r - x);
        float milux = (float) ((r + x) / 2);
        float miluy = (float) ((s + y) / 2);
        float a2 = -1 / a;
        float b2 = miluy - (a2 * milux);
        float cx = (float) (r - distance - s);
        float cy = a2 * cx + b2;
        float radius = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));

        // Adds one lineTo per 1-pixel step in y from y toward s, taking the right-hand
        // intersection of the circle at each row. A chord with y equal to s adds no points.
        if (y > s)
        {
            for (float i = y; i > s; i -= 1)
            {
                path.lineTo((float) (cx + Math.sqrt(radius * radius - (i - cy) * (i - cy))), i);
            }
        }
        else
        {
            for (float i = y; i < s; i += 1)
            {
                path.lineTo((float) (cx + Math.sqrt(radius * radius - (i - cy) * (i - cy))), i);
            }
        }
    }

    /**
     * If the colour is not -1, or either alignment is given, returns a new screen-sized bitmap
     * filled with the colour and with the image placed on it. Otherwise it returns the image
     * itself.
     */
    private Bitmap prepareBitmap(Bitmap image, int color, Format.Positions valign, Format.Positions horizAlign)
    {
        int posX, posY;
        if(color != -1 || valign != null || horizAlign != null)
        {
            Bitmap output = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( output );
            canvas.drawColor( color);

            // The horizontal alignment is read only when a vertical one is given; otherwise the
            // image is centred. For example, with width 1080 and a 600-wide image, RIGHT gives
            // posX 480 and centring gives 240.
            if(valign != null)
            {
                if(horizAlign == Format.Positions.LEFT)
                {
                    posX = 0;
                }
                else if(horizAlign == Format.Positions.RIGHT)
                {
                    posX = width - image.getWidth();
                }
                else
                {
                    posX = (width-image.getWidth())/2;
                }
            }
            else
            {
                posX = (width-image.getWidth())/2;
            }

            if(valign != null)
            {
                if(valign == Format.Positions.TOP)
                {
                    posY = 0;
                }
                else if(valign == Format.Positions.BOTTOM)
                {
                    posY = height - image.getHeight();
                }
                else
                {
                    posY = (height-image.getHeight())/2;
                }
            }
            else
            {
                posY = (height-image.getHeight())/2;
            }

            canvas.drawBitmap(image, posX, posY, null);
            return output;
        }
        return image;
    }
}
