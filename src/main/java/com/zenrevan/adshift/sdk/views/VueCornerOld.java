/*
 * Draws a page-curl corner over a full-screen bitmap and lets the user tap it or drag it. For each
 * corner position (posX, posY), two screen-sized bitmaps are rebuilt: a black mask of the
 * folded-off region, and a flap with shading, a crease shadow and an arrow. onDraw draws the image
 * through the mask and lays the flap on top. A short teaser plays at construction and again after
 * ten seconds. Touch moves the corner, and on release openRunnable or closeRunnable step it each
 * frame until the page is turned (OnClick) or back at rest. Every move calls modifieSrc before
 * optimizedInvalidate, because the latter reads the fold-line intercepts that modifieSrc_inv
 * stores.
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

public class VueCornerOld extends View {

    /**
     * Screen size in pixels, set by each constructor and shared by all instances because the
     * fields are static.
     */
    static int width;
    static int height;
    /**
     * Chooses how onDraw uses the mask: PUB_OVER shows the image outside the folded corner
     * (SRC_OUT); any other value shows it only inside (SRC_IN).
     */
    public static int PUB_OVER = 1;
    public static int PUB_UNDER = 2;

    /**
     * Frame interval in milliseconds for every animation runnable, about 60 frames per second.
     */
    static int delay = 16;

    Paint paint;
    Runnable runnable;
    private Bitmap mSrcB, mBitmap, mSrcB_inv;
    private int Mode;

    final float scale = this.getResources().getDisplayMetrics().density;
    private VueCornerListener vfl;

    /**
     * Set on ACTION_DOWN and cleared by the first ACTION_MOVE, so ACTION_UP can tell a tap from a
     * drag.
     */
    private boolean onClick = false;

    /**
     * True from touch-down until a tap is handled or the open or close animation finishes.
     */
    public boolean isInUse = false;

    /**
     * Passed to drawsemicercle, where it moves the x position of the arc centre away from the cap.
     */
    private int distance = (int) (60 * scale + 0.5f);

    float minX = width;
    float minY;
    float maxX;
    /**
     * Touch-down y limit for starting a drag; at density 2 it is (int)(110 + 0.5) = 110 px.
     */
    final int top = (int) (55 * scale + 0.5f);
    /**
     * Resting inset of the corner from the top-right edge, and the least inset the touch clamps
     * allow.
     */
    final int from = (int) (60 * scale + 0.5f);
    /**
     * Deepest inset the teaser reaches before it turns back.
     */
    final int to = (int) (90 * scale + 0.5f);
    float lastY = top;
    float lastX = width;
    float maxY = top;
    /**
     * Factor on y when maxY is updated, so the dirty rectangle extends past the fold.
     */
    float deltaX = 1.5f;
    /**
     * The fold line runs offsetX beyond the corner point on both edges, and the dirty rectangle is
     * padded by the same amount.
     */
    float offsetX = 20 * scale + 0.5f;
    /**
     * zoneCarre sets the flap's square notch; zoneRonde sets the size of the rounded caps at both
     * ends of the fold line.
     */
    float zoneCarre = 20 * scale + 0.5f;
    float zoneRonde = 6.5f * scale + 0.5f;
    int size_logo = (int) (20 * scale + 0.5f);
    /**
     * Current corner point, starting at (width - from, from).
     */
    float posX;
    float posY;

    private Handler handler;

    public VueCornerOld(Context context, Bitmap image, int Mode) {
        super(context);
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        mBitmap = image;
        mSrcB = makeSrc(width, height);
        mSrcB_inv = makeSrc_inv(width, height);
        posX = width - from;
        posY = from;
        // The inverse flap is drawn first, then again inside modifieSrc, so both bitmaps start at
        // the resting corner.
        modifieSrc_inv(width - from, from);
        modifieSrc(width - from, from);

        handler = new Handler(Looper.getMainLooper());

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(255, 220, 220, 220);
        paint.setStrokeWidth(1);

        this.Mode = Mode;

        runnable = animateRunnable;

        if (handler != null) {
            handler.postDelayed(runnable, delay);
            // The same runnable is posted twice: the teaser plays at once and again after ten
            // seconds, unless a touch removes it first.
            handler.postDelayed(runnable, 10000);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the handler also stops the runnables, which repost only while it is non-null;
        // runnable removes animateRunnable only while it still points to it.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.removeCallbacks(closeRunnable);
            handler.removeCallbacks(openRunnable);
            handler = null;
        }
        setFocusable(false);
        setFocusableInTouchMode(false);
        // The recycled image makes onDraw skip drawing from now on.
        mBitmap.recycle();
        mSrcB.recycle();
        mSrcB_inv.recycle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back keys arrive only while the view has focus, which ACTION_MOVE requests.
            case KeyEvent.KEYCODE_BACK:
                if (vfl != null) {
                    vfl.OnStop();
                }
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mBitmap.isRecycled()) {
            Paint paint = new Paint();
            paint.setFilterBitmap(false);

            // The mask and image are blended in an offscreen layer, so the PorterDuff modes act
            // only on each other and not on what lies beneath the view.
            int sc = canvas.saveLayer(0, 0, width, height, null,
                    Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                            | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                            | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            canvas.translate(0, 0);
            canvas.drawBitmap(mSrcB, 0, 0, paint);
            paint.setXfermode(new PorterDuffXfermode(Mode == PUB_OVER ? PorterDuff.Mode.SRC_OUT
                    : PorterDuff.Mode.SRC_IN));
            // The image is centred; for example, with a 1080-px screen and an 800-px bitmap it
            // starts at x = 140.
            canvas.drawBitmap(mBitmap, (width - mBitmap.getWidth()) / 2,
                    (height - mBitmap.getHeight()) / 2, paint);
            paint.setXfermode(null);
            canvas.restoreToCount(sc);
            // The flap is drawn after restoring, so it sits over the composited result and is not
            // masked.
            canvas.drawBitmap(mSrcB_inv, 0, 0, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch cancels a pending teaser frame.
        handler.removeCallbacks(animateRunnable);
        boolean result = true;
        final int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        // The clamps keep the corner at least as deep as the rest position, never nearer the
        // top-right edge.
        if (x > width - from) {
            x = width - from;
        }
        if (y < from) {
            y = from;
        }
        if (x < minX) {
            minX = x;
        }
        if (deltaX * y > maxY) {
            maxY = deltaX * y;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onClick = true;
                isInUse = true;
                // The raw y is tested against top; a touch lower down but below the current fold
                // (y > posY) is not consumed.
                if (event.getY() <= top && posY != height) {
                    modifieSrc(x, y);
                    optimizedInvalidate(x, y);
                } else if (!(y <= posY)) {
                    result = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Focus is requested so that onKeyDown can receive the back key during and after
                // the drag.
                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();

                // keep the dragged corner inside a circle of radius width
                if (Math.sqrt(x * x + y * y) > width) {
                    // The point is scaled along its ray from the origin; for example, with width
                    // 1000 and (800, 800), m = 1 and it becomes about (707, 707).
                    float m = y / x;
                    x = (float) (width / Math.sqrt(m * m + 1));
                    y = m * x;
                }
                if (deltaX * y > maxY) {
                    maxY = deltaX * y;
                }
                if (x < minX) {
                    minX = x;
                }
                modifieSrc(x, y);
                optimizedInvalidate(x, y);
                onClick = false;
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                // No move came in between, so this counts as a tap on the corner.
                if (onClick) {
                    if (vfl != null) {

                        vfl.OnClick();
                    }
                    onClick = false;
                    isInUse = false;
                } else {
                    this.invalidate();
                    posX = x;
                    posY = y;

                    // Releasing left of the screen's middle turns the page; otherwise the corner
                    // springs back.
                    if (posX < width / 2) {
                        runnable = openRunnable;
                    } else {
                        runnable = closeRunnable;
                    }
                    if (handler != null) {
                        handler.postDelayed(runnable, delay);
                    }
                }
                result = false;
                break;
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    private Runnable animateRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves 8 px per frame diagonally inward until posX < width - to, then back out. At
            // density 2 and width 1080, posX goes from 960 to 896 and back past 960, where it
            // snaps to rest and stops reposting.
            if (goDown) {
                if (posX > -width) {
                    posX -= 8;
                }
                if (posY < height * 2) {
                    posY += 8;
                }
                minX = posX;
                maxY = posY;
            } else {
                minX = posX;
                maxY = posY;
                if (posX > -width) {
                    posX += 8;
                }
                if (posY < height * 2) {
                    posY -= 8;
                }
            }
            if (posX < width - to) {
                goDown = false;
            }
            if (posX > width - from) {
                goDown = true;
                posX = width - from;
                posY = from;
            } else {
                if (handler != null) {
                    handler.postDelayed(animateRunnable, delay);
                }
            }
            modifieSrc(posX, posY);
            optimizedInvalidate(posX, posY);
        }
    };

    private boolean goDown = true;

    private Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves 40 dp per frame down and left. It stops, and reports OnClick, once
            // optimizedInvalidate has set lastY to at least height and lastX to at most 0, meaning
            // the fold line has left the screen at the bottom-left.
            posX -= 40 * scale;
            posY += 40 * scale;
            minX = posX;
            maxY = posY;
            modifieSrc(posX, posY);
            optimizedInvalidate(posX, posY);
            if (lastY >= height && lastX <= 0) {
                if (vfl != null) {
                    vfl.OnClick();
                }
                isInUse = false;
            } else {
                if (handler != null) {
                    handler.postDelayed(openRunnable, delay);
                } else {
                    isInUse = false;
                }
            }
        }
    };

    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            minX = posX;
            maxY = posY;
            if (posX > -width) {
                posX += 40 * scale;
            }
            if (posY < height * 2) {
                posY -= 40 * scale;
            }
            // An overshoot past the rest position snaps back to it, so the posY != from test below
            // can end the loop by exact equality.
            if (posX > width - from || posY < from) {
                posX = width - from;
                posY = from;
            }
            modifieSrc(posX, posY);
            optimizedInvalidate(posX, posY);
            if (handler != null && posY != from) {
                handler.postDelayed(closeRunnable, delay);
            } else {
                isInUse = false;
            }
        }
    };

    public void optimizedInvalidate(float x, float y) {
        // While the corner is on screen, the top-right region from minX to maxY is redrawn. After
        // that, the bottom-left region bounded by the fold line's intercepts from the previous
        // frame is redrawn, and lastY/lastX take the new intercepts.
        if (posX > 0) {

            int l = (int) ((int) (minX) - offsetX);
            int t = (int) 0;
            int r = width;
            int b = (int) ((int) (maxY) + offsetX);
            this.invalidate(l, t, r, b);
            lastY = 5;
            lastX = width - 5;
        } else {
            int l = 0;
            int t = (int) lastY - 5;
            int r = (int) lastX + 5;
            int b = height;
            this.invalidate(l, t, r, b);
            lastY = minY;
            lastX = maxX;
        }
    }

    static Bitmap makeSrc(int w, int h) {

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        return bm;

    }

    /**
     * Each call allocates a new screen-sized bitmap. It fills the region cut off by the fold from
     * (x - offsetX, 0) to (width, y + offsetX), with rounded caps at both ends, then rebuilds the
     * flap so both stay in step.
     */
    void modifieSrc(float x, float y) {

        mSrcB = Bitmap.createBitmap(mSrcB.getWidth(), mSrcB.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mSrcB);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF000000);
        Path path = new Path();
        path.moveTo(x - offsetX, 0);
        drawsemicercle(x - offsetX, 0, x - offsetX + zoneRonde, zoneRonde / 3,
                distance, path);
        path.lineTo(width - zoneRonde / 3, y + offsetX - zoneRonde);
        drawsemicercle(width - zoneRonde / 3, y + offsetX - zoneRonde, width, y
                + offsetX, distance, path);
        path.lineTo(width, 0);
        path.lineTo(x - offsetX, 0);
        path.close();
        c.drawPath(path, p);

        modifieSrc_inv(x, y);
    }

    Bitmap makeSrc_inv(int w, int h) {

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        return bm;

    }

    void modifieSrc_inv(float x, float y) {
        mSrcB_inv = Bitmap.createBitmap(mSrcB_inv.getWidth(),
                mSrcB_inv.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mSrcB_inv);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF338899);
        Path path = new Path();
        path.moveTo(x - offsetX, 0);
        drawsemicercle(x - offsetX, 0, x - offsetX + zoneRonde, zoneRonde / 3,
                distance, path);
        path.lineTo(width - zoneRonde / 3, y + offsetX - zoneRonde);

        // minY is the fold line's intercept at x = 0, and maxX is where it meets the bottom edge;
        // optimizedInvalidate uses both as lastY and lastX.
        minY = getC(x - offsetX + zoneRonde, zoneRonde / 3, width - zoneRonde
                / 3, y + offsetX - zoneRonde);
        maxX = getY0(x - offsetX + zoneRonde, zoneRonde / 3, width - zoneRonde
                / 3, y + offsetX - zoneRonde);
        drawsemicercle(width - zoneRonde / 3, y + offsetX - zoneRonde, width, y
                + offsetX, distance, path);

        // These arcs and lines trace the back of the flap from the right cap to the corner point
        // (x, y), then up to the top edge.
        RectF seg = new RectF(width - 2 * (width - x) + 2 * zoneCarre, y, width,
                y + 2 * offsetX);
        path.arcTo(seg, 0, -90);
        path.lineTo(x, y);
        path.lineTo(x, y - zoneCarre);
        if (x > 0) {
            RectF seg1 = new RectF(x - 2 * offsetX, 0, x, (y - zoneCarre) * 2);
            path.arcTo(seg1, 0, -90);
        }

        path.lineTo(x - offsetX, 0);

        path.close();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The shadow offset is 1/posX by 1/posY pixels, only a fraction of a pixel while the
        // corner is more than one pixel from both screen edges.
        paint.setShadowLayer(6, 1f / posX, 1f / posY, 0xFF444444);
        paint.setStrokeWidth(1);
        paint.setARGB(255, 243, 243, 243);

        paint.setAntiAlias(true);

        c.drawPath(path, paint);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // The stroke's alpha is 0, and it carries a shadow layer along the crease line.
        paint.setARGB(0, 133, 133, 133);
        paint.setShadowLayer(5, -3, 3, 0xffafafaf);
        paint.setAntiAlias(true);
        paint.setDither(true);

        c.drawLine(x - offsetX + zoneRonde, zoneRonde / 3, width - zoneRonde
                / 3, y + offsetX - zoneRonde, paint);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);

        paint.setARGB(255, 133, 133, 133);
        paint.setAntiAlias(true);
        // The arrow is drawn just inside the corner, offset by 6 px in each direction.
        c.drawPath(drawsemiArrow(x + 6, y - 6), paint);

    }

    private Path drawsemiArrow(float x, float y) {
        Path path = new Path();
        // One unit is 1 dp rounded to pixels; the outline spans 7 units right and 8 units up from
        // (x, y).
        int size = (int) (1 * scale + 0.5f);
        path.moveTo(x, y);
        path.lineTo(5 * size + x, y);
        path.lineTo(x + size * 3, y - size * 2);
        path.lineTo(x + size * 7, y - size * 7);
        path.lineTo(x + size * 6, y - size * 8);
        path.lineTo(x + size * 2, y - size * 3);
        path.lineTo(x, y - size * 5);
        path.moveTo(x, y);
        path.close();
        return path;
    }

    private float getC(float x0, float y0, float x, float y) {
        // Returns the intercept c of the line through both points at x = 0; for example, (0, 10)
        // and (10, 30) give m = 2 and c = 10.
        float m = (y - y0) / (x - x0);
        float c = y - m * x;
        return c;
    }

    private float getY0(float x0, float y0, float x, float y) {

        // If the second point is above the bottom edge, the result is width. Otherwise the result
        // is where the line reaches y = height; for example, with (0, 0) and (100, 200) and height
        // 150, the result is (150 - 0) / 2 = 75.
        if (y < height) {
            return width;
        } else {
            float m = (y - y0) / (x - x0);
            float c = y - m * x;
            return (height - c) / m;
        }

    }

    private void drawsemicercle(float x0, float y0, float x, float y,
                                float distance, Path path) {
        // Finds a circle centre (a, b) on the perpendicular bisector of the two points, so the
        // radius r is the same to both. It then adds one path vertex per pixel row from y0 toward
        // y on the circle's right half.
        float m = (y - y0) / (x - x0);
        float xm = (x + x0) / 2;
        float ym = (y + y0) / 2;
        float m2 = -1 / m;

        float pm = ym - m2 * xm;
        float a = x - distance - y;
        float b = a * m2 + pm;

        float r = (float) Math.sqrt((x0 - a) * (x0 - a) + (y0 - b)
                * (y0 - b));

        if (y0 > y) {
            for (float i = y0; i > y; i--) {
                path.lineTo((float) (a + Math.sqrt(r * r - (i - b) * (i - b))),
                        i);
            }
        } else {
            for (float i = y0; i < y; i++) {
                path.lineTo((float) (a + Math.sqrt(r * r - (i - b) * (i - b))),
                        i);
            }
        }

    }

    public void setVueCornerListener(VueCornerListener vfl) {
        this.vfl = vfl;
    }

    /**
     * OnClick is called on a tap and when the open animation finishes; OnStop is called on the
     * back key.
     */
    public interface VueCornerListener {
        public void OnClick();

        public void OnStop();
    }

}
