/*
 * Drives the designer's editor end to end under Robolectric. Helpers imitate the user's hands:
 * they open the screen a parent started last, press back and hand the child's result up, send menu
 * and context items, type, and click rows. The tests create, edit, save, reopen and check game
 * designs. Each child is opened from its parent's last started intent, which is kept in the
 * child's own intent under "test.request" so back can deliver the result against that request;
 * every back therefore needs a matching open first. The design being edited lives in the
 * application's session2, which the tests read directly.
 */
package se.drarefen.games.alfagriddesignerlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.games.alfagrid.Around;
import se.drarefen.games.alfagrid.Packs;
import se.drarefen.games.alfagrid.WordGameConfig;

/** The design editor, run from the designer's start screen ConstructedGamesActivity. */
@RunWith(RobolectricTestRunner.class)
public class DesignEditorTest {

	// ---- fixture: the user's hands ----

	static ConstructedGamesActivity start() {
		return Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
	}

	/** Opens the screen the parent started last, checking its class. */
	static <T extends Activity> T open(Activity parent, Class<T> type) {
		// getNextStartedActivity consumes the queued intent, so each started screen is opened
		// once; the class check fails fast when the parent started a different screen.
		Intent started = shadowOf(parent).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		T child = Robolectric.buildActivity(type, started).setup().get();
		// The parent's request is stored on the child so that back can find it without the test
		// passing it along.
		child.getIntent().putExtra("test.request", started);
		return child;
	}

	/** Presses back on the child (unless it finished itself) and hands its result to the parent. */
	static void back(Activity parent, Activity child) {
		// Back is pressed only if the child has not already finished itself, as editors that close
		// on a pick do.
		if (!child.isFinishing())
			child.onBackPressed();
		Intent started = child.getIntent().getParcelableExtra("test.request");
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void menu(Activity a, int id) {
		// The item is made from the id alone, not taken from a built menu, so
		// onOptionsItemSelected sees only that id.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	static void lang(Activity a, String code) {
		// Each language is a menu item whose id WordGameConfig.languageIdFor gives for the
		// language code.
		menu(a, WordGameConfig.languageIdFor(code));
	}

	static void contextItem(Activity a, int id, ContextMenu.ContextMenuInfo info) {
		// The anonymous item returns the given menu info, which is how onContextItemSelected
		// learns which row was long-pressed.
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
		});
	}

	/** Draws the view once, as the screen would, so that it lays out its content. */
	static void draw(View view) {
		// The view must already have a size, because createBitmap rejects a width or height of 0.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(ListView list, int position) {
		// With a null view, the position doubles as the row id.
		list.performItemClick(null, position, position);
	}

	static View rowView(GameDesignActivity design, int position) {
		ListView list = design.getListView();
		// Rows are built fresh from the adapter with no convert view, so they show the design as
		// it is now.
		return list.getAdapter().getView(position, null, list);
	}

	static String row(GameDesignActivity design, int position, int id) {
		return ((TextView) rowView(design, position).findViewById(id)).getText().toString();
	}

	static int rowColor(GameDesignActivity design, int position) {
		return ((ColorDrawable) rowView(design, position).findViewById(R.id.textViewValue).getBackground()).getColor();
	}

	static void openRow(GameDesignActivity design, int position) {
		ListView list = design.getListView();
		// Unlike click, the freshly built row view is passed along with its position and id.
		list.performItemClick(rowView(design, position), position, position);
	}

	static List<String> labels(ListAdapter adapter) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			result.add(adapter.getItem(i).toString());
		return result;
	}

	/** Group and variant names shown in the list of constructed games. */
	static List<String> shown(ConstructedGamesActivity list) {
		ExpandableListView view = list.getExpandableListView();
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		List<String> result = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Groups and their children come out as one flat list, with each child marked by a
			// leading "- ", in the order the expected lists below use.
			result.add(((TextView) adapter.getGroupView(g, true, null, view).findViewById(R.id.new_gamegroup_text)).getText().toString());
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				result.add("- " + ((TextView) adapter.getChildView(g, c, false, null, view).findViewById(R.id.new_game_text)).getText());
		}
		return result;
	}

	static GameDesignActivity editVariant(ConstructedGamesActivity list, int child) {
		View view = list.getExpandableListView().getExpandableListAdapter().getChildView(0, child, false, null, list.getExpandableListView());
		// Imitates a long-press on child `child` of group 0 by building the menu info with that
		// child's packed position, then picks Edit.
		contextItem(list, R.string.edit, new ExpandableListView.ExpandableListContextMenuInfo(view, ExpandableListView.getPackedPositionForChild(0, child), child));
		return open(list, GameDesignActivity.class);
	}

	static Properties storeIndex(Activity a) {
		// main.properties in the files directory is the store's index; groupSlots counts its
		// gamegroupid_ keys, and the group test expects one for each group.
		return DownloadManager.loadProperties(new File(a.getFilesDir(), "main.properties"));
	}

	static long groupSlots(Activity a) {
		return storeIndex(a).stringPropertyNames().stream().filter(k -> k.startsWith("gamegroupid_")).count();
	}

	/** Fills group, name and words of the design the list opened last and saves it with back. */
	static void createGame(ConstructedGamesActivity list, String group, String name, String... words) {
		GameDesignActivity design = open(list, GameDesignActivity.class);
		openRow(design, 0);
		// Row 0 starts DefineGameGroupActivity when no group exists yet and
		// SelectGameGroupActivity otherwise; peek leaves the intent queued for open.
		if (shadowOf(design).peekNextStartedActivity().getComponent().getClassName().equals(DefineGameGroupActivity.class.getName())) {
			DefineGameGroupActivity define = open(design, DefineGameGroupActivity.class);
			type(define, R.id.editText_name, group);
			back(design, define);
		} else {
			SelectGameGroupActivity select = open(design, SelectGameGroupActivity.class);
			click(select.getListView(), labels(select.getListAdapter()).indexOf(group));
			back(design, select);
		}
		openRow(design, 1);
		DefineGameNameActivity nameEditor = open(design, DefineGameNameActivity.class);
		type(nameEditor, R.id.editText_name, name);
		back(design, nameEditor);
		// In a new design the words row is 8; an edited variant has no group row, so its rows sit
		// one lower, and there words is 7.
		openRow(design, 8);
		DefineWordsActivity wordEditor = open(design, DefineWordsActivity.class);
		for (String word : words) {
			type(wordEditor, R.id.editText1, word);
			wordEditor.findViewById(R.id.addButton).performClick();
		}
		back(design, wordEditor);
		back(list, design);
		// A complete design leaves on its first back; one with errors would stay open and warn
		// instead.
		assertTrue(design.isFinishing());
	}

	/** Switches the word editor to lang and gives each listed word its translation there. */
	static void translate(DefineWordsActivity words, String lang, String... translations) {
		// After the switch, each click picks the listed word at that position, so translations
		// must be given in list order.
		lang(words, lang);
		ListView pairs = (ListView) words.findViewById(android.R.id.list);
		for (int i = 0; i < translations.length; i++) {
			click(pairs, i);
			type(words, R.id.editText1, translations[i]);
			words.findViewById(R.id.applyButton).performClick();
		}
	}

	/** Every value of a design, by its bundle key. */
	static Map<String, String> values(PuzzleSettings design) {
		Bundle bundle = new Bundle();
		design.saveToBundle(bundle);
		Map<String, String> result = new TreeMap<>();
		for (String key : bundle.keySet()) {
			Object v = bundle.get(key);
			// Arrays become text of their elements, so that two bundles compare by content rather
			// than by array identity.
			result.put(key, v instanceof Object[] ? Arrays.toString((Object[]) v) : v instanceof int[] ? Arrays.toString((int[]) v) : String.valueOf(v));
		}
		return result;
	}

	static long seedFor(PuzzleSettings design, String lang) {
		Long own = design.randomSeeds.get(lang);
		// A language's own seed wins; without one, the design's common seed applies.
		return own != null ? own : design.seed;
	}

	@Test
	public void createGameFromTheFirstRunSavesItIntoItsGroupsArchive() throws Exception {
		ConstructedGamesActivity list = start();
		createGame(list, "Animals", "Farm", "cow", "pig", "hen");

		assertEquals(Arrays.asList("Animals", "- Farm"), shown(list));
		GameApp app = (GameApp) list.getApplication();
		// The store holds a single game after this first run, so the first value is the one just
		// created.
		String file = app.store.games.values().iterator().next().getFileName();
		assertTrue(storeIndex(list).containsValue(file));
		Properties saved = DownloadManager.loadMainProperties(new File(app.store.getDirectory(), file));
		// The saved archive records one variant, with the typed name as name_1.
		assertEquals("1", saved.getProperty("count"));
		assertEquals("Farm", saved.getProperty("name_1"));
	}

	@Test
	public void editVariantSavesItBackIntoItsSlot() {
		ConstructedGamesActivity list = start();
		createGame(list, "Animals", "Farm", "cow", "pig");
		menu(list, R.id.menuitem_add);
		createGame(list, "Animals", "Barn", "hay", "rake");
		assertEquals(Arrays.asList("Animals", "- Farm", "- Barn"), shown(list));

		GameDesignActivity design = editVariant(list, 0);
		assertEquals(list.getString(R.string.edit), design.getTitle().toString());
		assertEquals(11, design.getListView().getAdapter().getCount()); // no group row
		assertEquals("Farm", row(design, 0, R.id.textViewValue));
		// Row 5 is the colour row in an edited variant and shows the colour the design was saved
		// with.
		assertEquals(0xff0000b0, rowColor(design, 5));
		openRow(design, 0);
		DefineGameNameActivity name = open(design, DefineGameNameActivity.class);
		type(name, R.id.editText_name, "Field");
		back(design, name);
		openRow(design, 1);
		DefineTaskActivity task = open(design, DefineTaskActivity.class);
		task.findViewById(R.id.radioButtonFree).performClick();
		type(task, R.id.editText_task, "Find the farm animals.");
		back(design, task);
		back(list, design);

		assertEquals(Arrays.asList("Animals", "- Field", "- Barn"), shown(list));
		GameDesignActivity again = editVariant(list, 0);
		assertEquals("Field", row(again, 0, R.id.textViewValue));
		assertEquals("Find the farm animals.", row(again, 1, R.id.textViewValue));
		assertEquals(0xff0000b0, rowColor(again, 5));
		// Each variant keeps its own words, joined with commas in row 7.
		assertEquals("cow,pig", row(again, 7, R.id.textViewValue));
		again.finish();
		assertEquals("hay,rake", row(editVariant(list, 1), 7, R.id.textViewValue));
	}

	// ---- the group row ----

	@Test
	public void groupRowPicksCreatesEditsAndDeletesGroupsKeptInTheStore() {
		ConstructedGamesActivity list = start();
		createGame(list, "Animals", "Farm", "cow", "pig");
		menu(list, R.id.menuitem_add);
		GameDesignActivity design = open(list, GameDesignActivity.class);
		openRow(design, 0);
		SelectGameGroupActivity select = open(design, SelectGameGroupActivity.class);
		// Groups added from inside the picker are written to the store's index at once, not only
		// when the design is saved.
		for (String group : new String[] {"Birds", "Trees"}) {
			menu(select, R.id.menuitem_add);
			DefineGameGroupActivity define = open(select, DefineGameGroupActivity.class);
			type(define, R.id.editText_name, group);
			back(select, define);
		}
		assertEquals(Arrays.asList("Animals", "Birds", "Trees"), labels(select.getListAdapter()));
		assertTrue(storeIndex(select).containsValue("Trees"));
		assertEquals(3, groupSlots(select)); // each group has its own slot

		// Deleting position 2 removes Trees from the picker and its slot from the index.
		contextItem(select, R.string.delete, new AdapterView.AdapterContextMenuInfo(null, 2, 2));
		assertEquals(Arrays.asList("Animals", "Birds"), labels(select.getListAdapter()));
		assertFalse(storeIndex(select).containsValue("Trees"));
		assertEquals(2, groupSlots(select));

		contextItem(select, R.string.edit, new AdapterView.AdapterContextMenuInfo(null, 1, 1));
		DefineGameGroupActivity define = open(select, DefineGameGroupActivity.class);
		assertEquals("Birds", text(define, R.id.editText_name));
		type(define, R.id.editText_name, "Wild birds");
		back(select, define);
		assertEquals(Arrays.asList("Animals", "Wild birds"), labels(select.getListAdapter()));
		assertTrue(storeIndex(select).containsValue("Wild birds"));

		File index = new File(select.getFilesDir(), "main.properties");
		assertTrue(index.delete() && index.mkdir()); // the store can no longer record a group
		menu(select, R.id.menuitem_add);
		define = open(select, DefineGameGroupActivity.class);
		type(define, R.id.editText_name, "Fish");
		back(select, define);
		// With the index turned into a directory, Fish cannot be recorded, and the picker list
		// stays as it was.
		assertEquals(Arrays.asList("Animals", "Wild birds"), labels(select.getListAdapter()));

		click(select.getListView(), 1);
		// Picking position 1 and going back puts that group into the design's group row.
		back(design, select);
		assertEquals("Wild birds", row(design, 0, R.id.textViewValue));
	}

	// ---- every other row, and the saved design read back ----

	@Test
	public void everyRowEditorHandsItsValueBackAndTheSavedDesignOpensWithIt() {
		ConstructedGamesActivity list = start();
		GameDesignActivity design = open(list, GameDesignActivity.class);
		GameApp app = (GameApp) design.getApplication();
		PuzzleSettings state = app.session2;

		menu(design, R.id.menuitem_help); // no viewer
		assertEquals(design.getString(R.string.app_not_available), ShadowToast.getTextOfLatestToast());

		openRow(design, 0);
		DefineGameGroupActivity group = open(design, DefineGameGroupActivity.class);
		type(group, R.id.editText_name, "Animals");
		back(design, group);
		assertEquals("Animals", row(design, 0, R.id.textViewValue));

		openRow(design, 1);
		DefineGameNameActivity name = open(design, DefineGameNameActivity.class);
		// A viewer for help page 7 is set up, so the name editor's help item can start it with
		// that uri.
		Around.handle(new Intent(Intent.ACTION_VIEW, GameApp.getHelpUri(7)));
		menu(name, R.id.menuitem_help);
		assertEquals(GameApp.getHelpUri(7), shadowOf(name).getNextStartedActivity().getData());
		type(name, R.id.editText_name, "Sparrow");
		// Each language keeps its own name: Swedish starts empty, and the English text comes back
		// on switching.
		lang(name, "sv");
		assertEquals("", text(name, R.id.editText_name));
		type(name, R.id.editText_name, "Sparv");
		lang(name, "en");
		assertEquals("Sparrow", text(name, R.id.editText_name));
		back(design, name);
		assertEquals("Sparrow", row(design, 1, R.id.textViewValue));

		openRow(design, 2);
		DefineTaskActivity task = open(design, DefineTaskActivity.class);
		task.findViewById(R.id.radioButtonCustomAssociated).performClick();
		type(task, R.id.editText_task, "small birds");
		lang(task, "sv");
		type(task, R.id.editText_task, "sma faglar");
		lang(task, "en");
		back(design, task);
		// The task row builds its sentence around the associated text in the editor's current
		// language, English; the name row is unchanged.
		assertEquals("Find words associated with small birds.", row(design, 2, R.id.textViewValue));
		assertEquals("Sparrow", row(design, 1, R.id.textViewValue));

		openRow(design, 3);
		DefineArtActivity art = open(design, DefineArtActivity.class);
		type(art, R.id.editText_name, "Birds");
		type(art, R.id.editText_artistName, "Anna");
		type(art, R.id.editText_width, "20.5");
		type(art, R.id.editText_height, "30.0");
		type(art, R.id.editText_created, "1999");
		((Spinner) art.findViewById(R.id.spinnerArtType)).setSelection(2);
		Around.handle(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)); // the user's own pictures
		art.findViewById(R.id.imageView1).performClick();
		Intent pick = shadowOf(art).getNextStartedActivity();
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The picked picture's uri comes back as RESULT_OK data and becomes the design's grid uri.
		shadowOf(art).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		art.findViewById(R.id.textView_i_agree).performClick();
		AgreementActivity agree = open(art, AgreementActivity.class);
		agree.findViewById(R.id.radioButtonIMadeThisWork).performClick();
		agree.findViewById(R.id.checkBoxNoViolence).performClick();
		back(art, agree);
		// The choices made in AgreementActivity tick the art screen's agreement box on return.
		assertTrue(((CheckBox) art.findViewById(R.id.checkBox_i_agree)).isChecked());
		back(design, art);
		assertEquals("\"Birds\" by Anna", row(design, 3, R.id.textViewValue));
		assertEquals(picture, state.getGridUri());

		for (int r = 4; r <= 5; r++) {
			openRow(design, r);
			ChooseNumberActivity number = open(design, ChooseNumberActivity.class);
			// Position 10 in the first list and 2 in the second give the width 20 and height 12
			// that the template check below relies on.
			click(number.getListView(), r == 4 ? 10 : 2);
			back(design, number);
		}
		assertEquals("20", row(design, 4, R.id.textViewValue));
		assertEquals("12", row(design, 5, R.id.textViewValue));

		openRow(design, 6);
		ChooseColorActivity color = open(design, ChooseColorActivity.class);
		View wheel = color.findViewById(R.id.ChooseColorView01);
		draw(wheel);
		// The touch lands 30 pixels inside the right edge at half height, and must pick a colour
		// other than the default, as asserted next.
		float ring = wheel.getWidth() - 30f, middle = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ring, middle, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, ring, middle, 0));
		int picked = ((ColorView) color.findViewById(R.id.ColorView01)).color;
		assertNotEquals(0xff0000b0, picked);
		back(design, color);
		assertEquals(picked, rowColor(design, 6));

		openRow(design, 7);
		AlfagridDesignTemplateActivity template = open(design, AlfagridDesignTemplateActivity.class);
		menu(template, R.id.menu_clear_template);
		menu(template, R.id.menu_fill_template);
		DesignerMainView grid = (DesignerMainView) template.findViewById(R.id.DesignerView01);
		draw(grid);
		// Pixels are scanned until columnAt reaches column 2 and rowAt reaches row 1, which gives
		// the first pixel of that cell in each axis.
		int x = 0, y = 0;
		while (grid.columnAt(x) < 2) x++;
		while (grid.rowAt(y) < 1) y++;
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The looper is advanced 300 ms between down and up, so the touch counts as held on the
		// cell.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, x, y, 0));
		back(design, template);
		// Fill sets all 20 * 12 cells and the touch clears one. Each template row is 20 characters
		// plus a line break, so cell (2, 1) sits at index 1 * 21 + 2 = 23.
		assertEquals(20 * 12 - 1, state.getTemplate().replaceAll("[^1]", "").length());
		assertEquals('0', state.getTemplate().charAt(21 + 2));

		openRow(design, 8);
		DefineWordsActivity words = open(design, DefineWordsActivity.class);
		for (String w : new String[] {"sparrow", "finch"}) {
			type(words, R.id.editText1, w);
			words.findViewById(R.id.addButton).performClick();
		}
		translate(words, "sv", "sparv", "fink");
		lang(words, "en");
		back(design, words);
		// Row 8 shows the English words, because the editor was switched back to English before
		// leaving.
		assertEquals("sparrow,finch", row(design, 8, R.id.textViewValue));

		openRow(design, 9);
		DefineOptionsActivity options = open(design, DefineOptionsActivity.class);
		options.findViewById(R.id.checkedTextView_allowBackwardsText).performClick();
		options.findViewById(R.id.radioButton_visibleLetters).performClick();
		type(options, R.id.editText_visibleLetters, "3");
		back(design, options);
		// The two choices together give flags 0x8 | 0x2, and the typed 3 becomes revealedLetters.
		assertEquals(0x8 | 0x2, state.optionFlags);
		assertEquals(3, state.revealedLetters);

		openRow(design, 10);
		DefinePlacementActivity placement = open(design, DefinePlacementActivity.class);
		assertEquals("Placed 2 of 2 words", placement.getTitle().toString());
		lang(placement, "sv");
		menu(placement, R.id.menu_gamelist_refresh);
		menu(placement, R.id.menu_set_seed);
		// Setting the seed under Swedish gives Swedish its own seed, which then differs from the
		// common one.
		assertEquals(design.getString(R.string.placement_has_been_updated), ShadowToast.getTextOfLatestToast());
		back(design, placement);
		assertNotEquals(state.seed, seedFor(state, "sv"));
		assertEquals("Sparv", row(design, 1, R.id.textViewValue)); // the editor's language came back

		menu(design, R.string.menu_chosen_language);
		ChooseLangActivity chooser = open(design, ChooseLangActivity.class);
		click(chooser.getListView(), 0); // English
		back(design, chooser);
		// Picking English in the chooser switches the rows back to the English names.
		assertEquals("Sparrow", row(design, 1, R.id.textViewValue));

		openRow(design, 11);
		DefineArtActivity completed = open(design, DefineArtActivity.class);
		type(completed, R.id.editText_name, "Nest");
		back(design, completed);
		assertEquals("Nest", row(design, 11, R.id.textViewValue));

		// The values are taken before back saves the design, then compared with the bundle of the
		// design reopened from the store.
		Map<String, String> saved = values(state);
		back(list, design);
		assertEquals(Arrays.asList("Animals", "- Sparrow"), shown(list));

		editVariant(list, 0);
		PuzzleSettings reopened = app.session2;
		Map<String, String> read = values(reopened);
		// group id and slot are given by the save; seeds are compared per language below.
		saved.keySet().removeIf(k -> k.matches(".*(GroupID|GameIndex|random.*|art_langs)"));
		// Keys the reopened design has but the snapshot lacks are dropped, so only the saved keys
		// are compared.
		read.keySet().retainAll(saved.keySet());
		assertEquals(saved, read);
		assertEquals(seedFor(state, "en"), seedFor(reopened, "en"));
		assertEquals(seedFor(state, "sv"), seedFor(reopened, "sv"));
	}

	@Test
	public void aSeedKeptForEnglishOnlyLeavesTheDesignsSeedToTheOtherLanguages() {
		ConstructedGamesActivity list = start();
		createGame(list, "Animals", "Farm", "cow", "pig");
		GameDesignActivity design = editVariant(list, 0);
		PuzzleSettings state = ((GameApp) design.getApplication()).session2;
		openRow(design, 0);
		DefineGameNameActivity name = open(design, DefineGameNameActivity.class);
		lang(name, "sv");
		type(name, R.id.editText_name, "Gard");
		back(design, name);
		// In an edited variant the words row is 7 and the placement row is 9.
		openRow(design, 7);
		DefineWordsActivity words = open(design, DefineWordsActivity.class);
		translate(words, "sv", "ko", "gris");
		back(design, words);
		openRow(design, 9);
		DefinePlacementActivity placement = open(design, DefinePlacementActivity.class);
		lang(placement, "en");
		menu(placement, R.id.menu_gamelist_refresh);
		// English gets its own seed; switching to Swedish and back must keep it, as the placement
		// screen's seed shows.
		menu(placement, R.id.menu_set_seed);
		lang(placement, "sv");
		lang(placement, "en");
		long designs = state.seed, english = seedFor(state, "en");
		assertEquals(english, placement.seed);
		back(design, placement);
		assertNotEquals(designs, english);
		back(list, design);

		editVariant(list, 0);
		PuzzleSettings reopened = ((GameApp) list.getApplication()).session2;
		assertEquals(english, seedFor(reopened, "en"));
		// Swedish has no seed of its own, so after reopening it reads the design's common seed.
		assertEquals(designs, seedFor(reopened, "sv"));
	}

	// ---- an archive made elsewhere (a latin1 template, no Swedish word list) ----

	@Test
	public void anOpenGroupWithoutSwedishWordsIsEditedAndSavedWithItsTemplateAsRead() throws Exception {
		GameApp app = (GameApp) RuntimeEnvironment.getApplication();
		Packs.install(app, "zoo", "Zoo", "count=1\nname_1=Animals\nname_1_sv=Djur\nlang_1=en,sv\ncolumns_1=8\nrows_1=8\nseed_1=7\n"
				+ "words_1=words.txt\ntemplate_1=t.txt\n", "words.txt", "CAT\nDOG\n", "t.txt", "1\u00b71\n111\n");
		File index = new File(app.getFilesDir(), "main.properties");
		// The replace only takes effect if the index holds exactly flags_zoo=2 after the install.
		Files.writeString(index.toPath(), Files.readString(index.toPath()).replace("flags_zoo=2", "flags_zoo=10")); // open for updates
		ConstructedGamesActivity list = start();
		GameDesignActivity design = editVariant(list, 0);
		// The template keeps the middle-dot character as read, and must come back unchanged after
		// the design is saved and reopened.
		assertEquals("1\u00b71\n111\n", app.session2.getTemplate());
		openRow(design, 7);
		DefineWordsActivity words = open(design, DefineWordsActivity.class);
		translate(words, "sv", "katt", "hund");
		back(design, words);
		back(list, design);

		editVariant(list, 0);
		PuzzleSettings reopened = app.session2;
		assertEquals("1\u00b71\n111\n", reopened.getTemplate());
		// The Swedish words added in the editor are saved with the group's archive and read back
		// in order.
		assertEquals("hund", reopened.getWords("sv").getWord(1));
	}

	@Test
	public void colorWheelGivesTheTouchedTriangleAndDrawsAgainAtANewSize() {
		GameDesignActivity design = open(start(), GameDesignActivity.class);
		openRow(design, 6);
		ChooseColorActivity color = open(design, ChooseColorActivity.class);
		ChooseColorView view = (ChooseColorView) color.findViewById(R.id.ChooseColorView01);
		draw(view);
		ColorWheel.TriangleGrid grid = view.wheel.colorGrid;
		float x = grid._left + grid._rowSize * 0.75f, y = grid._top + grid._size / 2; // right half of the first row
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		float[] hsv = new float[3];
		Color.colorToHSV(((ColorView) color.findViewById(R.id.ColorView01)).color, hsv);
		assertEquals(0f, hsv[1], 0f); // the first row is unsaturated
		// Doubling the bounds and drawing again must rebuild the wheel at the new size without
		// failing.
		view.layout(0, 0, view.getWidth() * 2, view.getHeight() * 2);
		draw(view);
	}

	@Test
	public void wordOptionAndArtEditorsKeepTheirRowsAndTakeAnyNumberTyped() throws Exception {
		ConstructedGamesActivity list = start();
		createGame(list, "Animals", "Farm", "cow", "pig");
		GameDesignActivity design = editVariant(list, 0);
		openRow(design, 7);
		DefineWordsActivity words = open(design, DefineWordsActivity.class);
		translate(words, "sv", "ko", "gris");
		ListView pairs = (ListView) words.findViewById(android.R.id.list);
		click(pairs, 0);
		lang(words, "en");
		assertEquals(View.VISIBLE, words.findViewById(R.id.addButton).getVisibility());
		assertEquals(View.INVISIBLE, words.findViewById(R.id.applyButton).getVisibility());
		words.wordAdapter.getFilter().filter("p");
		// Filtering runs off the main thread, so the loop polls up to 200 times, 10 ms apart,
		// idling the looper until one row remains.
		for (int i = 0; i < 200 && words.wordAdapter.getCount() != 1; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		View row = words.wordAdapter.getView(0, null, pairs);
		// The filter "p" keeps pig, and the row shows its Swedish translation.
		assertEquals("gris", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		back(design, words);

		openRow(design, 8);
		DefineOptionsActivity options = open(design, DefineOptionsActivity.class);
		options.findViewById(R.id.radioButton_visibleLetters).performClick();
		// The typed number exceeds an int's range (2147483647); it must not fail, and
		// revealedLetters becomes 0.
		type(options, R.id.editText_visibleLetters, "99999999999");
		back(design, options);
		PuzzleSettings state = ((GameApp) design.getApplication()).session2;
		assertEquals(0, state.revealedLetters);

		openRow(design, 2);
		DefineArtActivity art = open(design, DefineArtActivity.class);
		// A width of "." and the same oversized year are taken without error, and created becomes
		// 0.
		type(art, R.id.editText_width, ".");
		type(art, R.id.editText_created, "99999999999");
		back(design, art);
		assertEquals(0, state.gridSheet.created);
	}

	// ---- the check of a design ----

	/** Records each problem a check reports, as "query:code:language". */
	static final class Problems implements PuzzleSettings.StateListener {
		/**
		 * isEnabled answers true so every query is checked; setState records only nonzero codes
		 * and always returns true.
		 */
		final List<String> found = new ArrayList<>();
		@Override public boolean isEnabled(int query) { return true; }
		@Override public boolean setState(int query, int code, String lang) {
			if (code != 0) found.add(query + ":" + code + ":" + lang);
			return true;
		}
	}

	static List<String> check(ConstructedGamesActivity list, PuzzleSettings design) {
		Problems problems = new Problems();
		design.checkState(((GameApp) list.getApplication()).store, problems, false, "en");
		return problems.found;
	}

	@Test
	public void backChecksTheDesignMarksRowsInErrorAndASecondBackLeaves() {
		ConstructedGamesActivity list = start();
		GameDesignActivity design = open(list, GameDesignActivity.class);
		// The first back on an empty design stays open and marks rows 0, 1 and 8 with errors,
		// while row 4 shows none.
		design.onBackPressed();
		assertFalse(design.isFinishing());
		assertEquals(design.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
		for (int r : new int[] {0, 1, 8})
			assertEquals(View.VISIBLE, rowView(design, r).findViewById(R.id.textViewError).getVisibility());
		assertEquals("Name needs to be filled in: English", row(design, 1, R.id.textViewError));
		assertEquals(View.GONE, rowView(design, 4).findViewById(R.id.textViewError).getVisibility());
		back(list, design);
		assertTrue(design.isFinishing());
		assertEquals(Arrays.asList(), shown(list)); // nothing saved

		menu(list, R.id.menuitem_add);
		createGame(list, "Animals", "Farm", "cow");
		// A design built from a seeded Random and loaded into the Farm game's group, so that
		// checkState can run without the editor.
		PuzzleSettings next = PuzzleSettings.create(new Random(1), "en");
		next.wordStore.loadFrom(((GameApp) list.getApplication()).store.games.values().iterator().next());
		next.wordStore.setName("en", "Farm");
		next.getWords("en").findOrAdd("horse");
		assertEquals(Arrays.asList("2:2:en"), check(list, next)); // the name is taken in the group
		next.wordStore.setName("en", "Stable");
		// With type 3, the missing descriptions in English and Swedish come back as query 3 with
		// code 1, and Swedish, which has no words yet, as 4:3.
		next.wordStore.type = 3;
		next.wordStore.setName("sv", "Stall");
		assertEquals(Arrays.asList("3:1:en", "3:1:sv", "4:3:sv"), check(list, next));
		next.wordStore.setDesc("en", "horses");
		next.wordStore.setDesc("sv", "hastar");
		next.getWords("sv").findOrAdd("hast");
		next.getWords("de").findOrAdd("Pferd");
		// The descriptions and the Swedish word clear those reports; the German word brings in
		// German, which has no name yet, reported as 2:3.
		assertEquals(Arrays.asList("2:3:de"), check(list, next));
	}
}
