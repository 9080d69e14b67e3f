/*
 * Shows a picture inside a drawn frame with a small logo, over a translucent gray fill, and moves
 * it around the view. The constructor sizes and pre-renders the framed bitmap, then calls
 * launch(), which picks a motion mode. In GRAVITY mode, an accelerometer listener writes the
 * accelerations and the time step into fields that a 16 ms main-thread loop integrates. In BOUNCE
 * mode, the loop moves the bitmap by a decaying speed that a drag sets. In any other mode the
 * bitmap is centered. Touches drag the bitmap and report down, up, click and stop to an optional
 * listener; detaching stops the loop and the sensor.
 */
package com.zenrevan.adshift.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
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

import com.zenrevan.adshift.sdk.Drift;
import com.zenrevan.adshift.sdk.Drift.DriftAnimation;
import com.zenrevan.adshift.sdk.models.logo;

import java.util.Date;

public class VueFlottante extends View {

	private Bitmap mBitmap;
	private Context mContext;
	private VueFlottanteListener vfl;
	
	private Drift.DriftAnimation Mode;
	 	 	 	 	 	 	 	 	 
	/**
	 * Screen density, used to turn each dp size below into pixels as (int)(dp*scale+0.5); for
	 * example 13 dp at density 2 gives (int)26.5 = 26.
	 */
	final float scale = getResources().getDisplayMetrics().density;
	
	public final int bitmap_width;
	public final int bitmap_height;

	private boolean hasCloseButton = false;

	/**
	 * Field initializers run in order, so hasCloseButton is already false here and the offset is
	 * 0, giving the frame no extra room above or to the right.
	 */
	int offset_btn = hasCloseButton ? (int) (15 * scale + 0.5f) : 0;
	int largeur_bordure = (int) (13 * scale + 0.5f);
	int offset_circle = (int) (3 * scale + 0.5f);
	int rayon_cercle = (int) (14 * scale + 0.5f);
	int trait_bouton = (int) (6 * scale + 0.5f);
	int size_logo = (int) (20 * scale + 0.5f);
	 
	/**
	 * Bounds the bitmap is clamped to: launch fills them from the display while they are still 0,
	 * and onLayout later replaces them with the view's own size.
	 */
	double width;
	double height;
	
	/**
	 * BOUNCE adds these to X and Y once per 16 ms tick, while GRAVITY multiplies them by delta in
	 * seconds.
	 */
	float speedX = 16 * scale + 0.5f;
	float speedY = 16 * scale + 0.5f;

	/**
	 * Top-left of the framed bitmap in view coordinates, shared by drawing, hit tests and both
	 * motion loops.
	 */
	public float X;
	public float Y;
	
	
	float accX = 0;
	float accY = 0;
	private Handler handler;
	private SensorManager sensorManager;
	private SensorEventListener sensorListener;
	private Runnable refreshTask;
	/**
	 * delta holds seconds since lastTimestamp; the sensor listener, the move handler and the
	 * GRAVITY loop all read or rewrite these two fields.
	 */
	long lastTimestamp = new Date().getTime();
	float delta;

	public boolean isInUse = false;
	/**
	 * While true, both loops leave X and Y alone so the finger alone positions the bitmap.
	 */
	public boolean isInDrag = false;

	/**
	 * Offset of the finger inside the bitmap, so dragging keeps that point under the finger
	 * instead of jumping the corner to it.
	 */
	private float mDeltaX;
	private float mDeltaY;
	
	/**
	 * Last position, used both for the drag speed in BOUNCE and for the dirty rectangle in
	 * optimizedInvalidate.
	 */
	private float mPreviousX;
	private float mPreviousY;
	
	private float mDownX;
	private float mDownY;
	
	private boolean onClick = false;
	
	/**
	 * ratioScreen is a percentage of the display width and ratioContent is width over height; for
	 * example, a 1080 px display with 50 and 1.5 gives 540 x 360. Zero keeps the picture's own
	 * size.
	 */
	public VueFlottante(Context context, Bitmap picto, DriftAnimation mode, float ratioScreen, float ratioContent) {
		super(context);
		mContext=context;
		
		int width=picto.getWidth();
		int height=picto.getHeight();
		
		if(ratioScreen!=0.0){
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			width=(int) ((display.getWidth()*ratioScreen)/100);
		}
		
		if(ratioContent!=0.0){
			height=(int) (width/ratioContent);
		}
		
		mBitmap=prepareBitmap(picto, width, height);

		this.bitmap_width = mBitmap.getWidth();
		this.bitmap_height = mBitmap.getHeight();

		Mode = mode;
		handler = new Handler(Looper.getMainLooper());

		// Runs before any layout, so the width and height fields are still 0 and launch takes the
		// display size.
		this.launch();
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// onDetachedFromWindow recycles the bitmap, so drawing it afterwards must be skipped.
		if (!mBitmap.isRecycled()) {			
			//fond gris
			canvas.drawColor(Color.argb(100, 20, 20, 20));
			canvas.drawBitmap(mBitmap, X,Y, null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Nulling the handler makes every null check in the loops stop posting, and callbacks and
		// the sensor are stopped before the bitmap is recycled.
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
			handler = null;
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
			sensorManager = null;
		}
		mBitmap.recycle();
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
	    final float x = event.getX();
	    final float y = event.getY();
	    boolean handled =true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The hit test covers the whole framed bitmap, border included.
			if(x>=X && x<=X+bitmap_width && y>=Y && y<=Y+bitmap_height)
			{
				isInUse=true;
				mDeltaX =  x-X;
				mDeltaY = y-Y;
				mDownX=X;
				mDownY=Y;
				
				mPreviousX=X;
				mPreviousY=Y;
				
				isInDrag=true;
				onClick=true;	
				if(vfl!=null)
					vfl.OnTouchDown();
				handled=true;	
			}
			else
			{
				// A press outside the bitmap reports a stop and leaves the event to the default
				// View handling.
				if(vfl!=null)
					vfl.OnStop();
				handled= super.onTouchEvent(event);
			}
			break;
			
	    case MotionEvent.ACTION_MOVE:
	    	// Elapsed time in seconds since the last move; if it is zero, this event is ignored
	    	// without moving the bitmap.
	    	delta = new Date().getTime()-lastTimestamp;
			delta = delta / 1000;
			if(delta==0){
				handled=true;
				break;
			}
			// The floor of 0.01 s caps the throw speed computed below.
			delta = Math.max((float) 0.01,delta);
	        X = x - mDeltaX;
	        Y = y - mDeltaY;
	        // Distance is measured from the down point; past 15
	        // dp the gesture stops counting as a click.
	        if(Math.sqrt(Math.pow(mDownX-X,2)+ Math.pow(mDownY-Y,2))>(int) ((15) * scale + 0.5f)){
	        	onClick=false;
	        }
	        
	        lastTimestamp=new Date().getTime();
	        
		    // On a wall the position is clamped and the BOUNCE throw speed is reversed; the speed
		    // is pixels per second divided by 80, so 40 px in 0.05 s gives 40/0.05/80 = 10 px per
		    // tick.
		    if(X>width-bitmap_width){
		    	X=(float)(width-bitmap_width); 
		    	if(Mode==DriftAnimation.BOUNCE)
		    		speedX=-(X-mPreviousX)/delta/80;
		    	}	
		     else if(X<0){
		    	X=0; 
		    	if(Mode==DriftAnimation.BOUNCE)
		    		speedX=-(X-mPreviousX)/delta/80;
		    }
		    else
		    	if(Mode==DriftAnimation.BOUNCE)
		    		speedX=(X-mPreviousX)/delta/80;
		    
		    if(Y>height-bitmap_height){
		    	Y=(float)(height-bitmap_height);
		    	if(Mode==DriftAnimation.BOUNCE)
		    		speedY=-(Y-mPreviousY)/delta/80;
		    	}
		     else if(Y<0){
		    	 Y=0;
		    	 if(Mode==DriftAnimation.BOUNCE)
		    		 speedY=-(Y-mPreviousY)/delta/80;
		     }
		    else
		    {
		    	if(Mode==DriftAnimation.BOUNCE)
		    		speedY=(Y-mPreviousY)/delta/80;
		    }

		    // The next move's speed uses this step only.
		    mPreviousX=X;
		    mPreviousY=Y;
	        
	        this.invalidate();
	        handled=true;	
	        break;
	        
	    case MotionEvent.ACTION_UP:
        	isInUse=false;
        	// onClick stays true only if the bitmap never moved past the threshold from the down point.
        	if(onClick){
        		// A gesture is a click only if it stayed within 15 dp; a hit on the close area
        		// reports a stop, and any other hit reports a click.
        		if(isClickOnClose(x,y)){
        			if(vfl!=null)
						vfl.OnStop();
        		}else{
        			if(vfl!=null)
						vfl.OnClick();
        		}
        		onClick=false;
        	}else{
        		if(vfl!=null)
					vfl.OnTouchUp();
        	}
        	isInDrag=false;
        	handled=true;	
        	break;
	    // A cancelled gesture never counts as a click and is reported like a finger lift.
	    case MotionEvent.ACTION_CANCEL:
	    	isInUse=false;
	    	isInDrag=false;
	    	onClick=false;
	    	if(vfl!=null)
				vfl.OnTouchUp();
	    	handled=true;
	    	break;
	    default:
	    	handled= super.onTouchEvent(event);	
	    }
	    return handled;
	}
	
	/**
	 * Tests the close button's top-right corner area, widened by 10 dp on every side; with no
	 * close button it always returns false.
	 */
	private boolean isClickOnClose(final float x, final float y) {
		boolean onClose = false;
		if(!hasCloseButton) {
			onClose = false;
		}else{
			Rect rec = new Rect(
					(int)(X + this.bitmap_width - rayon_cercle*2 - offset_btn) - (int)(10*scale+0.5f),
					(int)(Y) - (int)(10*scale+0.5f),
					(int)(X + this.bitmap_width + (int)(10*scale+0.5f)),
					(int)(Y + offset_btn + (rayon_cercle*2))+(int)(10*scale+0.5f));
			onClose = rec.contains((int)x,(int)y);
		}
		return onClose;
	}


	/**
	 * Redraws only the union of the old and new bitmap rectangles plus 1 px; previous (100,100),
	 * new (110,95) and a 200 x 150 bitmap give left 99, top 94, right 311, bottom 251.
	 */
	public void optimizedInvalidate() {
	    final float fileX = X;
	    final float fileY = Y;
	    
	    //mettre un petite marge / offset a l'invalidation

	    int left = (int)(Math.min(fileX  ,  mPreviousX  ))-1;
	    int top = (int)(Math.min(fileY  ,  mPreviousY  ))-1;
	    int right = (int)(Math.max( fileX  ,  mPreviousX ) + bitmap_width)+1;
	    int bottom = (int)(Math.max( fileY  ,  mPreviousY  ) + bitmap_height)+1;


	    // Recording the current position here makes the next call compute its union from this
	    // frame.
	    mPreviousX=fileX;
	        mPreviousY=fileY;

	    invalidate(left, top, right, bottom);
	}

	/**
	 * The canvas is the picture plus a border on each side plus the button offset; 540 x 360 with
	 * a 26 px border gives 592 x 412.
	 */
	private Bitmap prepareBitmap(Bitmap inputBitmap, int width, int height)
	{
		final Bitmap bitmap = Bitmap.createBitmap(largeur_bordure*2 + width + offset_btn,  largeur_bordure*2 + height + offset_btn,  Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
				
	    Paint rectPaint = new Paint();
	    rectPaint.setStyle(Style.STROKE); //Outline
	    rectPaint.setARGB(255, 43, 43, 43);
	    rectPaint.setStrokeWidth(largeur_bordure);
	    rectPaint.setShadowLayer(10f, 1.0f, 2.0f, 0xff444444);
	    rectPaint.setAntiAlias(true);
	    // The stroke is centered on the rectangle's edges, so the picture drawn next covers its
	    // inner half and the outer half forms the visible frame.
	    canvas.drawRoundRect (new RectF(largeur_bordure, largeur_bordure + offset_btn, largeur_bordure + width, largeur_bordure + offset_btn + height), 4f,4f, rectPaint);
		
	    Paint PBitmapPaint = new Paint();
	    PBitmapPaint.setStyle(Style.STROKE);

		canvas.drawBitmap(inputBitmap, null, new Rect(largeur_bordure, largeur_bordure+offset_btn,largeur_bordure + width ,  largeur_bordure+offset_btn +  height) , PBitmapPaint);
	    
	    /*
	     * Logo
	     */
		final Bitmap logoBitmap = logo.getRoundedLogo(size_logo);
		// The logo sits inside the picture's bottom-right corner, raised by 1 px.
		canvas.drawBitmap(logoBitmap, largeur_bordure + width - size_logo ,  largeur_bordure + offset_btn + height - size_logo - 1, null);
	    


		// Draws a light circle at the frame's top-right corner, then four strokes from its center
		// along the diagonals, forming an X.
		if(hasCloseButton) {	
			
			Paint circlePaint = new Paint();
			circlePaint.setStyle(Style.FILL);
			circlePaint.setAntiAlias(true);
		    circlePaint.setARGB(255, 240, 240, 240);
		    circlePaint.setShadowLayer(10f, 1.0f, 3.0f, 0xff444444);
			canvas.drawCircle(largeur_bordure + width + offset_circle, largeur_bordure+offset_btn - offset_circle, rayon_cercle, circlePaint);			
			
			Paint linePaint = new Paint();
			linePaint.setStyle(Style.STROKE); //Outline
			linePaint.setShadowLayer(2f, 0.0f, 2.0f, 0xff444444);
			linePaint.setStrokeWidth(3.33f* scale + 0.5f);
		    linePaint.setARGB(255, 43, 43, 43);
		    linePaint.setAntiAlias(true);
			canvas.drawLine(largeur_bordure + width + offset_circle, largeur_bordure+offset_btn - offset_circle, largeur_bordure + width + offset_circle + trait_bouton, largeur_bordure+offset_btn - offset_circle + trait_bouton, linePaint);
			canvas.drawLine(largeur_bordure + width + offset_circle, largeur_bordure+offset_btn - offset_circle, largeur_bordure + width + offset_circle - trait_bouton, largeur_bordure+offset_btn - offset_circle + trait_bouton, linePaint);
			
			canvas.drawLine(largeur_bordure + width + offset_circle, largeur_bordure+offset_btn - offset_circle, largeur_bordure + width + offset_circle + trait_bouton, largeur_bordure+offset_btn - offset_circle - trait_bouton, linePaint);
			canvas.drawLine(largeur_bordure + width + offset_circle, largeur_bordure+offset_btn - offset_circle, largeur_bordure + width + offset_circle - trait_bouton, largeur_bordure+offset_btn - offset_circle - trait_bouton, linePaint);
		}
	    
		return bitmap;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Replaces the display-based bounds with the view's laid-out size, which the loops and the
		// drag clamp read on their next use.
		height = bottom - top;
		width = right - left;
	}

	

	public void launch()
	{
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if(width==0){
			width = display.getWidth();
			height = display.getHeight();
		}
		// Starts either a sensor-driven loop or a bouncing loop, each running every 16 ms on the
		// main looper; any other mode only centers the bitmap.
		if(Mode==DriftAnimation.GRAVITY){
			SensorManager mSensorManager;
			Sensor mAccelerometer;
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			SensorEventListener sel = new SensorEventListener() {
				public void onAccuracyChanged(Sensor s, int i) {
				}

				public void onSensorChanged(SensorEvent se) {
					// X acceleration is negated so that tilting moves the bitmap toward the lower
					// side; delta is refreshed only per sensor event, so ticks between events
					// reuse it.
					accX = -se.values[0];
					accY = se.values[1];
					delta = new Date().getTime()-lastTimestamp;
					delta = delta / 1000;
					lastTimestamp = new Date().getTime();
				}
			};
			final VueFlottante flottante = this;
			mSensorManager.registerListener(sel, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager = mSensorManager;
			sensorListener = sel;
			refreshTask = new Runnable() {
				@Override
				public void run() {
					if (flottante.isShown()) {
						int frameRate = 16;
						if(!isInDrag)
						{					
							// Speed grows by the scaled acceleration plus a constant 0.5, and
							// position follows a*t*t/2 + v*t.
							speedX += accX * delta  * scale * 10 + 0.5f;		
							X = (float) (accX * (delta * delta) / 2.0 + speedX * delta + X);
							if(X>width-bitmap_width){
								speedX=-speedX;
								X=(float)(width-bitmap_width);
								}
							if(X<0){
								speedX=-speedX;
								X=0;
							}
			
							speedY += accY * delta * scale * 10  + 0.5f;
							Y = (float) (accY * (delta * delta) / 2.0 + speedY * delta + Y);
							if(Y>=height-bitmap_height){
								speedY=-speedY;
								Y=(float)(height-bitmap_height);
							}
							if(Y<0){
								speedY=-speedY;
								Y=0;
							}
							
							// Damping removes 5% of the speed each tick, after the wall bounces.
							speedY=(float) (speedY*0.95);
							speedX=(float) (speedX*0.95);
							// Redrawing is posted as its own message rather than done inside this
							// tick.
							if(handler!=null)
								handler.post(new Runnable() {
			                        @Override
			                        public void run() {
			                          optimizedInvalidate();
			                        }
			                      });
						}
						// The loop reschedules itself only while the view is shown; once it is
						// not, no further ticks are posted.
						if(handler!=null)
							handler.postDelayed(this, frameRate);
					}
				}
			};
			
			if(handler!=null)
				handler.postDelayed(refreshTask, 16);
		}
		else if(Mode==DriftAnimation.BOUNCE)
		{
			final VueFlottante flottante = this;
			refreshTask = new Runnable() {
				@Override
				public void run() {
					if (flottante.isShown()) {
						int frameRate = 16;
						if(!isInDrag)
						{			
							
	
							X += speedX;
							if(X>width-bitmap_width){
								speedX=-speedX;
								X=(float)(width-bitmap_width);
								}
							if(X<0){
								speedX=-speedX;
								X=0;
								}
							Y += speedY;
							if(Y>=height-bitmap_height){
								speedY=-speedY;
								Y=(float)(height-bitmap_height);
							}
							if(Y<0){
								speedY=-speedY;
								Y=0;
							}
			
			
							if(handler!=null)
								handler.post(new Runnable() {
			                        @Override
			                        public void run() {
			                          optimizedInvalidate();
			                        }
			                      });
		                      speedY=(float) (speedY*0.98);
		                      speedX=(float) (speedX*0.98);
							
						}
						if(handler!=null)
							handler.postDelayed(this, frameRate);
					}
				}
			};
			
			if(handler!=null)
				handler.postDelayed(refreshTask, 16);
		}
		else{
			// Centers using the bounds known at launch time, which are the display size when
			// launched from the constructor.
			X=(float)((width-bitmap_width)/2.0);
			Y=(float)((height-bitmap_height)/2.0);
		}
	}
	
	/**
	 * Callbacks come only from onTouchEvent: OnTouchDown for a press on the bitmap, OnStop for a
	 * press outside it or a close hit, OnClick for a short gesture, and OnTouchUp after a drag or
	 * a cancel.
	 */
	public interface VueFlottanteListener{
		public void OnClick();
		public void OnStop();
		public void OnTouchDown();
		public void OnTouchUp();
	}

	/**
	 * Every call site checks for null, so passing null simply silences the callbacks.
	 */
	public void setVueFlottanteListener(VueFlottanteListener vfl){
		this.vfl=vfl;
	}
}
