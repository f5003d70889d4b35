/*
 * Shows the game's help text above a sample 14 by 14 grid built from three words in the app's
 * language and alphabet, with diagonal and backward placement taken from the intent extras. The
 * sample grid shows where the words were placed, and the remaining cells are filled with letters
 * from the same alphabet. The options menu opens the store page for rating, or shows a toast when
 * nothing can open it.
 */
package se.drarefen.games.alfagrid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class HelpActivity extends Activity {
	protected MainView sampleView;

	public HelpActivity() {
		super();
		this.sampleView = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Bundle extras = getIntent().getExtras();
		// The extras bundle must be present. Missing flags read as false, so the sample then
		// places words only forward and not diagonally.
		String helpdesc = extras
				.getString("se.drarefen.alfagrid.helpdesc");
		boolean allow_diagonal = extras
				.getBoolean("se.drarefen.alfagrid.helpdiagonal");
		boolean allow_backward = extras
				.getBoolean("se.drarefen.alfagrid.helpbackwards");
		sampleView = (MainView) findViewById(R.id.helpsampleview);
		TextView view = (TextView) findViewById(R.id.helpdescview);
		if (helpdesc != null) {
			view.setText(helpdesc);
		}
		view = (TextView) findViewById(R.id.helptopview);
		view.setText(getString(R.string.help_text_top));
		view = (TextView) findViewById(R.id.helpbottomview);
		view.setText(getString(R.string.help_text_bottom));
		ArrayList<String> words = new ArrayList<String>(3);
		words.add(getText(R.string.helpword_1).toString());
		words.add(getText(R.string.helpword_2).toString());
		words.add(getText(R.string.helpword_3).toString());
		Alphabet alphabet =
				new Alphabet(getText(R.string.languagecode).toString());
		WordList2 wl = new WordList2(
				alphabet);
		wl.setWords(words);
		WordGrid g = new WordGrid(14, 14, null,
				allow_diagonal, allow_backward, false, false, false);
		g.showPlacedPaths();
		g.populate(wl, 1L);
		g.fillBlanks(wl.alphabet);
		// The grid is attached only if the layout contains the sample view, and onDestroy releases
		// it the same way.
		if (null != sampleView) {
			sampleView.attach(g, null, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.helpactivitymenu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if (null != sampleView) {
			sampleView.release();
			sampleView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		if (item.getItemId() == R.id.menuitem_rate) {
			boolean started = false;
			GameApplication application =
					(GameApplication) getApplication();
			String store_url = application.getMarketUrl();
			Uri uri = Uri.parse(store_url);
			Intent store_intent = new Intent(Intent.ACTION_VIEW, uri);
			// Both the resolve check and the catch lead to the same toast, so a store link that no
			// app can open never ends in a crash.
			if (null != store_intent.resolveActivity(getPackageManager())) {
				try {
					startActivity(store_intent);
					started = true;
				} catch (ActivityNotFoundException anfe) {
				}
			}
			if (!started) {
				Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
			}
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
}
