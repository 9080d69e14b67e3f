/*
 * Feeds radio logo cells from the list that CommonData.getRadios() returns, optionally as an
 * endless list. In infinite mode getCount reports a very large count and getItem wraps positions
 * over the real radio count, so the radios repeat. getView inflates the layout given by
 * getLayoutResId, caches views in a ViewHolder tag, and passes the radio to fillHolder. fillHolder
 * sets the logo, its content description and the favorite flag. These protected hooks let
 * subclasses change the layout and the binding.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.util.ImageUtil;

import java.util.List;

public class RadiosAdapter extends BaseAdapter {

    /**
     * * Control
     */

    protected final String TAG = this.getClass().getName();

    /**
     * * Var
     */

    protected Context mContext;
    protected final LayoutInflater mLayoutInflater;
    protected int mRadioCellLogoSize;

    private List<Radio> mRadios;
    private boolean mInfinity;

    /**
     * * Constructor
     */

    public RadiosAdapter(Context context) {
        mContext = context;
        mRadios = CommonData.getRadios();
        mLayoutInflater = LayoutInflater.from(context);
        mRadioCellLogoSize = ImageUtil.getScaledDimensionFromResources(mContext, R.dimen.radio_cell_logo_size);
    }

    /**
     * Only flips the flag; the new count applies from the next getCount call.
     */
    public void isInifinite(boolean inifinite) {
        mInfinity = inifinite;
    }

    /**
     * * Override
     */

    @Override
    public int getCount() {
        // Integer.MAX_VALUE / 100 is 21474836 rows, which getItem folds back onto the real list.
        return mInfinity ? Integer.MAX_VALUE / 100 : getNbRadios();
    }

    public int getNbRadios() {
        return mRadios != null ? mRadios.size() : 0;
    }

    @Override
    public Radio getItem(int position) {
        // Wraps by modulo: with 5 radios, position 12 gives radio 12 % 5 = 2. With an empty or
        // null list it returns null, and fillHolder then hides the cell.
        return getNbRadios() != 0 ? mRadios.get(position % mRadios.size()) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getLayoutResId() {
        return R.layout.cell_radio_layout;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            view = mLayoutInflater.inflate(getLayoutResId(), parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        fillHolder(holder, getItem(position));

        return view;
    }

    protected void fillHolder(ViewHolder holder, Radio r) {
        // Detaches the drawable left on a recycled ImageView from its callback before a new logo
        // is loaded into it.
        if (holder.logo.getDrawable() != null) {
            holder.logo.getDrawable().setCallback(null);
        }

        if (r != null) {
            holder.content.setVisibility(View.VISIBLE);

            // The default_webradio drawable is handed to ImageUtil.getImageOptions for the logo
            // request.
            ImageLoader.getInstance().displayImage(r.logoUrl, holder.logo, ImageUtil.getImageOptions(R.drawable.default_webradio));
            holder.logo.setContentDescription(r.name);
            holder.favori.setVisibility(r.isFavori() ? View.VISIBLE : View.GONE);
        } else {
            // INVISIBLE rather than GONE keeps the cell's space in the layout when there is no
            // radio to show.
            holder.content.setVisibility(View.INVISIBLE);
        }
    }

    protected class ViewHolder {
        public View content;
        public ImageView logo;
        public ImageView favori;

        public ViewHolder(View cell) {
            content = cell;

            logo = (ImageView) cell.findViewById(R.id.image_logo);
            favori = (ImageView) cell.findViewById(R.id.imageView_favori_flag);
        }

        public void setVisibility(int visibility) {
            content.setVisibility(visibility);
        }
    }
}
