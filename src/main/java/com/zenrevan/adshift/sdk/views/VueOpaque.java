/*
 * Shows a scratch card: a full-view image built from the ad bitmap is revealed only where the user
 * has painted into a transparent mask bitmap. A touch paints circles and joining strokes into the
 * mask, clears the checkpoint under the finger and invalidates only the area around it. Once every
 * checkpoint is cleared, or a tap lands on an already painted spot, the whole mask is filled and
 * OnClick fires once. A tap on the drawn close button reports OnStop. onDraw dims the screen,
 * merges mask and image in an offscreen layer, then adds the close button, the hint text and the
 * logo.
 */
package com.zenrevan.adshift.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.models.logo;

import java.util.ArrayList;
import java.util.List;

public class VueOpaque extends View{
	
	private Bitmap mBitmap;
	private Bitmap mSrcB;
	int width,height;
	final float scale = this.getResources().getDisplayMetrics().density;
	/**
	 * Brush radius in pixels, from 36 dp.
	 */
	private int taille_scratch = (int) (36 * scale + 0.5f);
	int rayon_cercle = (int) (14 * scale + 0.5f);
	int pos_cercle_x = (int) (24 * scale + 0.5f);
	int pos_cercle_y = (int) (24 * scale + 0.5f);
	int trait_bouton = (int) (6 * scale + 0.5f);
	int size_logo = (int) (20 * scale + 0.5f);
	
	/**
	 * Checkpoints that must be scratched: a 2 × 4 grid at thirds of the width and fifths of the
	 * height, e.g. x 360/720 and y 384/768/1152/1536 on a 1080 × 1920 display.
	 */
	private List<Point> pointToFix = new ArrayList<Point>();
	
	/**
	 * Stays true from DOWN until the finger moves more than 15 dp, so UP can tell a tap from a
	 * scratch.
	 */
	private boolean onClick = false;
	/**
	 * Keeps the full reveal and OnClick to at most one time.
	 */
	private boolean hasClicked = false;
	public boolean isInUse = false;
	private VueOpaqueListener listener;
	private boolean showText = true;
	/**
	 * DISPLAY shows the image inside the painted mask; any other value, such as HIDE, shows it
	 * outside.
	 */
	int Mode ;

	public static int DISPLAY = 1;
	public static int HIDE = 2;

	/**
	 * Offset at which the mask is drawn; this class sets it to 0 and afterwards only reads it.
	 */
	public float X;
	public float Y;

	public VueOpaque(Context context,Bitmap image,int color,  Format.Positions valign, Format.Positions halign) {
		super(context);
		
		// Sizes come from the display because both bitmaps are built before any layout; onLayout
		// later overwrites width and height, but the bitmaps keep the display size.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        width = display.getWidth();
        height = display.getHeight();
        
        for(int i = 1; i < 3; i ++)
			for(int j = 1; j < 5; j ++)
				pointToFix.add(new Point(width * i / 3, height * j / 5));
					
		mBitmap = prepareBitmap (image, color, valign,halign);
		
		mSrcB = makeSrc(width,height);
		Mode = DISPLAY;
		X = 0;
		Y = 0;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		width = right - left;
		height = bottom - top;
		super.onLayout(changed, left, top, right, bottom);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(!mBitmap.isRecycled()){
			
			Paint paint = new Paint();
			paint.setARGB(100, 20, 20, 20);
			paint.setFilterBitmap(false);
			// A translucent dark layer over the whole clip dims what lies behind the card.
			canvas.drawRect(canvas.getClipBounds(), paint);
			
			
			Paint paint2 = new Paint();
			
			// Save this canvas state so we can restore it later.
			int sc = canvas.saveLayer(0.f, 0.f, width, height, null,
					Canvas.MATRIX_SAVE_FLAG |
					Canvas.CLIP_SAVE_FLAG |
					Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
					Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
					Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.translate(0, 0);
			canvas.drawBitmap(mSrcB,this.X,this.Y, paint2);
			// SRC_IN keeps image pixels where the mask is opaque; SRC_OUT keeps them where it is
			// transparent.
			paint2.setXfermode(new PorterDuffXfermode( Mode == DISPLAY ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.SRC_OUT ));
			canvas.drawBitmap(mBitmap, 0, 0, paint2);
			// Restore the canvas so that it can be drawn without the mask.
			paint2.setXfermode(null);
			canvas.restoreToCount(sc);
			
			
			Paint paint4 = new Paint();
			paint4.setStyle(Paint.Style.FILL);
			paint4.setAntiAlias(true);
			paint4.setARGB(255, 240, 240, 240);
			paint4.setShadowLayer(10, 1, 3, Color.DKGRAY);
			canvas.drawCircle(width - pos_cercle_x, pos_cercle_y, rayon_cercle, paint4); 
			Paint paint3 = new Paint();
			paint3.setStyle(Paint.Style.STROKE);
			paint3.setShadowLayer(2, 0, 2, Color.DKGRAY);
			paint3.setStrokeWidth(0.333f * 10 * scale+0.5f);
			paint3.setARGB(255, 43, 43, 43);
			paint3.setAntiAlias(true);
			
			canvas.drawLine(width - pos_cercle_x,pos_cercle_y, width - pos_cercle_x + trait_bouton,pos_cercle_y + trait_bouton, paint3);
			canvas.drawLine(width - pos_cercle_x,pos_cercle_y, width - pos_cercle_x - trait_bouton,pos_cercle_y + trait_bouton, paint3);
			canvas.drawLine(width - pos_cercle_x,pos_cercle_y, width - pos_cercle_x + trait_bouton,pos_cercle_y - trait_bouton, paint3);
			canvas.drawLine(width - pos_cercle_x,pos_cercle_y, width - pos_cercle_x - trait_bouton,pos_cercle_y - trait_bouton, paint3);
			
			
			Paint paint5 = new Paint();
			paint5.setColor(Color.WHITE);
			paint5.setTextSize(30 * scale + 0.5f);
			paint5.setAntiAlias(true);
			paint5.setTypeface(Typeface.SERIF);
			paint5.setTextSkewX(-0.15f);
			// The hint text stays until the card is revealed.
			if(showText)
				canvas.drawText("grattez",pos_cercle_x,pos_cercle_y , paint5);
			
			canvas.drawBitmap(logo.getRoundedLogo(this.size_logo), (float)width - size_logo, (float)height - size_logo -1, null);			
		}
	}
	
	
	
	@Override
	protected void onDetachedFromWindow() {
		mBitmap.recycle();
		mSrcB.recycle();
		super.onDetachedFromWindow();
	}

	private boolean isClickOnClose(float x, float y){
		Rect rec = new Rect(width- pos_cercle_x - rayon_cercle - (int) (10 * scale + 0.5f), pos_cercle_y - rayon_cercle - (int) (10 * scale + 0.5f), width- pos_cercle_x + rayon_cercle + (int) (10 * scale + 0.5f),pos_cercle_y + rayon_cercle + (int) (10 * scale + 0.5f));
		return rec.contains((int)x,(int)y);
	}
	
	private int lastPixel;
	@Override
			public boolean onTouchEvent(MotionEvent motion) {
		boolean ret = true;
		int action = motion.getAction();
		float xcur = motion.getX();
		float ycur = motion.getY();
		switch(action){
			case MotionEvent.ACTION_DOWN:
				lastx = -1;
				lasty = -1;
				isInUse = true;
			
				// The pixel is read before painting, so a non-zero value means this spot was
				// already scratched; UP uses it to decide whether a tap reveals the card.
				lastPixel = mSrcB.getPixel((int)xcur,(int)ycur);
				onClick = true;
				
				modifieSrc(xcur, ycur);
				optimizedInvalidate(xcur, ycur);
				
				// The DOWN offset lets MOVE work out how far the finger has travelled from its
				// start.
				mDeltaX = xcur - X;
				mDeltaY = ycur - Y;
				mPreviousX = X;
				mPreviousY = Y;
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				int x = (int) (xcur - mDeltaX);
				int y = (int) (ycur - mDeltaY);
				
				modifieSrc(xcur, ycur);

				// Moving more than 15 dp from the DOWN point cancels the tap.
				if(Math.sqrt(Math.pow(mPreviousX - x, 2) + Math.pow(mPreviousY - y, 2)) > (int) (15 * scale + 0.5f))
					onClick = false;
				
				optimizedInvalidate(xcur, ycur);	
				
				// Once every checkpoint is cleared, the reveal happens once; calling modifieSrc
				// with the list empty fills the whole mask.
				if(pointToFix.size() == 0 && !hasClicked){
					hasClicked = true;
					this.showText = false;
					pointToFix = new ArrayList<Point>();
					modifieSrc(xcur, ycur);
					invalidate();
					if(this.listener != null) 
						this.listener.OnClick();
				}
				ret = super.onTouchEvent(motion);
				break;
				
			case MotionEvent.ACTION_UP:
				isInUse = false;
				// Only a tap acts: on the close box it stops the card, and on a spot already
				// scratched it reveals the card.
				if(onClick){
					if(isClickOnClose(xcur, ycur)){
						if(this.listener != null) 
							this.listener.OnStop();
					}
					else if(lastPixel != 0 && !hasClicked){
						hasClicked = true;
						this.showText = false;
						pointToFix = new ArrayList<Point>();
						modifieSrc(xcur, ycur);
						invalidate();
						if(this.listener != null) 
							this.listener.OnClick();
					}
					onClick = false;
				}
				invalidate();	
				
				break;
			default:
				ret = super.onTouchEvent(motion);
				break;
		}
		return ret;
	}
	
	// Store previous coordinates during onTouchEvent(MotionEvent).
	private float mPreviousX;
	private float mPreviousY;

	// Offset between the touch point and X/Y at the start of the touch.
	private float mDeltaX;
	private float mDeltaY;
	public void optimizedInvalidate(float x, float y){
		// The dirty square is the brush square plus a 10 px margin, which leaves room for the
		// shadow layer.
		int l = (int)(x-taille_scratch-10);
		int t = (int)(y-taille_scratch-10);
		int b = (int)(taille_scratch+y+10);
		int r = (int)(taille_scratch+x+10);
		
		invalidate(l, t, r, b);
	}
	
	/**
	 * A new ARGB_8888 bitmap is fully transparent, so at first the mask reveals nothing.
	 */
	Bitmap makeSrc(int w, int h) {
	    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	   return bm;
  }
	float lastx = -1;
	float lasty = -1;
  void modifieSrc(float x, float y){
	    Canvas c = new Canvas(mSrcB);
	    Paint   p = new Paint(Paint.DITHER_FLAG);
	    p.setStyle(Paint.Style.FILL_AND_STROKE);
			p.setColor(0xff338899);
			
			p.setAntiAlias(true);

			p.setShadowLayer(10, 1, 2, Color.DKGRAY);

			// lastx is -1 only after DOWN, so a gesture's first point draws just a circle; later
			// points also draw a line back to the previous point.
			if(lastx == -1 && lastx == -1)
				c.drawCircle(x, y, taille_scratch, p);
			else {
				c.drawCircle(x, y, taille_scratch, p);
				// A stroke as wide as the brush diameter fills the gap between successive circles.
				p.setStrokeWidth(taille_scratch * 2);
				c.drawLine(x,y,lastx,lasty, p);
			}
			lastx = x;
			lasty = y;	
				
			// Each call removes at most one checkpoint, the first inside the brush's bounding
			// square, and stops right after the removal.
			for(int i = 0; i < pointToFix.size(); i ++){
				Rect rect = new Rect((int)x - taille_scratch,(int)y - taille_scratch,(int)x + taille_scratch,(int)y + taille_scratch);
				if(rect.contains((int)pointToFix.get(i).x,(int)pointToFix.get(i).y)){
					pointToFix.remove(i);
					break;
				}
			}
			
			
			// With no checkpoint left, the whole mask is painted, which reveals the full image.
			if(pointToFix.size() == 0)
				c.drawRect(0, 0, width, height, p);
  }
  	
	/**
	 * Uses the display-sized width and height and the same alignment rule as the interstitial:
	 * halign counts only when valign is non-null.
	 */
	private Bitmap prepareBitmap(Bitmap drawable,int color,  Format.Positions valign, Format.Positions halign){
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
	
		canvas.drawColor(color == -1 ? Color.BLACK : color);

		int posX = valign != null ?
							(halign == Format.Positions.LEFT ? 0 :
							(halign == Format.Positions.RIGHT ? width - drawable.getWidth() :
							(width - drawable.getWidth()) / 2)) :
							(width - drawable.getWidth()) / 2;
		
			int posY = valign != null ?
							(valign == Format.Positions.TOP ? 0 :
							(valign == Format.Positions.BOTTOM ? height - drawable.getHeight() :
							(height - drawable.getHeight()) / 2)) :
							(height - drawable.getHeight()) / 2;

			canvas.drawBitmap(drawable, posX, posY, null);	
		return bitmap;
	}
	
	public void setVueOpaqueListener (VueOpaqueListener listener){
		this.listener = listener;
	}
	
	/**
	 * Liste les actions possibles sur la vue
	 */
	public interface VueOpaqueListener{
		public void OnClick();
		public void OnStop();
	}
}
