package se.drarefen.base.downloadbase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import se.drarefen.games.alfagrid.Packs;
import se.drarefen.stubs.server.GameServerStandIn;

/** Test fixture: the server stand-in on 127.0.0.1 with the setting pointing at it, and the started DownloadService run as Android runs it. */
public final class StandIn {

	public static GameServerStandIn server;
	public static File packs;
	private static ServiceController<DownloadService> service;

	/** Call in @BeforeClass: the Application reads the setting when it is created. */
	public static void start() throws IOException {
		packs = Files.createTempDirectory("packs").toFile();
		server = new GameServerStandIn(packs, "/", true);
		System.setProperty("se.drarefen.alfagrid.server", "http://127.0.0.1:" + server.start(0));
	}

	public static void stop() {
		server.stop();
		System.clearProperty("se.drarefen.alfagrid.server");
	}

	/** Empties the server's packs and resets its switches. */
	public static void reset() {
		for (File f : packs.listFiles())
			f.delete();
		server.setRefuseVersion(0);
		service = null;
	}

	/** Puts pack id (the Animals game) on the server; names are language, name pairs of the group. */
	public static File pack(String id, int flags, String... names) throws IOException {
		StringBuilder props = new StringBuilder("gamegroupid_1=" + id + "\ngamegroupflags_" + id + "=" + flags + "\n");
		for (int i = 0; i < names.length; i += 2)
			props.append("gamegroup_").append(id).append(names[i].equals("en") ? "" : "_" + names[i]).append('=').append(names[i + 1]).append('\n');
		File zip = new File(packs, id + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			String[] entries = { "pack.properties", props.toString(), "main.properties", Packs.ANIMALS, "words.txt", "CAT\nDOG\nHORSE\n" };
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return zip;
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
}
