package se.drarefen.games.alfagrid;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test data: a downloaded game pack in the app's files, as the store keeps it (the index and the pack's zip). */
public final class Packs {

	/** One English game, 8x8, three words. */
	public static final String ANIMALS = "count=1\nname_1=Animals\nlang_1=en\ncolumns_1=8\nrows_1=8\nseed_1=7\nwords_1=words.txt\n";

	/** Writes pack {@code id} (group name {@code group}) with main.properties and the entries given as name, text pairs. */
	public static void install(Context context, String id, String group, String mainProperties, String... entries) throws IOException {
		File dir = context.getFilesDir();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, id + ".zip")))) {
			put(zip, "main.properties", mainProperties);
			for (int i = 0; i < entries.length; i += 2)
				put(zip, entries[i], entries[i + 1]);
		}
		String index = "count=1\ngamegroupid_1=" + id + "\ngamegroupflags_" + id + "=2\ngamegroup_" + id + "=" + group
				+ "\nfilename_" + id + "=" + id + ".zip\n";
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.properties"))) {
			out.write(index.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** The Animals pack under id "animals". */
	public static void installAnimals(Context context) throws IOException {
		install(context, "animals", "Nature", ANIMALS, "words.txt", "CAT\nDOG\nHORSE\n");
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.ISO_8859_1));
		zip.closeEntry();
	}
}
