/*
 * Shows the top-20 songs in rows of up to three, with a first row of up to two. The constructor
 * copies NRJData's song list and splits it into row lists, and getItem returns one such list.
 * getView inflates a layout with three song slots, hides the unused ones, styles the row by its
 * song count and keeps one MorceauViewHolder per visible slot. It rebuilds the row when a recycled
 * view has a different slot count. Each bind fills in the rank, uppercase artist, title, a
 * progression arrow and the cover image.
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
import fr.zenrevan.nrjcore.model.ParsableMorceau;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.List;

public class Top20Adapter extends BaseAdapter {

    // Fields
    private Context mContext;
    /**
     * Holds one list of songs per row, filled once in the constructor. The first row has at most
     * two songs, each later row at most three, and only the last row can be short.
     */
    List<List<ParsableMorceau>> morceauxTop20;
    private final LayoutInflater mLayoutInflater;
    /**
     * Both values come from the same size resource, so covers are requested square.
     */
    private int mWidth, mHeight;

    private static final String LOG_TAG = Top20Adapter.class.getName();
    private static final String LOG_Francois = "Gaspard";

    // Constructor
    public Top20Adapter(Context context) {
        this.mContext = context;
        // The list is copied so that removing songs while grouping leaves NRJData's own list
        // untouched.
        List<ParsableMorceau> morceaux = NRJData.getTop20Morceaux() != null
                ? new ArrayList<ParsableMorceau>(NRJData.getTop20Morceaux())
                : new ArrayList<ParsableMorceau>();
        this.morceauxTop20 = new ArrayList<List<ParsableMorceau>>();
        mWidth = ImageUtil.getDimensionFromResources(mContext, R.dimen.top20_cell_logomorceau_size);
        mHeight = ImageUtil
                .getDimensionFromResources(mContext, R.dimen.top20_cell_logomorceau_size);
        // Remplissage de morceauxTop20, avec 2 x morceaux dans la premiere cellule, et 3 x dans les
        // suivantes
        boolean premiereligne = true;
        if (NRJData.getTop20Morceaux() != null && !NRJData.getTop20Morceaux().isEmpty()) {
            // Songs are taken from the front in order. For 20 songs this gives 2 + 6 × 3 = 20 in
            // seven rows; for 7 songs it gives rows of 2, 3 and 2.
            while (!morceaux.isEmpty()) {
                int maxSize;
                List<ParsableMorceau> temp = new ArrayList<ParsableMorceau>();
                if (premiereligne) {
                    maxSize = 2;
                    premiereligne = false;
                } else {
                    maxSize = 3;
                }
                for (int i = 0; !morceaux.isEmpty() && i < maxSize; i++) {
                    temp.add(morceaux.remove(0));
                }
                morceauxTop20.add(temp);
            }
        }

        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (morceauxTop20 != null) ? morceauxTop20.size() : 0;
    }

    @Override
    public List<ParsableMorceau> getItem(int position) {
        return morceauxTop20.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A recycled row is reused only when it has as many slot holders as this row has songs.
        // For example, a three-slot row bound to the two-song first row is inflated again.
        if (convertView == null || ((ViewHolder) convertView.getTag()).morceauxViewList.size() != getItem(position).size()) {

            convertView = mLayoutInflater.inflate(R.layout.cell_top20, parent, false);

            //mettre Gone 3 morceaux
            for (int i = 0; i < 3; i++) {
                // Slot ids are looked up by name, cell_top20_item_1 to cell_top20_item_3. All
                // three are hidden so that only the slots for this row's songs become visible
                // below.
                convertView.findViewById(getRessourceId("cell_top20_item_" + (i + 1), "id")).setVisibility(View.GONE);
            }

            // Styling depends on the song count, not the position. A two-song row gets a white
            // background on each slot and none on the row, so a two-song last row looks like the
            // first row.
            if (getItem(position).size() == 2) {
                convertView.setBackgroundDrawable(null);
            } else {
                convertView.setBackgroundResource(R.drawable.bkg_white);
            }

            holder = new ViewHolder();
            holder.morceauxViewList = new ArrayList<Top20Adapter.MorceauViewHolder>();
            for (int i = 0; i < getItem(position).size(); i++) {
                View morceauView = convertView.findViewById(getRessourceId("cell_top20_item_"
                        + (i + 1), "id"));
                morceauView.setVisibility(View.VISIBLE);
                
                if (getItem(position).size() == 2) {
                	morceauView.setBackgroundResource(R.drawable.bkg_white);
                } else {
                	morceauView.setBackgroundDrawable(null);
                }

                MorceauViewHolder morceauViewHolder = new MorceauViewHolder();
                morceauViewHolder.pochette = (ImageView) morceauView
                        .findViewById(R.id.image_top20_logo_morceau);
                morceauViewHolder.artiste = (TextView) morceauView
                        .findViewById(R.id.textview_top20_artiste);
                morceauViewHolder.titre = (TextView) morceauView
                        .findViewById(R.id.textview_top20_titre);
                // The selected state is what lets a TextView with marquee ellipsizing scroll its
                // text.
                morceauViewHolder.titre.setSelected(true);

                morceauViewHolder.classement = (TextView) morceauView
                        .findViewById(R.id.textview_top20_ranking);
                morceauViewHolder.progression = (ImageView) morceauView
                        .findViewById(R.id.imageview_top20_progression);
                // The arrow stays hidden until a bind finds a progression value to show.
                morceauViewHolder.progression.setVisibility(View.GONE);

                holder.morceauxViewList.add(morceauViewHolder);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        for (int i = 0; i < getItem(position).size(); i++) {
            ParsableMorceau morceau = getItem(position).get(i);
            RSLog.v(LOG_TAG, "Top20Adapter: morceau: " + morceau.toString());
            MorceauViewHolder morceauViewHolder = holder.morceauxViewList.get(i);
            morceauViewHolder.artiste.setText(morceau.artiste.toUpperCase());
            morceauViewHolder.titre.setText(morceau.titre);
            morceauViewHolder.classement.setText(String.valueOf(morceau.classement));

            // Image progression
            if (morceau.progression != -999) {
                // Any value other than -999 shows the arrow: 0 gives the equal icon, -2 the down
                // icon and 3 the up icon. For -999 the else branch clears the drawable and leaves
                // visibility as it was.
                morceauViewHolder.progression.setVisibility(View.VISIBLE);
                if (morceau.progression == 0) {
                    morceauViewHolder.progression.setImageResource(R.drawable.top20_egal);
                } else if (morceau.progression < 0) {
                    morceauViewHolder.progression.setImageResource(R.drawable.top20_down);
                } else if (morceau.progression > 0) {
                    morceauViewHolder.progression.setImageResource(R.drawable.top20_up);
                }
            } else {
                morceauViewHolder.progression.setImageDrawable(null);
            }

            String url = ImageUtil.getContenuUrl(morceau.pochetteURL, "png", mWidth, mHeight, 0, 0,
                    mContext);
            ImageLoader.getInstance().displayImage(url, morceauViewHolder.pochette);
        }

        return convertView;
    }

    private static class ViewHolder {
        List<MorceauViewHolder> morceauxViewList;
    }

    private static class MorceauViewHolder {
        TextView classement;
        TextView artiste;
        TextView titre;
        ImageView pochette;
        ImageView progression;
    }

    /**
     * Resolves a resource name in the app's own package at run time; getIdentifier returns 0 when
     * no resource has that name.
     */
    private int getRessourceId(String ressourceNom, String defType) {
        return mContext.getResources().getIdentifier(ressourceNom, defType,
                mContext.getApplicationInfo().packageName);
    }

}
