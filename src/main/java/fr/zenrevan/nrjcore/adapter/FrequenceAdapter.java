/*
 * Backs an alphabetical list of Frequence entries (city and frequency) that supports fast
 * scrolling through SectionIndexer. The constructor maps each upper-cased first letter of a city
 * to the first position holding it, then stores the sorted letters as the sections array;
 * getSections and getPositionForSection(int) read these two structures. getView shows the city and
 * frequency and, on phones only, a letter header when a row's first letter differs from the
 * previous row's. Both the index and the headers treat each letter as one contiguous run, which
 * holds only when the list is ordered by city.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Frequence;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FrequenceAdapter extends BaseAdapter implements SectionIndexer {

    private static final String TAG = FrequenceAdapter.class.getName();
    private final LayoutInflater mLayoutInflater;
    private List<Frequence> mFrequences;
    private Context mContext;
    /**
     * Upper-cased first letter of a city mapped to the position of the first entry starting with
     * it.
     */
    HashMap<String, Integer> alphaIndexer;
    /**
     * Sorted keys of alphaIndexer; a section number is an index into this array.
     */
    String[] sections;

    public FrequenceAdapter(final Context context,
            final List<Frequence> frequences) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mFrequences = frequences;

        alphaIndexer = new HashMap<String, Integer>();
        // frequences must be non-null here, and every ville must be non-empty, because
        // substring(0, 1) throws on an empty string.
        int size = frequences.size();

        for (int x = 0; x < size; x++) {
            Frequence frequence = frequences.get(x);

            // get the first letter of the city
            String ch = frequence.ville.substring(0, 1);
            // convert to uppercase
            ch = ch.toUpperCase();

            // HashMap will prevent duplicates
            if (!alphaIndexer.containsKey(ch)) {
                // Only the first occurrence is kept: for the cities "Agen", "Albi", "Brest" the
                // map becomes A→0, B→2.
                alphaIndexer.put(ch, x);
            }
        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        // create a list from the set
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // Sorting gives the sections in natural String order, e.g. ["A", "B"], whatever the
        // HashMap iteration order was.
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
        RSLog.d(TAG, "cell used: R.layout."
                + "cell_frequence_layout");
    }

    @Override
    public int getCount() {
        return mFrequences != null ? mFrequences.size() : 0;
    }

    @Override
    public Frequence getItem(final int position) {
        return mFrequences.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {

        ViewHolder holder;
        try {
            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.cell_frequence_layout,
                        parent, false);
                holder = new ViewHolder();
                holder.header = (TextView) v
                        .findViewById(R.id.cell_freq_header);
                holder.freq = (TextView) v.findViewById(R.id.cell_freq_hertz);
                holder.texte = (TextView) v.findViewById(R.id.cell_freq_label);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.texte.setText(this.getItem(position).ville);
            // ============HEADER=====================
            if (!CommonData.runOnTablet) {
                // The header compares raw first characters, without upper-casing, against the
                // previous row; position 0 never shows one. Example: previous "Albi", current
                // "Brest" gives a visible header "B"; previous "Agen", current "Albi" hides it.
                if (position != 0
                        && !this.getItem(position - 1).ville.substring(0, 1)
                                .equals(
                                        this.getItem(position).ville.substring(
                                                0, 1))) {
                    holder.header
                            .setText(((Frequence) this.getItem(position)).ville
                                    .substring(0, 1));
                    holder.header.setVisibility(View.VISIBLE);
                } else {
                    holder.header.setVisibility(View.GONE);
                }
            } else {
                holder.header.setVisibility(View.GONE);
            }

            holder.freq.setText(this.getItem(position).freq);

        } catch (IndexOutOfBoundsException e) {
            // This also catches StringIndexOutOfBoundsException, a subclass, from an empty city;
            // the view is returned as far as it was bound.
            RSLog.e(TAG, "IndexOutOfBoundsException", e);
        }
        return v;
    }

    @Override
    public int getPositionForSection(int section) {
        // Section number → letter → first position: with sections ["A", "B"], section 1 gives "B"
        // and then position 2; an out-of-range section throws.
        return alphaIndexer.get(sections[section]);
    }

    /**
     * Linear scan returning the first position whose first character equals letter or sorts after
     * it; 0 when none does. With Agen, Albi, Brest, Dijon, the letter "C" returns 3. The
     * comparison is case-sensitive, unlike the constructor's index.
     */
    public int getPositionForSection(String letter) {
        for (int i = 0; i < this.mFrequences.size(); i++) {

            if (mFrequences.get(i).ville.subSequence(0, 1).equals(letter))
                return i;
            else if (((String) mFrequences.get(i).ville.subSequence(0, 1))
                    .compareTo(letter) > 0) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        // Returns the internal array itself, not a copy.
        return sections;
    }

    /**
     * Classe destinée à rassembler les différents widgets composant la vue pour
     * conserver leur référence.
     */
    private static class ViewHolder {
        TextView header;
        TextView texte;
        TextView freq;
    }
}
