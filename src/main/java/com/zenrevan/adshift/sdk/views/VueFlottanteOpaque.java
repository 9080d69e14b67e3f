package com.zenrevan.adshift.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import com.zenrevan.adshift.sdk.Spot;
import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.models.logo;

import java.util.Date;

/**
 * Full-view overlay that dims the screen and shows a movable circular spot. Through the spot you
 * see a screen-sized picture, and tapping the spot expands it to cover the whole view. X and Y are
 * the spot's top-left corner in view pixels.
 */
public class VueFlottanteOpaque extends View {

    //#################################################################//
    //############################ VARIABLES ##########################//
    //#################################################################//


    // >>> Bitmaps
    private Bitmap mBitmap; 	// Bitmap stockant l image de fond du spot
    private Bitmap mSrcB;       // Bitmap principal du spot

    // >>> Animation
    private Spot.SpotAnimation Mode;
    //Handler will allow you to send and process Message and Runnable objects associated with a thread's MessageQueue
    private Handler h;

    // >>> Listener
    private VueFlottanteOpaqueListener vfl; // Listener
    private SensorEventListener mSensorListener; // Accelerometer listener (GRAVITY)

    // >>> Propriétés communes
    int width; 				// Largeur de la vue
    int height; 			// Hauteur de la vue
    public int bitmap_width; // Largeur du bitmap
    public int bitmap_height; // Hauteur du bitmap

    //>>> Propriétés spécifiques au spot
    private float mDeltaY; 			// position Y du toucher dans le spot lors de l'acte de celui-ci
    private float mDeltaX; 			// position X du toucher dans le spot lors de l'acte de celui-ci
    // >>> Propriétés en cours de traitements
    private float mPreviousY; 		// Position Y précédente du spot
    private float mPreviousX; 		// Position X précédente du spot

    //>>> Positions du spot
    // IMPORTANT : TOUJOURS CALCULER LE SPOT DEPUIS LE COIN SUPERIEUR GAUCHE
    public float X; 	// Position X courante du spot
    public float Y; 	// Position Y courante du spot

    //>>> position, diamètres et bordures
    int rayon_cercle ; 	// rayon du cercle de fond du boutons de fermeture
    int pos_cercle_x ; 	// position à partir du coin de droite du spot du bouton de fermeture
    int pos_cercle_y ; 	// position à partir du haut du spot  du bouton de fermeture
    int diametre_spot = 0; // diamètre du spot sur lequel le bitmap est masqué
    int largeur_bordure ; 	// largeur de la bordure entourant le spot sur lequel est masqué le bitmap
    int trait_bouton ; 	// taille du trait (en px) de la croix du bouton de femeture
    int size_logo ; // width and heith of the logo (px)

    //>>> Opening animation
    float ouverture;
    float startX ;
    float startY ;
    // >>> Déplacements Defaults
    final float scale;
    // >>> Déplacements Gravity
    final int delay=1000/60;
    private Runnable r;
    //For ACC ... in GRAVITY move also in BOUNCE
    float speedX = 2f;
    float speedY = 2f;
    //For PATH
    float PATH_speedX=speedX;
    float PATH_speedY=0;
    float accX=0f;
    float accY=0f;
    /**
     * Shared by the drag handler and the accelerometer listener, so delta measures time since
     * whichever of them ran last. The first delta counts from construction.
     */
    long t0=new Date().getTime();

    //>>> Autres variables

    public boolean isInUse = false; 	// Est en cours d'utilisation
    private boolean hasCloseButton = false;	// Doit afficher le bouton de fermeture quand il est actif ?
    public boolean isInDrag= false; 	// est lors d'un DRAG
    /**
     * Set only by modifySrc(true). Once true, the GRAVITY, BOUNCE and PATH loops stop re-posting
     * themselves.
     */
    public boolean isOver= false;   	// l'ouverture du spot est terminée
    //Gestion du Click
    private boolean onClick=false;
    private float mDownX, mDownY;
    private Context mContext;

    //## EXPANSES Animation
    AccelerateInterpolator interpolator = new AccelerateInterpolator();
    long time=0;
    float endX, endY, delta;
    float duration= 550;//in ms

    public VueFlottanteOpaque(Context context, Bitmap picto, Spot.SpotAnimation Mode, int backgroundColor
            ,Format.Positions valign, Format.Positions  halign) {
        super(context);
        //metrics allows to know the density of the screen
        scale = getResources().getDisplayMetrics().density;
        // Converts dp to px rounded to the nearest pixel. At scale 3, 14*3+0.5 = 42.5, which
        // becomes 42.
        rayon_cercle = (int) (14 * scale + 0.5f);
        pos_cercle_x = (int) (13 * scale + 0.5f);
        pos_cercle_y = (int) (12 * scale + 0.5f);
        largeur_bordure = (int) (4 * scale + 0.5f); // en pixels
        trait_bouton = (int) ( 6 * scale + 0.5f); // en pixels
        size_logo = (int) (20 * scale + 0.5f); // en pixels
        mContext=context;
        //Initialisation du bitmap. La seconde variable défini la couleur de fond de l'image.
        // Le rendu variera si l image est transparante.
        mBitmap = prepareBitmap(picto, backgroundColor,valign,halign);
        this.Mode = Mode;
        h = new Handler(Looper.getMainLooper());
    }

    //#################################################################//
    //##################### Overriden methods automatically called when View display ########################//
    //#################################################################//

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        // Runs on every layout. Each run resizes the spot, recomputes speedY, rebuilds the mask and,
        // until the expansion starts, restarts the movement in place of the previous one.
        super.onLayout(changed, left, top, right, bottom);
        width = right - left; // largeur de la vue
        height = bottom - top; // hauteur de la vue
        //Setting dimension of the Bitmap
        diametre_spot = 2*Math.min(width, height)/5;
        // The hit box and movement bounds include the border on both sides. At scale 3 the border
        // is 12, so 432+24 = 456.
        bitmap_width = diametre_spot + 2*largeur_bordure;
        bitmap_height = diametre_spot + 2*largeur_bordure;
        // The division is done in float, so the fraction of the vertical step is kept.
        // With the numbers above, (1920-456)/2 = 732 and (1080-456)/2 = 312 steps, so speedY is about 2.35.
        // PATH uses this as its vertical step, so each diagonal leg drops about half the free
        // height.
        speedY=(height-bitmap_height)/2f/(int) ((width-bitmap_height)/speedX);
        //makeSrc
        mSrcB=makeSrc();
        if (time == 0){
            if (h != null){
                h.removeCallbacks(r);
            }
            launch();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn once the bitmaps have been recycled in onDetachedFromWindow.
        if (!mBitmap.isRecycled()){
        // Create paint to draw the background (rgb+alpha; 0-255) Value 0 means transparent, 255 means opaque.
        Paint mPaint = new Paint();
        // Alpha 100 of 255 dims everything under the spot by about 39%.
        mPaint.setARGB(100, 20, 20, 20);
        mPaint.setFilterBitmap(false);
        //On dessine la couche de fond
        canvas.drawRect(canvas.getClipBounds(), mPaint);
        // >>>>>>> DRAW Spot border
        // Create a new paint to draw the circle behind the spot
        Paint paint_cercle = new Paint();
        paint_cercle.setStyle(Paint.Style.FILL);
        paint_cercle.setAntiAlias(true);
        // Circle color; rgb+alpha; 0-255) Value 0 means transparent, 255 means opaque.
        paint_cercle.setARGB(45, 245, 245, 245);
        //we draw the border circle around the spot
        canvas.drawCircle(X+diametre_spot/2, Y+diametre_spot/2, largeur_bordure + diametre_spot/2, paint_cercle);
        // >>>>>>>>> SPOT DRAWING
        // Create a new paint to draw the pattern
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        // We will use a second layer for all 'source image' work
        int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
        canvas.translate(0,0);
        // We then draw the bitmap we pre-made as the mask (mSrcB= circle)
        canvas.drawBitmap(mSrcB, X, Y, paint);
        // Set our paint in SRC_IN mode, and set the anti-alias flag
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setAntiAlias(true);
        // > draw the bitmap masked by the circle
        canvas.drawBitmap(mBitmap, 0, 0, paint);
        // We are done with the 'source image' work, revert to normal canvas work
        paint.setXfermode(null);
        // Restore previous canvas
        canvas.restoreToCount(sc);

        // >>>>>>> DRAW  BUTTON OF CLOSE
            if (hasCloseButton){
                // Create a new paint to draw the circle in the top right
                Paint paint2 = new Paint();
                paint2.setStyle(Paint.Style.FILL);
                paint2.setAntiAlias(true);
                paint2.setARGB(255, 240, 240, 240);
                // The close button sits pos_cercle_x in from the right edge of the circle
                // (diametre_spot, not bitmap_width) and pos_cercle_y down from its top.
                paint2.setShadowLayer(10, 1, 3, Color.DKGRAY);

                //Dessine le cercle de fond du bouton de fermeture
                canvas.drawCircle(X + diametre_spot - pos_cercle_x, Y+ pos_cercle_y, rayon_cercle, paint2);

                //Dessine la croix
                Paint paint3 = new Paint();
                paint3.setStyle(Paint.Style.STROKE);
                paint3.setShadowLayer(2, 0, 2, Color.DKGRAY);
                paint3.setStrokeWidth(3.33f * scale + 0.5f);
                paint3.setARGB(255, 43, 43, 43);
                paint3.setAntiAlias(true);
                // The four strokes start at the button centre and run trait_bouton along each
                // diagonal, forming an X.
                canvas.drawLine(X + diametre_spot - pos_cercle_x, Y+ pos_cercle_y, X + diametre_spot - pos_cercle_x +trait_bouton, Y+ pos_cercle_y +trait_bouton, paint3);
                canvas.drawLine(X + diametre_spot - pos_cercle_x, Y+ pos_cercle_y, X + diametre_spot - pos_cercle_x -trait_bouton, Y+ pos_cercle_y +trait_bouton, paint3);
                canvas.drawLine(X + diametre_spot - pos_cercle_x, Y+ pos_cercle_y, X + diametre_spot - pos_cercle_x +trait_bouton, Y+ pos_cercle_y -trait_bouton, paint3);
                canvas.drawLine(X + diametre_spot - pos_cercle_x, Y+ pos_cercle_y, X + diametre_spot - pos_cercle_x -trait_bouton, Y+ pos_cercle_y -trait_bouton, paint3);
            }
        // >>>>>>> DRAW Logo
            canvas.drawBitmap(logo.getRoundedLogo(size_logo), width-size_logo ,height-size_logo-1, null);
        }
    }
    //The Android framework will call this method once it is detached from the window.
    @Override
    protected void onDetachedFromWindow() {
        if (mSensorListener != null){
            ((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mSensorListener);
            mSensorListener = null;
        }
        // h is cleared so that every later post guarded by h != null is skipped after detach.
        if (h != null){
            h.removeCallbacks(r);
            h=null;
        }
        //We clean up the Bitmaps:
        if (mSrcB != null){
            mSrcB.recycle();
        }

        if (mBitmap!=null){
            mBitmap.recycle();
        }
        super.onDetachedFromWindow();
    }
    //#################################################################//
    //############################# TOUCH ################//
    //#################################################################//

    // Gestion du toucher sur le spot
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for DOWN inside the spot, and for every UP and MOVE, so the view keeps
        // receiving the rest of the gesture.
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        boolean res=false;
        switch (action) {
            //When the finger first starts touching the display, this method will detect it
            case MotionEvent.ACTION_DOWN:
                // The hit test uses the square box including the border, not the circle itself.
                if (x >= X && x <= X+bitmap_width && y >= Y && y <=Y+ bitmap_height) {
                    //IMPORTANT
                    isInUse = true;
                    // Compute the signed variations on x and y coordinates between a point and a given reference.
                    mDeltaX = x - X;
                    mDeltaY = y - Y;
                    mPreviousX = X;
                    mPreviousY = Y;
                    mDownX = X;
                    mDownY = Y;
                    //for the Drag
                    isInDrag=true;
                    onClick=true;
                    res=true;
                }else {
                    // A touch outside the spot reports OnStop before falling back to default
                    // handling.
                    if (vfl != null){
                        vfl.OnStop();
                    }
                    res = super.onTouchEvent(event);
                }
                break;

            //When the finger first stops touching the display, this method will detect it
            case MotionEvent.ACTION_UP:
                // A tap counts as a click only if no MOVE displaced the spot by more than 15 dp
                // from where it was pressed; at scale 3 that is 45 px.
                isInUse = false;
                // Si on a clické
                if ( onClick == true){
                    //Si on clic sur le close
                    if (isClickOnClose(x,y)==true){
                        if (vfl != null){
                            vfl.OnStop();
                        }
                    }
                    // Sinon on éxécute le CLIC NORMAL
                    else{
                        // The running movement loop is replaced by the expansion runnable. From
                        // now on, r refers to the expansion.
                        h.removeCallbacks(r);
                        r = new Runnable() {
                            @Override
                            public void run() {
                                //getVisibility() doesn't work, but View.isShown() method does work (+ car présence de GONE au lieu de INVISIBLE)
                                if(isShown()){
                                    // time is set only here and never cleared, so the start
                                    // position and size are captured on the first run only.
                                    if(time==0){
                                        time = System.currentTimeMillis();
                                        startX= X;
                                        startY= Y;
                                        endX=0.0f;
                                        endY=0.0f;
                                        ouverture= diametre_spot;
                                    }
                                    float delta= System.currentTimeMillis() - time;
                                    // Moves the corner toward (0,0) over duration ms. The default
                                    // AccelerateInterpolator returns t squared, so at 275 ms the
                                    // spot has covered 25% of the way. This local delta hides the
                                    // field delta used for movement.
                                    X = startX - interpolator.getInterpolation((float) delta/duration) * (startX - endX);
                                    Y = startY - interpolator.getInterpolation((float) delta/duration) * (startY - endY);
                                    /* acceleration*/
                                    diametre_spot= (int) (ouverture + (int) (interpolator.getInterpolation((float) delta/duration) * (height-ouverture)));
                                    // The mask is rebuilt every frame because diametre_spot grows
                                    // from its start size toward the view height.
                                    modifySrc();
                                    optimizedInvalidate();
                                    // On the last frame the input passes 1 and the values
                                    // overshoot slightly. modifySrc(true) then resets X and Y to
                                    // 0, switches to a full-view mask and stops re-posting, so
                                    // OnClick fires once.
                                    if(delta>duration){
                                        // The spot now covers the whole view
                                        modifySrc(true);
                                        invalidate();
                                        if (vfl != null){
                                            vfl.OnClick();
                                        }
                                    }else if (h != null ){
                                        h.post(r);
                                    }
                                }
                            }
                        };
                        if (h != null )
                            h.post(r);
                    }
                    onClick=false; // On déréférence le clik
                }

                isInDrag=false;
                res=true;
                break;

            case MotionEvent.ACTION_MOVE:
                X = x - mDeltaX;
                Y = y - mDeltaY;
                // Compute the displacement from the down point
                double calc = Math.sqrt(Math.pow(mDownX - X, 2)+ Math.pow(mDownY - Y, 2));
                //disable click while moving
                if ( calc > (int) (15 * scale + 0.5f) ){
                    //on ne peut plus clicker si on a bougé le spot
                    onClick=false;
                }
                // Seconds since the previous drag event or sensor event.
                delta= (new Date()).getTime() - t0;
                delta/=1000;//Delta from last dragging event
                t0=(new Date()).getTime();
                // Evite que le spot puise sortir de la surface
                if (X > width - bitmap_width) {
                    X = width - bitmap_width;
                    // Turns drag speed into a per-frame BOUNCE speed. For example, 120 px moved in
                    // 0.05 s is 2400 px/s, and 2400/80 gives 30 px per frame. At an edge the sign
                    // is flipped so the spot leaves moving back inward.
                    if(Mode==Spot.SpotAnimation.BOUNCE) speedX= -(X-mPreviousX)/delta/80;
                } else if (X < 0) {
                    X = 0;
                    if(Mode==Spot.SpotAnimation.BOUNCE) speedX= -(X-mPreviousX)/delta/80;
                } else {
                    if(Mode==Spot.SpotAnimation.BOUNCE) speedX= (X-mPreviousX)/delta/80;
                }

                if (Y > height - bitmap_height) {
                    Y = height - bitmap_height;
                    if(Mode==Spot.SpotAnimation.BOUNCE) speedY= -(Y-mPreviousY)/delta/80;
                } else if (Y < 0) {
                    Y = 0;
                    if(Mode==Spot.SpotAnimation.BOUNCE) speedY= -(Y-mPreviousY)/delta/80;
                } else{
                    if(Mode==Spot.SpotAnimation.BOUNCE) speedY= (Y-mPreviousY)/delta/80;
                }
                // Taken after clamping, so the next speed is measured from the clamped position.
                mPreviousX = X;
                mPreviousY = Y;
                invalidate();
                res = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                isInUse = false;
                isInDrag = false;
                onClick = false;
                res = true;
                break;
            default:
                res = super.onTouchEvent(event);
                break;
        }
        return res;
    }

    /**
     * Square around the close circle, enlarged by 10 dp on each side. At scale 3 it is (42+30)*2 =
     * 144 px wide.
     */
    private boolean isClickOnClose(float x, float y){
            if (hasCloseButton){
                //we make a rectangle circumscribing our close button circle
                int d = (int) (scale*10 + 0.5f); // devrait être en dp...
                Rect rec = new Rect((int) (X  + diametre_spot - pos_cercle_x  - rayon_cercle) -  d ,
                        (int)  Y + pos_cercle_y - rayon_cercle - d,
                        (int) (X  + diametre_spot - pos_cercle_x + rayon_cercle) + d ,
                        (int)  Y + pos_cercle_y + rayon_cercle + d);
                //and return whether we clicked within the close up button
                return rec.contains((int) x, (int) y);
            }else{
                return false;
            }
    }

    //#################################################################//
    //############################# OTHER METHODS    ################//
    //#################################################################//
    public void optimizedInvalidate(){
        // Dirty rectangle covering the previous and the current spot positions
        int l = (int) Math.min(X, mPreviousX) - 1 - largeur_bordure*2;
        int t = (int) Math.min(Y, mPreviousY) - 1 - largeur_bordure*2;
        int r = (int) Math.max(X + diametre_spot, mPreviousX + diametre_spot )+ 1 + largeur_bordure*4;
        int b = (int) Math.max(Y + diametre_spot, mPreviousY + diametre_spot)+ 1  + largeur_bordure*4;
        // We set the previous x/y and we invalidate only the specified rectangle (+/-5 margin) to reduce flickering
        mPreviousX = X;
        mPreviousY = Y;
        invalidate(l-5,t-5,r+5,b+5);
    }

    //Initialisation du bitmap ; on défini le fond de l'app.
    // @drawable : Bitmap to display in spot,
    // @color : couleur de fond d'écran
    private Bitmap prepareBitmap(Bitmap drawable, int color,Format.Positions valign, Format.Positions halign) {
        // Sets width and height to the display size so the picture fills the screen. onLayout
        // later overwrites them with the view size.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        //create a bitmap as large as the screen size
        Bitmap bmpFinal = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas cBmp = new Canvas(bmpFinal);
        // default color is black
        if (color == -1) {
            // -1 means "no colour given"; it is also opaque white as an ARGB int, so white cannot
            // be requested.
            color = Color.BLACK;
        }
        cBmp.drawColor(color);
        int pos_x = 0;
        int pos_y = 0;
        // If no VerticalAlign is found, then we draw in center
        if (valign != null) {
            // halign is consulted only when valign is non-null. A null valign centres on both
            // axes. LEFT and TOP keep offset 0.
            if (halign == Format.Positions.LEFT) { // If we are in LEFT, it is 0
            } else if (halign == Format.Positions.RIGHT) { // If we are in RIGHT
                pos_x = width - drawable.getWidth();
            } else { // if we are in center
                pos_x = (width - drawable.getWidth()) / 2;
            }
        } else {
            // Offsets go negative when the picture is larger than the screen. A 1200-wide picture
            // on 1080 gets pos_x = -60, so it is cropped equally on both sides.
            pos_x = (width - drawable.getWidth()) / 2;
        }
        if (valign != null) {
            if (valign == Format.Positions.TOP) { // If we are in TOP, it is 0
            } else if (valign == Format.Positions.BOTTOM) { // If we are in BOTTOM
                pos_y = height - drawable.getHeight();
            } else {// if we are in center
                pos_y = (height - drawable.getHeight()) / 2;
            }
        } else {
            pos_y = (height - drawable.getHeight()) / 2;
        }
        cBmp.drawBitmap(drawable, pos_x, pos_y, null);
        return bmpFinal;
    }

    // Create the source bitmap
    Bitmap makeSrc() {
        //We create a bitmap with the dimensions of the spot
        Bitmap bm = Bitmap.createBitmap(diametre_spot, diametre_spot, Bitmap.Config.ARGB_8888);
        //we attach the bitmap to a canvas
        Canvas c = new Canvas(bm);
        //we define a paint object
        Paint p = new Paint(Paint.DITHER_FLAG);
        p.setColor(0xff338899);
        p.setAntiAlias(true);
        //we make a cirle of radius r=d/2 within the canvas. The paint object is p
        c.drawCircle(diametre_spot/2, diametre_spot/2, diametre_spot/2, p);
        return bm;
    }
    /**
     * diametre_spot must be positive, because Bitmap.createBitmap rejects zero sizes.
     */
    void modifySrc(){
        modifySrc(false);
    }
    //isDone: new rectangular bitmap covering the whole view
    void modifySrc(boolean isDone) {
        // A full-view opaque rectangle at 0,0 makes SRC_IN show all of mBitmap.
        if (isDone){
            X=0.0F;
            Y=0.0F;
            //near the 0,0 of absolute Canvas
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // we attach the bitmap to a canvas
            Canvas c = new Canvas(bm);
            // we define a paint object
            Paint p = new Paint(Paint.DITHER_FLAG);
            p.setColor(0xff338899);
            p.setStyle( Paint.Style.FILL );
            c.drawRect(0, 0, width, height, p);
            mSrcB = bm;
            h.removeCallbacks(r);
            isOver=true;
        }else{
            //We create a bitmap with the dimensions of the spot
            Bitmap bm = Bitmap.createBitmap(diametre_spot , diametre_spot, Bitmap.Config.ARGB_8888);
            //we attach the bitmap to a canvas
            Canvas c = new Canvas(bm);
            //we define a paint object
            Paint p = new Paint(Paint.DITHER_FLAG);
            p.setColor(0xff338899);
            p.setAntiAlias(true);
            //we make a cirle of radius r=d/2 within the canvas. The paint object is p
            c.drawCircle(diametre_spot /2, diametre_spot /2, diametre_spot/2, p);
            //Finalize:
            mSrcB = bm;
        }


    }

    //#################################################################//
    //############################# PUBLIC METHODS    ################//
    //#################################################################//
    public void launch(){
        // Movement loops run only while the view is shown and isOver is false. Once a loop is not
        // re-posted, only another launch() restarts it.
        if(Mode==Spot.SpotAnimation.GRAVITY){
            SensorManager mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor mAccelerometer=null;
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            SensorEventListener sel = new SensorEventListener() {
                public  void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
                public void onSensorChanged(SensorEvent event) {
                    // values[0] is negated and values[1] kept, so the spot slides toward the lower
                    // edge of the tilted screen.
                    accX = -event.values[0];
                    accY = event.values[1];
                    delta=(new Date()).getTime() - t0;
                    delta/=1000;//Delta from last sensor event
                    t0=(new Date()).getTime();
                }
            };
            if (mSensorListener != null){
                mSensorManager.unregisterListener(mSensorListener);
            }
            mSensorListener = sel;
            mSensorManager.registerListener(sel,mAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);
            r = new Runnable() {
                public void run() {
                    //getVisibility() doesn't work, but View.isShown() method does work(presence of GONE instead of INVISIBLE)
                    if(isShown() && isOver==false){
                        if ( isInDrag == false){
                            // v += a*dt, then x += a*dt^2/2 + v*dt, with dt in seconds since the
                            // last sensor event. Sensor units are applied directly as pixels.
                            speedX=(float) (speedX+accX*delta);
                            X=(float) (accX*(delta*delta)/2.0 + speedX*delta + X);
                            if(X>width-bitmap_width){
                                speedX= -speedX;
                                X=width-bitmap_width;
                            }if(X<0){
                                speedX= -speedX;
                                X=0;
                            }
                            speedY=(float) (speedY+accY*delta);
                            Y=(float) (accY*(delta*delta)/2.0 + speedY*delta + Y);
                            if(Y>=height-bitmap_height){
                                speedY= -speedY;
                                Y=height-bitmap_height;
                            }if(Y<0){
                                speedY= -speedY;
                                Y=0;
                            }
                            // Damping per frame. 0.95^60 is about 0.05, so speed drops to about 5%
                            // after one second of frames.
                            speedY*=0.95;speedX*=0.95;
                            if (h != null)
                                h.post(new Runnable(){
                                    public  void run() { optimizedInvalidate(); }
                                });
                        }
                        // The loop keeps running while dragging, so the spot resumes when the
                        // finger lifts.
                        if (h != null)
                            h.postDelayed(this, delay);
                    }
                }
            };
            if (h != null)
                h.postDelayed(r, delay);

        }else if(Mode==Spot.SpotAnimation.BOUNCE){
            r = new Runnable() {
                public void run() {
                    if(isShown() && isOver==false){//getVisibility() doesn't work, but View.isShown() method does work
                        if ( isInDrag == false){
                            // Fixed pixels per frame. Drag release sets the start speed, and
                            // 0.98^60 is about 0.30 per second.
                            X += speedX;
                            if(X > width-bitmap_width){
                                speedX = -speedX;
                                X = width-bitmap_width;
                            }if(X<0){
                                speedX = -speedX;
                                X = 0;
                            }
                            Y += speedY;
                            if(Y >= height - bitmap_height){
                                speedY = -speedY;
                                Y = height - bitmap_height;
                            }if(Y<0){
                                speedY = -speedY;
                                Y = 0;
                            }
                            if (h != null)
                                h.post(new Runnable(){
                                    public  void run() { optimizedInvalidate(); }
                                });
                            speedY *= 0.98;speedX *= 0.98;
                        }
                        if (h != null)
                            h.postDelayed(this, delay);
                    }
                }
            };
            if (h != null)
                h.postDelayed(r, delay);
        }else if(Mode==Spot.SpotAnimation.PATH){
            r = new Runnable() {
                public void run() {
                    if(isShown() && isOver==false){
                        if ( isInDrag == false){
                            // Zigzag pattern. It moves right horizontally. At the right edge it
                            // turns back diagonally down by speedY per frame, and at the left edge
                            // it goes horizontal again. After reaching the bottom, the legs climb
                            // upward the same way until the top.
                            X += PATH_speedX;
                            if(X > width-bitmap_width){
                                if(Y==height - bitmap_height){
                                    PATH_speedY = -speedY;
                                }
                                PATH_speedX = -PATH_speedX;
                                // A non-zero PATH_speedY marks the upward phase. At the bottom it
                                // was set to -speedY above, so it stays negative.
                                if(PATH_speedY==0){
                                    PATH_speedY = speedY;
                                }else {
                                    PATH_speedY = -speedY;
                                }
                                X = width-bitmap_width;
                            }if(X<0){
                                PATH_speedX = -PATH_speedX;
                                if(PATH_speedY>=0){
                                    PATH_speedY =  0;
                                }else{
                                    // -0.01 keeps the sign of the upward phase so the next
                                    // right-edge turn climbs, with almost no vertical drift.
                                    PATH_speedY =  -0.01f;
                                }
                                X = 0;
                            }

                            Y += PATH_speedY;
                            if(Y >= height - bitmap_height){
                                // The exact float comparison at the right edge works because Y is
                                // clamped to this value here.
                                PATH_speedY = 0;
                                Y = height - bitmap_height;
                            }if(Y<0){
                                PATH_speedY = 0;
                                Y = 0;
                            }
                            if (h != null){
                                h.post(new Runnable(){
                                    public  void run() { optimizedInvalidate(); }
                                });
                            }
                        }
                        if (h != null ){
                            h.postDelayed(this, delay);
                        }
                    }
                }
            };
            if (h != null){
                h.postDelayed(r, delay);
            }
        }else{
            // Other modes keep the spot still, centred by the mask size.
            X=(width-mSrcB.getWidth()) / 2;
            Y=(height-mSrcB.getHeight()) / 2;
        }
    }

    public void setVueFlottanteOpaqueListener (VueFlottanteOpaqueListener vfl){
        this.vfl = vfl;
    }

    /**
     * OnStop fires on a touch outside the spot or a tap on the close button, possibly more than
     * once. OnClick fires when the expansion finishes.
     */
    public interface VueFlottanteOpaqueListener {
        public void OnStop ();
        public void OnClick ();
    }

}
