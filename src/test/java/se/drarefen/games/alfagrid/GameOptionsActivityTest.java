/*
 * Exercises GameOptionsActivity as it is reached from the list. Before each test, the setup step
 * installs an Animals pack with English and Swedish words, a picture and a description. It runs
 * AsyncTasks inline and opens GameListActivity. Every screen change is followed by hand: open
 * checks the started class and request code and builds that activity from the intent. Results go
 * back with receiveResult. The request codes are 2 for options, 1 to 3 for the language,
 * difficulty and placement choosers, and 5 for the game.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import se.drarefen.base.downloadbase.ChooseLangActivity;

/** The options screen of a game and its choosers, run from the player's list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class GameOptionsActivityTest {
	/** A 1x1 PNG as the game's picture. */
	private static final String PNG = new String(Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="),
			StandardCharsets.ISO_8859_1);
	/**
	 * The list screen opened before each test. openOptionsScreen starts from it, and the rotation
	 * test hands the options result back to it.
	 */
	private GameListActivity list;

	@Before
	public void installPackAndOpenList() throws Exception {
		// Runs AsyncTask work directly on the calling thread, so work started by a screen has
		// finished when the call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The main properties add Swedish, a picture and a description to the Animals game. The
		// name and text pairs after them supply each language's words, pic.png and desc.txt.
		Packs.install(RuntimeEnvironment.getApplication(), "animals", "Nature",
				Packs.ANIMALS + "lang_1=en,sv\nname_1_sv=Djur\nimage_1=pic.png\ndesc_1=desc.txt\n",
				"words.txt", "CAT\nDOG\nHORSE\n", "words_sv.txt", "KATT\nHUND\nHAST\n",
				"pic.png", PNG, "desc.txt", "Find the animals.");
		list = Robolectric.buildActivity(GameListActivity.class).setup().get();
	}

	@Test
	public void showsTheGameStartsItAndContinuesItAfterBack() {
		GameOptionsActivity options = openOptions();
		// Runs queued main-thread work, so the title, description and picture are in place before
		// they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Animals", options.getTitle().toString());
		assertTrue(text(options, R.id.helpdescview).startsWith("Find the animals."));
		assertTrue(((ImageView) options.findViewById(R.id.imageview_game)).getDrawable() instanceof BitmapDrawable);
		// Continue stays invisible until a game has been played and its result returned.
		assertEquals(View.INVISIBLE, options.findViewById(R.id.button_continue).getVisibility());

		AlfagridActivity game = start(options, R.id.button);
		assertTrue(game.gameHolder.wordList.solve(0, null)); // one word found
		game.onBackPressed();
		shadowOf(options).receiveResult(game.getIntent(), shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
		// After the result, Continue is visible and resumes the same game: its word list still
		// counts one found word.
		assertEquals(View.VISIBLE, options.findViewById(R.id.button_continue).getVisibility());
		assertEquals(1, start(options, R.id.button_continue).gameHolder.wordList.foundCount);
	}

	@Test
	public void choicesShowInTheirRowsAndRuleTheNextGame() {
		GameOptionsActivity options = openOptions();
		choose(options, R.id.gameoptions_language, ChooseLangActivity.class, 1, "Swedish");
		choose(options, R.id.gameoptions_difflevel, ChooseDifficultyLevelActivity.class, 2, "Hard");
		ListActivity placements = choose(options, R.id.gameoptions_placement, ChoosePlacementActivity.class, 3, "Random");
		assertEquals(2, placements.getListAdapter().getCount()); // no "Previous" before a game has run
		assertEquals("Swedish Hard Random", text(options, R.id.textViewValueLanguage) + " "
				+ text(options, R.id.textViewValueDiffLevel) + " " + text(options, R.id.textViewValuePlacement));

		WordGame game = start(options, R.id.button).gameHolder;
		// Swedish makes words_sv.txt the source, so the first word is KATT.
		assertEquals("KATT", game.wordList.wordAt(0).word);
		// Hard allows diagonals and reveals no letters. Random placement gives a seed other than
		// the pack's seed_1=7.
		assertTrue(game.isDiagonalAllowed() && game.lettersRevealed == 0);
		assertNotEquals(7, game.seed);
	}

	@Test
	public void previousPlacementReplaysTheLastBoard() {
		GameOptionsActivity options = openOptions();
		choose(options, R.id.gameoptions_placement, ChoosePlacementActivity.class, 3, "Random");
		// The Random game's seed is kept, to check that Previous reuses it.
		long seed = start(options, R.id.button).gameHolder.seed;
		choose(options, R.id.gameoptions_placement, ChoosePlacementActivity.class, 3, "Previous");
		assertEquals(seed, start(options, R.id.button).gameHolder.seed);
	}

	@Test
	public void optionsSurviveARotationAndTheListKeepsThemForTheNextGame() {
		ActivityController<GameOptionsActivity> screen = openOptionsScreen();
		choose(screen.get(), R.id.gameoptions_difflevel, ChooseDifficultyLevelActivity.class, 2, "Easy");
		((CheckBox) screen.get().findViewById(R.id.checkbox_enable_tts)).setChecked(true);
		// recreate destroys and rebuilds the activity the way a rotation does; the level chosen
		// before must still show.
		GameOptionsActivity options = screen.recreate().get();
		assertEquals("Easy", text(options, R.id.textViewValueDiffLevel));
		options.onBackPressed();
		// Back hands the options result to the list, which keeps the speech choice that
		// isSpeechEnabled then reports.
		shadowOf(list).receiveResult(options.getIntent(), shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		assertTrue(((GameApplication) list.getApplication()).isSpeechEnabled(list));

		// A second options screen opened from the same list starts with the Easy level and the
		// speech box the list kept.
		GameOptionsActivity next = openOptions();
		assertEquals("Easy", text(next, R.id.textViewValueDiffLevel));
		assertTrue(((CheckBox) next.findViewById(R.id.checkbox_enable_tts)).isChecked());
	}

	private GameOptionsActivity openOptions() {
		return openOptionsScreen().get();
	}

	private ActivityController<GameOptionsActivity> openOptionsScreen() {
		ExpandableListView view = list.getExpandableListView();
		view.expandGroup(0);
		// Clicks child 0 of group 0, the pack's only game; the list answers by starting the
		// options screen with request code 2.
		list.onChildClick(view, null, 0, 0, 0);
		return open(list, GameOptionsActivity.class, 2);
	}

	private AlfagridActivity start(GameOptionsActivity options, int button) {
		options.findViewById(button).performClick();
		// Start and Continue both open the game with request code 5.
		return follow(options, AlfagridActivity.class, 5);
	}

	/** Taps the row, picks the item with {@code label} in the chooser and hands its result back. */
	private <T extends ListActivity> T choose(GameOptionsActivity options, int row, Class<T> chooser, int requestCode, String label) {
		options.findViewById(row).performClick();
		T screen = follow(options, chooser, requestCode);
		// Picks the first row whose text contains the label, such as "Swedish" in the language
		// chooser.
		shadowOf(screen.getListView()).clickFirstItemContainingText(label);
		shadowOf(options).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	private static <T extends Activity> T follow(Activity from, Class<T> cls, int requestCode) {
		return open(from, cls, requestCode).get();
	}

	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls, int requestCode) {
		// Takes the activity's latest start-for-result; the assertions fail if it names another
		// class or request code.
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		// Builds the started screen from the very intent it was given, so its extras arrive as
		// they would in the app.
		return Robolectric.buildActivity(cls, next.intent).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
