package fr.zenrevan.nrjcore.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import fr.zenrevan.nrjcore.R;

/**
 * Popup anchored above a clicked view that offers delete and disconnect actions. It closes after
 * either action, and on a tap anywhere else on the full-screen layer.
 */
public class OpengraphDialogUser extends Dialog {

	/*-----------------------------------------------------------------
	 * Data
	 *-----------------------------------------------------------------*/
	
	// position de la boite de dialog (quand on le lui dit :-) )
	private int mPositionX_parent = 0;
	private int mPositionY_parent = 0;
	
	int mTitleBarHeight;
	
	private Context mContext;
	private Resources mRes;
	private RelativeLayout mRLdialog;
	private DialogUserListener myDialogUserListener;
	
	
	
	/*-----------------------------------------------------------------
	 * Constructeur / Destructeur
	 *-----------------------------------------------------------------*/
	
	public OpengraphDialogUser( Activity ladite_activity, View la_vue_sous_laquelle_apparait_la_boite_dialogue_centré, DialogUserListener ecouteur_de_dialogue ){
		super(ladite_activity);
		
		mContext = ladite_activity;
		mRes = mContext.getResources();
		myDialogUserListener = ecouteur_de_dialogue;
		
		//get the top Y of status bar
		Rect rectangule = new Rect();
		Window window = ladite_activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangule);
		
		// Height of the bars above the content area: content top minus visible frame top. For
		// example, a frame top of 50 px and a content top of 146 px give 96 px. It must be set
		// before setPosition runs, because setPosition adds it.
		mTitleBarHeight = window.findViewById(android.R.id.content).getTop() - rectangule.top;
		

		// set transparent and don't show titlebar 
		this.getContext().setTheme( android.R.style.Theme_Translucent_NoTitleBar );
		this.setCancelable(true);
		
		// se positionner là où une vue a été cliquée
		int[] position_XY_the_view = new int[2];
		la_vue_sous_laquelle_apparait_la_boite_dialogue_centré.getLocationOnScreen(position_XY_the_view);
		// This call comes after mTitleBarHeight is computed, because setPosition adds that height
		// to Y.
		setPosition( position_XY_the_view[0], position_XY_the_view[1] );
	}
	

	/*-----------------------------------------------------------------
	 * Méthodes liées aux intéractions utilisateur
	 *-----------------------------------------------------------------*/
	
	/**
	 * DialogUserListener
	 */
	public interface DialogUserListener {
		public void deleteClickListener();
		public void deconnectionClickListener();
	}
	
	
	/**
	 * Listener sur le bouton "supprimer l'application"
	 */
	private class ClickDeleteAppListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The listener runs before dismiss. It is not null-checked, so the constructor must be
			// given one.
			myDialogUserListener.deleteClickListener();
			OpengraphDialogUser.this.dismiss();
		}
	}
	
	
	/**
	 * Listener sur le bouton "déconnexion"
	 */
	private class ClickDeconnectionListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			myDialogUserListener.deconnectionClickListener();
			OpengraphDialogUser.this.dismiss();
		}
	}

	
	/**
	 * (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opengraph_dialog_user);
		
		RelativeLayout sur_tout_l_ecran = (RelativeLayout)findViewById(R.id.opengraph_dialog_fullscreen);
		// A tap outside the inner layout reaches this full-screen layer and closes the dialog.
		sur_tout_l_ecran.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpengraphDialogUser.this.dismiss();
			}
		});
		
		Button button_deconnection = (Button) findViewById(R.id.opengraph_dialog_button_deconnection);
		button_deconnection.setOnClickListener( new ClickDeconnectionListener() );
		
		Button delete_app_button = (Button) findViewById(R.id.opengraph_dialog_button_deleteapp);
		delete_app_button.setOnClickListener( new ClickDeleteAppListener() );
		
		
		mRLdialog = (RelativeLayout) findViewById(R.id.opengraph_dialog_user);
		mRLdialog.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ne rien faire, ça evite à l'evt associé au capteur "mere" (_fullScreen) de recevoir le clic :-) 
			}
		});
		
		
		// onCreate runs before any layout pass, so the size is measured by hand here. Otherwise
		// getHeight and getWidth would still be 0.
		int __hauteur_dialog = getHeight(mRLdialog);
		int __largeur_dialog = getWidth(mRLdialog);
		
		// Centres the dialog on the profile image and puts its bottom edge on the stored Y. For
		// example, x=100, image 80 px and dialog 200 px give 100 + (80-200)/2 = 40. The margin can
		// be negative.
		int __new_x = (int) (mPositionX_parent + ((mRes.getDimension(R.dimen.opengraph_imageview_profil_size)-__largeur_dialog)/2.0f));	// centré par rapport à l'image de profile
		int __new_y = mPositionY_parent - __hauteur_dialog;

		RelativeLayout.LayoutParams lpd = (RelativeLayout.LayoutParams)mRLdialog.getLayoutParams();
		// The layout params are changed in place before the first layout, so the margins apply
		// when the dialog is drawn.
		lpd.setMargins(__new_x, __new_y, 0, 0);
	}
	


	/**
	 * gets a measure view's height
	 */
	private int getHeight( View laVue ){
		laVue.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				   	   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Laying out at the measured size makes getHeight return the measured value. UNSPECIFIED
		// specs give the content size, which is not clamped to the screen.
		laVue.layout(0, 0, laVue.getMeasuredWidth(), laVue.getMeasuredHeight());
		return laVue.getHeight();
	}

	/**
	 * gets a measure view's width
	 */
	private int getWidth( View laVue ){
		laVue.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				   	   View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		laVue.layout(0, 0, laVue.getMeasuredWidth(), laVue.getMeasuredHeight());
		return laVue.getWidth();
	}

	
	/**
	 * défini la position du coin supérieur de la fenetre (en pixel entier), en tenant compte de la hauteur de la barre de titre
	 * 
	 * @param positionX_parent
	 * @param positionY_parent
	 */
	public void setPosition( int positionX_parent, int positionY_parent ){
		this.mPositionX_parent = positionX_parent;
		// The position is only read in onCreate, which runs on the first show. A call after that
		// does not move the dialog.
		this.mPositionY_parent = mTitleBarHeight + positionY_parent;
	}
}
