/*
 * Shows a browsable list of artists (a grid on tablets, a list on phones) with an alphabet bar,
 * and a detail page reached by sliding a ViewFlipper. onCreate starts the app service, binds
 * CamHandlerService and launches the getArtistes runnable on a worker thread; that runnable seeds
 * the artist manager from a bundled XML file when needed, and then calls updateUi, which posts the
 * adapter and scroll handling onto the UI thread. A click shows the detail at once, and a worker
 * thread then fetches a lighter artist record and a biography, caching the biography as a file.
 * The static getArtistes parser turns artist XML into Artiste objects for both paths.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.ArtistesAdapter;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.model.Artiste;
import fr.zenrevan.nrjcore.model.ParsableBiography;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import fr.zenrevan.nrjcore.ui.AlphabetBar;
import fr.zenrevan.nrjcore.util.ArtistesManager;
import fr.zenrevan.nrjcore.util.FileUtil;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;
import fr.zenrevan.nrjcore.util.StringUtil;

import java.io.CharArrayReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.WebRequest;
import redshift.tools.xmltools;

public class ArtistesActivity extends BaseActivity {

	private static final String TAG = ArtistesActivity.class.getName();

	/**
	 * Points at the activity itself so that the worker threads and anonymous listeners can reach
	 * the artist manager through CommonData.
	 */
	private Context mContext;
	private ProgressBar mBufferProgressBar;
	/**
	 * mAdapterView, mAbsListView and one of mGridView or mListView all refer to the same view,
	 * chosen in onCreate by CommonData.runOnTablet; the other one of the pair stays null.
	 */
	private AdapterView<?> mAdapterView;
	private AbsListView mAbsListView;
	private GridView mGridView;
	private ListView mListView;
	private AlphabetBar mAlphabetBar;
	private Intent mNRJService;
	private ArtistesAdapter adapter;

	private CamHandlerService camHandlerService;

	/**
	 * Duration in milliseconds shared by every slide animation in displayChild.
	 */
	private int animationLength=500;
	List<String> images;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artistes);
		
		// The intent is stored in CommonData before the service is started, so other code can
		// reach the same intent.
		mNRJService = new Intent(this, AppService.class);
		CommonData.setAppServiceIntent(mNRJService);
		startService(mNRJService);

		// Binds with camConnection; onDestroy unbinds that same connection, so the two calls must
		// stay paired.
		attachCamHandler();

	    mContext = this;
	    mBufferProgressBar = (ProgressBar) findViewById(R.id.progress_bar_artist_list);
	    mAlphabetBar = (AlphabetBar) findViewById(R.id.alphabet_bar);
	    // Stays hidden until updateUi has data and makes it visible on the UI thread.
	    mAlphabetBar.setVisibility(View.INVISIBLE);
	    if(CommonData.runOnTablet){
	    	mAdapterView = (AdapterView<?>) findViewById(R.id.gridview_artistes);
		    mAbsListView = (AbsListView) findViewById(R.id.gridview_artistes);
		    mGridView = (GridView) findViewById(R.id.gridview_artistes);
		    mGridView.setVisibility(View.VISIBLE);

		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAlphabetBar.getLayoutParams();

		    // Each margin is scaled for the device by ImageUtil.getScaledDimension; the bottom
		    // margin is the larger one, at 22 before scaling.
		    int leftMargin  = ImageUtil.getScaledDimension(mContext, 2);
		    int rightMargin = ImageUtil.getScaledDimension(mContext, 2);
		    int topMargin =  ImageUtil.getScaledDimension(mContext, 2);
		    int bottomMargin = ImageUtil.getScaledDimension(mContext, 22);
		    params.setMargins(leftMargin,topMargin, rightMargin, bottomMargin);

		    mAlphabetBar.setLayoutParams(params);

	    }else{
		    mAdapterView = (AdapterView<?>) findViewById(R.id.listview_artistes);
		    mAbsListView = (AbsListView) findViewById(R.id.listview_artistes);
		    mListView = (ListView) findViewById(R.id.listview_artistes);
		    mListView.setVisibility(View.VISIBLE);
			// Image loading pauses only while the list flings. updateUi later installs its own
			// scroll listener, which replaces this one because an AbsListView keeps a single
			// scroll listener.
			boolean pauseOnScroll = false; // or true
			boolean pauseOnFling = true; // or false
			PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
			mListView.setOnScrollListener(listener);
	    }

	    mAbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				// adapter is assigned in updateUi before it is attached to the view, so a
				// clickable row always has an adapter behind it.
				final Artiste a = (Artiste) adapter.getItem(position);

				try {
					// The analytics tags come from the "news" group; any exception here is only
					// printed, so the detail page still opens.
					Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("news");
					String xiti  = tags.get("artists") + StringUtil.cleanString(a.name);
					String xtn2  = tags.get("xtn2");
					AppService.performXiti(xiti, xtn2, false);
					AppService.performNav(ArtistesActivity.this, "Artiste");
					} catch (Exception e1) {
					e1.printStackTrace();
				}

				// The detail is filled at once with the known fields; the thread below fills it
				// again when newer data arrives.
				UpdateUiDetail(a);
				// An artist that already has a biography skips all of the network and cache work.
				if (a.biography == null) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {

							    Hashtable<String, String> args = new Hashtable<String, String>();
							    args.put("q", a.id);

							    RSLog.v(TAG, "get artiste bio light : "+args.toString());

							    // status and content are read right after sendWebrequest returns,
							    // so the code treats the send as finished by then.
							    WebRequest wr = CamHandlerService.getCamInstance(ArtistesActivity.this).getNewWebRequest("artist_light",args);

							    // Envoi de la requete WEB
							    CamHandlerService.getCamInstance(ArtistesActivity.this).sendWebrequest(wr);
							    // The biography goes onto the refreshed artist when the light
							    // refresh came, else onto the clicked one.
							    Artiste artiste = a;
							    if (wr.status == Cam.Status.SUCCESS) {
									String responses = wr.content;
									// Only the first parsed artist is used; an empty response list
									// throws here, and the outer catch ends the thread without a
									// second update.
									final Artiste a = ArtistesActivity.getArtistes(responses, ArtistesActivity.this).get(0);
									final Artiste artisteLight = a;
									artiste = a;
								    // The manager update and the view changes are posted to the UI
								    // thread, because this code runs on the worker thread.
								    runOnUiThread(new Runnable() {
										@Override
										public void run() {
											CommonData.getArtistesManager(mContext).updateArtiste(artisteLight,position);
											UpdateUiDetail(artisteLight);
										}
									});									
							    }

							    
							    // The cache name is built from the clicked artist's id, so id "42"
							    // gives "biography_42.xml" in the app's files directory.
							    String bioFileName = "biography_"+a.id+".xml";
							    List<ParsableBiography> biographyArrayList = null;
							    // A cached file is parsed in place of a request; when it is
							    // missing or parses to null, the code falls through to the
							    // download below.
							    if(new File(getFilesDir()+"/"+bioFileName).exists()){
							    	RSLog.v(TAG, "bioFileName exists, load it");
								    biographyArrayList = (List<ParsableBiography>) xmltools.getObjectFromXML(bioFileName, ArtistesActivity.this, "artist", ParsableBiography.class);
							    }
							    
								if(biographyArrayList == null){
								    Hashtable<String, String> args1 = new Hashtable<String, String>();
								    args1.put("q", a.id);
		
								    WebRequest wr1 = CamHandlerService.getCamInstance(ArtistesActivity.this).getNewWebRequest("artist_bio",args1);
								    
								    // Envoi de la requete WEB
								    CamHandlerService.getCamInstance(ArtistesActivity.this).sendWebrequest(wr1);
							
		
								    // The downloaded XML is first written to the cache file and
								    // then parsed back from it, so cached and fresh biographies go
								    // through the same parser.
								    if (wr1.status == Cam.Status.SUCCESS) {
										String biographyString = wr1.content;
										
										xmltools.WriteFile(bioFileName, biographyString, ArtistesActivity.this);
								    
										biographyArrayList = (List<ParsableBiography>) xmltools.getObjectFromXML(bioFileName, ArtistesActivity.this, "artist", ParsableBiography.class);
								    }
								    
								}
								
			
								// Only the first entry's biography is taken; when neither source
								// yields a list, the artist is still pushed to the view without
								// one.
								if (biographyArrayList!= null) {
									artiste.biography = biographyArrayList.get(0).biography;
								}

								// A final copy is needed because artiste is reassigned above and
								// the Runnable can only capture a final variable.
								final Artiste b = artiste;
							    runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CommonData.getArtistesManager(mContext).updateArtiste(b,position);
										UpdateUiDetail(b);
									}
								});									
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				// The detail page slides in right away while the fetch goes on in the background.
				displayChild(1);
			}

	    });
	    // The artist load and the file copy run off the UI thread.
	    new Thread(getArtistes).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Phones show the ad in this activity's sliding drawer; tablets hand it to
		// NewsTabActivity.
		if (!CommonData.runOnTablet) {
			AdSlidingDrawer mDrawer = (AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer);
			mDrawer.displayAd();
		} else {
			NewsTabActivity.displayAd();
		}
		try {
			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("news");
			// The page tag is the "artists" prefix joined to "artists_home", in the same way a
			// click joins the prefix to the cleaned artist name.
			String xiti  = tags.get("artists") + tags.get("artists_home");
			String xtn2  = tags.get("xtn2");
			AppService.performXiti(xiti, xtn2, false);
			AppService.performNav(ArtistesActivity.this, "Artistes");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	Runnable getArtistes = new Runnable(){

		@Override
		public void run() {
			try {
				File artistesFile = new File(getFilesDir(),"artistes.xml");
				ArtistesManager AMGR = CommonData.getArtistesManager(mContext);

				// The bundled file is copied when no file exists or the manager is empty; in the
				// empty case an existing file is overwritten. A failed copy is only logged.
				if (!artistesFile.exists()||AMGR.getCount() == 0) {
					RSLog.v(TAG, "Copy artistes file from assets to application directory");
					try {
						InputStream in = getAssets().open("artistes.xml");

						OutputStream out = new FileOutputStream(artistesFile);

						FileUtil.copyFile(in, out);

						in.close();
						out.flush();
						out.close();
					} catch (Exception e) {
						RSLog.v(TAG, e.getMessage());
					}
				} 

				// A date of 0 ms means the manager has never been filled.
				Date lastDBUpdateDate = AMGR.getDateUpdate();
				Integer.parseInt(CamHandlerService.getCamInstance(ArtistesActivity.this).get("cache_artiste","ERROR").equals("ERROR")?"0":""+ (CamHandlerService.getCamInstance(ArtistesActivity.this).get("cache_artiste","ERROR")));

				String artistesStr = "";
				// Parsing runs only when the manager was never updated or is empty, so existing
				// data is kept otherwise. With no file, artistesStr stays empty and getArtistes
				// returns an empty list, because it catches the parse error itself.
				if (lastDBUpdateDate.getTime() == 0||AMGR.getCount() == 0) {
					if(new File(getFilesDir(),"artistes.xml").exists()){
						artistesStr = xmltools.ReadFile("artistes.xml",ArtistesActivity.this);
					}
					
					List<Artiste> artistes = ArtistesActivity.getArtistes(artistesStr, mContext);
					// Sorted by Artiste's natural ordering before it is stored in the manager.
					Collections.sort(artistes);
					AMGR.updateArtistes(artistes);
				}

				// Called from this worker thread; updateUi posts its own view work to the UI
				// thread.
				updateUi();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	boolean isSecondThreadRunning = false;
	Lock l = new ReentrantLock();
	/**
	 * Runs on the getArtistes worker thread. It builds the adapter and the label listener there,
	 * and only attaching the adapter and the listeners happens in the posted Runnable.
	 */
	private void updateUi() {
		RSLog.v(TAG, "updateUi");
		adapter = new ArtistesAdapter(ArtistesActivity.this);		
		final AlphabetBar alphabetBar = mAlphabetBar;

		alphabetBar.setLabelClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				TextView tv = (TextView) view;
				// The label text is the section key that is passed to getPositionForSection.
				String letter = (String) tv.getText();
				alphabetBar.setSelected(letter);
				tv.setText(letter);

				RSLog.v(TAG, "AlphabetBar click on " + (String) tv.getText());

				// On the grid, the view jumps straight to the first position of the letter's
				// section.
				if (CommonData.runOnTablet){
					int position = ((ArtistesAdapter)mAbsListView.getAdapter()).getPositionForSection(letter);
					RSLog.v(TAG, "position : " + position);

					mAbsListView.setSelection(position);					
				}else{
					// On the list, every letter but A places its first row above the top edge by
					// the measured height of the header cell; for A the row lands at the top with
					// no shift.
					int shift = 0;
					if(!letter.equalsIgnoreCase("a")){
						TextView headerList = (TextView)findViewById(R.id.cell_artiste_headerlist);
						shift = -headerList.getMeasuredHeight();
					}
					mListView.setSelectionFromTop(
							((ArtistesAdapter)mListView.getAdapter()).getPositionForSection(letter),
							shift);	
				}
				
			}
		});

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The cast follows the same runOnTablet test that chose the view in onCreate.
				if (CommonData.runOnTablet){
					((GridView) mAdapterView).setAdapter(adapter);
				} else {
					((ListView) mAdapterView).setAdapter(adapter);
				}
				mBufferProgressBar.setVisibility(View.INVISIBLE);
				// The numeric label is offered only when the manager reports artists with numeric
				// names.
				alphabetBar.setHasNumeric(CommonData.getArtistesManager(mContext).hasNumericArtists());
				alphabetBar.setVisibility(View.VISIBLE);

				// On phones this repeats the fling pause from onCreate, resuming images when
				// scrolling goes idle, and it also tracks the current letter on both layouts.
				mAbsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						if (!CommonData.runOnTablet) {
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
								ImageLoader.getInstance().pause();
							} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
								ImageLoader.getInstance().resume();
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, final int totalItemCount) {
						try {
							// "A" is a default that is replaced in both branches below; an empty
							// name makes substring throw, and the catch only prints it.
							String letter = "A";
							if (!CommonData.runOnTablet){
								letter = adapter.getItem(firstVisibleItem).name.substring(0, 1);
							} else {
								// The grid picks a representative cell: the first at the top, the
								// last once the final row is visible, and otherwise the first
								// visible cell plus 8. For example, first 20, visible 12, total
								// 100 gives cell 28.
								int relevantItem;
								if (firstVisibleItem == 0){
									relevantItem = 0;
									RSLog.v(TAG, "beginning of the grid");
								} else if (firstVisibleItem + visibleItemCount == totalItemCount){
									relevantItem = totalItemCount-1;
									RSLog.v(TAG, "end of the grid : " + relevantItem);
								} else {
									relevantItem = firstVisibleItem + 8;
									RSLog.v(TAG, "middle of the grid : " + relevantItem);
								}
								letter = adapter.getItem(relevantItem).name.substring(0, 1);
							}

							// The bar's selection follows scrolling only while alphabetBar.isDown
							// is false; the header text below is updated in either case.
							if (!alphabetBar.isDown) {
								alphabetBar.setSelected(letter);
							}

							TextView tv = (TextView)findViewById(R.id.cell_artiste_headerlist);
							tv.setText(letter);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				});
			}

		});

	}

	/**
	 * Touches views, so it must run on the UI thread; the click handler and the posted Runnables
	 * are its only callers.
	 */
	private void UpdateUiDetail(final Artiste a) {
		((TextView)findViewById(R.id.activity_artiste_titre)).setText(a.name);
		((TextView)findViewById(R.id.activity_artiste_biographie)).setText(a.biography);
		((TextView)findViewById(R.id.activity_artiste_sumup)).setText(a.sumup);

		// A missing or empty date, or "0000-00-00", counts as unknown and hides the line.
		if (a.death == null || a.death.equalsIgnoreCase("")||a.death.equalsIgnoreCase("0000-00-00")) {
			((TextView)findViewById(R.id.activity_artiste_deces)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.activity_artiste_deces)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.activity_artiste_deces)).setText("Date de décès : " + a.getDeath());
		}

		// Birth dates follow the same rule as death dates: null, empty or "0000-00-00" hides the
		// line.
		if (a.birthday == null || a.birthday.equalsIgnoreCase("")||a.birthday.equalsIgnoreCase("0000-00-00")) {
			((TextView)findViewById(R.id.activity_artiste_naissance)).setVisibility(View.GONE);
		}else{
			((TextView)findViewById(R.id.activity_artiste_naissance)).setText("Date de naissance : " + a.getBirthday());
			((TextView)findViewById(R.id.activity_artiste_naissance)).setVisibility(View.VISIBLE);
		}

		((TextView)findViewById(R.id.activity_artiste_nationalite)).setText(a.birthPlace);
		((ImageView)findViewById(R.id.activity_artiste_image)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.activity_artiste_image)).setImageBitmap(null);

		// The big picture is preferred. A null or empty value falls back to picture.
		String finalURL = (a.picturebig == null || a.picturebig.equals("")) ? a.picture : a.picturebig;
		// The image is cleared to null first, so the previous artist's picture does not show while
		// the new URL loads.
		ImageLoader.getInstance().displayImage(finalURL, (ImageView) findViewById(R.id.activity_artiste_image));

	}

	/**
	 * Any index above 0 slides the new child in from the right and the old one out to the left.
	 * Index 0 reverses that, but only when another child is showing, so calling it while already
	 * on the list does nothing.
	 */
	private void displayChild(int index) {
		ViewFlipper localViewFlipper = (ViewFlipper)findViewById(R.id.viewflipper_artiste);
		
		if (index > 0) {

			Animation localAnimation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF,
					0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
					Animation.RELATIVE_TO_SELF, 0.0F);
			localAnimation1.setDuration(animationLength);

			localViewFlipper.setInAnimation(localAnimation1);
			Animation localAnimation2 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
					-1.0F, Animation.RELATIVE_TO_SELF, 0.0F,
					Animation.RELATIVE_TO_SELF, 0.0F);
			localAnimation2.setDuration(animationLength);

			localViewFlipper.setOutAnimation(localAnimation2);

			
			
			localViewFlipper.setDisplayedChild(index);
		} else {
			// This test keeps onPause and the back key from animating when child 0 is already
			// shown.
			if (localViewFlipper.getDisplayedChild() != 0) {
				Animation localAnimation1 = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -1.0F,
						Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
						0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
				localAnimation1.setDuration(animationLength);
				localViewFlipper.setInAnimation(localAnimation1);
				Animation localAnimation2 = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0F,
						Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF,
						0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
				localAnimation2.setDuration(animationLength);
				localViewFlipper.setOutAnimation(localAnimation2);
				localViewFlipper.setDisplayedChild(index);
			}
		}
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		RSLog.v(TAG, "onCreateOptionsMenu");
		if (SharedMenu.onCreateOptionsMenu(this, menu)) {
			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		RSLog.v(TAG, "onPrepareOptionsMenu");
		if (SharedMenu.onPrepareOptionsMenu(this, menu)) {
			return true;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		RSLog.v(TAG, "onOptionsItemSelected");
		if (SharedMenu.onOptionsItemSelected(this, item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes from the detail page to the list, and from the list to the first tab. Other
		// keys return false and never reach super.onKeyDown.
		boolean handled = false;
	    ViewFlipper localViewFlipper = (ViewFlipper)findViewById(R.id.viewflipper_artiste);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(localViewFlipper.getDisplayedChild()>0){
				displayChild(0);
		    } else {
		    	// Assumes this activity sits two levels below a TabActivity; any other nesting
		    	// makes the cast fail.
		    	TabActivity parentActivity = (TabActivity)getParent().getParent();
		    	parentActivity.getTabHost().setCurrentTab(0);
		    }
		    handled = true;
		}  else {
			handled = false;
		}

		return handled;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Returning to child 0 on pause means the activity always comes back showing the list.
		displayChild(0);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the bindService call in attachCamHandler; the artist manager opened through
		// CommonData is closed here too.
		unbindService(camConnection);
		CommonData.closeArtistesManager(mContext);
	}


	/**
	 * Never returns null. Artists are added as each artist element closes, so a parse error leaves
	 * the list holding whatever was completed before it, and an empty input gives an empty list.
	 */
	public static List<Artiste> getArtistes(String datas, Context mContext) {
		final List<Artiste> items = new ArrayList<Artiste>();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// External entities are turned off where the parser supports these features; a
				// parser that rejects them keeps its defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features: keep its defaults
			}


			// A local class that writes straight into items, which getArtistes returns after the
			// parse.
			class ArtisteHandler extends DefaultHandler{
				private StringBuffer characters;
				private boolean rememberCharacters;

				private String id;
				private String picture;
				private String picturebig;
				private String sumup;
				private String death;
				private String birthday;
				private String name;
				private String lastName;
				private String firstName;
				private String nationality;
				private String birthPlace;

				/**
				 * inArtiste gates every child element, so name or picture tags outside an artist
				 * element are ignored.
				 */
				private boolean inArtiste;
				private boolean parsingOver;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					try {
						// All the fields are reset to "" at each artist start, so no value carries
						// over from the previous one. The id, death and birthday attributes are
						// null when absent, which UpdateUiDetail treats as unknown dates.
						if (!parsingOver){
							if (localName.equals("artist")){
								inArtiste = true;
								id = "";
								birthday = "";
								death = "";
								name = "";
								lastName ="";
								firstName = "";
								nationality = "";
								birthPlace = "";
								sumup = "";
								picture = "";
								picturebig ="";

								id = atts.getValue("id");
								death = atts.getValue("death");
								birthday = atts.getValue("birthday");

							}else if (inArtiste&&localName.equals("name") ) {
								// Text capture is turned on only for the known child elements; any
								// other element inside an artist is skipped.
								rememberCharacters = true;
							}else if (inArtiste&&localName.equals("lastName") ){
								rememberCharacters = true;
							}else if (inArtiste&&localName.equals("firstName") ){
								rememberCharacters = true;
							}else if (inArtiste&&localName.equals("nationality") ){
								rememberCharacters = true;
							}else if (inArtiste&&localName.equals("birthPlace") ){
								rememberCharacters = true;
							}else if (inArtiste&&localName.equals("sumup")) {
								rememberCharacters = true;
							}else if (inArtiste&&localName.equals("picture")) {
								rememberCharacters = true;
							}else if (inArtiste&&localName.equals("picturebig")) {
								rememberCharacters = true;
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					if(!parsingOver){
						if (localName.equals("artist")){
							// The artist is built from whatever fields were gathered; a child
							// element that never appeared leaves its field as "".
							items.add(new Artiste(id, birthday, death, name, lastName, firstName, nationality, birthPlace, sumup, picture, picturebig));
							inArtiste = false;
							rememberCharacters = false;

						} else if (inArtiste&&localName
								.equals("name")) {
							if (characters != null) {
								String cleanName = characters.toString();

								// A name that starts with É has every É replaced by E, so its
								// first letter, which the alphabet bar and header read, is E.
								if (cleanName.startsWith("É")) {
									cleanName = cleanName.replace("É", "E");
								}

								name = cleanName;
								// The buffer is cleared after each element, so the next captured
								// element starts from empty.
								characters = null;
							}
							rememberCharacters = false;
						}else if (inArtiste&&localName
								.equals("lastName")) {
							if (characters != null) {
								lastName = characters.toString();
								characters = null;
							}
							rememberCharacters = false;
						}else if (inArtiste&&localName
								.equals("firstName")) {
							if (characters != null) {
								firstName = characters.toString();
								characters = null;
							}
							rememberCharacters = false;
						}else if (inArtiste&&localName
								.equals("nationality")) {
							if (characters != null) {
								nationality = characters.toString();
								characters = null;
							}
							rememberCharacters = false;
						}else if (inArtiste&&localName
								.equals("birthPlace")) {
							if (characters != null) {
								birthPlace = characters.toString();
								characters = null;
							}
							rememberCharacters = false;
						}else if (inArtiste&&localName
								.equals("sumup")) {
							if (characters != null) {
								sumup = characters.toString();
								characters = null;
							}
							rememberCharacters = false;
						}else if (inArtiste&&localName
								.equals("picture")) {
							if (characters != null) {
								picture = characters.toString();
								characters = null;
							}
							rememberCharacters = false;
						}else if (inArtiste&&localName
								.equals("picturebig")) {
							if (characters != null) {
								picturebig = characters.toString();
								characters = null;
							}
							rememberCharacters = false;
						}
					}
				}

				/**
				 * The parser may deliver one text node in several chunks, so the chunks are
				 * appended to the buffer until the closing tag reads it.
				 */
				@Override
				public void characters(char[] ch, int start, int length) {
					if (!parsingOver){
						if (rememberCharacters) {
							if (characters == null) {
								characters = new StringBuffer(new String(ch, start, length));
							} else {
								characters.append(new String(ch, start, length));
							}
						}
					}
				}
			}

			ArtisteHandler myHandler = new ArtisteHandler();
			xr.setContentHandler(myHandler);

			// Parsing reads the in-memory string, so no file or network stream is involved here.
			Reader reader = new CharArrayReader(datas.toCharArray());

			xr.parse(new InputSource(reader));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Holds the bound service while connected and clears the reference when the service
	 * disconnects.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			camHandlerService = ((CamHandlerService.LocalBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			camHandlerService = null;
		}
	};

	private void attachCamHandler() {
	    Intent i = new Intent(this, CamHandlerService.class);
	    // The launching intent's extras and flags are forwarded to the service intent before
	    // binding.
	    if (getIntent().getExtras() != null) i.putExtras(getIntent().getExtras());
	    i.setFlags(getIntent().getFlags());
	    bindService(i, camConnection, Context.BIND_AUTO_CREATE);
	}

}
