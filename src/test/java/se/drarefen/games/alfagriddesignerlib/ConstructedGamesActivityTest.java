/*
 * Starts the designer's game list under Robolectric twice. With an empty store it must start the
 * design editor at once, for a result with request code 3. After Packs.installAnimals it must list
 * one group with one game named Animals and start nothing.
 */
package se.drarefen.games.alfagriddesignerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListAdapter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import se.drarefen.games.alfagrid.Packs;
import se.drarefen.games.alfagriddesignerfree.AdAlfagridDesignerApp;

/** The designer's start screen under the manifest's AdAlfagridDesignerApp. */
@RunWith(RobolectricTestRunner.class)
public class ConstructedGamesActivityTest {

	@Test
	public void aFirstRunOpensTheEditorForANewGame() {
		// Guards the premise that Robolectric built the application from the manifest's class.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AdAlfagridDesignerApp);
		ConstructedGamesActivity list = Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
		assertEquals(0, list.getExpandableListView().getExpandableListAdapter().getGroupCount());
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(GameDesignActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.requestCode);
	}

	@Test
	public void listsTheGroupsAndGames() throws Exception {
		Packs.installAnimals(RuntimeEnvironment.getApplication());
		ConstructedGamesActivity list = Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
		assertNull(shadowOf(list).getNextStartedActivity());
		ExpandableListAdapter adapter = list.getExpandableListView().getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(1, adapter.getChildrenCount(0));
		// The child row is inflated with no convert view and read through its new_game_text view.
		TextView game = (TextView) adapter.getChildView(0, 0, true, null, list.getExpandableListView()).findViewById(R.id.new_game_text);
		assertEquals("Animals", game.getText().toString());
	}
}
