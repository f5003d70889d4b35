/*
 * Lets the user pick one of four difficulty levels from a single-choice list. onCreate reads the
 * current level from the intent, builds one DifficultyItem for each level from 0 to 3 and checks
 * the current one. A tap returns the chosen level under the difficulty_level key with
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
import java.util.ArrayList;

public class ChooseDifficultyLevelActivity extends ListActivity {

    protected ArrayAdapter<DifficultyItem> adapter = null;

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.choose_activity);

        int selectedPosition = -1;

        final ArrayList<DifficultyItem> entries = new ArrayList<DifficultyItem>(WordGame.difficulties.length);

        final Bundle b = getIntent().getExtras();
        final int currentSetting = b.getInt("se.drarefen.alfagrid.difficulty_level", -1);
        int counter = -1;
        // counter moves in step with i, so the checked position equals the current level. A level
        // outside 0 to 3, or the -1 default when the extra is missing, leaves nothing checked.
        for (int i = 0; i < 4; i++) {
            counter++;
            final boolean selected = (i == currentSetting);
            if (selected) { selectedPosition = counter; }
            entries.add(new DifficultyItem(this, i));
        }

        final ListView listView = getListView();
        this.adapter = new ArrayAdapter<DifficultyItem>(this,
                android.R.layout.simple_list_item_single_choice, entries);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.setListAdapter(adapter);

        if (selectedPosition >= 0) {
            listView.setSelection(selectedPosition);
            listView.setItemChecked(selectedPosition, true);
        }

    }

    @Override
    public void onDestroy() {
        // Clears the adapter's items and detaches it from the list before dropping the reference.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetInvalidated();
            setListAdapter(null);
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {

        super.onListItemClick(listView, v, position, id);

        final DifficultyItem item = (DifficultyItem) listView.getItemAtPosition(position);
        final Intent i = new Intent();
        i.putExtra("se.drarefen.alfagrid.difficulty_level", item.difficultyLevel);

        setResult(Activity.RESULT_FIRST_USER, i);
        finish();

    }

    // DifficultyItem
    protected final static class DifficultyItem {

        /**
         * Held weakly, so an item does not keep the Context reachable. Once the Context is
         * collected, toString returns null.
         */
        protected final WeakReference<Context> contextRef;
        protected final int difficultyLevel;

        public DifficultyItem(final Context c, final int difficultyLevel) {
            contextRef = new WeakReference<Context>(c);
            this.difficultyLevel = difficultyLevel;
        }

        /**
         * ArrayAdapter shows this text in each row, so it maps the level to its name through
         * WordGame.difficultyAt.
         */
        @Override
        public final String toString() {
            final Context ctx = contextRef.get();
            return (ctx == null) ? null : ctx.getString(WordGame.difficultyAt(difficultyLevel));
        }

    }

}
