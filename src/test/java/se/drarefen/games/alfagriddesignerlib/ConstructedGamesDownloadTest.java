/*
 * Runs the designer's start screen against the server held by the StandIn base class and the
 * stored list of groups. Each test first sets up what the server holds with pack and what the
 * stored list knows with known, then starts the activity and taps or picks a menu item.
 * StandIn.serve then answers the pending requests, and StandIn.await polls until the list shows
 * the answer. Refresh, members-only download, cancel by a second tap, emptying a cache, changing
 * language and a server that refuses the app's version are each covered.
 */
package se.drarefen.games.alfagriddesignerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.drarefen.base.downloadbase.StandIn.button;
import static se.drarefen.base.downloadbase.StandIn.row;

import java.io.File;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import se.drarefen.base.downloadbase.StandIn;

/** The designer's download jobs from its start screen (its own code paths), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConstructedGamesDownloadTest extends StandIn {

	@Test
	public void refreshAddsTheNewGroupsWithoutOfferingAnUpgrade() throws Exception {
		ConstructedGamesActivity list = startWithServerGroup(0);
		// Moon exists only on the server, so it can reach the list only through the refresh.
		StandIn.pack("moon", 0, "en", "Moon");
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> row(list, "Moon") != null);
		assertEquals("Download", button(list, "Moon").getContentDescription());
		// No dialog at all: the upgrade offer is kept for the refusing server in the last test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aMemberConfirmedByTheServerDownloadsAMembersOnlyGroup() throws Exception {
		// Space is packed with flags 1; after sign-in with an address the server knows as a
		// member, the button must turn to Download.
		ConstructedGamesActivity list = startWithServerGroup(1);
		StandIn.server.addMember("bo@example.org");
		StandIn.signIn(list, "Space", "bo@example.org");
		StandIn.serve();
		StandIn.await(() -> "Download".equals(button(list, "Space").getContentDescription()));
		button(list, "Space").performClick();
		StandIn.serve();
		// Once the download finishes, group 0 has one child and the Space row no longer has a
		// button.
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		assertNull(button(list, "Space"));
	}

	@Test
	public void aSecondTapCancelsTheRunningDownload() throws Exception {
		ConstructedGamesActivity list = startWithServerGroup(0);
		button(list, "Space").performClick();
		button(list, "Space").performClick();
		// The app is busy (its monitor held) until both taps reached the service: the cancel lands before the first progress report.
		synchronized (list.getApplication()) {
			StandIn.serve();
		}
		StandIn.await(() -> "Download".equals(button(list, "Space").getContentDescription()));
		// Besides the button returning to Download, the cancelled download must leave no archive
		// file.
		assertFalse(new File(list.getFilesDir(), "space.zip").exists());
	}

	@Test
	public void emptyingTheCacheOfADownloadedGroupReturnsItToDownload() throws Exception {
		ConstructedGamesActivity list = startWithServerGroup(0);
		button(list, "Space").performClick();
		StandIn.serve();
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		row(list, "Space").performLongClick();
		// Item 0 of the long-press dialog empties the cache: the group returns to a Download
		// button and its archive is deleted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Download", button(list, "Space").getContentDescription());
		assertFalse(new File(list.getFilesDir(), "space.zip").exists());
	}

	@Test
	public void anotherLanguageReloadsTheList() throws Exception {
		// Space is known under an English and a Swedish name, and choosing Swedish must show the
		// group under its Swedish name.
		StandIn.known("space", 0, "en", "Space", "sv", "Rymden");
		ConstructedGamesActivity list = start();
		StandIn.chooseLanguage(list, "Swedish");
		assertEquals("Download", button(list, "Rymden").getContentDescription());
	}

	@Test
	public void aServerRefusingTheAppsVersionOffersAnUpgrade() throws Exception {
		ConstructedGamesActivity list = startWithServerGroup(0);
		// The server refuses version 4; a refresh must then end in the upgrade dialog with its
		// fixed message.
		StandIn.server.setRefuseVersion(4);
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(list.getString(R.string.upgrade_neccessary),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The server holds pack space (group Space); the stored list knows it, not yet downloaded. */
	private static ConstructedGamesActivity startWithServerGroup(int flags) throws IOException {
		StandIn.pack("space", flags, "en", "Space");
		StandIn.known("space", flags, "en", "Space");
		return start();
	}

	private static ConstructedGamesActivity start() {
		return Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
	}
}
