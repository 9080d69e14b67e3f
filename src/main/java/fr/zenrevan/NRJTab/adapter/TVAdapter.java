/*
 * Supplies the rows of a TV channel list. Each row shows the channel name, its description and a
 * logo loaded through the shared ImageLoader. The list is the one NRJData returns when the adapter
 * is built, and no method replaces it afterwards. getView reuses rows through a ViewHolder kept in
 * the view tag.
 */
package fr.zenrevan.NRJTab.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.data.NRJData;
import fr.zenrevan.nrjcore.model.TV;

import java.util.List;

public class TVAdapter extends BaseAdapter {

    // Fields
    private Context mContext;
    private List<TV> mTVs;
    private final LayoutInflater mLayoutInflater;

    // Constructor
    public TVAdapter(Context context) {
        this.mContext = context;
        // The list is captured once here; if it is null, getCount shows zero rows.
        this.mTVs = NRJData.getTVs();
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (mTVs != null) ? mTVs.size() : 0;
    }

    @Override
    public TV getItem(int position) {
        return mTVs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.cell_tv_layout, parent, false);
            holder = new ViewHolder();
            TV tv = getItem(position);
            holder.tv = tv;
            holder.logo = (ImageView) convertView.findViewById(R.id.image_logo_tv);
            holder.name = (TextView) convertView.findViewById(R.id.textview_tv_name);
            holder.description = (TextView) convertView.findViewById(R.id.textview_tv_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TV tv = getItem(position);
        holder.tv = tv;

        holder.name.setText(tv.name);
        holder.description.setText(tv.description);
        // Before a recycled row's logo is replaced, its old drawable is detached from the view so
        // that it no longer sends invalidation callbacks to it.
        if (holder.logo.getDrawable() != null)
        {
        	holder.logo.getDrawable().setCallback(null);   
        }
        ImageLoader.getInstance().displayImage(tv.logoUrl, holder.logo);
        return convertView;
    }

    private static class ViewHolder {
        TextView description;
        ImageView logo;
        TextView name;
        /**
         * This is the channel currently bound to the row; it is reassigned on every bind.
         */
        TV tv;
    }

}
