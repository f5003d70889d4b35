/*
 * Reads a title, a current value and a range from the launching intent, lists every integer in the
 * range and checks the current one; going back returns RESULT_CANCELED with no data.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the integers min..max inclusive as a single-choice list. A tap returns the chosen value in
 * "se.drarefen.number" with RESULT_OK.
 */
public class ChooseNumberActivity extends ListActivity {
    protected int number;

    public ChooseNumberActivity() {
        number = 0;
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("se.drarefen.title");
        if(title != null)
            setTitle(title);

        // Without extras for them, the current value is 10 and the range is 10 to 40.
        number = extras.getInt("se.drarefen.number", 10);
        int min = extras.getInt("se.drarefen.number_min", 10);
        int max = extras.getInt("se.drarefen.number_max", 40);

        // One row per integer in the range, at index i - min, so 10 to 40 gives 31 rows.
        NumberItem items[] = new NumberItem[max - min + 1];
        for(int i = min; i <= max; ++i)
            items[i - min] = new NumberItem(i);

        // The row offset of the current value, for example 12 with min 10 gives row 2; a value
        // below min gives a negative offset and nothing is pre-checked.
        int selectThis = number - min;

        ListView lv = getListView();
        ArrayAdapter<NumberItem> adapter = new ArrayAdapter<NumberItem>(this, android.R.layout.simple_list_item_single_choice, items);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(adapter);
        if(selectThis >= 0) {
            lv.setSelection(selectThis);
            lv.setItemChecked(selectThis, true);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The value comes from the item rather than from the position, because rows are offset by
        // min.
        NumberItem item = (NumberItem) l.getItemAtPosition(position);
        Intent result = new Intent();
        result.putExtra("se.drarefen.number", item.value);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Wraps an int so that ArrayAdapter shows its toString text as the row label.
     */
    protected static final class NumberItem {
        protected final int value;

        public NumberItem(int value) {
            this.value = value;
        }

        @Override
        public final String toString() {
            return String.valueOf(value);
        }
    }
}
