package com.zenrevan.adshift.sdk.models;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenrevan.adshift.sdk.Drift;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class Ad extends FrameLayout implements View.OnClickListener{
	/**
	 * Default for time; reinit restores it before every parse, and the autohide attribute or the
	 * XML time element can replace it.
	 */
	protected static final int time_to_desappear = 10000;
	/**
	 * launchBis stops with an error log unless both cle and souscle are non-null; imei is filled
	 * by setImei in each constructor except the copy one, which copies it, and is sent as
	 * tracking_id on clicks.
	 */
	protected String cle, souscle, imei, mode;	
	protected Format format;
	protected ExternalLink html5;
	protected boolean isPackage = false;
	/**
	 * Created when a section's video element opens, with one entry per child element; a non-null
	 * list makes launchBis call webtools.DownloadVideo.
	 */
	protected List<ExternalLink> videos;
	protected ExternalLink image;
	protected ButtonClose btnClose;
	protected Text text;
	protected Link link;
	/**
	 * Default display whose width and height getLayoutParams uses to size the ad.
	 */
	protected Display display;
	protected int time = time_to_desappear;
	protected AdAnimation anim = AdAnimation.FADING;
	protected Drift.DriftAnimation driftanim = Drift.DriftAnimation.GRAVITY;
	protected OnAdListener onAdListener;
	protected String section;
	protected Bitmap bitmap;
	protected String htmlContent;		
	/**
	 * Keyed by each entry's tag attribute; pixelDisp is pinged before display, and the
	 * android__detect, android__launch and android__market entries drive onClick.
	 */
	protected Hashtable<String, Tag> tags;
	/**
	 * Per-ad cache folder built in launchBis; the video checks look for video.mp4 inside it.
	 */
	protected File directory;
	/**
	 * Static, so shared by every Ad instance and set only through the setPosition overloads.
	 */
	protected static double latitude, longitude;
	
	public static enum AdAnimation{
		UP,DOWN,LEFT,RIGHT,FADING,ZOOMIN
	}
	
	/**
	 * Each callback is invoked from the background thread started by launchBis: onAdWillAppear
	 * just before display(), and onAdError and onAdNothingToDisplay just before hide().
	 */
	public static interface OnAdListener{
		void onAdWillAppear();
		void onAdWillDisappear();
		void onAdError();
		void onAdNothingToDisplay();
	}
	
		
	/**
	 * No attributes are read here, so cle and souscle must be set through the setters before
	 * launch.
	 */
	public Ad(Context context) {
		super(context);
		this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setImei(context);
	}

	public Ad(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With mode="auto" this calls launch, which only posts a delayed runnable, so when
		// construction runs on the main thread the display and imei assignments below finish
		// before the request starts.
		setAttributes(attrs);
		this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setImei(context);
	}

	public Ad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(attrs);
		this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setImei(context);
	}
	
	/**
	 * Shares references to the source ad's parsed content rather than re-parsing; anim and
	 * driftanim are not copied and keep their defaults.
	 */
	protected Ad(Context mContext, Ad ad){
		super(mContext);
		this.onAdListener = ad.onAdListener;
		this.imei = ad.imei;
		this.cle = ad.cle;
		this.souscle = ad.souscle;
		this.format = ad.format;
		this.html5 = ad.html5;
		this.isPackage = ad.isPackage;
		this.htmlContent = ad.htmlContent;
		this.videos = ad.videos;
		this.image = ad.image;
		this.bitmap = ad.bitmap;
		this.text = ad.text;
		this.btnClose = ad.btnClose;
		this.time = ad.time;
		this.link = ad.link;
		this.tags = ad.tags;	
		this.display = ad.display;
		this.section = ad.section;
		this.directory = ad.directory;
	}
	
	/**
	 * A null key or subkey is skipped, leaving that field unset until a setter is called.
	 */
	public Ad(Context context,String cle, String SousCle) {
		super(context);
		this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		setImei(context);
		if(cle != null){
			setCle(cle);
		}
		if(SousCle != null){
			setSousCle(SousCle);
		}		
	}
	
	public void setAnimation(AdAnimation anim){
		this.anim = anim;
	}
	
	public void setAnimation(Drift.DriftAnimation anim){
		this.driftanim = anim;
	}
	
	/**
	 * Reads unnamespaced attributes except driftanimation, which uses the drift namespace;
	 * animation names are matched case-insensitively and unknown values keep the current choice.
	 */
	protected void setAttributes(AttributeSet attrs){
		String cle = attrs.getAttributeValue(null, "cle");
		if(cle != null){
			setCle(cle);
		}
		String soucle = attrs.getAttributeValue(null, "souscle");
		if(soucle != null){
			setSousCle(soucle);
		}		
		String autohideStr = attrs.getAttributeValue(null, "autohide");
		if(autohideStr != null){
			// A non-numeric autohide value throws NumberFormatException out of the constructor.
			time = Integer.parseInt(autohideStr);
		}
		String animation = attrs.getAttributeValue("drift", "driftanimation");
		if(animation != null){
			if(animation.toUpperCase(Locale.US).equals("BOUNCE")){
				this.driftanim = Drift.DriftAnimation.BOUNCE;
			}else if(animation.toUpperCase(Locale.US).equals("GRAVITY")){
				this.driftanim = Drift.DriftAnimation.GRAVITY;
			}
		}		
		animation = attrs.getAttributeValue(null, "animation");
		if(animation != null){
			if(animation.toUpperCase(Locale.US).equals("UP")){
				this.anim = AdAnimation.UP;
			}else if(animation.toUpperCase(Locale.US).equals("DOWN")){
				this.anim = AdAnimation.DOWN;
			}else if(animation.toUpperCase(Locale.US).equals("RIGHT")){
				this.anim = AdAnimation.RIGHT;
			}else if(animation.toUpperCase(Locale.US).equals("LEFT")){
				this.anim = AdAnimation.LEFT;
			}else if(animation.toUpperCase(Locale.US).equals("FADING")){
				this.anim = AdAnimation.FADING;
			}else if(animation.toUpperCase(Locale.US).equals("ZOOMIN")){
				this.anim = AdAnimation.ZOOMIN;
			}
		}
		String mode = attrs.getAttributeValue(null, "mode");
		if(mode != null){
			if(mode.toLowerCase(Locale.US).equals("auto")){
				launch();
			}
		}
	}
	
	protected abstract void display();
	protected abstract void hide();
	
	
	/**
	 * Gives the anonymous Runnable classes a reference to this view, since this inside them is the
	 * Runnable.
	 */
	private Ad get(){
		return this;
	}
	
	/**
	 * Returns at once; launchBis runs 300 ms later on the main looper, whichever thread called
	 * launch.
	 */
	public void launch(){
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
			@Override
			public void run() {
				launchBis();
			}}, 300);
		
	}

	private void launchBis(){

		if(getCle() == null || getSousCle() == null){
			Log.e("AdShift", "Invalid arguments : cle and/or soucle");
			return;
		}

		// Network and file work runs on a fresh thread because launchBis itself runs on the main
		// looper.
		new Thread(new Runnable(){
			@Override
			public void run(){
				String url =webtools.getUrl(get());
				Log.v("AdShift - "+getSousCle(), "Requesting : "+url);
				String response = webtools.Download(url);
				Log.v("AdShift", "Response : "+response);

				// webtools.Download reports failure through a response starting with "Exception"
				// rather than throwing.
				if(response.startsWith("Exception")){
					Log.e("AdShift", "Response : "+response);
					if(onAdListener != null){
						onAdListener.onAdError();
					}
					hide();
				}else{
					image = null;
					try{
						parseXml(response);
					}catch (RuntimeException e) {
						Log.e("AdShift", "Invalid response content !");
						if(onAdListener != null){
							onAdListener.onAdError();
						}
						hide();
						return;
					}

					if(section == null || section.toLowerCase(Locale.US).equals("vide")){
						Log.v("AdShift", "Nothing to Display");
						if(onAdListener != null){
							onAdListener.onAdNothingToDisplay();
						}
						hide();
						return;
					}else{
						// One folder per key, subkey and view id: for cle "a", souscle "b" and id
						// 7 the path ends in "ab7/", so views showing the same keys use separate
						// folders.
						directory = new File(getContext().getCacheDir()+File.separator+getCle()+getSousCle()+getId()+File.separator);
						directory.delete();
						try {
							Runtime.getRuntime().exec(new String[]{"chmod", "755", directory.getAbsolutePath()});
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						// Download failures are only printed; the content checks below decide
						// whether the ad can still be shown.
						if(html5 != null){
							try {
								webtools.DownloadHtmlContent(get());
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
						if(videos != null){
							try {
								webtools.DownloadVideo(get());
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
						// The external address wins when both are present.
						if(image != null && image.external != null){
							bitmap = webtools.getImageFromUrl(image.external);
						}else if(image != null && image.internal != null){
							bitmap = webtools.getImageFromUrl(image.internal);
						}

						// A section of "none" still downloads its media before being reported as
						// nothing to display.
						if(section.toLowerCase(Locale.US).equals("none")){
							if(onAdListener != null){
								onAdListener.onAdNothingToDisplay();
							}
							hide();
							return;
						}

						if(format == null){
							Log.e("AdShift", "Invalid format content !");
							if(onAdListener != null){
								onAdListener.onAdError();
							}
							hide();
							return;
						}

						// Banners and interstitials need htmlContent when html5 has an address,
						// otherwise video.mp4 when videos is non-empty, otherwise a bitmap; every
						// other format needs a bitmap.
						if(format.type == Format.Types.BANNER || format.type == Format.Types.INTERSTITIAL){
							if(html5 != null && html5.get() != null){
								if(htmlContent == null  ){
									Log.e("AdShift", "Invalid html content !");
									if(onAdListener != null){
										onAdListener.onAdError();
									}
									hide();
									return;
								}
							}else if(videos != null && videos.size() > 0){
								if(!(new File(directory, "video.mp4")).exists()){
									Log.e("AdShift", "Invalid video content !");
									if(onAdListener != null){
										onAdListener.onAdError();
									}
									hide();
									return;
								}									
							}else{
								// A bitmap under 2 pixels tall, such as a 1x1 placeholder, counts
								// as invalid.
								if(bitmap == null || bitmap.getHeight() < 2){
									Log.e("AdShift", "Invalid bitmap content !");
									if(onAdListener != null){
										onAdListener.onAdError();
									}
									hide();
									return;
								}	
							}

						}else{
							if(bitmap == null || bitmap.getHeight() < 2){
								Log.e("AdShift", "Invalid bitmap or html content !");
								if(onAdListener != null){
									onAdListener.onAdError();
								}
								hide();
								return;
							}
						}

						// Final guard: at least one of bitmap, htmlContent or a downloaded video
						// must exist.
						if(bitmap == null && htmlContent == null && !(new File(directory, "video.mp4")).exists()){
							if(onAdListener != null){
								onAdListener.onAdError();
							}
							hide();
							return;
						}

						if(onAdListener != null){
							onAdListener.onAdWillAppear();
						}
						// The pixel is sent to the tag's value, not its url, before display()
						// runs.
						if(tags != null && tags.get("pixelDisp") != null){
							notifyUrl(tags.get("pixelDisp").value);
						}
						display();
					}
				}

			}
		}).start();
	}
	
	public void setCle(String newcle){
		this.cle = newcle;
	}
	
	public void setSousCle(String newSousCle){
		this.souscle = newSousCle;
	}
	
	/**
	 * Starts from a random number between 0 and 100000, then takes the telephony device id; when
	 * that is null the "0x00000" marker triggers a fallback to the Wi-Fi MAC address, and
	 * "0x00000" stays if the MAC is also null.
	 */
	protected void setImei(Context context){
		imei = ""+Math.round(Math.random()*100000);
		try{
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			imei = mTelephonyMgr.getDeviceId() != null?mTelephonyMgr.getDeviceId():"0x00000";
			if(imei.equals("0x00000")){
				try{
					WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					imei = wifiInf.getMacAddress() != null?wifiInf.getMacAddress():imei;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){

		}		
	}
	
	protected String getCle(){
		return cle;
	}
	
	protected String getImei(){
		return imei;
	}
	
	protected String getSousCle(){
		return souscle;
	}

	/**
	 * Returns desc1, not the title, and null before any ad has been parsed.
	 */
	public String getTitreDescription(){
		return text != null?text.desc1:null;
	}
	
	public void setAdListener(OnAdListener listener){
		this.onAdListener = listener;
	}
	
	
	
	/**
	 * reinit runs first so nothing from a previous ad survives; on any parse failure the fields
	 * are reset again and the error is rethrown wrapped only when the data is non-empty.
	 */
	private void parseXml(String datas) {
		try{
			reinit();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try{
				// Turns off external entity resolution where the parser supports these features.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch (Exception e) {
				// parser does not support these features, parse anyway
			}
			

			class AdHandler extends DefaultHandler{
				/**
				 * Nesting flags; the else-if order in startElement matters, because while inVideos
				 * is set every element is treated as a video entry before any other name is
				 * checked.
				 */
				private boolean inSection, inVideos, inTags;

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes atts) throws SAXException {
					try{
						if(localName.equals("section")){
							inSection = true;
							section = atts.getValue("type");
						}else if(inSection && localName.equals("video")){
							inVideos = true;
							// Each video element replaces the list, so only the last video block's
							// entries are kept.
							videos = new ArrayList<ExternalLink>();
						}else if(inVideos){
							videos.add(new ExternalLink(localName, atts.getValue("external"), atts.getValue("internal")));
						}else if(inSection && localName.equals("tags")){
							inTags = true;
							tags = new Hashtable<String, Tag>();
						}else if(inTags){
							// A repeated tag name overwrites the earlier entry; a missing tag
							// attribute makes Hashtable.put throw on the null key, and the catch
							// below skips just that element.
							tags.put(atts.getValue("tag"), new Tag(atts.getValue("tag"), atts.getValue("value"), atts.getValue("url")));
						}else if(inSection && localName.equals("format")){
							format = new Format(atts.getValue("type"), atts.getValue("bkg"), atts.getValue("halign"), atts.getValue("valign"), atts.getValue("specialContent"), atts.getValue("forceImg"),atts.getValue("halignImg"), atts.getValue("valignImg"), atts.getValue("ratioScreen"), atts.getValue("ratioContent"));
						}else if(inSection && localName.equals("html5")){
							html5 = new ExternalLink(localName, atts.getValue("external"), atts.getValue("internal"));
						}else if(inSection && localName.equals("image")){
							image = new ExternalLink(localName, atts.getValue("external"), atts.getValue("internal"));
						}else if(inSection && localName.equals("text")){
							text = new Text(atts.getValue("title"), atts.getValue("desc1"), atts.getValue("desc2"));
						}else if(inSection && localName.equals("close")){
							btnClose = new ButtonClose(atts.getValue("disp"), atts.getValue("text"), atts.getValue("halign"), atts.getValue("valign"), atts.getValue("color"), atts.getValue("delay"));
						}else if(inSection && localName.equals("time")){
							if (atts.getValue("duration") != null){
								try{ 
									time = Integer.parseInt(atts.getValue("duration"));
								}catch (NumberFormatException nfe)  {
									nfe.printStackTrace();
								} 
							}
						}else if(inSection && localName.equals("link")){
							link = new Link(atts.getValue("type"), atts.getValue("text"), atts.getValue("param"));
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					// The video and tags flags are cleared only while still inside a section.
					if(localName.equals("section")){
						inSection = false;
					}else if(inSection && localName.equals("video")){
						inVideos = false;
					}else if(inSection && localName.equals("tags")){
						inTags = false;
					}
				}
			}

			DefaultHandler adHandler = new AdHandler();
			xr.setContentHandler(adHandler);
			Reader reader = new CharArrayReader( datas.toCharArray());
			xr.parse(new InputSource(reader));
		}catch (Exception e) {
			e.printStackTrace();
			reinit();
			if (datas.length() > 0)
				throw new RuntimeException(e);
		}
	}

	/**
	 * Resets only parsed content; cle, souscle, imei, the listener and the animation choices are
	 * kept.
	 */
	private void reinit(){
		bitmap = null;
		format = null;
		html5 = null;
		videos = null;
		image = null;
		text = null;
		btnClose = null;
		time = time_to_desappear;
		link = null;
		tags = null;
		section = null;
		htmlContent = null;
		isPackage = false;
		directory = null;
	}
	
	/**
	 * For "app" links, an installed package matching android__detect opens android__launch,
	 * falling back to android__market if no activity handles it; otherwise the market link opens.
	 * Other link types open param in a browser.
	 */
	@Override
	public void onClick(View v) {
		if(link != null && link.type_lien.toLowerCase(Locale.US).equals("app")){
			if(tags != null){
				Tag detect = tags.get("android__detect");
				Tag launch = tags.get("android__launch");
				Tag market = tags.get("android__market");
				if(detect != null && launch != null){
					PackageManager pm =  getContext().getPackageManager();
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
					// Lists launcher activities and compares each one's package name
					// case-insensitively with the detect value.
					List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
					ResolveInfo info;
					for(Iterator<ResolveInfo> i=list.iterator(); i.hasNext(); ){
						info = (ResolveInfo)i.next();

						if(detect.value.toLowerCase(Locale.US).equals(info.activityInfo.applicationInfo.packageName.toLowerCase())){
							Intent intent = new Intent(Intent.ACTION_VIEW); 
							intent.setData(Uri.parse((launch.value))); 
							try{
								getContext().startActivity(intent);
								// The tag's url field itself is extended, so each later click
								// appends one more tracking_id parameter.
								launch.url += (launch.url.contains("?")?"&":"?")+"tracking_id="+getImei();
								notifyUrl(launch.url);
							}catch (ActivityNotFoundException anfe) { 
								if(market != null){
									intent = new Intent(Intent.ACTION_VIEW); 
									intent.setData(Uri.parse((market.value))); 
									getContext().startActivity(intent);
									market.url += (market.url.contains("?")?"&":"?")+"tracking_id="+getImei();
									notifyUrl(market.url);
								}
							}
							hide();
							return;
						}
					}
				}

				// Reached when detect or launch is missing or no matching package is found; if
				// android__market is absent too the click does nothing.
				if(market != null){
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setData(Uri.parse((market.value))); 
					getContext().startActivity(intent);
					market.url += (market.url.contains("?")?"&":"?")+"tracking_id="+getImei();
					notifyUrl(market.url);
					hide();
				}	
			}
		}else if(link != null){
			// Uses "&" when param already has a query: "p?a=1" becomes "p?a=1&tracking_id=" plus
			// the imei, and the stored param keeps growing with each click.
			link.param += (link.param.contains("?")?"&":"?")+"tracking_id="+getImei();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.param));
			getContext().startActivity(browserIntent);
			hide();
		}
	}

	public static void setPosition(double _latitude, double _longitude){
		latitude = _latitude;
		longitude = _longitude;
	}

	public static void setPosition(Location location){
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}
	
	/**
	 * Sends a GET through webtools.Download on its own thread and ignores the response; a null url
	 * does nothing.
	 */
	public void notifyUrl(final String url){
		if(url != null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					webtools.Download(url);
				}
			}).start();
		}
	}
	
	/**
	 * Large and extra-large screen layouts both count as tablets.
	 */
	public boolean isTablet(){
		boolean ret = false;
		Context context = getContext();
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (xlarge || large) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * From API 8 LockerScreen handles the lock; both branches cast the context to Activity, so the
	 * view must live in an Activity.
	 */
	public void lockscreen(){
		if(Build.VERSION.SDK_INT >= 8){
			LockerScreen.lockscreen((Activity)getContext(), getContext().getResources());			
		}else{
			Display display = ((WindowManager) ((Activity)getContext()).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int currentOrientation = display.getOrientation();
			
			// portrait only when the rotation matches the device's natural one (90 for tablets, 0 otherwise)
			((Activity)getContext()).setRequestedOrientation(currentOrientation != (isTablet()?Surface.ROTATION_90:Surface.ROTATION_0)?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * ratioScreen is a percentage of display width and ratioContent a width-to-height ratio: width
	 * 1080 with ratioScreen 50 gives 540, and ratioContent 2 then gives height 270. A zero ratio
	 * makes that dimension WRAP_CONTENT.
	 */
	protected RelativeLayout.LayoutParams getLayoutParams(Format.Positions hAlign, Format.Positions vAlign, float ratioScreen, float ratioContent){
		int imgWidth = ratioScreen != 0?((int)(display.getWidth()*ratioScreen/100f)):(display.getWidth());
		int imgHeight = ratioContent != 0?((int)(imgWidth/ratioContent)):(display.getHeight());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ratioScreen==0?RelativeLayout.LayoutParams.WRAP_CONTENT:imgWidth, ratioContent==0?RelativeLayout.LayoutParams.WRAP_CONTENT:imgHeight);
		
		// Positions with no matching branch, such as TOP for hAlign, add no rule, leaving
		// RelativeLayout's default placement.
		if(hAlign == Format.Positions.CENTER){
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}else if(hAlign == Format.Positions.LEFT){
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}else if(hAlign == Format.Positions.RIGHT){
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		
		if(vAlign == Format.Positions.CENTER){
			lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}else if(vAlign == Format.Positions.TOP){
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}else if(vAlign == Format.Positions.BOTTOM){
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}

		return lp;
	}
	
	public class rsWebViewClient extends WebViewClient {
		private OnPageFinished onPageFinished;
		
		public rsWebViewClient(OnPageFinished onPageFinished){
			this.onPageFinished = onPageFinished;
		}
				
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			if( url.toLowerCase().startsWith("adshift://")){
				if(link == null){
					return true;
				}			
				get().onClick(null);
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(onPageFinished != null){
				onPageFinished.onPageFinished(view);
			}
		}
	}

	/**
	 * Lets the view that owns an rsWebViewClient react once a page has finished loading.
	 */
	public  static interface OnPageFinished {
		public abstract void onPageFinished(WebView view);
	}
}
