package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Fixture of the screens around play: a pack with pictures and art credits, the way to the play screen, key play. */
public final class Around {

	/** One game in English and Swedish (8x8, fixed level: one letter shown), with word pictures, a picture and a completed picture. */
	static final String ART = "count=1\nname_1=Art\nlang_1=en,sv\ncolumns_1=8\nrows_1=8\nseed_1=7\nwords_1=words.txt\ndesc_1=desc.txt\n"
			+ "images_1=images.txt\nimage_1=p.png\nr_image_1=p.png\nart_name_1=Sunflowers\nartist_name_1=Vincent\n"
			+ "r_art_name_1=Irises\nr_artist_name_1=Vincent\nart_created_1=1888\nart_tec_1=2\nart_width_1=73\nart_height_1=92\n"
			+ "optionflags_1=0\nlettersrevealed_1=1\n";

	static void installArt(String mainProperties) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Packs.install(RuntimeEnvironment.getApplication(), "art", "Museum", mainProperties, "words.txt", "=CAT\n=DOG\n=SNAKE\n",
				"words_sv.txt", "=KATT\n=HUND\n=ORM\n", "images.txt", "=p.png\n=p.png\n=p.png\n", "desc.txt", "Find the animals.",
				"p.png", new String(png.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	/** List, child click, options (language {@code lang}, speech on or off), Start: the play screen. */
	static ActivityController<AlfagridActivity> play(String lang, boolean tts) {
		GameListActivity list = Robolectric.buildActivity(GameListActivity.class).setup().get();
		ExpandableListView view = list.getExpandableListView();
		view.expandGroup(0);
		list.onChildClick(view, null, 0, 0, 0);
		GameOptionsActivity options = next(list, GameOptionsActivity.class).get();
		options.findViewById(R.id.gameoptions_language).performClick();
		shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivity(), 1, new Intent().putExtra("se.drarefen.alfagrid.lang", lang));
		((CheckBox) options.findViewById(R.id.checkbox_enable_tts)).setChecked(tts);
		options.findViewById(R.id.button).performClick();
		return next(options, AlfagridActivity.class);
	}

	/** The screen {@code from} started last, created and shown. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets another app answer {@code intent} (a web search, the speech data check, the market). */
	public static void handle(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Handler";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Long-presses row {@code row} of {@code list} and picks {@code title} in its context menu. */
	static void contextItem(ListView list, int row, String title) {
		list.getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
				return;
			}
		throw new AssertionError(title + " not in the context menu");
	}

	/** The text of the translation toast shown last. */
	static String translation() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The speech data check the play screen asked for passes; the engine it starts reports ready. */
	static void passSpeechCheck(Activity game) {
		Intent check = shadowOf(game).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(game).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** Finds {@code word} (across or down) with the D-pad: to its first letter, Enter, to its last letter, Enter. */
	static void find(AlfagridActivity game, String word) {
		MainView view = game.mainView;
		view.draw(new Canvas(Bitmap.createBitmap(320, 300, Bitmap.Config.ARGB_8888)));
		GameBoard board = view.grid;
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				for (int down = 0; down < 2; down++) {
					int n = word.length() - 1, k = 0;
					while (k <= n && x + (1 - down) * k < 8 && y + down * k < 8
							&& board.letterAt((y + down * k) * 8 + x + (1 - down) * k) == word.charAt(k))
						k++;
					if (k <= n)
						continue;
					keys(view, KeyEvent.KEYCODE_DPAD_UP, 8);
					keys(view, KeyEvent.KEYCODE_DPAD_LEFT, 8);
					keys(view, KeyEvent.KEYCODE_DPAD_RIGHT, x);
					keys(view, KeyEvent.KEYCODE_DPAD_DOWN, y);
					keys(view, KeyEvent.KEYCODE_ENTER, 1);
					keys(view, down == 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN, n);
					keys(view, KeyEvent.KEYCODE_ENTER, 1);
					return;
				}
		throw new AssertionError(word + " not on the board");
	}

	private static void keys(View view, int code, int times) {
		for (int i = 0; i < times; i++)
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** The rows of a word list as the user sees them: label, "/" when struck through, "+" with a picture. */
	static List<String> rows(ListView list) {
		ShadowLooper.idleMainLooper();
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.wordlist_text);
			rows.add(t.getText() + ((t.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "/" : "")
					+ (t.getCompoundDrawables()[0] != null ? "+" : ""));
		}
		return rows;
	}
}
