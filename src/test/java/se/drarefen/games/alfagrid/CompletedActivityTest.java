/*
 * Plays the Art pack in Swedish to its end by key presses and checks what the completion screen
 * shows. It then drives the high scores through GameApplication.saveHighscore and the highscore
 * file that TopScoreList reads and writes. AsyncTask work runs inline on the test thread, so
 * scores are loaded and saved before anything is read.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The completion screen after the last word is found, and the top-5 high scores it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class CompletedActivityTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void findingTheLastWordShowsPointsHighScoreAndTheCompletedPicture() throws Exception {
		// Runnable::run makes each AsyncTask run at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Around.installArt(Around.ART);
		// Swedish picks words_sv.txt, so the words to find are KATT, HUND and ORM.
		AlfagridActivity game = Around.play("sv", false).get();
		for (String word : new String[] {"KATT", "HUND", "ORM"})
			Around.find(game, word);
		// Peeked, not taken, so Around.next below still finds this intent.
		ShadowActivity.IntentForResult completed = shadowOf(game).peekNextStartedActivityForResult();
		assertEquals(2, completed.requestCode);
		assertEquals(52, completed.intent.getIntExtra("se.drarefen.alfagrid.points", 0));
		CompletedActivity done = Around.next(game, CompletedActivity.class).get();
		ShadowLooper.idleMainLooper();
		assertEquals("Well done! You found 3 words and scored 52 points.", Around.text(done, R.id.infoview));
		String date = android.text.format.DateFormat.getDateFormat(done).format(new Date());
		// The first row is place 1, today's date in the device's date format, a time and the 52
		// points; the row itself is the failure message.
		assertTrue(row(done, 0), row(done, 0).matches("1 " + Pattern.quote(date) + " \\d+:\\d\\d.* 52"));
		// An empty row is three empty cells joined by two spaces.
		assertEquals("  ", row(done, 1));
		ImageView picture = done.findViewById(R.id.imageview);
		// Width 4 is the 4 by 4 PNG that installArt stored, so the pack's completed picture is
		// shown rather than a drawable resource.
		assertEquals(4, picture.getDrawable().getIntrinsicWidth());
		picture.performClick();
		// The click credits the completed picture, that is r_art_name_1 and r_artist_name_1, not
		// the first picture.
		assertEquals("\"Irises\" by Vincent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsTheTopFiveWithTiesInTheFileAndClearsThemForGood() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
		// Six scores keep five: 50, 50, 40, 40, 30, with 20 dropped; equal scores share a place,
		// giving places 1, 1, 2, 2, 3.
		for (int points : new int[] {40, 50, 30, 50, 20, 40})
			app.saveHighscore(points);
		TopScoreList saved = new TopScoreList();
		saved.load(app.openFileInput("highscore"));
		assertEquals(5, saved.getItems().size());
		CompletedActivity done = Robolectric.buildActivity(CompletedActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("1 50|1 50|2 40|2 40|3 30", places(done));
		// Built with no intent and so with no picture, the screen shows the tulip drawable.
		assertEquals(R.drawable.ic_completed_tulip, shadowOf(((ImageView) done.findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
		// Menu item 0 clears the list; all five rows are then empty.
		shadowOf(done).clickMenuItem(0);
		assertEquals("||||", places(done));
		app.saveHighscore(10);
		// A new screen shows only the score saved after clearing, so the clearing reached the
		// file.
		assertEquals("1 10||||", places(Robolectric.buildActivity(CompletedActivity.class).setup().get()));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		new TopScoreList().save(file);
		saved.load(new ByteArrayInputStream(file.toByteArray()));
		// An empty list saved and loaded back has no items.
		assertEquals(0, saved.getItems().size());
	}

	private static String row(CompletedActivity done, int i) {
		int[][] ids = {{R.id.completed_p1, R.id.completed_d1, R.id.completed_s1}, {R.id.completed_p2, R.id.completed_d2, R.id.completed_s2},
				{R.id.completed_p3, R.id.completed_d3, R.id.completed_s3}, {R.id.completed_p4, R.id.completed_d4, R.id.completed_s4},
				{R.id.completed_p5, R.id.completed_d5, R.id.completed_s5}};
		return Around.text(done, ids[i][0]) + " " + Around.text(done, ids[i][1]) + " " + Around.text(done, ids[i][2]);
	}

	/** Place and score of the five rows ("" for an empty row). */
	private static String places(CompletedActivity done) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			String[] cells = row(done, i).split(" ");
			// Only the first and last cells are kept, so the date and time in between do not
			// matter. An empty row splits into no cells, since split drops trailing empty strings,
			// and adds nothing.
			sb.append(i == 0 ? "" : "|").append(cells.length < 2 ? "" : cells[0] + " " + cells[cells.length - 1]);
		}
		return sb.toString();
	}
}
