package se.drarefen.games.alfagriddesignerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ExpandableListView;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.base.downloadbase.StandIn;

/** D7: publish a designed game from the designer's start screen to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends StandIn {

	/** Group "Pets" with the English game "Cats and dogs", saved and registered as request 3's result is (art agreed: installed). */
	static Game design(GameApp app, String... words) throws IOException {
		PuzzleSettings design = PuzzleSettings.create(new Random(1), "en");
		design.wordStore.setGroup("en", "Pets");
		design.wordStore.setName("en", "Cats and dogs");
		for (String word : words)
			design.getWords("en").findOrAdd(word);
		design.gridSheet.agreed = true;
		design.gridSheet.rights = 1;
		boolean[] installed = new boolean[1];
		String gameName = design.saveArchive(app, app.store, installed);
		DownloadManager store = app.store;
		store.addDownloadEntry(design.wordStore.groupId, gameName, design.systemLang);
		Game group = store.getGame(design.wordStore.groupId);
		design.wordStore.saveTo(group);
		group.setInstalled(installed[0]);
		store.index.add(group);
		store.saveIndex();
		return group;
	}

	@Test
	public void publishUploadsThePackAndTheRowReturns() throws Exception {
		GameApp app = (GameApp) RuntimeEnvironment.getApplication();
		Game group = design(app, "CAT", "DOG", "HORSE");
		ConstructedGamesActivity list = Robolectric.buildActivity(ConstructedGamesActivity.class).setup().get();
		ExpandableListView view = list.getExpandableListView();
		ConstructedGamesActivity.GameListAdapter rows = (ConstructedGamesActivity.GameListAdapter) view.getExpandableListAdapter();
		assertTrue(view.showContextMenuForChild(view.getChildAt(0)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Publish", menu.getListView().getAdapter().getItem(3).toString());
		shadowOf(menu).clickOnItem(3);
		assertEquals(2, rows.getGroupType(0)); // the progress row
		StandIn.serve();
		StandIn.await(() -> rows.getGroupType(0) != 2);
		assertEquals(1, rows.getGroupType(0));
		assertEquals(menu, ShadowAlertDialog.getLatestAlertDialog()); // no error dialog
		try (ZipFile zip = new ZipFile(new File(packs, group.getId() + ".zip"))) {
			String words = new String(zip.getInputStream(zip.getEntry("words_1.txt")).readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(words, words.contains("CAT") && words.contains("DOG") && words.contains("HORSE"));
		}
		HttpURLConnection get = (HttpURLConnection) new URL(server.baseUrl() + "getp.php?v=3&lang=en").openConnection();
		get.setAuthenticator(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("LibreWords", "LIBREWORDS_PASSWORD".toCharArray());
			}
		});
		String listed = new String(get.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(listed, listed.contains("\n" + group.getId() + "|Pets|"));
	}
}
