/*
 * Shows a full-screen interstitial image cut into nine horizontal strips that slide in from
 * alternating sides, with a drawn close button and a logo. On the first layout, the image is
 * composited onto a view-sized background and sliced. A main-looper Runnable then calls
 * optimizedInvalidate every 16 ms; it advances a frame counter that getPosition turns into each
 * strip's horizontal offset. A tap on the close area calls close(), which restarts the counter
 * with the OUT animation; any other tap reports OnClick. When a tick during OUT moves no strip and
 * the last strip is off its start, the view recycles its strips and reports OnStop.
 */
package com.zenrevan.adshift.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zenrevan.adshift.sdk.Gate;
import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.models.logo;

public class VueInterstitielle extends View{
	/**
	 * Milliseconds between animation ticks, so roughly 60 ticks per second.
	 */
	private int delay = 16;
	float timer = 0;
	/**
	 * Ticks for one strip to travel its full distance; getPosition receives timer / limit, so one
	 * strip takes about 30 × 16 = 480 ms.
	 */
	float limit = 30;
	final float scale = this.getResources().getDisplayMetrics().density;

	
	/**
	 * Number of strips, shared by slicing, drawing, invalidation and the per-strip stagger in
	 * getPosition.
	 */
	private static int nbDecoup = 9;
	private Bitmap mBitmaps[];
	/**
	 * Pixel sizes come from dp with density × dp + 0.5 rounding; at density 2, a 14 dp radius
	 * gives 28 px.
	 */
	int rayon_cercle = (int) (14 * scale + 0.5f);
	int pos_cercle_x = (int) (22 * scale + 0.5f);
	int pos_cercle_y = (int) (22 * scale + 0.5f);
	int trait_bouton = (int) (6 * scale + 0.5f);
	int size_logo = (int) (20 * scale + 0.5f);
	int height, width;

	private Bitmap picto;
	private Format.Positions valign;
	private Format.Positions halign;
	/**
	 * IN slides strips onto the screen and OUT slides them away; close() switches this to OUT.
	 */
	private com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation Mode;
	/**
	 * Stagger order: DOWN delays lower strips, UP delays upper strips, and any other value moves
	 * all strips together.
	 */
	private com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation  Mode2;
	/**
	 * Previous offset of each strip, used to skip strips that did not move; it is static, so
	 * instances share it and each prepareBitmap call replaces it.
	 */
	private static float [] lastPos;
	Paint paint = new Paint();
	private Handler handler;
	private Runnable redrawTask;
	private VueInterstitielleListener listener;
	private int bkgrd_color;
	

				/**
				* Construit la vue
				*/
	public VueInterstitielle (Context context, Bitmap image, com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation  ani_mode, com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation  ani_mode_up, int bkgrd_color, Format.Positions pos_align_v, Format.Positions pos_align_h){
		super(context);
		this.picto = image;
		this.bkgrd_color = bkgrd_color;
		this.valign = pos_align_v;
		this.halign = pos_align_h;
		// The main looper runs the redraw Runnable on the UI thread; nulling the handler on detach
		// stops the loop from rescheduling.
		handler = new Handler(Looper.getMainLooper());
		
		this.Mode = ani_mode;
		this.Mode2 = ani_mode_up;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		width = right - left;
		height = bottom - top;
		// Slicing needs the final size, so it happens once, on the first layout, and that layout
		// also starts the animation.
		if (mBitmaps == null){
			mBitmaps = prepareBitmap(picto, width, height, bkgrd_color, valign, halign);
			launch();	
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	* Retourne la position d'un morceau d'image a une animation donnee
	*/
	public float getPosition(int i, int width, float currentScale){
		float pos=0;
		
		// With DOWN, strip i starts i/3 of a run late: at currentScale 1.0, strip 0 is at 1, strip
		// 3 at 0 and strip 8 clamps to 0, so the last strip finishes at 1 + 8/3.
		if(Mode2 == com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .DOWN)
			currentScale -= i/3.f;
		else if(Mode2 == com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .UP){
			currentScale -= (nbDecoup -1 - i) / 3.f;
		}
		// The clamp keeps strips that have not started at their start offset and finished strips
		// at their end offset.
		currentScale = Math.max(Math.min(currentScale, 1),0);
		
		// In IN, even strips come from the right and odd strips from the left: with width 1000 at
		// scale 0.5, strip 0 is at 500 and strip 1 at -500, and both reach 0 at scale 1.
		if(Mode == com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .IN ){
			if (i%2==0)
				pos = width-width *currentScale ;
			else
				pos = -width +width *currentScale;
		}else if(Mode == com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .OUT){
			// OUT mirrors IN: offsets grow from 0 to ±width, pushing even strips right and odd
			// strips left.
			if (i%2==0)
				pos = width*currentScale;
			else
				pos = -width*currentScale;
		}		
		// Any other Mode leaves every strip at offset 0.
		return pos;
	}
	
	private boolean isClickOnClose(float x, float y){
		// The hit box is the close circle's bounding square widened by 10 dp per side; it ignores
		// the animation offset.
		Rect rec = new Rect(width- pos_cercle_x - rayon_cercle - (int) (10 * scale + 0.5f), pos_cercle_y - rayon_cercle - (int) (10 * scale + 0.5f), width- pos_cercle_x + rayon_cercle + (int) (10 * scale + 0.5f),pos_cercle_y + rayon_cercle + (int) (10 * scale + 0.5f));
		return rec.contains((int)x,(int)y);
	}
	
	public boolean onTouchEvent(MotionEvent motion) {
		boolean ret = true;
		int action = motion.getAction();
		float xcur = motion.getX();
		float ycur = motion.getY();
		switch(action){
			case MotionEvent.ACTION_MOVE:
			// DOWN and MOVE are consumed without action so that the UP of the same gesture reaches
			// this view.
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				if(isClickOnClose(xcur, ycur))
					close();
				else if(this.listener != null) 
					this.listener.OnClick();
				break;
			default:
				ret = super.onTouchEvent(motion);
				break;
		}
		return ret;
	}
	
	/**
	* Lance l'animation de fermeture de la vue
	*/
	public void close(){
		Mode = com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .OUT;
		// Reversing the stagger makes the strips that arrived last leave first; any other value
		// becomes NORMAL.
		Mode2 = Mode2 == com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .DOWN ? com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .UP : Mode2 == com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .UP ? com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .DOWN : com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .NORMAL;
		timer = 0;
		// The old Runnable reposts itself, so it must be removed before launch() posts a new one;
		// otherwise two loops would advance timer.
		if(handler != null)
			handler.removeCallbacks(redrawTask);
		launch();
	}
	
	protected void onDraw(Canvas canvas){
		// mBitmaps is only filled by onLayout, so drawing depends on layout having run.
		int widthImage = mBitmaps[0].getWidth();
		for (int i = 0; i < nbDecoup; i++) {
			float pos = getPosition(i, widthImage, timer / limit);
			if (!mBitmaps[i].isRecycled())
				canvas.drawBitmap(mBitmaps[i], pos, mBitmaps[0].getHeight() * i, null);		
		}
		
		// The close button follows strip 0, so it slides in and out with the top strip.
		float offset = getPosition(0, widthImage, timer / limit);
		paint.reset();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setARGB(255, 240, 240, 240);
		paint.setShadowLayer(10, 1, 3, Color.DKGRAY);
		canvas.drawCircle(width + offset - pos_cercle_x, pos_cercle_y, rayon_cercle, paint); 
		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setShadowLayer(2, 0, 2, Color.DKGRAY);
		paint.setStrokeWidth(0.333f * 10 * scale+0.5f);
		paint.setARGB(255, 43, 43, 43);
		paint.setAntiAlias(true);
		canvas.drawLine(width + offset - pos_cercle_x,pos_cercle_y, width + offset - pos_cercle_x + trait_bouton,pos_cercle_y + trait_bouton, paint);
		canvas.drawLine(width + offset - pos_cercle_x,pos_cercle_y, width + offset - pos_cercle_x - trait_bouton,pos_cercle_y + trait_bouton, paint);
		canvas.drawLine(width + offset - pos_cercle_x,pos_cercle_y, width + offset - pos_cercle_x + trait_bouton,pos_cercle_y - trait_bouton, paint);
		canvas.drawLine(width + offset - pos_cercle_x,pos_cercle_y, width + offset - pos_cercle_x - trait_bouton,pos_cercle_y - trait_bouton, paint);
		// The logo sits in the bottom-right corner, one pixel above the bottom edge.
		canvas.drawBitmap(logo.getRoundedLogo(this.size_logo), (float)width - size_logo, (float)height - size_logo -1, null);
	}
	
	/**
	* Supprime l'ensemble des bitmap et supprime la vue
	*/
	@Override
	protected void onDetachedFromWindow() {
		// A null handler marks teardown as done, so a repeat call, from optimizedInvalidate or the
		// system, returns early.
		if(handler == null)
			return;
		handler.removeCallbacks(redrawTask);
		handler = null;

		for (Bitmap b : mBitmaps)
			b.recycle();
		
		if (this.listener != null) 
			listener.OnStop();
		super.onDetachedFromWindow();
	}
	
	/**
	* Fonction de refresh de la vue
	* Verifie les differents elements de la vue et met a jour seulement ceux qui ont bouge
	* Si tous les elements sont fixe et qu'il n'y a pas d'animation en cours, on detruit la vue
	*/
	public void optimizedInvalidate (int width){
		// Each strip's dirty rectangle spans its row and the horizontal span it covers, padded by
		// one pixel; the last row reaches the view height to cover the remainder rows.
		float pos = 0;
		boolean done = true;
		
		int pheight = mBitmaps[0].getHeight();
		for (int i = 0; i < nbDecoup; i++) {
			pos = getPosition(i, width, timer / limit);
			int l = (int) Math.max(pos -1, 0);
			int t = (i  )*pheight;
			int b = (i +1)*pheight;
			if(i == (nbDecoup -1)) b = height;
			
			int r = (int)Math.min(width + pos +1, width);

			// Strips that did not move are not invalidated; if none moved, done stays true.
			if(pos != lastPos[i]){
				invalidate(l, t, r, b);
				done = false;
			}
			lastPos[i] = pos;
		}
		
		timer++;
		// Teardown needs OUT mode, a tick where no strip moved and a nonzero offset for the last
		// strip; the offset test excludes the still tick right after close(), when every offset is
		// still 0.
		if(done && Mode == com.zenrevan.adshift.sdk.Gate.InterstitielAvanceAnimation .OUT && pos != 0)
			onDetachedFromWindow();
	}
	
	/**
	* Retourne les bandes de Bitmap construites a partir de celui de base et de ses parametres
	*/
	private Bitmap[] prepareBitmap(Bitmap drawable,int width, int height,int color,  Format.Positions valign, Format.Positions halign){
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setARGB(255, 0, 0, 0);
		// A color of -1 selects a black background.
		canvas.drawColor(color == -1 ? Color.BLACK : color);

		// halign is honoured only when valign is non-null; otherwise, and for values other than
		// LEFT or RIGHT, the image is centred (width 1080 with a 600 px image gives posX 240).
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
	
		canvas.drawBitmap(drawable, posX, posY, paint);

		Bitmap[] bitmaps = new Bitmap[nbDecoup];
		lastPos = new float[nbDecoup];
		// Integer division puts the leftover rows in the last strip: height 1920 gives eight 213
		// px strips and a 216 px last strip.
		int heightPortion = height / nbDecoup;
		for (int i = 0; i < nbDecoup; i++) {

			lastPos[i]=0;
			if (i == (nbDecoup - 1))
				bitmaps[i] = Bitmap.createBitmap(bitmap, 0, i * heightPortion, width, height - i * heightPortion);
			else
				bitmaps[i] = Bitmap.createBitmap(bitmap, 0, i * heightPortion, width, heightPortion);
		}
		// The source image is recycled once sliced, so the caller's bitmap cannot be used
		// afterwards.
		picto.recycle();
		return bitmaps;
	}
	
	/**
	 * Each call creates a new self-reposting Runnable; the loop ends only when its callback is
	 * removed or the handler is nulled on detach.
	 */
	public void launch(){
		redrawTask = new Runnable(){
			public void run(){
				optimizedInvalidate(width);
				if(handler != null)
					handler.postDelayed(this, delay);
			}
		};
		if(handler != null)
			handler.postDelayed(redrawTask, delay);
	}
	
	/**
	* Liste les actions possibles sur la vue
	*/
	public interface VueInterstitielleListener{
		public void OnClick();
		public void OnStop();
	}
	
	public void setVueInterstitielleListener (VueInterstitielleListener listener){
		this.listener = listener;
	}
}
