/*
 * Lets the user pick a placement from a single-choice list. Placements 1 and 2 are always offered,
 * and placement 0 comes third only when has_run_game_once is true, which is the default if the
 * extra is missing. The current setting is checked, a tap returns the chosen placement with
 * RESULT_FIRST_USER, and Back returns RESULT_CANCELED.
 */
package se.drarefen.games.alfagrid;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class ChoosePlacementActivity extends ListActivity {

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.choose_activity);

        final Bundle b = getIntent().getExtras();
        final int currentSetting = b.getInt("se.drarefen.alfagrid.placement", -1);
        final boolean hasRunGameOnce = b.getBoolean("se.drarefen.alfagrid.has_run_game_once", true);
        // The array holds exactly the items added below: three when placement 0 is offered, two
        // when it is not.
        final PlacementItem[] items = new PlacementItem[(hasRunGameOnce) ? 3 : 2];

        int selection = -1;

        int counter = -1;

        counter++;
        // counter gives each item's list position, so the current setting is matched to its row.
        // With current setting 0 and hasRunGameOnce false, no row is checked.
        if (1 == currentSetting) { selection = counter; }
        items[counter] = new PlacementItem(this, 1);

        counter++;
        if (2 == currentSetting) { selection = counter; }
        items[counter] = new PlacementItem(this, 2);

        if (hasRunGameOnce) {
            counter++;
            if (0 == currentSetting) { selection = counter; }
            items[counter] = new PlacementItem(this, 0);
        }

        final ListView listView = getListView();
        final ArrayAdapter<PlacementItem> adapter = new ArrayAdapter<PlacementItem>(this,
                android.R.layout.simple_list_item_single_choice, items);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.setListAdapter(adapter);

        if (selection >= 0) {
            listView.setSelection(selection);
            listView.setItemChecked(selection, true);
        }

    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {

        super.onListItemClick(listView, v, position, id);

        final PlacementItem item = (PlacementItem) listView.getItemAtPosition(position);
        final Intent i = new Intent();
        // The value returned is the placement code, not the list position. Position 2 returns
        // placement 0.
        i.putExtra("se.drarefen.alfagrid.placement", item.placement);

        setResult(Activity.RESULT_FIRST_USER, i);
        finish();

    }

    // PlacementItem
    protected final static class PlacementItem {

        /**
         * Held weakly, so the item does not keep the Context reachable. Once the Context is
         * collected, toString returns null instead of the placement name.
         */
        protected final WeakReference<Context> contextRef;
        protected final int placement;

        public PlacementItem(final Context c, final int placement) {
            contextRef = new WeakReference<Context>(c);
            this.placement = placement;
        }

        @Override
        public final String toString() {
            final Context ctx = contextRef.get();
            return (ctx == null) ? null : ctx.getString(WordGame.placementAt(placement));
        }

    }

}
