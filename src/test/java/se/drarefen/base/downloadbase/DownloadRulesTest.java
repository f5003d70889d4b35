package se.drarefen.base.downloadbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.drarefen.base.downloadbase.StandIn.button;
import static se.drarefen.base.downloadbase.StandIn.row;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import se.drarefen.games.alfagrid.GameApplication;
import se.drarefen.games.alfagrid.GameListActivity;
import se.drarefen.games.alfagrid.R;

/** The rules the download jobs rest on (Range and 416, Digest on one worker, version check), from the player's list screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class DownloadRulesTest extends StandIn {

	@Test
	public void aDownloadResumesAfterTheBytesAlreadyStoredAndA416MeansTheyAreComplete() throws Exception {
		byte[] pack = Files.readAllBytes(StandIn.pack("space", 0, "en", "Space").toPath());
		StandIn.known("space", 0, "en", "Space");
		GameListActivity list = start();
		File stored = new File(list.getFilesDir(), "space.zip");
		Files.write(stored.toPath(), Arrays.copyOf(pack, 100));
		download(list);
		assertArrayEquals(pack, Files.readAllBytes(stored.toPath()));

		row(list, "Space").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Files.write(stored.toPath(), pack);
		download(list);
		assertArrayEquals(pack, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void jobsQueuedOnOneWorkerAreEachAuthenticated() throws Exception {
		StandIn.pack("space", 0, "en", "Space");
		StandIn.known("space", 0, "en", "Space");
		GameListActivity list = start();
		StandIn.pack("moon", 0, "en", "Moon");
		button(list, "Space").performClick();
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> row(list, "Moon") != null && button(list, "Space") == null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPackAnsweredWithAnotherVersionOffersTheUpgradeAndKeepsNoFile() throws Exception {
		StandIn.pack("space", 0, "en", "Space");
		StandIn.known("space", 0, "en", "Space");
		StandIn.server.setRefuseVersion(4);
		GameListActivity list = start();
		button(list, "Space").performClick();
		StandIn.serve();
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(list.getString(R.string.upgrade_neccessary), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Download", button(list, "Space").getContentDescription());
		assertFalse(new File(list.getFilesDir(), "space.zip").exists());
	}

	private static void download(GameListActivity list) throws InterruptedException {
		button(list, "Space").performClick();
		StandIn.serve();
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
	}

	private static GameListActivity start() {
		return Robolectric.buildActivity(GameListActivity.class).setup().get();
	}
}
