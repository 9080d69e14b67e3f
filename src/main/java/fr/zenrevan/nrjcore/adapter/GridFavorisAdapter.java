/*
 * Grid form of RadiosAdapter, built from RadiosManager's premium radios followed by its standard
 * radios, both copied into a list of its own at construction. It supplies the count, the items and
 * the grid cell layout, and fillHolder binds each cell. Binding loads the radio's logo
 * asynchronously through Universal Image Loader with a default placeholder, uses the radio name as
 * the content description and shows the favourite marker for favourite radios.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;
import fr.zenrevan.nrjcore.util.RadiosManager;

import java.util.ArrayList;
import java.util.List;

public class GridFavorisAdapter extends RadiosAdapter {

    /**
     * Filled once with element references; later changes to RadiosManager's lists do not change
     * this list's size or order.
     */
    private final List<Radio> mRadioGridList = new ArrayList<Radio>();

    public GridFavorisAdapter(Context c) {
        super(c);
        
        mRadioGridList.addAll(RadiosManager.getInstance().getPremiums());
        mRadioGridList.addAll(RadiosManager.getInstance().getStandard());
    }

    @Override
    public int getCount() {
        return mRadioGridList.size();
    }

    @Override
    public Radio getItem(int position) {
        return mRadioGridList.get(position);
    }

	@Override
	public int getLayoutResId() {
		return R.layout.cell_radio_grid;
	}

	@Override
	protected void fillHolder(ViewHolder holder, Radio r) {
        // A null radio hides the cell's content with INVISIBLE, so the grid cell keeps its space.
        if (r != null) {
            try {
                // Content is shown again because a recycled cell may have been hidden for a null
                // radio.
                holder.content.setVisibility(View.VISIBLE);
                
                // changement de la source par le logoUrl de la radio sélectionné
                ImageLoader.getInstance().displayImage(r.logoUrl,
                        holder.logo, ImageUtil.getImageOptions(R.drawable.default_webradio));
                holder.logo.setContentDescription(r.name);
                
                holder.favori.setVisibility(r.isFavori() ? View.VISIBLE : View.GONE);

            } catch (Throwable e) {
                // Any Throwable while binding is only logged, so one bad radio leaves its cell
                // partly filled instead of stopping the grid.
                RSLog.e(TAG, "Error during fillHolder", e);
            }
        } else {
            holder.content.setVisibility(View.INVISIBLE);
        }
	}
}
