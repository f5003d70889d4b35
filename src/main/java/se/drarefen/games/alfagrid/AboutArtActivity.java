/*
 * Shows a picture's credits as a list of label and value rows. onCreate reads title, artist,
 * creation date, technique code, height and width from the launching intent, adds each through
 * addDetail as a DetailItem, and gives the list to ArtDetailsAdapter, which inflates one row
 * layout per item and reuses rows through a view holder. The technique code becomes a string
 * resource through two parallel arrays, with a fallback for unknown codes.
 */
package se.drarefen.games.alfagrid;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AboutArtActivity extends ListActivity {

    /**
     * Builds the float's default text, a space and the unit string. For example, 12.5 gives "12.5
     * " plus the unit and 40 gives "40.0 " plus it. The result is never empty, so the height and
     * width rows are always added, even when the extra was missing and reads as 0.0.
     */
    private String formatDimension(float size) {
        StringBuilder n = new StringBuilder();
        n.append(size).append(" ").append(getString(R.string.unit_cm));
        return n.toString();
    }

    /**
     * A null or empty value skips the row, so a missing string extra leaves its label out of the
     * list.
     */
    private void addDetail(final ArrayList<DetailItem> items, final int labelId, final String value) {
        if (value != null && value.length() != 0) {
            items.add(new DetailItem(getString(labelId), value));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about_art_activity);

        final ArrayList<DetailItem> items = new ArrayList<DetailItem>(5);

        final Bundle extras = getIntent().getExtras();
        String artName = extras.getString("se.drarefen.alfagrid.art_name");
        String artistName = extras.getString("se.drarefen.alfagrid.artist_name");
        String artCreated = extras.getString("se.drarefen.alfagrid.art_created");
        int artTechnique = extras.getInt("se.drarefen.alfagrid.art_tec");
        float artHeight = extras.getFloat("se.drarefen.alfagrid.art_height");
        float artWidth = extras.getFloat("se.drarefen.alfagrid.art_width");

        addDetail(items, R.string.art_name, artName);
        addDetail(items, R.string.artist_name, artistName);
        addDetail(items, R.string.art_created, artCreated);
        // A missing technique extra reads as 0, which is not among the codes, so this row shows
        // the fallback technique name.
        addDetail(items, R.string.art_tec, getString(getTechniqueNameId(artTechnique)));

        addDetail(items, R.string.art_height, formatDimension(artHeight));

        addDetail(items, R.string.art_width, formatDimension(artWidth));

        this.setListAdapter(new ArtDetailsAdapter(this, items));
    }

    /**
     * Each code pairs with the name at the same index of techniqueNameIds. Both arrays hold 33
     * entries and must stay aligned when either one is edited.
     */
    public static final int[] techniqueCodes = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
        22, 30, 31, 32, 33, 34, 35, 36, 40, 41,
        43,44,50
    };
    public static final int[] techniqueNameIds = {
        R.string.technique_watercolor,
        R.string.technique_oil_on_canvas,
        R.string.technique_oil_on_panel,
        R.string.technique_tempera_on_panel,
        R.string.technique_tempera_on_paper,
        R.string.technique_collage,
        R.string.technique_photo,
        R.string.technique_tattoo,
        R.string.technique_graphics,
        R.string.technique_graffiti,

        R.string.technique_lithography,
        R.string.technique_acrylic_paint,
        R.string.technique_gouache,
        R.string.technique_petroglyps,
        R.string.technique_mosaic,
        R.string.technique_montage,
        R.string.technique_installation,
        R.string.technique_ceramics,
        R.string.technique_forging,
        R.string.technique_glass,

        R.string.technique_caster,
        R.string.technique_textile,
        R.string.technique_textile_knitting,
        R.string.technique_textile_batik,
        R.string.technique_textile_crochet,
        R.string.technique_textile_embroidery,
        R.string.technique_textile_lace,
        R.string.technique_textile_weaving,
        R.string.technique_drawing,
        R.string.technique_drawing_pastel,

        R.string.technique_drawing_charcoal,
        R.string.technique_drawing_indian_ink,
        R.string.technique_sculpture
    };

    /**
     * Searches the codes in order. A match returns the name at the same index, and anything else
     * returns the generic other technique. Code 12 sits at index 10 and yields lithography, code
     * 30 sits at index 21 and yields textile, and code 11 matches nothing.
     */
    public static int getTechniqueNameId(int techniqueCode) {
        int result = 0;
        for (int i = 0; i < techniqueCodes.length; i++) {
            if (techniqueCodes[i] == techniqueCode) {
                result = techniqueNameIds[i];
                break;
            }
        }
        return (result == 0) ? R.string.technique_other : result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // DetailItem
    protected final static class DetailItem {

        final String label, value;

        public DetailItem(final String label, final String value) {
            this.label = label;
            this.value = value;
        }

    }

    // DetailViewHolder
    protected final static class DetailViewHolder {
        TextView nameView, valueView;
    }

    // ArtDetailsAdapter
    protected final static class ArtDetailsAdapter extends BaseAdapter {

        protected final ArrayList<DetailItem> items;

        private final LayoutInflater inflater;

        public ArtDetailsAdapter(final Context context, final ArrayList<DetailItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        /**
         * A new row is inflated and its two text views are stored in a holder set as the view's
         * tag. A recycled row reads the holder back instead of looking the views up again.
         */
        @Override
        public final View getView(final int position, View v, final ViewGroup parent) {

            final DetailViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.about_art_activityelement, parent, false);
                holder = new DetailViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.about_art_name);
                holder.valueView = (TextView) v.findViewById(R.id.about_art_value);
                v.setTag(holder);
            } else {
                holder = (DetailViewHolder) v.getTag();
            }

            final DetailItem w = items.get(position);
            holder.nameView.setText(w.label);
            holder.valueView.setText(w.value);

            return v;
        }

    }

}
