/*
 * Opens HelpActivity through the help menu of a Swedish game set up by Around. It checks the
 * description, the top help text and the sample grid's marked letters. It also checks that the
 * rate item starts a view intent for the market details of the app's package.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The help screen (menu of the play screen) with the sample grid, and the rate link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class HelpActivityTest {

	@Test
	public void showsTheDescriptionTheSampleGridWithTheHelpWordsAndTheRateLink() throws Exception {
		Around.installArt(Around.ART);
		AlfagridActivity game = Around.play("sv", false).get();
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + game.getPackageName()));
		// Around.handle is given the market intent before the menu clicks; the rate item is later
		// expected to start an intent with the same data.
		Around.handle(market);
		shadowOf(game).clickMenuItem(R.id.menuitem_help);
		HelpActivity help = Around.next(game, HelpActivity.class).get();
		assertEquals("Find the animals.", Around.text(help, R.id.helpdescview));
		assertEquals(help.getString(R.string.help_text_top), Around.text(help, R.id.helptopview));

		GameBoard grid = help.sampleView.grid;
		assertEquals(14 * 14, grid.getCellCount());
		StringBuilder marked = new StringBuilder();
		// The sample grid is 14 by 14, and every cell with a nonzero byte is a help-word letter.
		// The letters are compared after sorting against ALFA, GRID and WORDS together, so neither
		// order nor position matters.
		for (int i = 0; i < 14 * 14; i++)
			if (grid.byteAt(i) != 0)
				marked.append(grid.letterAt(i));
		assertEquals(sorted("ALFA" + "GRID" + "WORDS"), sorted(marked.toString()));

		shadowOf(help).clickMenuItem(R.id.menuitem_rate);
		assertEquals(market.getData(), shadowOf(help).getNextStartedActivity().getData());
	}

	private static String sorted(String letters) {
		char[] c = letters.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}
}
