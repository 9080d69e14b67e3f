/*
 * Adapter listing artists held by an ArtistesManager from CommonData; count, items and section
 * positions are all delegated to it. getView reuses rows through a ViewHolder, sets the name, and
 * loads the artist picture from a URL built by ImageUtil for a width and height computed once in
 * the constructor. On phones a letter header is shown above the first artist of each new initial;
 * on tablets a default picture is set as the background instead. Any exception while binding is
 * printed and the view is returned as it stands.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Artiste;
import fr.zenrevan.nrjcore.util.ArtistesManager;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

public class ArtistesAdapter extends BaseAdapter
{
	private final String TAG = getClass().getName();
	private final LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Scaled from dimension resources once so that each bind reuses the same size when building
	 * the picture URL.
	 */
	private int	mWidth, mHeight;
	public ArtistesManager AMGR;

	private static class ViewHolder
	{
		TextView header;
		ImageView picto;
		TextView texte;
	}

	public ArtistesAdapter(Context context)
	{
		mContext = context;
		// get the layoutInflater from the context
		mLayoutInflater = LayoutInflater.from(context);
		AMGR = CommonData.getArtistesManager(mContext);
		
		//pré-calcul des dimensions de l'image à afficher
		mWidth = ImageUtil.getScaledDimensionFromResources(mContext, R.dimen.news_cell_image_width);
		mHeight = ImageUtil.getScaledDimensionFromResources(mContext, R.dimen.news_cell_image_height);

		RSLog.d(TAG, "cell used: "+"R.layout.cell_artiste_layout");
	}
	
	public int getCount()
	{
		// A null manager is shown as an empty list.
		return	AMGR != null ? AMGR.getCount() : 0;
	}

	public Artiste getItem(int position)
	{
		return AMGR.getArtiste(position);
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	public int getPositionForSection(String section)
	{
		return AMGR.getPositionForSection(section);
	}


	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			final ViewHolder holder;
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.cell_artiste_layout, parent, false);
				holder = new ViewHolder();
				holder.header = (TextView) convertView.findViewById(R.id.cell_freq_header);
				holder.picto = (ImageView) convertView.findViewById(R.id.imageview_cell_artiste_picto);
				holder.texte = (TextView) convertView.findViewById(R.id.textview_cell_artiste_name);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			Artiste	artiste = getItem(position);
			holder.texte.setText(artiste.name);
			// Cleared so a recycled row does not show the previous artist's picture while the new
			// one loads.
			holder.picto.setImageBitmap(null);

			if (! CommonData.runOnTablet)
			{
				// en-tête de section quand la première lettre change par rapport à l'artiste précédent
				if ( (position != 0)
						&& (!getItem(position - 1).name.substring(0, 1).equals(artiste.name.substring(0, 1))))
				{
					holder.header.setText(artiste.name.substring(0, 1));
					holder.header.setVisibility(View.VISIBLE);
				}
				else
					holder.header.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(ImageUtil.getContenuUrl(artiste.picture, "png", mWidth, mHeight, 0.0f, 0, mContext), holder.picto);
			}
			else
			{
				// The default picture sits behind the image view content, so it stays visible
				// until the loaded picture covers it.
				holder.picto.setBackgroundResource(R.drawable.artists_default_picto);
				ImageLoader.getInstance().displayImage(ImageUtil.getContenuUrl(artiste.picture, "png", mWidth, mHeight, 0.0f, 0, mContext), holder.picto);
			}
		}
		catch (Exception e)
		{
			// Covers errors such as an empty artist name, where substring(0, 1) throws; the row is
			// then returned partly bound.
			e.printStackTrace();
		}

		return convertView;
	}
}
