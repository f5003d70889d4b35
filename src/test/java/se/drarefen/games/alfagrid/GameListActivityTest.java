/*
 * Checks the start screen of GameListActivity under Robolectric. With no stored game list, it
 * opens a dialog offering to fetch the list. With a pack installed through Packs, it shows one
 * group whose expanded row holds the game. The text and collect helpers flatten a row view into
 * its visible words, so rows can be compared as plain strings.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The player's start screen lists the game groups and games in the app language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class GameListActivityTest {

	@Test
	public void withoutAStoredListItAsksToDownloadIt() {
		Robolectric.buildActivity(GameListActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// The message must name both the retrieval question and the Refresh action. The message
		// itself is the assertion text, so a failure prints what was shown.
		assertTrue(message, message.contains("Retrieve it now?") && message.contains("Refresh"));
	}

	@Test
	public void listsTheStoredGroupsAndTheirGames() throws Exception {
		Packs.installAnimals(RuntimeEnvironment.getApplication());
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		// An installed pack means the download dialog is never raised.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ExpandableListView view = list.getExpandableListView();
		assertEquals(1, view.getExpandableListAdapter().getGroupCount());
		view.expandGroup(0);
		assertEquals("Animals", text(view.getExpandableListAdapter().getChildView(0, 0, true, null, view)));
		assertTrue(text(view.getExpandableListAdapter().getGroupView(0, true, null, view)).contains("Nature"));
	}

	/**
	 * Each TextView's text gets one trailing space and the result is trimmed. A row with the
	 * single label "Animals" therefore comes back exactly as "Animals", which the child-row
	 * assertion relies on.
	 */
	private static String text(android.view.View row) {
		StringBuilder sb = new StringBuilder();
		collect(row, sb);
		return sb.toString().trim();
	}

	private static void collect(android.view.View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append(' ');
		// Recurses into every child depth first, so nested layouts are read in layout order.
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), sb);
	}
}
