/*
 * Exercises the word list both as its own screen, opened from the play screen's menu, and as the
 * list embedded in the play screen. The checks cover masked rows, revealed letters, translation,
 * speech and search. A third test drives the picture cache behind the rows' icons, with decodes
 * run by hand. A fourth checks word labels and points on WordList2 without any screen. Results
 * from the list screen are delivered to the paused game with receiveResult before it resumes, the
 * order the platform uses on return.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The word list screen (menu of the play screen) and the play screen's embedded list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class WordListActivityTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wordListMasksRevealsTranslatesSpeaksAndComesBackToTheGame() throws Exception {
		Around.installArt(Around.ART);
		// Around.handle gets the speech-data check intent, and passSpeechCheck answers it, before
		// words can be spoken.
		Around.handle(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
		ActivityController<AlfagridActivity> play = Around.play("sv", true);
		AlfagridActivity game = play.get();
		Around.passSpeechCheck(game);
		Around.find(game, "HUND");

		shadowOf(game).clickMenuItem(R.id.menuitem_available_words);
		// peek leaves the started intent queued; this copy is needed later to deliver the list's
		// result against the same request.
		Intent request = shadowOf(game).peekNextStartedActivity();
		WordListActivity words = Around.next(game, WordListActivity.class).get();
		ListView list = words.getListView();
		assertEquals("Found 1 of 3 words", Around.text(words, R.id.wordlist_no_of_words));
		// Found words show whole; the others show their revealed letters and then one "_" for each
		// hidden letter. Reveal-letter uncovers one more letter of every unsolved word, K to KA
		// and O to OR.
		assertEquals(List.of("HUND/+", "K _ _ _+", "O _ _+"), Around.rows(list));
		shadowOf(words).clickMenuItem(R.id.menu_reveal_letter);
		assertEquals(List.of("HUND/+", "KA _ _+", "OR _+"), Around.rows(list));
		shadowOf(list).performItemClick(1);
		assertEquals("CAT", Around.translation());
		assertEquals("KATT", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// No activity is set up for a web search in this test, so the search item ends in the
		// toast checked next.
		Around.contextItem(list, 2, "Reveal all letters");
		Around.contextItem(list, 2, "Search for ORM");
		assertEquals("No app is available for this.", ShadowToast.getTextOfLatestToast());

		// Back ends the list screen; its result reaches the game while the game is paused, and
		// only the resumed game's embedded list shows ORM whole.
		words.onBackPressed();
		play.pause();
		shadowOf(game).receiveResult(request, shadowOf(words).getResultCode(), shadowOf(words).getResultIntent());
		play.resume();
		assertEquals(List.of("HUND/+", "KA _ _+", "ORM+"), Around.rows(game.findViewById(R.id.wordlist)));
	}

	@Test
	public void theEmbeddedListRevealsTranslatesAndSearches() throws Exception {
		Around.installArt(Around.ART);
		Around.handle(new Intent(Intent.ACTION_WEB_SEARCH));
		AlfagridActivity game = Around.play("sv", false).get();
		ListView embedded = game.findViewById(R.id.wordlist);
		assertEquals(List.of("H _ _ _+", "K _ _ _+", "O _ _+"), Around.rows(embedded));
		Around.contextItem(embedded, 0, "Reveal a letter");
		assertEquals("HU _ _+", Around.rows(embedded).get(0));
		shadowOf(embedded).performItemClick(0);
		assertEquals("DOG", Around.translation());
		Around.contextItem(embedded, 0, "Search for HU _ _");
		Intent search = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("\"HU _ _\" \"Art\"", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureTwoListsWaitedForStaysWhileTheOtherListIsReleased() throws Exception {
		// Decode tasks are collected instead of run, so each picture decode is run by hand, one at
		// a time and in order.
		List<Runnable> decodes = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(decodes::add);
		Around.installArt(Around.ART);
		Context app = RuntimeEnvironment.getApplication();
		BitmapCaches.CachingBitmapProvider pictures = new BitmapCaches.CachingBitmapProvider(new StringList(new ArrayList<>(
				Collections.nCopies(12, "p.png"))), new ZipFile(new File(app.getFilesDir(), "art.zip")), app.getAssets(), app);
		// Two usages share one provider: screen asks for keys 0 to 10, while embedded asks only
		// for key 0, which holds the row label kept in shown.
		BitmapCaches.ResourceUsage screen = pictures.createUsage(app.getResources()), embedded = pictures.createUsage(app.getResources());
		WordListActivity.WordAdapter.WordViewHolder shown = new WordListActivity.WordAdapter.WordViewHolder(null, new TextView(app));
		// After key 0, both usages wait on picture 0 and screen is released. The later keys decode
		// while only embedded still holds that picture, and its bitmap must stay usable.
		for (int key = 0; key <= 10; key++) {
			pictures.request(screen, new WordListActivity.WordAdapter.WordViewHolder(null, new TextView(app)), key);
			if (key == 0)
				pictures.request(embedded, shown, 0);
			decodes.remove(0).run();
			// Idling the main looper lets the finished decode deliver its bitmap to the waiting
			// holders.
			ShadowLooper.idleMainLooper();
			if (key == 0)
				pictures.release(screen);
		}
		assertFalse(((BitmapDrawable) shown.label.getCompoundDrawables()[0]).getBitmap().isRecycled());
	}

	@Test
	public void revealingAFoundWordKeepsItsPointsAndShowsItWhole() throws Exception {
		// The two lines are loaded as CAT and DOG and both are placed; revealBy(1) then uncovers
		// one letter, so CAT reads "C _ _".
		WordList2 list = WordList2.load(new Alphabet("en"), new ByteArrayInputStream("=CAT\n=DOG\n".getBytes()));
		list.place(0);
		list.place(1);
		list.revealBy(1);
		assertEquals("C _ _", WordListActivity.formatWordLabel(list.wordAt(0)));
		// CAT is solved before a reveal of 300 letters, far more than either word has, so both
		// words read whole. Unsolving CAT must then leave points at 0.
		list.solve(0, null);
		list.revealBy(300);
		assertEquals("CAT", WordListActivity.formatWordLabel(list.wordAt(0)));
		assertEquals("DOG", WordListActivity.formatWordLabel(list.wordAt(1)));
		list.unsolve(0);
		assertEquals(0, list.points);
	}
}
