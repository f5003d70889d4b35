package se.drarefen.base.downloadbase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import se.drarefen.games.alfagrid.Packs;
import se.drarefen.games.alfagrid.R;
import se.drarefen.stubs.server.GameServerStandIn;

/**
 * Test fixture for the download jobs: the server stand-in on 127.0.0.1 with the setting pointing at it, the started
 * DownloadService run as Android runs it, and the few steps a user takes on a game list screen. Download tests extend it
 * to have the stand-in started for the class and emptied after each test.
 */
public abstract class StandIn {

	public static GameServerStandIn server;
	public static File packs;
	private static ServiceController<DownloadService> service;

	/** Before the class: the Application reads the setting when it is created. */
	@BeforeClass
	public static void startServer() throws IOException {
		packs = Files.createTempDirectory("packs").toFile();
		server = new GameServerStandIn(packs);
		System.setProperty("se.drarefen.alfagrid.server", "http://127.0.0.1:" + server.start(0));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("se.drarefen.alfagrid.server");
	}

	/** After each test: empties the server's packs and resets its switch. */
	@After
	public void resetServer() {
		for (File f : packs.listFiles())
			f.delete();
		server.setRefuseVersion(0);
		service = null;
	}

	/** Puts pack id (the Animals game) on the server; names are language, name pairs of its group. */
	public static File pack(String id, int flags, String... names) throws IOException {
		File zip = new File(packs, id + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			String[] entries = { "pack.properties", group(id, flags, names), "main.properties", Packs.ANIMALS, "words.txt", "CAT\nDOG\nHORSE\n" };
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return zip;
	}

	/** The app's stored list knows group id (not downloaded). */
	public static void known(String id, int flags, String... names) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "main.properties"))) {
			out.write(("count=1\n" + group(id, flags, names)).getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	private static String group(String id, int flags, String... names) {
		StringBuilder props = new StringBuilder("gamegroupid_1=" + id + "\ngamegroupflags_" + id + "=" + flags + "\n");
		for (int i = 0; i < names.length; i += 2)
			props.append("gamegroup_").append(id).append(names[i].equals("en") ? "" : "_" + names[i]).append('=').append(names[i + 1]).append('\n');
		return props.toString();
	}

	/** Hands every started DownloadService intent, in order, to the one running service. */
	public static void serve() {
		Intent intent;
		int startId = 0;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(DownloadService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Runs the main looper until done holds and the service has stopped itself (at most 10 s); the service is then destroyed, as Android does. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!(done.getAsBoolean() && (service == null || shadowOf(service.get()).isStoppedBySelf())) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	/** The row with that title as the list shows it (null when not shown). */
	public static View row(ExpandableListActivity screen, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView rows = screen.getExpandableListView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (text(rows.getChildAt(i)).equals(title))
				return rows.getChildAt(i);
		return null;
	}

	/** The download / padlock / cancel button of a group row (null when it has none). */
	public static View button(ExpandableListActivity screen, String title) {
		return row(screen, title).findViewById(R.id.button);
	}

	public static String text(View row) {
		TextView game = row.findViewById(R.id.new_game_text);
		return (game != null ? game : (TextView) row.findViewById(R.id.new_gamegroup_text)).getText().toString();
	}

	/** Menu, language screen, the language with that label; the choice goes back to the screen. */
	public static void chooseLanguage(Activity screen, String label) {
		shadowOf(screen).clickMenuItem(R.string.menu_chosen_language);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		ChooseLangActivity chooser = Robolectric.buildActivity(ChooseLangActivity.class, started.intent).setup().get();
		ListView choices = chooser.getListView();
		for (int i = 0; i < choices.getCount(); i++)
			if (choices.getItemAtPosition(i).toString().equals(label))
				shadowOf(choices).performItemClick(i);
		returnResult(screen, started, chooser);
	}

	/** Padlock of the group, members-only screen: the address is entered and Back pressed; the result goes back to the screen. */
	public static void signIn(ExpandableListActivity screen, String title, String address) {
		button(screen, title).performClick();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		MembersOnlyActivity membersOnly = Robolectric.buildActivity(MembersOnlyActivity.class, started.intent).setup().get();
		((EditText) membersOnly.findViewById(R.id.username)).setText(address);
		membersOnly.onBackPressed();
		returnResult(screen, started, membersOnly);
	}

	private static void returnResult(Activity screen, IntentForResult started, Activity answered) {
		shadowOf(screen).receiveResult(started.intent, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
	}
}
