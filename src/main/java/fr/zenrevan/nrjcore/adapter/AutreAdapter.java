/*
 * Feeds the rows of the "Autre" list from the items that CommonData.getAutreListItems() returns
 * once at construction, which can mix Website, Application, Mention and plain String entries.
 * getView inflates a cell or reuses one through the ViewHolder kept in the view tag, first resets
 * the state that rows share, and then picks the label and pictogram from the item's runtime type.
 * For strings, the pictogram is chosen by a substring of the label. On tablets the "Géoloc" and
 * "Paramètres" strings turn the row into a checkbox row: it writes the geolocation preference or
 * registers and unregisters push through PushHelper, and its checked state is read back from
 * preferences.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Application;
import fr.zenrevan.nrjcore.model.Mention;
import fr.zenrevan.nrjcore.model.Website;
import fr.zenrevan.nrjcore.push.PushHelper;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.List;

/**
 * Adapter contenant / gérant les données de la liste de la fenêtre Autre
 */
public class AutreAdapter extends BaseAdapter {
	
    private static final String LOG_TAG = AutreAdapter.class.getName();

	private final LayoutInflater mLayoutInflater;

	/**
	 * Shared with CommonData and read by getCount, getItem and getView; when it is null, getCount
	 * reports 0, so the list asks for no rows.
	 */
	private List<Object> mItems;

	/**
	 * Kept so getView and the checkbox listeners can reach resources, preferences and PushHelper
	 * long after construction.
	 */
	private Context mContext;

	/**
	 * Constructeur
	 * 
	 * @param context
	 *            représente l'Activity en cours
	 */
	public AutreAdapter(final Context context) {
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		// The list reference is taken once here, and every later count and lookup reads through
		// this same reference.
		this.mItems = CommonData.getAutreListItems();
		RSLog.d(
				LOG_TAG,
				"inflate: cell: R.layout."
						+ "cell_autre_layout");
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of throwing.
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are plain positions, so they are stable only while the item order is.
		return position;
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {

		ViewHolder holder;

		// A null v means no recycled cell: inflate and cache the four child views in a ViewHolder
		// on the tag; otherwise the cached holder avoids repeated findViewById calls.
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.cell_autre_layout, parent,
					false);
			holder = new ViewHolder();
			holder.texte = (TextView) v
					.findViewById(R.id.label_infos);
			holder.picto = (ImageView) v
					.findViewById(R.id.imageview_picto);
			holder.arrow = (ImageView) v
					.findViewById(R.id.imageview_arrow_next);
			holder.checkBoxPushNotif = (CheckBox) v.findViewById(R.id.checkbox_list_autre_push);
			v.setTag(holder);
		} else {
				holder= (ViewHolder) v.getTag();
		}

		Resources res = mContext.getResources();
		Object obj = this.getItem(position);

		// Reset common to all items
		holder.checkBoxPushNotif.setVisibility(View.GONE);
		holder.arrow.setVisibility(View.VISIBLE);
		v.setBackgroundResource(R.drawable.s_bkg_cell);
		// The black text colour is applied only when both the tablet flag and the is_nrj resource
		// are true.
		if (CommonData.runOnTablet) {
			if (mContext.getResources().getBoolean(R.bool.is_nrj)) {
				holder.texte.setTextColor(Color.BLACK);
			}
		}

		// DEFINE VIEW DEPENDING ON TYPE
		if (obj instanceof Website) {
			Website ws = (Website) obj;
			holder.texte.setText(ws.label);
			holder.picto.setImageDrawable(res
					.getDrawable(R.drawable.picto_web));

		} else if (obj instanceof Application) {
			Application app = (Application) obj;
			// Suffix choice, for a label "X": installed gives "X // Lancer l'application"; not
			// installed with android_market other than the literal string "null" gives "X //
			// Télécharger l'application"; android_market equal to "null" gives just "X". A Java
			// null market also gets the download suffix, since "null".equals(null) is false.
			holder.texte.setText(app.label
					+ ((app.isInstalled) ? " // Lancer l'application"
							: ((!"null".equals(app.android_market)) ? " // Télécharger l'application"
									: "")));
			holder.picto.setImageDrawable(res
					.getDrawable(R.drawable.picto_appli));

		} else if (obj instanceof Mention) {
			holder.texte.setText(((Mention) obj).label);
			holder.picto.setImageDrawable(res
					.getDrawable(R.drawable.picto_mentions));
		} else {

			// Any item that is not one of the three model types must be a String, or this cast
			// throws ClassCastException.
			final String texte = (String) obj;
			holder.texte.setText(texte);

			// Set picto depending on the label
			if (texte.contains("Réveil"))
				holder.picto.setImageDrawable(res
						.getDrawable(R.drawable.picto_reveil));
			else if (texte.contains("Fréquences"))
				holder.picto.setImageDrawable(res
						.getDrawable(R.drawable.picto_frequences));
			else if (texte.contains("Géoloc")) {
				holder.picto.setImageDrawable(res
						.getDrawable(R.drawable.picto_setting));

				// Only tablets get the inline checkbox; on phones this stays a normal row with its
				// arrow.
				if (CommonData.runOnTablet) {
					v.setBackgroundDrawable(null);
					holder.texte.setText("Activer la géolocalisation");
					holder.arrow.setVisibility(View.GONE);
					holder.checkBoxPushNotif.setVisibility(View.VISIBLE);

					// setOnClickListener replaces any listener left by an earlier bind of this
					// recycled checkbox, so only one listener is ever active.
					holder.checkBoxPushNotif
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									RSLog.v(LOG_TAG, "GEOLOC onClick pushNotif checkbox");

									CheckBox mCheckBoxGeoloc = (CheckBox) v;

									// The stored boolean always mirrors the checkbox state right
									// after the click.
									if (mCheckBoxGeoloc.isChecked()) {
										CommonData
												.getPreferences(mContext)
												.putBoolean(
														"geoloc_enable_key",
														true);
									} else {
										CommonData
												.getPreferences(mContext)
												.putBoolean(
														"geoloc_enable_key",
														false);
									}
								}
							});

					// The saved preference is restored after the listener is attached; setChecked
					// does not fire an OnClickListener, so restoring the state writes nothing
					// back.
					if (CommonData.getPreferences(mContext).getBoolean(
							"geoloc_enable_key", false)) {
						holder.checkBoxPushNotif.setChecked(true);
					} else {
						holder.checkBoxPushNotif.setChecked(false);
					}
				}
			} else if (texte.contains("Paramètres")) {
				holder.picto.setImageDrawable(res
						.getDrawable(R.drawable.picto_setting));

				if (CommonData.runOnTablet) {
					v.setBackgroundDrawable(null);
					holder.texte.setText("Activer les notifications");
					holder.arrow.setVisibility(View.GONE);
					holder.checkBoxPushNotif.setVisibility(View.VISIBLE);

					holder.checkBoxPushNotif
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									RSLog.v(LOG_TAG, "PUSH_NOTIFICATION onClick pushNotif checkbox");

									CheckBox mCheckBoxPushNotif = (CheckBox) v;

									if (mCheckBoxPushNotif.isChecked()) {
										RSLog.v(LOG_TAG, "PUSH_NOTIFICATION is checked");
										// enable push notification
										try {
											// A NotificationsNotAvailable failure is printed and
											// the checkbox is unchecked again.
											PushHelper.register(mContext);
										} catch (PushHelper.NotificationsNotAvailable e) {
											e.printStackTrace();
											mCheckBoxPushNotif.setChecked(false);
										}
									} else {
										RSLog.v(LOG_TAG, "PUSH_NOTIFICATION is unchecked");
										// desable push notification
										try {
											// On failure the error is only printed and the box
											// stays unchecked.
											PushHelper.unregister(mContext);
										} catch (PushHelper.NotificationsNotAvailable e) {
											e.printStackTrace();
										}
									}
								}
							});

					// A non-empty stored "pushToken" counts as registered; with no stored token
					// the default "" has length 0 and the box shows unchecked.
					final String pushToken = CommonData.getPreferences(
							mContext).getString("pushToken", "");
					
					if (pushToken.length() > 0) {
						holder.checkBoxPushNotif.setChecked(true);
					} else {
						holder.checkBoxPushNotif.setChecked(false);
					}
				}
			}
		}

		return v;
	}
	
    /**
     * Child views found once per inflated cell and stored in its tag for reuse.
     */
    private static class ViewHolder {
        TextView texte;
        ImageView picto;
        ImageView arrow;
        CheckBox checkBoxPushNotif;
    }
}
