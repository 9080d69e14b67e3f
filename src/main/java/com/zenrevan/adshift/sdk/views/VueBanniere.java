/*
 * Draws a banner that slides down from the top of the view, showing a picture through a growing
 * and shrinking mask. `mBitmap` holds the picture placed on a background of the view's size.
 * `mSrcB` is an opaque mask whose height is the current slide position. `onDraw` composites the
 * two with SRC_IN in an offscreen layer, then paints a close button and a logo. `animateTask`
 * bounces the mask from `top` down past 1.5×`top` and back, and touch events let the user drag it.
 * Releasing the touch sends OnClick or OnStop to the listener. `width`, `height`, `top` and
 * `slideY` are static, so every instance shares and overwrites them.
 */
package com.zenrevan.adshift.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.models.logo;

public class VueBanniere extends View { 
	/**
	 * Milliseconds between animation frames.
	 */
	static int delay = 16;
  // resting height of the bar
  static int top = 70;
  private float mDeltaY;
  // Previous coordinates.
  private float mPreviousX;
  private float mPreviousY;
  private VueBanniereListener listener;
  private boolean onClick=false;
  // are we using it
  public boolean isInUse=false;

  /**
   * Converts dp to pixels with rounding: with scale 2, the radius is 14*2+0.5=28.5, truncated to
   * 28.
   */
  final float scale = getResources().getDisplayMetrics().density;
  final float deltaAnim = 1.5f;
  
  int rayon_cercle = (int) (14 * scale + 0.5f);
  int pos_cercle_x = (int) (22 * scale + 0.5f);
  int pos_cercle_y = (int) (22 * scale + 0.5f);
  int trait_bouton = (int) (6 * scale + 0.5f);
  int size_logo = (int) (20 * scale + 0.5f);
  
  /*
   * This is the internal animation loop.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  private Bitmap mBitmap;
  float currY;
  static int width;
  static int height;
  
  /**
   * Lower edge of the last repainted region, used by optimizedInvalidate to cover the area a
   * previous, taller mask occupied.
   */
  int lastY;
  // current bottom of the bar
  static int slideY;
  
  PorterDuff.Mode m = PorterDuff.Mode.SRC_IN;
  PorterDuffXfermode xfermode= new PorterDuffXfermode(m);
  private int bkgrd_color;
  private Format.Positions valign;
  private Format.Positions halign;
 
  public VueBanniere(Context context, Bitmap picto,int bkgrd_color, Format.Positions valign,Format.Positions halign) {     

	  super(context);
	  lastY=top;
    // On recupere la taille de la periphque
	  WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	  Display display = wm.getDefaultDisplay();
	  width=display.getWidth();
	  height=display.getHeight();
	  // The resting height becomes one sixth of the picture width: a 600-pixel-wide picture gives
	  // top 100.
	  top=picto.getWidth()/6;
	  slideY=0; 
     
	  mBitmap=prepareBitmap(picto,bkgrd_color, valign, halign);
	  this.valign=valign;
	  this.halign=halign;
	  this.bkgrd_color=bkgrd_color;
	  mSrcB = makeSrc(width,height);
	  // Replaces the initial mask with one of height `top` and sets slideY to 0, so the next line
	  // must restore slideY to top.
	  modifieSrc(0);
	  slideY=top;
	  if(handler!=null)
	  {
		  // Starts one bounce after 16 ms and schedules another at 4 s; each run reposts itself
		  // until the bar returns to top.
		  handler.postDelayed(animateTask, delay);
		  handler.postDelayed(animateTask, 4000);
    	}   
  }
  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	  width=right-left; 
	  height=bottom-top;
	  // Rebuilds the composite at the new size, using the previous composite, background included,
	  // as the picture to place.
	  if(!mBitmap.isRecycled())
		  mBitmap=prepareBitmap(mBitmap,bkgrd_color, valign, halign);
	  super.onLayout(changed, left, top, right, bottom);
  }
  
  
  @Override 
  public void onDetachedFromWindow() {
    if (handler != null) {
      handler.removeCallbacks(animateTask);
      }
    // Once recycled, onDraw's isRecycled check skips all drawing.
    mBitmap.recycle();
    mSrcB.recycle();
    super.onDetachedFromWindow();
    }



  @Override
  public boolean onKeyDown(int keyCode, KeyEvent ev) {
      boolean processed = false;
      // Only the back key is consumed: it hides the bar and reports OnStop.
      if  (keyCode == KeyEvent.KEYCODE_BACK) {
    	  hide();
    	  invalidate();
    	  	if(listener!=null)
    	  	{
    	  		listener.OnStop();
	    	  }
          processed = true;
      }
      return processed;    
  }  
  
  
  // mask bitmap giving the visible part of the banner
  Bitmap mSrcB;
 
  @Override
  protected void onDraw(Canvas canvas) {
	  
	  if(!mBitmap.isRecycled())
	  {
    Paint p = new Paint();
 // offscreen
    int sc=0; 
    p.setFilterBitmap(false);
    
    // The offscreen layer makes SRC_IN combine only the mask and the picture, not what was already
    // drawn under the view.
    sc = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
    canvas.translate(0, 0);
    canvas.drawBitmap(mSrcB, 0, 0, p);

    // mask
    p.setXfermode(xfermode);
    // Aligns the picture's bottom with the mask's bottom, so the picture slides down as the mask
    // grows. With height 1000 and mask 100, y is -900 and only the last 100 rows show.
    canvas.drawBitmap(mBitmap,0,-mBitmap.getHeight()+mSrcB.getHeight(), p);
   	p.setXfermode(null); 
   	// restaure canvas
    canvas.restoreToCount(sc);
    // fin canvas
    
    // cercle blanc
    Paint p2 = new Paint();
    p2.setStyle(android.graphics.Paint.Style.FILL);  
    p2.setAntiAlias(true); 
    p2.setARGB(255, 240, 240, 240); 
    
    p2.setShadowLayer(10, 1, 3, Color.DKGRAY);
    canvas.drawCircle(width - pos_cercle_x, pos_cercle_y, rayon_cercle, p2);
    // croix
    Paint pe= new Paint();
    pe.setStyle(android.graphics.Paint.Style.STROKE);
    pe.setShadowLayer(2, 0, 2, Color.DKGRAY);
    pe.setStrokeWidth(3.33f*scale+0.5f);             // set stroke width  
    
    pe.setARGB(255, 43, 43, 43);
    pe.setAntiAlias(true);
    // Four strokes from the circle's center, one toward each diagonal, form an X.
    canvas.drawLine(width-pos_cercle_x, pos_cercle_y,width -pos_cercle_x+trait_bouton, pos_cercle_y+trait_bouton, pe); 
    canvas.drawLine(width-pos_cercle_x, pos_cercle_y,width -pos_cercle_x-trait_bouton, pos_cercle_y+trait_bouton, pe); 
    canvas.drawLine(width-pos_cercle_x, pos_cercle_y,width -pos_cercle_x+trait_bouton, pos_cercle_y-trait_bouton, pe); 
    canvas.drawLine(width-pos_cercle_x, pos_cercle_y,width -pos_cercle_x-trait_bouton, pos_cercle_y-trait_bouton, pe); 
    
    // logo
    canvas.drawBitmap(logo.getRoundedLogo(size_logo), mSrcB.getWidth()-size_logo, mSrcB.getHeight()-size_logo-(1.0f*scale+0.5f),null);  
  }
	
  }
   /*
   * This runnable animates the bar. It reposts itself every delay ms until the bar is back at top.
   */
  boolean goDown=true;
  Runnable animateTask = new Runnable() {
    @Override
    public void run() {
      
      if (goDown) {
    	  if(slideY<height*2)
    	  {
    		  slideY+=8;
    	  }
    	  lastY=slideY+5;
      }  else {
    	  lastY=slideY+5;
    	  if(slideY<height*2)
    	  {
    		  slideY-=8;
    	  }
      }
      
      // With top 100, slideY climbs by 8 from 100 and turns back at 156, the first value above
      // 150.
      if (slideY>1.5f*top) {
          goDown = false;
        }
      // Below top the bounce ends: slideY snaps to top and no further frame is posted.
      if (slideY<top) { 
    	  goDown = true;
    	  slideY=top;
      }
      else{
    	  if(handler!=null)
	      {
	      		handler.postDelayed(animateTask, delay);
      	} 
      }    
      modifieSrc(slideY);
      optimizedInvalidate(slideY); // This will call onDraw()
     }
  };
  

  /**
   * Determines if given point is on the close button
   * @param x - x coordinate of point
   * @param y - y coordinate of point
   * @return true if the point is within the close button area, false otherwise
   */
  private boolean isClickOnClose(float x, float y) {
	    // Hit area is the close circle's bounding box widened by 10 dp on every side.
	    Rect rec = new Rect(width - pos_cercle_x-rayon_cercle-(int)(10*scale+0.5f), pos_cercle_y-rayon_cercle-(int)(10*scale+0.5f), width-pos_cercle_x+rayon_cercle+(int)(10*scale+0.5f),pos_cercle_y+rayon_cercle+(int)(10*scale+0.5f));
	    return rec.contains((int)x, (int)y);
	}
  protected void hide()
  {		  
	  setFocusable(false);
	  setFocusableInTouchMode(false);
	   // Shrinks the mask to its minimum height, `top`, and sets slideY to 0.
	   modifieSrc(0);
  }
  
  @Override    
  public boolean onTouchEvent(MotionEvent ev) {    
    boolean retval = true;
    int action = ev.getAction();
    float currX=0;
    currX = ev.getX();
    currY = ev.getY();
    float distanceX = 0;
    float distanceY = 0;
    switch (action) {
      case MotionEvent.ACTION_DOWN: 
        // stop the auto animation while the finger is down
        if (handler != null) {
          handler.removeCallbacks(animateTask);
        }
        isInUse=true;
       
        onClick=true;
        mPreviousX = currX;
        mPreviousY = slideY;
        // Distance between the finger and the bar's current edge, kept so a drag follows the
        // finger.
        mDeltaY = currY - slideY;
        // A touch inside the resting band grows the mask to the finger at once, to at least `top`.
        if(currY <= top && slideY != height )
        {
          modifieSrc(currY);
          optimizedInvalidate(currY);
          break;
        }
        // Otherwise the gesture is consumed only when it lands on the visible bar, so touches
        // below it reach other views.
        retval= currY <= slideY ;
        break; 
      case MotionEvent.ACTION_UP:
    	  isInUse=false;
          // if we wanted to open the banner
    	  if(onClick)
    	  {
	  		// A touch that never moved far enough to count as a drag is a tap: the close circle
	  		// sends OnStop, anywhere else sends OnClick.
	  		if(isClickOnClose(currX, currY))  
	  		{
	  			if(listener!=null)
	  			{
	  				listener.OnStop();
	  			}
	  		}
	  		else
	  		{
		  		if(listener!=null)
		  		{
		  			listener.OnClick();
		  		}
	  		}
	  		onClick=false;
    	  }
    	  else // the bar was down
    	  {
    		  // After a drag, release in the upper half hides the bar; release lower expands it to
    		  // the full height and counts as a click.
    		  if(currY<height/2)
    			  hide();
    		  else {
    			  modifieSrc(height);
    			  if(listener!=null)
    			  {
    				  listener.OnClick();
    			  }
    		  }
    		  // this repaint + current pos
    		  invalidate();
    		  onClick=false;
    	  }
        
        retval = false;
        break;
      case MotionEvent.ACTION_MOVE:
              
      	setFocusable(true);
	    setFocusableInTouchMode(true);
	    requestFocus();
        // The mask follows the finger, clamped to the view's height, while the bar is not yet full
        // height.
        if(slideY<height)
        {
        	modifieSrc(Math.min(currY,height));
        	optimizedInvalidate(Math.min(currY,height));
        }
        distanceY = mPreviousY-(currY-mDeltaY);
        distanceX = mPreviousX - currX;          
 
        // we are probably scrolling and not clicking
        if( Math.sqrt(Math.pow(distanceX, 2)+Math.pow(distanceY, 2))>(int)(15 * scale + 0.5f))
        {
        	onClick=false;
        } 
        
        mDeltaY += mPreviousY - slideY;
        mPreviousY = slideY;
        // the move is also handed to the default handling
      default:
        retval = super.onTouchEvent(ev);
        break;
    }  
    return retval;
  }
 public void optimizedInvalidate(float y) {
	 int b;
	 	// Repaints from the top down to the larger of the new edge and the old one, so shrinking
	 	// clears the area left behind. With lastY 160 and y 150, rows 0 to 160 are invalidated.
	 	b=(int) Math.max(y, lastY);
		 int r = VueBanniere.width;
		 invalidate(0,0,r,b);
	 
	 lastY=(int) (5+y);
  }
  
// cree le bitmap qui s'etend
  static Bitmap makeSrc(int w, int h) {
      // The filled rectangle uses the static width and top rather than w and h.
      Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      
      Canvas c = new Canvas(bm);
      Paint p = new Paint(Paint.DITHER_FLAG);
      p.setColor(0xff338899);
      c.drawRect(0, 0, width, top, p);
      return bm;
    }
  
  
  /*
   * Taille du Bitmap qui nous sert a afficher, s'agrandit et se contracte
   */
  void modifieSrc(float y)
  {
      // Mask height is clamped to [top, height]; slideY is clamped only to height, so it can fall
      // below top.
      mSrcB = Bitmap.createBitmap(width,(int) Math.max(top, Math.min(height,y)), Bitmap.Config.ARGB_8888);
     
      Canvas c = new Canvas(mSrcB);
      Paint p = new Paint(Paint.DITHER_FLAG);
      p.setColor(0xff338899);
      
      c.drawRect(0, 0, width, Math.max(top, y), p);
      slideY=(int) Math.min(y,height);
  }
  // places the picture on a background the size of the view
  private Bitmap prepareBitmap(Bitmap drawable,int color,Format.Positions valign,Format.Positions halign)
  {
	  Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    Paint p=new Paint();
	    // A color of -1 selects an opaque black background.
	    if(color!=-1)
	    p.setColor(color);
	    else
	    	p.setARGB(0xff, 0, 0, 0);
	    canvas.drawRect(0, 0, width, height, p);
	    int posX,posY;
	    // Horizontal alignment is used only when valign is set; otherwise the picture is centered.
	    // Pictures larger than the view get negative offsets and are cropped.
	    if(valign!=null)
	    {
	        if(halign==Format.Positions.LEFT)
	        	posX=0;
	        else if(halign==Format.Positions.RIGHT)
	        	posX=width-drawable.getWidth();
	        else
	        	posX=(width-drawable.getWidth())/2;
	    }
	    else
	    	posX=(width-drawable.getWidth())/2;
	    if(valign!=null)
	    {
		    if(valign==Format.Positions.TOP)
		        	posY=0;
		    else if(valign==Format.Positions.BOTTOM)
		        	posY=height-drawable.getHeight();
		    else
		        	posY=(height-drawable.getHeight())/2;
	    }
	    else 
	    		posY=(height-drawable.getHeight())/2;

	    canvas.drawBitmap(drawable, posX, posY, p);
	
	      return bitmap; 
  }
  
	/**
	 * OnClick fires for a tap or a drag released in the lower half; OnStop fires for the close
	 * button or the back key.
	 */
	public interface VueBanniereListener { 
		public void OnClick();
		public void OnStop();
	}
  
  public void setVueBanniereListener(VueBanniereListener l) {
		listener = l;
	}
}
