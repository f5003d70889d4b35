/*
 * Plays the Animals game after Around.play opens it in a chosen language. The tests drive MainView
 * with built touch, pinch and key events, advancing the main looper by set durations. A board cell
 * becomes screen coordinates from the view's origin, pan and cell size, so dragging from a word's
 * first cell to its last selects it. Outcomes are read from the title, toasts, the view's fields
 * and the word list. Native graphics mode lets draw render onto a real bitmap. Speech is checked
 * on Robolectric's TextToSpeech shadow.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Playing a game, reached as the user does: list, options screen, Start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

	/**
	 * Used to install packs and to register the speech check on the package manager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private AlfagridActivity game;
	private MainView view;

	/** Opens the installed pack's first game from the start screen in {@code lang}, speech off, and draws its board. */
	private void play(String lang) {
		game = Around.play(lang, false).get();
		view = (MainView) game.findViewById(R.id.SurfaceView01);
		// A first draw is done before any touch, because touch positions come from originX,
		// originY, cellSize and the pan fields.
		draw();
	}

	private void draw() {
		// Draws onto an offscreen bitmap of the view's size, then idles one second so work posted
		// by drawing can run.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		idle(1000);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String title() {
		return game.getTitle().toString();
	}

	private void send(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A one-pointer event with equal down and event times; gestures are built from several
		// such calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A touch at the centre of a board cell. */
	private void touch(int action, int cell) {
		int columns = view.grid.getColumnCount();
		// x is the column centre: originX + panX + (cell % columns + 0.5) × cellSize. y uses the
		// row the same way but starts one cell above originY. On the 8-column board, cell 9 is
		// column 1 and row 1, so x = originX + panX + 1.5 × cellSize.
		send(action, view.originX + view.panX + (cell % columns + 0.5f) * view.cellSize,
				view.originY - view.cellSize + view.panY + (cell / columns + 0.5f) * view.cellSize);
	}

	/** Presses on the first cell until the selection starts, drags to the last, holds and lifts. */
	private void drag(int from, int to, long hold) {
		touch(MotionEvent.ACTION_DOWN, from);
		// The 300 ms pause after the press lets the selection start before the move arrives.
		idle(300);
		touch(MotionEvent.ACTION_MOVE, to);
		idle(hold);
		touch(MotionEvent.ACTION_UP, to);
	}

	private WordEntry word(int i) {
		return game.gameHolder.wordList.wordAt(i);
	}

	private void find(int i, long hold) {
		// Drags from the word's first cell to the last cell that WordGridTest.end computes on the
		// board.
		drag(word(i).getPosition(), WordGridTest.end(game.gameHolder.board, word(i)), hold);
	}

	@Test
	public void dragFindsAndScoresAWordDoubleTapReleasesIt() throws Exception {
		Packs.installAnimals(app);
		play("en");
		assertEquals("0/3 words, 0 p", title());
		find(0, 0);
		assertEquals("CAT", ShadowToast.getTextOfLatestToast());
		// Finding CAT shows it as a toast and scores 12 points.
		assertEquals("1/3 words, 12 p", title());
		int cell = word(0).getPosition();
		// A tap and then a second press on the found word's first cell release it, so the count
		// and score return to zero.
		touch(MotionEvent.ACTION_DOWN, cell);
		touch(MotionEvent.ACTION_UP, cell);
		touch(MotionEvent.ACTION_DOWN, cell);
		assertEquals("0/3 words, 0 p", title());
	}

	@Test
	public void theBoardPansFlingsZoomsAndFollowsTheDpad() throws Exception {
		Packs.installAnimals(app);
		play("en");
		float cell = view.cellSize;
		// Spreads two fingers from 80 to 240 pixels apart; after a redraw, cells must be more than
		// 20% larger.
		pinch(80, 240);
		draw();
		assertTrue(view.cellSize + " > " + cell, view.cellSize > cell * 1.2f);
		float x = view.panX, y = view.panY;
		send(MotionEvent.ACTION_DOWN, 100, 100);
		// A move right after the press pans by the finger's delta: 10 right and 20 up.
		send(MotionEvent.ACTION_MOVE, 110, 80);
		assertEquals(x + 10, view.panX, 0.01);
		assertEquals(y - 20, view.panY, 0.01);
		send(MotionEvent.ACTION_UP, 110, 80);
		x = view.panX;
		y = view.panY;
		send(MotionEvent.ACTION_DOWN, 100, 100);
		idle(50);
		// Lifting 40 pixels up and left only 50 ms after the press is a fast swipe. After a second
		// of idling, the board has coasted more than 60 pixels on both axes.
		send(MotionEvent.ACTION_UP, 60, 60);
		idle(1000);
		assertTrue(x + "," + y + " -> " + view.panX + "," + view.panY, view.panX < x - 60 && view.panY < y - 60);
		// A D-pad key leaves touch mode and focus goes to the board.
		ReflectionHelpers.callInstanceMethod(view.getViewRootImpl(), "ensureTouchMode", ClassParameter.from(boolean.class, false));
		assertTrue(view.requestFocus());
		y = view.panY;
		// From cell 0 on the 8-column board, right then down gives 0 + 1 + 8 = 9, and panY grows
		// with the move.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		idle(1000);
		assertEquals(9, view.cursorIndex);
		assertTrue(y + " -> " + view.panY, view.panY > y);
	}

	@Test
	public void aSelectionHeldAtTheBottomEdgeScrollsOneStepPerTick() throws Exception {
		Packs.installAnimals(app);
		play("en");
		touch(MotionEvent.ACTION_DOWN, 0);
		idle(300);
		for (int i = 0; i < 5; i++)
			send(MotionEvent.ACTION_MOVE, 100, view.getHeight() - 5 - i);
		float y = view.panY;
		// Three press delays pass and the pan drops by exactly three.
		idle(3 * view.pressDelay);
		assertEquals(y - 3, view.panY, 0.01); // one step per repeat, however many moves came
	}

	/** Two fingers spread from {@code from} to {@code to} pixels apart. */
	private void pinch(int from, int to) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		// Index 1 in the action's pointer-index bits makes POINTER_DOWN and POINTER_UP refer to
		// the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, pp, 1, from));
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | second, pp, 2, from));
		// Steps of 10 pixels, 20 ms apart: from 80 to 240 that makes 17 move events.
		for (int d = from; d <= to; d += 10)
			view.dispatchTouchEvent(fingers(t += 20, MotionEvent.ACTION_MOVE, pp, 2, d));
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | second, pp, 2, to));
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_UP, pp, 1, to));
	}

	private static MotionEvent fingers(long t, int action, MotionEvent.PointerProperties[] pp, int n, int apart) {
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pc[i] = new MotionEvent.PointerCoords();
			// The fingers sit on either side of x 160 at y 130; apart 80 puts them at 120 and 200.
			pc[i].x = 160 + (i == 0 ? -apart : apart) / 2f;
			pc[i].y = 130;
			pc[i].pressure = 1;
		}
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void hintShowsTheFirstLetterOfAnUnsolvedWordWhichThenScoresLess() throws Exception {
		Packs.installAnimals(app);
		play("en");
		find(0, 0);
		shadowOf(game).clickMenuItem(R.id.menuitem_hint);
		// The hint animates the first cell of the next unsolved word, word 1 once word 0 is found,
		// and that cell holds the word's first letter.
		assertEquals(word(1).getPosition(), view.animIndex);
		assertEquals(word(1).word.charAt(0), view.grid.letterAt(view.animIndex));
		idle(3500);
		find(1, 0);
		// DOG after a hint raises the score from 12 to 15, so it earned 3 points against CAT's 12
		// for the same length.
		assertEquals("2/3 words, 15 p", title());
		int last = view.grid.getCellCount() - 1;
		// The last cell shows '?', and a drag on that cell alone animates the first cell of the
		// remaining word 2.
		assertEquals('?', view.grid.letterAt(last));
		drag(last, last, 0);
		assertEquals(word(2).getPosition(), view.animIndex);
	}

	@Test
	public void settingsSwitchSpeechOnAndOffInTheGamesLanguage() throws Exception {
		Packs.installAnimals(app);
		ResolveInfo engine = new ResolveInfo();
		engine.activityInfo = new android.content.pm.ActivityInfo();
		engine.activityInfo.packageName = "tts.engine";
		engine.activityInfo.name = "Check";
		// Gives ACTION_CHECK_TTS_DATA an activity to resolve to, so turning speech on can start
		// the voice-data check.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), engine);
		play("en");
		// Speech is shown as off at first, and turning it on starts the check for a result.
		assertFalse(settings(true));
		ShadowActivity.IntentForResult check = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		// A passed check, then a successful init, sets the speech language to the default locale.
		shadowOf(game).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.getDefault(), tts.getCurrentLanguage());
		// The drag is held two seconds before the lift; the found word is then the last spoken
		// text.
		find(0, 2000);
		assertEquals("CAT", tts.getLastSpokenText());
		// Settings now show speech on. After switching it off, the next word appears only as a
		// toast and nothing is spoken.
		assertTrue(settings(false));
		tts.clearLastSpokenText();
		find(1, 2000);
		assertEquals("DOG", ShadowToast.getTextOfLatestToast());
		assertNull(tts.getLastSpokenText());
	}

	/** Opens the settings from the game's menu, sets the speech box and goes back; gives the box's state as shown. */
	private boolean settings(boolean speech) {
		shadowOf(game).clickMenuItem(R.id.menuitem_settings);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// Settings are opened for a result with request code 6.
		assertEquals(6, started.requestCode);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		CheckBox box = (CheckBox) settings.findViewById(R.id.checkbox_enable_tts);
		boolean shown = box.isChecked();
		box.setChecked(speech);
		settings.onBackPressed();
		shadowOf(game).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		return shown;
	}

	@Test
	public void aTemplateMissingFromThePackLeavesTheVariantsGrid() throws Exception {
		Packs.install(app, "animals", "Nature", Packs.ANIMALS + "template_1=shape.txt\n", "words.txt", "CAT\nDOG\nHORSE\n");
		play("en");
		assertEquals("0/3 words, 0 p", title());
		// shape.txt is not in the pack, yet the game loads with its three words on the full 8 by 8
		// board of 64 cells.
		assertEquals(64, game.gameHolder.board.cellCount);
	}

	@Test
	public void theEmbeddedListTranslatesEachWordAfterALoneEqualsLine() throws Exception {
		// In both word files a line holding only "=" separates the entries. Played in Swedish, the
		// list's first item is HUND, and tapping it toasts its English form DOG.
		Packs.install(app, "animals", "Nature", Packs.ANIMALS.replace("lang_1=en", "lang_1=en,sv"),
				"words.txt", "=CAT\n=\n=DOG\n", "words_sv.txt", "=KATT\n=\n=HUND\n");
		play("sv");
		ListView words = (ListView) game.findViewById(R.id.wordlist);
		assertEquals("HUND", ((WordEntry) words.getAdapter().getItem(0)).word);
		words.performItemClick(null, 0, 0);
		assertEquals("DOG", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
	}
}
