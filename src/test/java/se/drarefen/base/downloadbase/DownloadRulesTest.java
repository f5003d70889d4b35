/*
 * Runs the download jobs against StandIn's local server. Each test puts packs on the server,
 * writes the list the app already knows, starts GameListActivity and clicks a row's button.
 * StandIn.serve then hands the queued service intents to one DownloadService, and StandIn.await
 * runs the main looper until the list shows the outcome. Two tests skip the screen and call
 * DownloadApplication.notifyFinished and the store's removeFromZip directly.
 */
package se.drarefen.base.downloadbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.drarefen.base.downloadbase.StandIn.button;
import static se.drarefen.base.downloadbase.StandIn.row;

import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import se.drarefen.games.alfagrid.GameApplication;
import se.drarefen.games.alfagrid.GameListActivity;
import se.drarefen.games.alfagrid.Packs;
import se.drarefen.games.alfagrid.R;

/** The rules the download jobs rest on (Range, 416 and 200, Digest on one worker, a new worker after the last one ended, version check), mostly from the player's list screen, and the store's archive rewrite. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class DownloadRulesTest extends StandIn {

	@Test
	public void aDownloadResumesAfterTheBytesAlreadyStoredAndA416MeansTheyAreCompleteAndA200ReplacesThem() throws Exception {
		byte[] pack = Files.readAllBytes(StandIn.pack("space", 0, "en", "Space").toPath());
		StandIn.known("space", 0, "en", "Space");
		GameListActivity list = start();
		File stored = new File(list.getFilesDir(), "space.zip");
		// Only the first 100 bytes are stored, so the job asks for the rest and must append it to
		// give the whole pack.
		Files.write(stored.toPath(), Arrays.copyOf(pack, 100));
		download(list);
		assertArrayEquals(pack, Files.readAllBytes(stored.toPath()));

		row(list, "Space").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Now the whole pack is stored, so the range asked for starts at its end; the server's 416
		// must leave the file as it is.
		Files.write(stored.toPath(), pack);
		download(list);
		assertArrayEquals(pack, Files.readAllBytes(stored.toPath()));

		// A server that ignores the Range answers 200 with the whole pack.
		row(list, "Space").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Files.write(stored.toPath(), Arrays.copyOf(pack, 100));
		StandIn.server.setIgnoreRange(true);
		try {
			download(list);
		} finally {
			// resetServer after each test resets only the refused version, so the Range switch is
			// put back here for the tests that follow.
			StandIn.server.setIgnoreRange(false);
		}
		// The 200 body replaces the 100 stored bytes; had it been appended, the file would be 100
		// bytes longer than the pack.
		assertArrayEquals(pack, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void jobsQueuedOnOneWorkerAreEachAuthenticated() throws Exception {
		StandIn.pack("space", 0, "en", "Space");
		StandIn.known("space", 0, "en", "Space");
		GameListActivity list = start();
		// Put on the server only after the list was built, so only the refresh below can bring its
		// row.
		StandIn.pack("moon", 0, "en", "Moon");
		button(list, "Space").performClick();
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		// Both queued intents went to one service; the Moon row showing and the Space row losing
		// its button mean that both jobs got through.
		StandIn.await(() -> row(list, "Moon") != null && button(list, "Space") == null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPackAnsweredWithAnotherVersionOffersTheUpgradeAndKeepsNoFile() throws Exception {
		StandIn.pack("space", 0, "en", "Space");
		StandIn.known("space", 0, "en", "Space");
		// With this switch set, the server answers the pack with another version than the app
		// expects.
		StandIn.server.setRefuseVersion(4);
		GameListActivity list = start();
		button(list, "Space").performClick();
		StandIn.serve();
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(list.getString(R.string.upgrade_neccessary), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The row keeps its Download button and no space.zip is left, so nothing of the refused
		// reply was stored.
		assertEquals("Download", button(list, "Space").getContentDescription());
		assertFalse(new File(list.getFilesDir(), "space.zip").exists());
	}

	@Test
	public void aJobStartedAfterTheLastOneFinishedRunsOnANewWorker() throws Exception {
		StandIn.pack("space", 0, "en", "Space");
		StandIn.known("space", 0, "en", "Space");
		GameListActivity list = start();
		button(list, "Space").performClick();
		StandIn.serve();
		// The same service (not yet destroyed) gets the next job once the first one is shown as done.
		for (int i = 0; i < 1000 && list.getExpandableListAdapter().getChildrenCount(0) != 1; i++) {
			// The wait is bounded at about 10 s and does not fail by itself. await is not called,
			// so the service is neither checked for stopping nor destroyed here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		StandIn.pack("moon", 0, "en", "Moon");
		// The refresh starts a second job while StandIn still holds the same DownloadService, so
		// serve gives the job to that instance.
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> row(list, "Moon") != null);
	}

	@Test
	public void anEmptyListOrVersionReplyIsNoAcceptedVersion() throws Exception {
		DownloadApplication app = (DownloadApplication) RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		for (String id : new String[] { "se.drarefen.alfagrid.LIST", "space" }) {
			File empty = File.createTempFile("reply", ".txt");
			// The job is handed straight to notifyFinished, so the URI is never fetched; the reply
			// file is empty.
			DownloadService.DownloadJob job = service.new DownloadJob(0, id, empty.getPath(), Uri.parse("http://127.0.0.1/get.php"), "en", null);
			job.resultPath = "text/plain";
			// Run once for the list id and once for a pack id: an empty reply is refused each
			// time, and its file is deleted.
			assertFalse(app.notifyFinished(job, true, 0, null, false));
			assertFalse(empty.exists());
		}
	}

	@Test
	public void removingAGameKeepsAnArchiveWhoseEntriesCannotBeCopied() throws Exception {
		DownloadApplication app = (DownloadApplication) RuntimeEnvironment.getApplication();
		Packs.install(app, "animals", "Nature", Packs.ANIMALS, "words.txt", "CAT\nDOG\nHORSE\n", "notes.txt", "Kept by the pack\n");
		File zip = new File(app.getFilesDir(), "animals.zip");
		// The data of notes.txt, the last entry, is damaged.
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// Scanning back from the end, the first local header signature (PK followed by bytes 3 and
		// 4) belongs to the last entry, since the central directory after it uses other
		// signatures.
		int at = bytes.length - 4;
		while (!(bytes[at] == 'P' && bytes[at + 1] == 'K' && bytes[at + 2] == 3 && bytes[at + 3] == 4))
			at--;
		// A ZIP local header is 30 fixed bytes followed by the name and the extra field, whose
		// lengths sit at offsets 26 and 28. For notes.txt with no extra field, the data starts 30
		// + 9 = 39 bytes past the signature.
		at += 30 + (bytes[at + 26] & 0xff) + (bytes[at + 28] & 0xff);
		Arrays.fill(bytes, at, at + 2, (byte) 0xff);
		Files.write(zip.toPath(), bytes);
		// removeFromZip reports failure, and the archive's bytes stay exactly as damaged, so no
		// rewritten archive replaced it.
		assertFalse(app.store.removeFromZip(app, new Game("animals", null, "animals.zip", false, 2, 1, null), "Animals"));
		assertArrayEquals(bytes, Files.readAllBytes(zip.toPath()));
	}

	private static void download(GameListActivity list) throws InterruptedException {
		button(list, "Space").performClick();
		StandIn.serve();
		// Group 0 having one child means that the downloaded pack's game now shows under it.
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
	}

	private static GameListActivity start() {
		return Robolectric.buildActivity(GameListActivity.class).setup().get();
	}
}
