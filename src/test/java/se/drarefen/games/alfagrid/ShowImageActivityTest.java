/*
 * Opens the picture from the play screen's show-image menu item and checks that the image is drawn
 * and that a toast names the picture and its artist. The picture screen's options menu is then
 * used twice: once to open the art details list, whose rows are read back as name and value pairs,
 * and once to start a web search. The art is installed and the web-search intent is handed to
 * Around.handle before the game is launched.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The game's picture (menu of the play screen), its art credits and the search for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class ShowImageActivityTest {

	@Test
	public void showsThePictureWithItsCreditsAboutArtAndSearch() throws Exception {
		Around.installArt(Around.ART);
		// Around.handle gets the web-search intent before play starts, so the search item at the
		// end can start an activity instead of failing.
		Around.handle(new Intent(Intent.ACTION_WEB_SEARCH));
		AlfagridActivity game = Around.play("sv", false).get();
		shadowOf(game).clickMenuItem(R.id.menuitem_showimage);
		ShowImageActivity picture = Around.next(game, ShowImageActivity.class).get();
		assertNotNull(((ImageView) picture.findViewById(R.id.image_view)).getDrawable());
		assertEquals("\"Sunflowers\" by Vincent", ShadowToast.getTextOfLatestToast());

		// The menu is built by hand into a RoboMenu so its items can be read by position: the
		// artist first, the picture's name second, search third.
		Menu menu = new RoboMenu(picture);
		picture.onCreateOptionsMenu(menu);
		assertEquals("Vincent", menu.getItem(0).getTitle());
		assertEquals("Sunflowers", menu.getItem(1).getTitle());
		picture.onOptionsItemSelected(menu.getItem(1));
		AboutArtActivity about = Around.next(picture, AboutArtActivity.class).get();
		// Each row is built with no convert view, and its name and value are joined as "name:
		// value", so the whole details list compares in one assertion.
		List<String> details = new ArrayList<>();
		for (int i = 0; i < about.getListAdapter().getCount(); i++) {
			View row = about.getListAdapter().getView(i, null, about.getListView());
			details.add(((TextView) row.findViewById(R.id.about_art_name)).getText() + ": " + ((TextView) row.findViewById(R.id.about_art_value)).getText());
		}
		assertEquals(List.of("Name: Sunflowers", "Artist: Vincent", "Created: 1888", "Technique: Oil on canvas", "Height: 92.0 cm", "Width: 73.0 cm"), details);

		assertEquals("Search", menu.getItem(2).getTitle());
		picture.onOptionsItemSelected(menu.getItem(2));
		// The query quotes the artist and the title separately, each in double quotes.
		Intent search = shadowOf(picture).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("\"Vincent\" \"Sunflowers\"", search.getStringExtra(SearchManager.QUERY));
	}
}
