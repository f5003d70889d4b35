/*
 * Checks the two steps of PackArchiver on an installed Animals pack whose grid picture is a
 * content URI. packArchive writes the pack's entries plus main.properties and a generated
 * pack.properties index. exportZip copies that zip and pulls the picture in through the content
 * resolver. The Pictures provider is registered under the URI's authority so the resolver accepts
 * it. The picture bytes themselves come from registerInputStream. The entry order in each zip is
 * asserted exactly.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import se.drarefen.base.downloadbase.DownloadApplication;

/** The packing rules of a publish: what packArchive and exportZip put into the zip. */
@RunWith(RobolectricTestRunner.class)
public class PackArchiverTest {

	/**
	 * The URI the pack names as image_1; its authority is the one Pictures is set up under.
	 */
	static final String PICTURE = "content://se.drarefen.test.pictures/cat";

	/** The picker's content provider: a PNG picture. */
	public static final class Pictures extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/** The Animals pack (with a picked grid picture) packed as the publish does; returns the packed zip. */
	static File packAnimals(DownloadApplication app) throws IOException {
		Packs.install(app, "animals", "Nature", Packs.ANIMALS + "image_1=" + PICTURE + "\n", "words.txt", "CAT\nDOG\nHORSE\n");
		app.initLanguage(app);
		File packed = new File(app.getCacheDir(), "packed.zip");
		// packArchive takes the game from the store and writes packed.zip in the cache dir; true
		// means it succeeded.
		assertTrue(PackArchiver.packArchive(app, app.store, app.store.getGame("animals"), packed));
		return packed;
	}

	static List<String> names(ZipFile zip) {
		List<String> names = new ArrayList<>();
		// Keeps the zip's own entry order, which the tests compare list for list.
		for (ZipEntry e : java.util.Collections.list(zip.entries()))
			names.add(e.getName());
		return names;
	}

	static Properties read(ZipFile zip, String entry) throws IOException {
		Properties props = new Properties();
		props.load(zip.getInputStream(zip.getEntry(entry)));
		return props;
	}

	@Test
	public void packArchiveWritesEveryEntryOnceAndThePackInfo() throws IOException {
		try (ZipFile zip = new ZipFile(packAnimals((DownloadApplication) RuntimeEnvironment.getApplication()))) {
			// Each entry appears once: words.txt from the pack, then main.properties, then the
			// generated pack.properties.
			assertEquals(List.of("words.txt", "main.properties", "pack.properties"), names(zip));
			assertEquals("1", read(zip, "main.properties").getProperty("count"));
			Properties pack = read(zip, "pack.properties");
			assertEquals("animals", pack.getProperty("gamegroupid_1"));
			// pack.properties maps index 1 to the id animals, and the id to its group name Nature.
			assertEquals("Nature", pack.getProperty("gamegroup_animals"));
		}
	}

	@Test
	public void exportZipAddsThePickedPictureAndWritesMainPropertiesLast() throws IOException {
		DownloadApplication app = (DownloadApplication) RuntimeEnvironment.getApplication();
		File packed = packAnimals(app);
		// Four bytes that begin like a PNG header; the test only checks that they are copied
		// unchanged.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
		Robolectric.setupContentProvider(Pictures.class, "se.drarefen.test.pictures");
		shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(PICTURE), new ByteArrayInputStream(png));
		File export = new File(app.getCacheDir(), "export.zip");
		assertTrue(PackArchiver.exportZip(app.getContentResolver(), export.getPath(), packed.getPath()));
		try (ZipFile zip = new ZipFile(export)) {
			// The picture is added as image_1.png, and main.properties comes last. In it, image_1
			// now names that entry instead of the content URI.
			assertEquals(List.of("words.txt", "pack.properties", "image_1.png", "main.properties"), names(zip));
			assertArrayEquals(png, zip.getInputStream(zip.getEntry("image_1.png")).readAllBytes());
			assertEquals("image_1.png", read(zip, "main.properties").getProperty("image_1"));
		}
	}
}
