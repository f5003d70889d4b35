/*
 * Designs a three-word game whose art is marked agreed, publishes it from the list's context menu
 * and checks the pack that StandIn receives. After the click the group row shows type 2 until the
 * upload ends. StandIn.serve handles the upload, and StandIn.await waits for the row to change. A
 * second publish, made after the game's archive is deleted, must restore the row at once.
 */
package se.drarefen.games.alfagriddesignerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import se.drarefen.base.downloadbase.StandIn;

/** Publish a designed game from the designer's start screen to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends StandIn {

	@Test
	public void publishUploadsThePackAndTheRowReturns() throws Exception {
		GameApp app = (GameApp) RuntimeEnvironment.getApplication();
		// First run: the list opens the editor; group "Pets", game "Cats and dogs", art agreed (installed).
		ConstructedGamesActivity list = Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
		Intent edit = shadowOf(list).getNextStartedActivity();
		GameDesignActivity editor = Robolectric.buildActivity(GameDesignActivity.class, edit).setup().get();
		PuzzleSettings design = app.session2;
		design.wordStore.setGroup("en", "Pets");
		design.wordStore.setName("en", "Cats and dogs");
		for (String word : new String[] { "CAT", "DOG", "HORSE" })
			design.getWords("en").findOrAdd(word);
		design.gridSheet.agreed = true;
		design.gridSheet.rights = 1;
		editor.onBackPressed();
		shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// The only saved group; its id names the uploaded pack checked below.
		String groupId = app.store.games.keySet().iterator().next();
		ShadowLooper.idleMainLooper(); // the list's rows
		ExpandableListView view = list.getExpandableListView();
		ConstructedGamesActivity.GameListAdapter rows = (ConstructedGamesActivity.GameListAdapter) view.getExpandableListAdapter();
		assertTrue(view.showContextMenuForChild(view.getChildAt(0)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Publish is the fourth item of an open group's menu, after Edit, Delete and Close for
		// updates.
		assertEquals("Publish", menu.getListView().getAdapter().getItem(3).toString());
		shadowOf(menu).clickOnItem(3);
		// The row switches to type 2 at once, before the server has answered.
		assertEquals(2, rows.getGroupType(0)); // the progress row
		StandIn.serve();
		// Waits until the row leaves type 2, which means the upload has finished.
		StandIn.await(() -> rows.getGroupType(0) != 2);
		assertEquals(1, rows.getGroupType(0));
		// The latest dialog is still the menu, so the upload raised no error.
		assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog()); // no error dialog
		// The pack is stored in the packs directory under the group id plus .zip.
		try (ZipFile zip = new ZipFile(new File(packs, groupId + ".zip"))) {
			// words_1.txt is decoded as ISO-8859-1, and all three designed words must appear in
			// it.
			String words = new String(zip.getInputStream(zip.getEntry("words_1.txt")).readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(words, words.contains("CAT") && words.contains("DOG") && words.contains("HORSE"));
		}
		// With its archive gone the group packs to nothing: nothing is sent and the row comes back.
		new File(app.store.getDirectory(), app.store.getGame(groupId).getFileName()).delete();
		assertTrue(view.showContextMenuForChild(view.getChildAt(0)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Checked right after the click with no serve call, so the row must come back without
		// waiting for the server.
		assertEquals(1, rows.getGroupType(0));
	}
}
