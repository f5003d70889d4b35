/*
 * Drives the designer's game list through Robolectric. Each test builds ConstructedGamesActivity,
 * which on first run starts the game editor. The design helper fills app.session2 and hands the
 * editor's result back to the list, which then saves the game. Other helpers read the expandable
 * list's rows as text, open long-press context menus and answer dialogs. restart rebuilds the
 * application and the list, so assertions after it check what the saved store reloads rather than
 * what the adapter still holds.
 */
package se.drarefen.games.alfagriddesignerlib;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import se.drarefen.games.alfagrid.AlfagridActivity;
import se.drarefen.games.alfagrid.GameOptionsActivity;
import se.drarefen.games.alfagrid.MainView;

/**
 * Designer list jobs, run from ConstructedGamesActivity under the manifest's
 * app. Games are designed through the list's own editor path (request 3).
 */
@RunWith(RobolectricTestRunner.class)
public class DesignerListJobsTest {
	/**
	 * The running application: session2 holds the design being edited and store holds the saved
	 * games.
	 */
	GameApp app;
	/**
	 * The list screen under test; restart replaces it, so helpers read this field afresh on each
	 * call.
	 */
	ConstructedGamesActivity list;

	@Before
	public void start() {
		app = (GameApp) RuntimeEnvironment.getApplication();
		// First run: the list opens the editor for a new game at once.
		list = Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
	}

	/** Fills the editor the list opened and presses back there; the list saves the design. */
	private void design(String groupId, String group, String name, String... words) {
		// getNextStartedActivity consumes the intent the list queued, so a second design call
		// needs another editor start first, such as the menuitem_add click in the tests.
		Intent edit = shadowOf(list).getNextStartedActivity();
		GameDesignActivity editor = Robolectric.buildActivity(GameDesignActivity.class, edit).setup().get();
		// The editor works on the shared app.session2, so the design is set there directly rather
		// than typed into the editor's views.
		PuzzleSettings s = app.session2;
		// With null the design forms its own group, as Fruit does beside Animals; passing an
		// existing group's id, as deleteVariantThenGroup does, adds the game as another variant of
		// that group.
		s.wordStore.groupId = groupId;
		s.wordStore.setGroup("en", group);
		s.wordStore.setName("en", name);
		for (String w : words)
			s.getWords("en").findOrAdd(w);
		// Back only finishes the editor with a result; the list does not save until that result is
		// delivered on the next line.
		editor.onBackPressed();
		// receiveResult replays onActivityResult on the list with the editor's result code and
		// intent, and that is where the design gets stored.
		shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** The list's rows (variants indented), every group expanded. */
	private List<String> rows() {
		// Runs posted main-thread work so the adapter reflects the latest store before it is read.
		ShadowLooper.idleMainLooper();
		ExpandableListView lv = list.getExpandableListView();
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		List<String> texts = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Expanding every group makes children part of the flat positions, which contextMenu's
			// flatPos depends on.
			lv.expandGroup(g);
			// Row views are inflated straight from the adapter, so the text is read even for rows
			// the list has not laid out.
			texts.add(((TextView) a.getGroupView(g, true, null, lv).findViewById(R.id.new_gamegroup_text)).getText().toString());
			for (int c = 0; c < a.getChildrenCount(g); c++)
				texts.add("  " + ((TextView) a.getChildView(g, c, false, null, lv).findViewById(R.id.new_game_text)).getText());
		}
		// A second idle lets the expansions settle into layout before callers look up child views
		// by position.
		ShadowLooper.idleMainLooper();
		return texts;
	}

	/** Long-presses row flatPos, picks the item titled res and returns the titles offered. */
	private List<String> contextMenu(int flatPos, int res) {
		// rows() expands all groups first, so flatPos 0 is the first group and 1 its first
		// variant.
		rows();
		ExpandableListView lv = list.getExpandableListView();
		lv.showContextMenuForChild(lv.getChildAt(flatPos));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(items.getAdapter().getItem(i).toString());
		// The item is picked by its localized title, so the choice does not depend on where it
		// sits in the menu.
		items.performItemClick(null, titles.indexOf(list.getString(res)), 0);
		return titles;
	}

	/** Answers the yes/no dialog with yes. */
	private void yes() {
		AlertDialog really = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the message makes sure the positive button pressed belongs to the delete
		// confirmation.
		assertEquals("Really delete?", shadowOf(really).getMessage().toString());
		really.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A new process: the store read again from the files and the list started again. */
	private void restart() {
		// Re-running onCreate and reloading from the assets for "en" rebuilds the store as a new
		// process would.
		app.onCreate();
		app.store.updateFromAssets(app.getAssets(), "en");
		// A new list instance replaces the old one, so its rows come from the reloaded store.
		list = Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
	}

	private String groupId() {
		// Returns the first key of the games map; the tests use it only while one group is saved.
		return app.store.games.keySet().iterator().next();
	}

	@Test
	public void deleteVariantThenGroup() {
		// A null id makes Animals a new group; the second design passes that group's id so Farm
		// joins it as a variant.
		design(null, "Animals", "Pets", "CAT", "DOG");
		shadowOf(list).clickMenuItem(R.id.menuitem_add);
		design(groupId(), "Animals", "Farm", "COW", "PIG");
		assertEquals(List.of("Animals", "  Pets", "  Farm"), rows());
		// Row 1 is the Pets variant; its menu offers just Edit and Delete.
		assertEquals(List.of("Edit", "Delete"), contextMenu(1, R.string.delete));
		yes();
		assertEquals(List.of("Animals", "  Farm"), rows());
		// After restart the same rows show that the deletion reached the files and not just the
		// adapter.
		restart();
		assertEquals(List.of("Animals", "  Farm"), rows());
		// Deleting row 0, the group itself, removes its remaining variant with it and leaves no
		// rows.
		contextMenu(0, R.string.delete);
		yes();
		assertEquals(List.of(), rows());
		restart();
		assertEquals(List.of(), rows());
	}

	@Test
	public void editGroupNames() {
		design(null, "Animals", "Pets", "CAT", "DOG");
		// Edit on a group row starts the group-names screen instead of the game editor.
		contextMenu(0, R.string.edit);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// The names screen must be started for result with request code 5, and its result is
		// replayed below under the same intent.
		assertEquals(5, started.requestCode);
		Intent edit = started.intent;
		DefineGameGroupActivity names = Robolectric.buildActivity(DefineGameGroupActivity.class, edit).setup().get();
		EditText field = names.findViewById(R.id.editText_name);
		// The field opens with the group's current English name.
		assertEquals("Animals", field.getText().toString());
		field.setText("Wild animals");
		names.onBackPressed();
		// The new name is saved only once the result is handed back to the list.
		shadowOf(list).receiveResult(edit, shadowOf(names).getResultCode(), shadowOf(names).getResultIntent());
		assertEquals(List.of("Wild animals", "  Pets"), rows());
		restart();
		assertEquals(List.of("Wild animals", "  Pets"), rows());
	}

	/** Opens the names of the group on row flatPos from the list's context menu. */
	private DefineGameGroupActivity names(int flatPos) {
		contextMenu(flatPos, R.string.edit);
		// DesignEditorTest.open builds the screen from the intent that the Edit item started.
		return DesignEditorTest.open(list, DefineGameGroupActivity.class);
	}

	@Test
	public void aGroupsNamesOpenWithoutThoseOfTheGroupEditedBefore() {
		design(null, "Animals", "Pets", "CAT", "DOG");
		shadowOf(list).clickMenuItem(R.id.menuitem_add);
		design(null, "Fruit", "Figs", "FIG", "LIME");
		// Row positions are looked up by title rather than assumed.
		int animals = rows().indexOf("Animals"), fruit = rows().indexOf("Fruit");
		DefineGameGroupActivity names = names(animals);
		// Only Animals gets a Swedish name; the screen switches back to English before leaving.
		DesignEditorTest.lang(names, "sv");
		DesignEditorTest.type(names, R.id.editText_name, "Djur");
		DesignEditorTest.lang(names, "en");
		DesignEditorTest.back(list, names);
		names = names(fruit);
		DesignEditorTest.type(names, R.id.editText_name, "Fresh fruit");
		DesignEditorTest.back(list, names);
		// Reopening Fruit must show its own English name and an empty Swedish one; Swedish text
		// here would mean the Animals edit leaked into this group.
		names = names(fruit);
		assertEquals("Fresh fruit", DesignEditorTest.text(names, R.id.editText_name));
		DesignEditorTest.lang(names, "sv");
		assertEquals("", DesignEditorTest.text(names, R.id.editText_name));
	}

	@Test
	public void aNameTypedBeforeALanguageSwitchIsSavedAtBack() {
		design(null, "Animals", "Pets", "CAT", "DOG");
		DefineGameGroupActivity names = names(0);
		// English text is typed, then the language is switched before back, so the English name
		// must survive the switch.
		DesignEditorTest.type(names, R.id.editText_name, "Wild animals");
		DesignEditorTest.lang(names, "sv");
		DesignEditorTest.back(list, names);
		// RESULT_OK is what tells the list that the group changed.
		assertEquals(RESULT_OK, shadowOf(names).getResultCode());
		restart();
		// Reading through the store after restart proves the name was written to disk.
		assertEquals("Wild animals", app.store.getGame(groupId()).localizedName("en"));
	}

	@Test
	public void closeAndOpenForUpdates() {
		design(null, "Animals", "Pets", "CAT", "DOG");
		// Baseline count of BackupManager data-changed requests, so the check below counts only
		// the closing.
		int backups = shadowOf(new BackupManager(app)).getDataChangedCount();
		assertEquals(List.of("Edit", "Delete", "Close for updates"), contextMenu(0, R.string.close_for_updates));
		// The code set on closing is the one reopening will later require.
		CloseCodeActivity code = codeScreen("Close", "1234");
		assertTrue(code.isFinishing());
		// Closing must request exactly one backup.
		assertEquals(backups + 1, shadowOf(new BackupManager(app)).getDataChangedCount());
		restart();
		// Closed: only reopening is offered, and only with the code given on closing.
		assertEquals(List.of("Open for updates"), contextMenu(0, R.string.open_for_updates));
		// A wrong code shows an error dialog and keeps the screen open, so nothing is passed to
		// the list.
		code = codeScreen("Open", "9999");
		assertEquals("Wrong code.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(code.isFinishing());
		// The right code on the same screen finishes it, and enter hands the result to the list.
		enter(code, "1234");
		restart();
		// After reopening and a restart, the full menu is offered again.
		assertEquals(List.of("Edit", "Delete", "Close for updates"), contextMenu(0, R.string.edit));
	}

	/** The code screen the list started: checks its button label, then enters text. */
	private CloseCodeActivity codeScreen(String label, String text) {
		// peekNextStartedActivity leaves the intent queued, so enter can take it later when
		// handing back the result.
		CloseCodeActivity code = Robolectric.buildActivity(CloseCodeActivity.class, shadowOf(list).peekNextStartedActivity()).setup().get();
		assertEquals(label, ((TextView) code.findViewById(R.id.button)).getText().toString());
		enter(code, text);
		return code;
	}

	/** Types text, taps the button and hands a finished screen's result to the list. */
	private void enter(CloseCodeActivity code, String text) {
		((EditText) code.findViewById(R.id.editText_code)).setText(text);
		code.findViewById(R.id.button).performClick();
		// Only a finished screen has a result to pass on; after a wrong code the intent stays
		// queued for the next try.
		if (code.isFinishing())
			shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(code).getResultCode(), null);
	}

	@Test
	public void playConstructedGame() throws Exception {
		// Board size and marking colour are set in the session before designing, so the designed
		// game carries them to the play screen.
		app.session2.columns = 12;
		app.session2.rows = 10;
		app.session2.selectColor = 0xff00a050;
		design(null, "Animals", "Pets", "CAT", "DOG", "HORSE");
		rows();
		ExpandableListView lv = list.getExpandableListView();
		// Flat position 1 is the Pets variant; clicking it opens the game options titled with the
		// variant's name.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		GameOptionsActivity options = Robolectric.buildActivity(GameOptionsActivity.class,
			shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Pets", options.getTitle().toString());
		// Start: in the free build the ad stand-in starts the play screen.
		options.findViewById(R.id.button).performClick();
		AlfagridActivity game = Robolectric.buildActivity(AlfagridActivity.class,
			shadowOf(options).getNextStartedActivity()).setup().get();
		// The title counts the three designed words, none of them found yet.
		assertEquals("Alfagrid Designer: 0 of 3 words, 0 points", game.getTitle().toString());
		ListView words = game.findViewById(R.id.wordlist);
		List<String> shown = new ArrayList<>();
		// Word rows are inflated from the adapter in order, matching the order the words were
		// added.
		for (int i = 0; i < words.getAdapter().getCount(); i++)
			shown.add(((TextView) words.getAdapter().getView(i, null, words).findViewById(R.id.wordlist_text)).getText().toString());
		assertEquals(List.of("CAT", "DOG", "HORSE"), shown);
		MainView board = game.findViewById(R.id.SurfaceView01);
		// The board's row length is getHeight() and its cell count getWidth().
		assertEquals(12, board.grid.getColumnCount());
		assertEquals(12 * 10, board.grid.getCellCount());
		// markColor is read by reflection to check that the selectColor set above reached the
		// board.
		Field mark = MainView.class.getDeclaredField("markColor");
		mark.setAccessible(true);
		assertEquals(0xff00a050, mark.getInt(board));
	}

	@Test
	public void backupAndRestoreArchives() throws Exception {
		// The manifest names the agent; Robolectric runs no native backup helpers (preferences,
		// main.properties), so the agent's own archive helper is driven here.
		BackupAgent agent = Robolectric.buildBackupAgent(Class.forName(
			app.getApplicationInfo().backupAgentName).asSubclass(BackupAgent.class)).create().get();
		// The archive helper is built on the agent directly, so each backup pass can be run and
		// inspected on its own.
		AlfagridDesignerBackupAgent.DynamicFilesBackupHelper archives =
			new AlfagridDesignerBackupAgent.DynamicFilesBackupHelper(agent);
		// With no design saved yet, there is no archive to send.
		assertEquals(List.of(), backup(archives));
		design(null, "Animals", "Pets", "CAT", "DOG");
		// The archive sits in the files directory under the name the store gives the game; its
		// bytes are kept to compare after restore.
		File zip = new File(app.getFilesDir(), app.store.getGame(groupId()).getFileName());
		byte[] saved = Files.readAllBytes(zip.toPath());
		List<BackupDataEntity> sent = backup(archives);
		assertEquals(1, sent.size());
		// The entity key is the archive's file name, without any prefix.
		assertEquals(zip.getName(), sent.get(0).key());
		// Unchanged since the last pass: not sent again.
		assertEquals(List.of(), backup(archives));
		// A fresh install: no files at all, then the restore through the agent.
		for (File f : app.getFilesDir().listFiles())
			f.delete();
		BackupDataInputBuilder data = BackupDataInputBuilder.newBuilder();
		// For the restore the key carries the dynamic_files: prefix, and the data is exactly what
		// the backup pass sent.
		data.addEntity(BackupDataEntity.create("dynamic_files:" + zip.getName(), sent.get(0).data()));
		// A new temporary file receives the restore's new state.
		agent.onRestore(data.build(), 1, open(File.createTempFile("state", null)));
		// The restored archive must match the saved one byte for byte.
		assertArrayEquals(saved, Files.readAllBytes(zip.toPath()));
	}

	/**
	 * New-state file of the previous backup pass; null before the first pass, which then reads an
	 * empty temp file as old state.
	 */
	private File state;

	private static ParcelFileDescriptor open(File f) throws Exception {
		// Opened read-write because a backup pass reads old state from one descriptor and writes
		// new state to another.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	/** One backup pass of helper, from the state the previous pass left. */
	private List<BackupDataEntity> backup(AlfagridDesignerBackupAgent.DynamicFilesBackupHelper helper) throws Exception {
		// Each pass writes its new state to a fresh file that becomes the next pass's old state;
		// this is how the unchanged archive is skipped the second time.
		File next = File.createTempFile("state", null);
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		helper.performBackup(open(state != null ? state : File.createTempFile("state", null)), out, open(next));
		state = next;
		// The output's shadow records every entity written during this pass.
		return ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
	}
}
