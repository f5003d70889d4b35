/*
 * Drives the downloads of GameListActivity from start to end. Each test sets up server packs with
 * StandIn.pack and entries in the stored list with StandIn.known, then starts the list. It acts
 * through a menu item, a row button, a long click or the language chooser. It then calls
 * StandIn.serve and waits with StandIn.await until the list shows the outcome. A row's button is
 * looked up by the row's label, and its content description tells the row's state. The tests pass
 * flags 0 for a pack shown as "Download" and 1 for one shown as "Members only".
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.drarefen.base.downloadbase.StandIn.button;
import static se.drarefen.base.downloadbase.StandIn.row;

import android.widget.EditText;
import android.widget.ProgressBar;
import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import se.drarefen.base.downloadbase.MembersOnlyActivity;
import se.drarefen.base.downloadbase.StandIn;

/** The player's download jobs from its start screen, through DownloadService, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class GameListDownloadTest extends StandIn {

	@Test
	public void refreshAddsTheNewGroupsInTheListLanguageWithoutOfferingAnUpgrade() throws Exception {
		// The stored list knows space with flags 8, while the server offers it with flags 1. After
		// the reload the group still reports hidden.
		StandIn.known("space", 8, "en", "Space");
		StandIn.pack("space", 1, "en", "Outer space");
		// Moon is new to the list and is named in two languages. Only the English name is looked
		// for, because the list language is English.
		StandIn.pack("moon", 0, "en", "Moon", "sv", "Månen");
		GameListActivity list = start();
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> row(list, "Moon") != null);
		assertEquals("Download", button(list, "Moon").getContentDescription());
		// Two groups: the known space plus the newly added moon.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The list is merged into the stored list, which the next start reads.
		GameApplication app = (GameApplication) list.getApplication();
		// Re-running onCreate and reloading the assets in English rebuilds the store. The rows
		// read after this must therefore come from what was saved.
		app.onCreate();
		app.store.updateFromAssets(app.getAssets(), "en");
		GameListActivity next = start();
		// The row now carries the server's name "Outer space" instead of the known "Space".
		assertEquals("Members only", button(next, "Outer space").getContentDescription());
		assertTrue(app.store.games.get("space").isHidden()); // the server's flag did not replace the group's own
		assertEquals("Download", button(next, "Moon").getContentDescription());
	}

	@Test
	public void downloadShowsProgressInTheRowThenListsTheGroupsGames() throws Exception {
		GameListActivity list = startWithServerGroup(0);
		button(list, "Space").performClick();
		// The bar is taken before serving, so the same view that received the progress reports is
		// checked at the end.
		ProgressBar bar = row(list, "Space").findViewById(R.id.progress_bar);
		StandIn.serve();
		// The download counts as finished once group 0 lists one child, the Animals game from the
		// served pack.
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		assertEquals(100, bar.getProgress());
		// A downloaded group's row has no button any more.
		assertNull(button(list, "Space"));
		list.getExpandableListView().expandGroup(0);
		assertNotNull(row(list, "Animals"));
	}

	@Test
	public void aSecondTapCancelsTheRunningDownload() throws Exception {
		GameListActivity list = startWithServerGroup(0);
		button(list, "Space").performClick();
		button(list, "Space").performClick();
		// The app is busy (its monitor held) until both taps reached the service: the cancel lands before the first progress report.
		synchronized (list.getApplication()) {
			StandIn.serve();
		}
		StandIn.await(() -> "Download".equals(button(list, "Space").getContentDescription()));
		// After the cancel no space.zip is left in the files directory, and no error dialog is
		// raised.
		assertFalse(new File(list.getFilesDir(), "space.zip").exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aMembersOnlyPackOpensOnceTheServerConfirmsTheMemberWhoseAddressIsRemembered() throws Exception {
		GameListActivity list = startWithServerGroup(1);
		assertEquals("Members only", button(list, "Space").getContentDescription());
		StandIn.signIn(list, "Space", "ann@example.org");
		StandIn.serve();
		StandIn.await(() -> true);
		// The address is not a member yet, so the row stays "Members only" once the server has
		// answered.
		assertEquals("Members only", button(list, "Space").getContentDescription());

		// Once the server knows the member, the same sign-in unlocks the pack and the button turns
		// into "Download".
		StandIn.server.addMember("ann@example.org");
		StandIn.signIn(list, "Space", "ann@example.org");
		StandIn.serve();
		StandIn.await(() -> "Download".equals(button(list, "Space").getContentDescription()));
		button(list, "Space").performClick();
		StandIn.serve();
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		// A freshly built MembersOnlyActivity pre-fills its username field with the last signed-in
		// address.
		EditText address = Robolectric.buildActivity(MembersOnlyActivity.class).setup().get().findViewById(R.id.username);
		assertEquals("ann@example.org", address.getText().toString());
	}

	@Test
	public void emptyingTheCacheReturnsTheGroupToDownload() throws Exception {
		Packs.installAnimals(RuntimeEnvironment.getApplication());
		GameListActivity list = start();
		// A long press on the group row opens a dialog; its first item empties that group's cache.
		row(list, "Nature").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Download", button(list, "Nature").getContentDescription());
		assertFalse(new File(list.getFilesDir(), "animals.zip").exists());
	}

	@Test
	public void anotherListLanguageIsDownloadedOnceThenReloaded() throws Exception {
		GameListActivity list = startWithServerGroup(0);
		StandIn.chooseLanguage(list, "Swedish");
		StandIn.serve();
		StandIn.await(() -> row(list, "Rymden") != null);
		StandIn.chooseLanguage(list, "English");
		// Going back to English starts no service, so the English list is reused rather than
		// fetched again.
		assertNull(shadowOf(list.getApplication()).peekNextStartedService());
		assertEquals("Download", button(list, "Space").getContentDescription());
	}

	@Test
	public void aServerRefusingTheAppsVersionOffersAnUpgrade() throws Exception {
		Packs.installAnimals(RuntimeEnvironment.getApplication());
		// With the app's version refused, the refresh ends in a dialog carrying the
		// upgrade_neccessary text.
		StandIn.server.setRefuseVersion(4);
		GameListActivity list = start();
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(list.getString(R.string.upgrade_neccessary),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The server holds pack space (group Space, Rymden in Swedish); the stored list knows it, not yet downloaded. */
	private static GameListActivity startWithServerGroup(int flags) throws IOException {
		// The server has names in English and Swedish, while the stored list has only the English
		// one; both use the same flags.
		StandIn.pack("space", flags, "en", "Space", "sv", "Rymden");
		StandIn.known("space", flags, "en", "Space");
		return start();
	}

	/**
	 * setup runs create, start and resume, so the list reads whatever packs and list are stored at
	 * this moment.
	 */
	private static GameListActivity start() {
		return Robolectric.buildActivity(GameListActivity.class).setup().get();
	}
}
