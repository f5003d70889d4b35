package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import se.drarefen.base.downloadbase.ChooseLangActivity;
import se.drarefen.base.downloadbase.MembersOnlyActivity;
import se.drarefen.base.downloadbase.StandIn;

/** P2-P7: the player's download jobs from its start screen, through DownloadService, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class GameListDownloadTest {

	@BeforeClass
	public static void startServer() throws IOException {
		StandIn.start();
	}

	@AfterClass
	public static void stopServer() {
		StandIn.stop();
	}

	@After
	public void resetServer() {
		StandIn.reset();
	}

	@Test
	public void refreshAddsTheNewGroupsInTheListLanguageWithoutOfferingAnUpgrade() throws Exception {
		Packs.installAnimals(RuntimeEnvironment.getApplication());
		StandIn.pack("space", 0, "en", "Space", "sv", "Rymden");
		GameListActivity list = start();
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> adapter(list).getGroupCount() == 2);
		assertEquals("Download", button(list, "Space").getContentDescription());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadShowsProgressInTheRowThenListsTheGroupsGames() throws Exception {
		GameListActivity list = startWithServerGroup(0);
		button(list, "Space").performClick();
		ProgressBar bar = row(list, "Space").findViewById(R.id.progress_bar);
		StandIn.serve();
		StandIn.await(() -> adapter(list).getChildrenCount(0) == 1);
		assertEquals(100, bar.getProgress());
		assertNull(button(list, "Space"));
		assertEquals("Animals", text(adapter(list).getChildView(0, 0, true, null, null)));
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
		assertFalse(new File(list.getFilesDir(), "space.zip").exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aTransferBrokenMidwayResumesWhereItStopped() throws Exception {
		GameListActivity list = startWithServerGroup(0);
		StandIn.server.breakNextTransferAfter(100);
		button(list, "Space").performClick();
		StandIn.serve();
		StandIn.await(() -> adapter(list).getChildrenCount(0) == 1);
		assertArrayEquals(Files.readAllBytes(new File(StandIn.packs, "space.zip").toPath()),
				Files.readAllBytes(new File(list.getFilesDir(), "space.zip").toPath()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aMembersOnlyPackOpensOnlyForAMemberTheServerConfirmsAndTheAddressIsRemembered() throws Exception {
		GameListActivity list = startWithServerGroup(1);
		assertEquals("Members only", button(list, "Space").getContentDescription());
		signIn(list, "ann@example.org", () -> true);
		assertEquals("Members only", button(list, "Space").getContentDescription());

		StandIn.server.addMember("ann@example.org");
		signIn(list, "ann@example.org", () -> "Download".equals(button(list, "Space").getContentDescription()));
		button(list, "Space").performClick();
		StandIn.serve();
		StandIn.await(() -> adapter(list).getChildrenCount(0) == 1);
		EditText address = Robolectric.buildActivity(MembersOnlyActivity.class).setup().get().findViewById(R.id.username);
		assertEquals("ann@example.org", address.getText().toString());
	}

	@Test
	public void emptyingTheCacheReturnsTheGroupToDownload() throws Exception {
		Packs.installAnimals(RuntimeEnvironment.getApplication());
		GameListActivity list = start();
		list.getExpandableListView().getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Download", button(list, "Nature").getContentDescription());
		assertFalse(new File(list.getFilesDir(), "animals.zip").exists());
	}

	@Test
	public void anotherListLanguageIsDownloadedOnceThenReloaded() throws Exception {
		GameListActivity list = startWithServerGroup(0);
		chooseLanguage(list, "Swedish");
		StandIn.serve();
		StandIn.await(() -> row(list, "Rymden") != null);
		chooseLanguage(list, "English");
		assertNull(shadowOf(list.getApplication()).peekNextStartedService());
		assertEquals("Download", button(list, "Space").getContentDescription());
	}

	@Test
	public void aServerRefusingTheAppsVersionOffersAnUpgrade() throws Exception {
		Packs.installAnimals(RuntimeEnvironment.getApplication());
		StandIn.server.setRefuseVersion(4);
		GameListActivity list = start();
		shadowOf(list).clickMenuItem(R.id.menu_gamelist_refresh);
		StandIn.serve();
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(list.getString(R.string.upgrade_neccessary),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The server holds pack space (group Space); the stored list knows it, not yet downloaded. */
	private static GameListActivity startWithServerGroup(int flags) throws IOException {
		StandIn.pack("space", flags, "en", "Space", "sv", "Rymden");
		String index = "count=1\ngamegroupid_1=space\ngamegroupflags_space=" + flags + "\ngamegroup_space=Space\n";
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "main.properties"))) {
			out.write(index.getBytes(StandardCharsets.ISO_8859_1));
		}
		return start();
	}

	private static GameListActivity start() {
		return Robolectric.buildActivity(GameListActivity.class).setup().get();
	}

	/** Padlock, then the members-only screen: the address entered goes to the server, whose answer is awaited. */
	private static void signIn(GameListActivity list, String address, BooleanSupplier answered) throws Exception {
		button(list, "Space").performClick();
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		MembersOnlyActivity screen = Robolectric.buildActivity(MembersOnlyActivity.class, started.intent).setup().get();
		((EditText) screen.findViewById(R.id.username)).setText(address);
		screen.onBackPressed();
		returnResult(list, started, screen);
		StandIn.serve();
		StandIn.await(answered);
	}

	private static void chooseLanguage(GameListActivity list, String label) {
		shadowOf(list).clickMenuItem(R.string.menu_chosen_language);
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		ChooseLangActivity chooser = Robolectric.buildActivity(ChooseLangActivity.class, started.intent).setup().get();
		ListView choices = chooser.getListView();
		for (int i = 0; i < choices.getCount(); i++)
			if (choices.getItemAtPosition(i).toString().equals(label))
				shadowOf(choices).performItemClick(i);
		returnResult(list, started, chooser);
	}

	private static void returnResult(GameListActivity list, IntentForResult started, Activity screen) {
		shadowOf(list).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static ExpandableListAdapter adapter(GameListActivity list) {
		return list.getExpandableListAdapter();
	}

	/** The row of the group with that title as the list shows it (null when not shown). */
	private static View row(GameListActivity list, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView rows = list.getExpandableListView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (text(rows.getChildAt(i)).equals(title))
				return rows.getChildAt(i);
		return null;
	}

	private static View button(GameListActivity list, String title) {
		return row(list, title).findViewById(R.id.button);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(row.findViewById(R.id.new_game_text) != null ? R.id.new_game_text : R.id.new_gamegroup_text)).getText().toString();
	}
}
