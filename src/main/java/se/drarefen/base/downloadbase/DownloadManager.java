/*
 * Keeps a map of game groups keyed by id, seeded from the bundled pack.properties asset when
 * constructed and extended from main.properties in the working directory. Each group's variants
 * are read from its zip archive, or from the assets for built-in groups. Property keys follow one
 * pattern, a base name plus "_" index or id plus an optional "_" language, built by the static
 * helpers that both readers and writers share. Rewrites of main.properties and of archives, and
 * the lazily created DownloadIndex, are guarded by the static LOCK; saveIndex saves the index and
 * then drops it. Server URIs for get.php, post.php and getp.php all start their query with "v=3".
 */
package se.drarefen.base.downloadbase;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import se.drarefen.base.downloadbase.GameVariant.Variant;

public final class DownloadManager {

    /**
     * Immutable color holder produced by readColor, which always forces the alpha byte to 0xff.
     */
    public static final class ColorValue {

        /** ARGB color value */
        public final int argb;

        public ColorValue(int argb) {
            this.argb = argb;
        }

    }
    /**
     * Non-static, so each instance belongs to an enclosing DownloadManager; the variants list is
     * stored as the reference passed in.
     */
    public final class GameEntry {

        /** The game */
        public final Game game;

        /** The variants of the game */
        public final List<GameVariant> variants;

        public GameEntry(Game game, List<GameVariant> variants) {
            this.game = game;
            this.variants = variants;
        }

    }
    protected final DownloadApplication app;
    protected final File dir;
    /**
     * Group id to Game. loadPack fills it first, loadExistingIndex adds only ids not yet present
     * (so pack groups keep their entry), attachVariants adds unseen variant groups, and addGame
     * overwrites by id.
     */
    public final Map<String, Game> games;
    /**
     * Created on demand under LOCK by enqueueRequest, purgeGame, addDownloadEntry and removeGame,
     * and set back to null by saveIndex, so the next use builds a fresh DownloadIndex.
     */
    public DownloadIndex index;
    /**
     * Used as a direct prefix for "get.php" and the other script names, so it needs its own
     * trailing separator; a base ending in a slash gives base + "get.php?v=3&id=...".
     */
    protected final String serverUri;

    /**
     * Set by updateFromAssets when main.properties exists and by markScanned; nothing in this
     * class clears it.
     */
    protected boolean scanned;

    /**
     * Static, so one lock covers every instance: main.properties reads and writes, archive
     * rewrites and the index all synchronize on it.
     */
    public static final Object LOCK = new Object();

    /**
     * Character set used to decode variant description texts, both from archives and from assets.
     */
    public String charset;

    /**
     * games and serverUri must be assigned before loadPack runs, because loadPack reads serverUri
     * and puts into games; charset is read by no part of loadPack, so it is assigned afterwards.
     */
    DownloadManager(DownloadApplication app, File dir, AssetManager am,
            String serverUri) {
        this.app = app;
        this.dir = dir;
        games = new HashMap<String, Game>();
        this.serverUri = serverUri;
        loadPack(am);
        index = null;
        scanned = false;
        charset = DownloadApplication.getCharsetName();
    }

    /**
     * Returns the first i in 1..max with no gamegroupid_i key, or max when every slot is taken.
     * Example: gamegroupid_1 and gamegroupid_3 present, max 3, gives 2; all three present gives 3,
     * which addGame reads as "append". max 0 returns 0.
     */
    private static int findFreeGroupIndex(Properties props, int max) {
        int freeIndex = max;
        StringBuilder sb = new StringBuilder("gamegroupid");
        sb.append('_');
        int nameLen = sb.length();
        for (int i = 1; i <= max; ++i) {
            sb.append(i);
            String indexName = sb.toString();
            if (props.getProperty(indexName) == null) {
                freeIndex = i;
                break;
            }
            // Cuts the builder back to "gamegroupid_" so the next number replaces the previous one
            // instead of being appended to it.
            sb.setLength(nameLen);
        }
        return freeIndex;
    }

    /**
     * Looks up name, or name_index when index is above 0, with no language override. Text that is
     * not a decimal integer makes Integer.parseInt throw NumberFormatException, which is not
     * caught here.
     */
    public static int getIntProperty(Properties props, String name, int index,
            int defaultValue) {
        String s = getIndexedProperty(props, name, index, null);
        int result;
        if (s != null) {
            result = Integer.parseInt(s);
        } else {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Builds base + "get.php?v=3&id=" + id; the id is appended as given, without encoding.
     */
    public static Uri buildGetUri(String serverUri, String id) {
        StringBuilder sb = new StringBuilder(serverUri);
        sb.append("get.php");
        sb.append('?');
        appendVersion(sb);
        sb.append("id").append('=').append(id);
        return Uri.parse(sb.toString());
    }

    /**
     * Builds base + "post.php?v=3&i=" + prof + "&f=" + file, with both values appended as given.
     */
    public static Uri buildPostUri(String serverUri, String prof, String file) {
        StringBuilder sb = new StringBuilder(120);
        sb.append(serverUri);
        sb.append("post.php");
        sb.append('?');
        appendVersion(sb);
        sb.append("i").append('=').append(prof);
        sb.append('&');
        sb.append("f").append('=').append(file);
        return Uri.parse(sb.toString());
    }

    /**
     * Finds the variant for lang and reads the archive entry named by its description, decoding
     * with charset. Returns null when there is no such variant, no description, no entry, or on
     * any IOException, including an unsupported charset name; text read before a failure is
     * discarded because result is set only after the loop ends.
     */
    public static String readEntryText(String charset, char[] buf, ZipFile zip,
            GameVariant gameEntry, String lang) {
        String result = null;
        Variant variant = gameEntry.findVariant(lang);
        if (variant != null && variant.description != null) {
            ZipEntry zipEntry = zip.getEntry(variant.description);
            if (zipEntry != null) {
                InputStream is = null;
                InputStreamReader reader = null;
                try {
                    is = zip.getInputStream(zipEntry);
                    reader = new InputStreamReader(is, charset);
                    StringBuilder sb = new StringBuilder();
                    int rd;
                    do {
                        // Always asks for 512 chars, so buf must hold at least 512;
                        // loadVariantTexts passes exactly that size.
                        rd = reader.read(buf, 0, 512);
                        if (rd > 0) {
                            sb.append(buf, 0, rd);
                        }
                    } while (rd != -1);
                    result = sb.toString();
                } catch (IOException exn) {
                    // Ignore
                } finally {
                    // The stream is closed on its own as well, which covers the case where
                    // creating the reader failed and only the stream is open.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException exn) {
                            // Ignore
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException exn) {
                            // Ignore
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads name, or name_index when index is above 0. With a lang, name_index_lang replaces that
     * result only when the key exists. Example: ("gamegroupid", 2, "de") reads gamegroupid_2, then
     * gamegroupid_2_de if present. "en" gets no special treatment here, unlike the put helpers.
     */
    public static String getIndexedProperty(Properties props, String name,
            int index, String lang) {
        StringBuilder sb = new StringBuilder(name);
        if (index > 0) {
            sb.append('_');
            sb.append(index);
        }
        String result = props.getProperty(sb.toString());
        if (lang != null) {
            sb.append('_');
            sb.append(lang);
            String name2 = sb.toString();
            if (props.containsKey(name2)) {
                result = props.getProperty(name2);
            }
        }
        return result;
    }

    /**
     * Reads name_lang, or name alone when lang is empty. parseGame, readFileNames and closeGame
     * pass a group id here, so ("filename", "g1") reads filename_g1. A null lang throws
     * NullPointerException.
     */
    private static String getLangProperty(Properties props, String name,
            String lang) {
        StringBuilder sb = new StringBuilder(name);
        if (lang.length() != 0) {
            sb.append('_');
            sb.append(lang);
        }
        return props.getProperty(sb.toString());
    }

    /**
     * The qlang lookup replaces the first result even when its key is missing. Example: ("title",
     * "g1", "fr") returns only title_g1_fr, and gives null rather than title_g1 when that key is
     * absent. A null qlang or "en" keeps title_g1.
     */
    public static String getLocalizedProperty(Properties props, String name,
            String lang, String qlang) {
        StringBuilder sb = new StringBuilder(name);
        if (lang.length() != 0) {
            sb.append('_');
            sb.append(lang);
        }
        String result = props.getProperty(sb.toString());
        if (qlang != null && !qlang.equals("en")) {
            sb.append('_');
            sb.append(qlang);
            result = props.getProperty(sb.toString());
        }
        return result;
    }

    /**
     * Never returns null: a missing or unreadable file gives whatever was loaded so far, which is
     * empty when the file cannot be opened.
     */
    public static Properties loadProperties(File path) {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            props.load(in);
            // Closed and nulled inside the try so that the finally block does not close the stream
            // a second time.
            in.close();
            in = null;
        } catch (FileNotFoundException exn) {
            // Ignore
        } catch (IOException exn) {
            // Ignore
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exn) {
                    // Ignore
                }
            }
        }
        return props;
    }

    /**
     * Key is baseName, or baseName_fid for any non-zero fid. Only "#" followed by exactly six hex
     * digits is accepted, and the alpha is forced opaque: "#3366cc" becomes 0xff3366cc. "#fff",
     * "red" or "#gg0000" all give null.
     */
    public static ColorValue readColor(Properties props, String baseName,
            int fid) {
        ColorValue cv = null;
        StringBuilder sb = new StringBuilder(baseName);
        if (fid != 0) {
            sb.append('_');
            sb.append(fid);
        }
        String value = props.getProperty(sb.toString());
        if (value != null && value.length() != 0 && value.charAt(0) == '#') {
            try {
                value = value.substring(1);
                if (value.length() == 6) {
                    int rgb = Integer.parseInt(value, 16);
                    cv = new ColorValue(rgb | 0xff000000);
                }
            } catch (NumberFormatException exn) {
                // Ignore
            }
        }
        
        return cv;
    }

    /**
     * Only the slot key uses gid (gamegroupid_gid, or gamegroupid when gid is 0 or below); every
     * other field is keyed by the group id read from that slot: gamegroupflags_id, filename_id,
     * cf24_id and dn53_id. Returns null when the slot key is missing.
     */
    public static Game parseGame(String packUri, Properties props, int gid,
            boolean builtIn) {
        Game game = null;
        String id = getIndexedProperty(props, "gamegroupid", gid,
                null);
        if (id != null) {
            int flags = 0;
            try {
                String flagText =
                        getLangProperty(props, "gamegroupflags", id);
                if (flagText != null) {
                    // Flags text that is not an integer is ignored and leaves the flags at 0.
                    flags = Integer.parseInt(flagText);
                }
            } catch (NumberFormatException exn) {
            }
            String fn = getLangProperty(props, "filename", id);
            String groupId = getLangProperty(props, "cf24", id);
            String title = getLangProperty(props, "dn53", id);
            // The download URI comes from packUri and the id through buildGetUri, so built-in and
            // downloaded groups share the same URI form.
            game = new Game(id, buildGetUri(packUri, id), fn, builtIn, flags, gid, groupId);
            if (title != null) {
                game.setTitle(title);
            }
            game.readNames(props, "gamegroup", id);
        }
        return game;
    }

    /**
     * Reads the bundled pack.properties and registers groups 1..count as built-in, where count
     * defaults to 1. A missing asset or a read error leaves games empty; a non-numeric count
     * throws NumberFormatException, which is not caught.
     */
    private void loadPack(AssetManager am) {
        InputStream is = null;
        try {
            is = am.open("pack.properties");
            Properties props = new Properties();
            props.load(is);
            String tmp = props.getProperty("count", "1");
            int count = Integer.parseInt(tmp);
            for (int index = 0; index < count; ++index) {
                Game game = parseGame(serverUri, props, index + 1, true);
                // Each slot from 1 to count needs a gamegroupid_i key: a missing one makes
                // parseGame return null, and getId then throws NullPointerException, which is not
                // caught here.
                games.put(game.getId(), game);
            }
        } catch (IOException exn) {
            // Ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exn) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Appends "v=3&", so callers follow it directly with their own first parameter and no
     * separator of their own.
     */
    private static void appendVersion(StringBuilder sb) {
        sb.append("v").append('=')
                .append(3).append('&');
    }

    /**
     * Errors from writing propagate to the caller; only errors from the final close are dropped.
     */
    protected static void storeProperties(Properties props, File file)
            throws IOException {
        OutputStream os = null;
        try {
            os =
                    new BufferedOutputStream(new FileOutputStream(file));
            props.store(os, null);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException exn) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Unlike getIndexedProperty, the index suffix is always added, so index 0 writes baseName_0. A
     * null or "en" lang writes the key without a language suffix, making English the unsuffixed
     * key.
     */
    public static void putIndexedProperty(Properties props, String baseName,
            String value, int index, String lang) {
        StringBuilder sb = new StringBuilder(baseName);
        sb.append('_').append(index);
        if (lang != null && !lang.equals("en")) {
            sb.append('_').append(lang);
        }
        props.setProperty(sb.toString(), value);
    }

    /**
     * Writes baseName_id, or baseName when id is empty, plus _lang unless lang is null or "en". id
     * must not be null.
     */
    public static void putLocalizedProperty(Properties props, String baseName,
            String value, String id, String lang) {
        StringBuilder sb = new StringBuilder(baseName);
        if (id.length() != 0) {
            sb.append('_').append(id);
        }
        if (lang != null && !lang.equals("en")) {
            sb.append('_').append(lang);
        }
        props.setProperty(sb.toString(), value);
    }

    /**
     * Writes the same keys parseGame reads, with the slot taken from getVersion(). filename, cf24
     * and dn53 are written only when they are non-null; a null value leaves any existing key as it
     * was rather than removing it.
     */
    public static void writeGame(Properties props, Game entity) {
        String id = entity.getId();
        putIndexedProperty(props, "gamegroupid", id,
                entity.getVersion(), null);
        putLocalizedProperty(props, "gamegroupflags",
                String.valueOf(entity.getFlags()), id, null);
        entity.writeNames(props, "gamegroup", id);
        String fn = entity.getFileName();
        if (fn != null) {
            putLocalizedProperty(props, "filename", fn, id,
                    null);
        }
        String groupId = entity.getGroupId();
        if (groupId != null) {
            putLocalizedProperty(props, "cf24", groupId, id, null);
        }
        String title = entity.getTitle();
        if (title != null) {
            putLocalizedProperty(props, "dn53", title, id, null);
        }
    }

    /**
     * A single 512-char buffer is shared by every variant, matching the fixed read size in
     * readEntryText.
     */
    private void loadVariantTexts(ZipFile zip, GameVariant[] variants,
            String lang) {
        char[] buf = new char[512];
        for (GameVariant variant : variants) {
            String summary = readEntryText(charset, buf, zip, variant, lang);
            if (summary != null) {
                // findVariant gives a non-null result here, since readEntryText returns text only
                // after finding the variant for the same lang.
                variant.findVariant(lang).summary = summary;
            }
        }
    }

    /**
     * Copies until read reports end of stream, without closing either stream. buf must be
     * non-empty: with length 0, read returns 0 every time and the loop never ends.
     */
    public static void copyStream(byte[] buf, InputStream is, OutputStream os)
            throws IOException {
        for (;;) {
            int rd = is.read(buf);
            if (rd < 0) {
                break;
            }
            os.write(buf, 0, rd);
        }
    }

    /**
     * Serializes props into memory first, then writes them as one new entry named entryName; zos
     * stays open for further entries.
     */
    public static void writeEntryProperties(byte[] buf, String entryName,
            ZipOutputStream zos, Properties props) throws IOException {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        ZipEntry zipEntry = null;
        try {
            bos = new ByteArrayOutputStream();
            props.store(bos, null);
            is = new ByteArrayInputStream(bos.toByteArray());
            zipEntry = new ZipEntry(entryName);
            zos.putNextEntry(zipEntry);
            copyStream(buf, is, zos);
            zos.closeEntry();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException exn) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exn) {
                }
            }
            // Makes sure an entry opened before a failure is closed before the exception leaves
            // this method.
            if (zipEntry != null) {
                try {
                    zos.closeEntry();
                } catch (IOException exn) {
                }
            }
        }
    }

    /**
     * Each copied entry is created from its name alone, so sizes, times and comments of the source
     * entry are not carried over, and the data is decompressed and written again with dst's
     * settings. excluded must not be null.
     */
    public static void copyZipEntries(byte[] buf, ZipFile src,
            ZipOutputStream dst, Set<String> excluded) throws IOException {
        InputStream dis = null;
        ZipEntry zipEntry = null;
        Enumeration<? extends ZipEntry> iter = src.entries();
        while (iter.hasMoreElements()) {
            ZipEntry entry = iter.nextElement();
            String name = entry.getName();
            if (!excluded.contains(name)) {
                try {
                    dis = src.getInputStream(entry);
                    zipEntry = new ZipEntry(name);
                    dst.putNextEntry(zipEntry);
                    copyStream(buf, dis, dst);
                } finally {
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException exn) {
                        }
                    }
                    if (zipEntry != null) {
                        try {
                            dst.closeEntry();
                        } catch (IOException exn) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the fixed entry name that loadMainProperties and loadVariants look up.
     */
    public static void writeMainProperties(byte[] buf, ZipOutputStream zos,
            Properties props) throws IOException {
        writeEntryProperties(buf, "main.properties", zos, props);
    }

    /**
     * Removes baseName_id (baseName when id is empty) and, when localized, baseName_id_code for
     * each code in GameVariant.langCodes. Returns true when at least one key was removed. Example:
     * ("closecode", "g1", false) removes only closecode_g1.
     */
    public static boolean removeKeys(Properties props, String baseName,
            String id, boolean localized) {
        StringBuilder sb = new StringBuilder(baseName);
        if (id.length() != 0) {
            sb.append('_').append(id);
        }
        boolean found = false;
        String name = sb.toString();
        if (props.containsKey(name)) {
            found = true;
            props.remove(name);
        }
        if (localized) {
            sb.append('_');
            int len = sb.length();
            for (String lang : GameVariant.langCodes) {
                sb.append(lang);
                String name2 = sb.toString();
                if (props.containsKey(name2)) {
                    found = true;
                    props.remove(name2);
                }
                sb.setLength(len);
            }
        }
        return found;
    }

    /**
     * Returns the first i in 1..count whose name_i equals name, or -1 when none does. Example:
     * name_1 = "de", name_2 = "fr", looking for "fr" with count 2 gives 2.
     */
    private static int findNameIndex(Properties props, String name, int count) {
        StringBuilder sb = new StringBuilder();
        sb.append("name");
        sb.append('_');
        int len = sb.length();
        int result = -1;
        for (int i = 1; i <= count; ++i) {
            sb.append(i);
            String tmp = props.getProperty(sb.toString());
            if (tmp != null && tmp.equals(name)) {
                result = i;
                break;
            }
            sb.setLength(len);
        }
        return result;
    }

    /**
     * Builds base + "getp.php?v=3&lang=" + lang.
     */
    public static Uri buildGetpUri(String baseUri, String lang) {
        StringBuilder sb = new StringBuilder(baseUri);
        sb.append("getp.php");
        sb.append('?');
        appendVersion(sb);
        sb.append("lang").append('=').append(lang);
        return Uri.parse(sb.toString());
    }

    /**
     * Reads prefix_i, or prefix when i is 0 or below. With a non-"en" lang, prefix_i_lang wins if
     * it exists; otherwise "_lang" is inserted before the last dot of the base value. Example:
     * image_2 = "pic.png", lang "de", no image_2_de, gives "pic_de.png". A value with no dot comes
     * back unchanged.
     */
    public static String getFallbackProperty(Properties props, String prefix,
            int i, String lang) {
        StringBuilder sb = new StringBuilder(prefix);
        if (i > 0) {
            sb.append('_').append(i);
        }
        String name = sb.toString();
        String value = props.getProperty(name);
        if (lang != null) {
            // For "en" the key stays prefix_i, so the base value is returned as it is, and null
            // when it is missing.
            if (!lang.equals("en")) {
                sb.append('_').append(lang);
            }
            name = sb.toString();
            if (props.containsKey(name)) {
                value = props.getProperty(name);
            } else if (value != null) {
                sb = new StringBuilder(value);
                int index = sb.lastIndexOf(".");
                if (index >= 0) {
                    sb.insert(index, lang);
                    sb.insert(index, '_');
                }
                value = sb.toString();
            }
        }
        return value;
    }

    /**
     * Opening errors from ZipFile propagate. An archive without main.properties gives empty
     * properties, never null.
     */
    public static Properties loadMainProperties(File zipPath) throws IOException {
        Properties props = null;
        ZipFile zip = null;
        InputStream is = null;
        try {
            zip = new ZipFile(zipPath);
            ZipEntry ze = zip.getEntry("main.properties");
            props = new Properties();
            if (ze != null) {
                is = zip.getInputStream(ze);
                if (is != null) {
                    props.load(is);
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exn) {
                }
            }
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException exn) {
                }
            }
        }
        return props;
    }

    /**
     * Same key rule as getFallbackProperty without any language: prefix_i, or prefix when i is 0
     * or below.
     */
    public static String getPropertyDefault(Properties props, String prefix,
            int i, String defaultValue) {
        StringBuilder sb = new StringBuilder(prefix);
        if (i > 0) {
            sb.append('_').append(i);
        }
        String name = sb.toString();
        String value = props.getProperty(name, defaultValue);
        return value;
    }

    /**
     * Reads the file names of all game groups listed in the main.properties
     * of the given directory.
     */
    public static ArrayList<String> readFileNames(File dir) {
        File propsFile = new File(dir, "main.properties");
        // Stays empty when the file is missing, count is 0 or less, or reading fails. Groups
        // without an id or filename are skipped, so the list can be shorter than count.
        ArrayList<String> result = new ArrayList<String>();
        // Held while reading, so the file is not read half-way through a rewrite by closeGame,
        // saveGame or addGame, which take the same lock.
        synchronized (LOCK) {
            if (propsFile.exists()) {
                FileInputStream is = null;
                try {
                    is = new FileInputStream(propsFile);
                    Properties props = new Properties();
                    props.load(is);
                    String tmp = props.getProperty("count",
                            "0");
                    // A non-numeric count throws NumberFormatException; only IOException is
                    // caught, so it leaves the method.
                    int count = Integer.parseInt(tmp);
                    if (count > 0) {
                        result = new ArrayList<String>(count);
                        for (int i = 1; i <= count; ++i) {
                            String id = getIndexedProperty(props,
                                    "gamegroupid", i, null);
                            if (id != null) {
                                String fileName =
                                        getLangProperty(props, "filename", id);
                                if (fileName != null) {
                                    result.add(fileName);
                                }
                            }
                        }
                    }
                } catch (IOException exn) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException exn) {
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Merges groups listed in dir/main.properties, where count defaults to 1, as non-built-in.
     * Slots without an id are skipped, and ids already known keep their existing Game. Returns
     * false only when the file does not exist; a read failure still returns true.
     */
    private boolean loadExistingIndex() {
        boolean hasProps = true;
        File propsFile = new File(dir, "main.properties");
        if (propsFile.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(propsFile);
                Properties props = new Properties();
                props.load(is);
                String tmp = props.getProperty("count", "1");
                int count = Integer.parseInt(tmp);
                for (int i = 1; i <= count; ++i) {
                    Game game = parseGame(serverUri, props, i, false);
                    if (game != null && !games.containsKey(game.getId())) {
                        games.put(game.getId(), game);
                    }
                }
            } catch (FileNotFoundException exn) {
            } catch (IOException exn) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ign) {
                    }
                }
            }
        } else {
            hasProps = false;
        }
        return hasProps;
    }

    /**
     * Names the file after the group id; openZip and removeFromZip use the group's file name
     * instead.
     */
    private File zipFileFor(Game entry) {
        StringBuilder tmp = new StringBuilder(entry.getId()).append(".zip");
        return new File(dir, tmp.toString());
    }

    /**
     * Returns null for built-in groups. Any Throwable while opening dir/fileName, including a null
     * file name, is turned into IOException("Bad zip"). The caller must close the returned
     * ZipFile.
     */
    public final ZipFile openZip(Game entry) throws IOException {
        ZipFile result = null;
        if (!entry.isBuiltIn()) {
            try {
                File zipFile = new File(dir, entry.getFileName());
                result = new ZipFile(zipFile);
            } catch (Throwable thr) {
                throw new IOException("Bad zip");
            }
        }
        return result;
    }

    /**
     * When the archive cannot be opened, the task still runs with a null zip. The ZipFile passed
     * on is not closed in this method.
     */
    public final ArchiveTask createTask(DownloadApplication app,
            GameVariant variant, DownloadInfo info, Bundle args) {
        Context ctx = app.getApplicationContext();
        ArchiveTask task = app.createSession();
        Game gameEntry = variant.gameGroup;
        try {
            task.execute(ctx, variant, info, openZip(gameEntry), args);
        } catch (IOException e) {
            task.execute(ctx, variant, info, null, args);
        }
        return task;
    }

    /**
     * Returns null for an unknown id.
     */
    public final Game getGame(String id) {
        return games.get(id);
    }

    /**
     * Merges main.properties first, marking the manager scanned when that file exists, then loads
     * and attaches the variants of each available group. A group whose archive fails with
     * IOException is skipped. Returns true when any group had variants attached.
     */
    public final boolean updateFromAssets(AssetManager am, String lang) {
        if (loadExistingIndex()) {
            scanned = true;
        }
        boolean modified = false;
        // Iterates over a copy because attachVariants can put new groups into games, and changing
        // a HashMap while iterating its values throws ConcurrentModificationException.
        List<Game> l = new ArrayList<Game>(games.values());
        for (Game game : l) {
            if (game.isAvailable()) {
                try {
                    Map<String, Game> variantGames = new HashMap<String, Game>();
                    GameVariant[] variantList =
                            loadVariants(am, game, lang, variantGames);
                    if (variantList != null) {
                        if (attachVariants(variantList, variantGames, false)) {
                            if (!modified) {
                                modified = true;
                            }
                        }
                    }
                } catch (IOException exn) {
                }
            }
        }
        return modified;
    }

    /**
     * When closing (unclose false): with closecode_id set, only a matching code closes; without
     * one, only a null or empty code closes. Unclosing always proceeds. Returns false, writing
     * nothing, when main.properties is missing or the id is unknown. Example: closecode_g1 =
     * "1234" with code "12" gives false.
     */
    public final boolean closeGame(String id, String code, boolean unclose)
            throws IOException {
        boolean doClose = false;
        Game game = null;
        File ip = new File(dir, "main.properties");
        synchronized (LOCK) {
            if (ip.exists()) {
                game = getGame(id);
                if (game != null) {
                    Properties props = loadProperties(ip);
                    if (!unclose) {
                        String closeCode =
                                getLangProperty(props, "closecode", id);
                        if (closeCode != null) {
                            if (code != null && code.equals(closeCode)) {
                                doClose = true;
                            }
                        } else if (code == null || code.length() == 0) {
                            doClose = true;
                        }
                    } else {
                        doClose = true;
                    }
                    // Closing removes the close code; unclosing with a non-empty code stores it as
                    // the new closecode_id. The flags are written after setHidden, so whatever
                    // flags the Game reports at that point are what get stored.
                    if (doClose) {
                        if (!unclose) {
                            removeKeys(props, "closecode", id,
                                    false);
                        } else if (code != null && code.length() > 0) {
                            putLocalizedProperty(props,
                                    "closecode", code, id, null);
                        }
                        game.setHidden(unclose ? false : true);
                        putLocalizedProperty(props,
                                "gamegroupflags",
                                String.valueOf(game.getFlags()), id, null);
                        storeProperties(props, ip);
                    }
                }
            }
        }
        return doClose;
    }

    /**
     * Creates the index on first use; versionOk is read under the same lock, right after this
     * request has been handled.
     */
    public final boolean enqueueRequest(
            DownloadService.DownloadJob job, String lang) {
        synchronized (LOCK) {
            if (index == null) {
                index = new DownloadIndex(this);
            }
            index.handleRequest(job, lang);
            return index.versionOk;
        }
    }

    /**
     * Moves the archive aside to a .old file, writes a new archive at the original path with every
     * entry except those collected by readExtras, writes the updated main.properties, then deletes
     * the .old copy. Returns false when the archive is empty or missing, count is 0, or no name_i
     * equals lang.
     */
    public final boolean removeFromZip(DownloadApplication app, Game entry,
            String lang) {
        boolean result = false;
        File zipPath = new File(dir, entry.getFileName());
        // The object used only for readExtras and writeDefaults below, which choose the entries to
        // leave out and update the properties for the removed slot.
        GameVariant entryTemplate = app.createStore(entry);
        byte[] buf = new byte[8192];
        ZipOutputStream zos = null;
        OutputStream os = null;
        File oldFile = null;
        synchronized (LOCK) {
            try {
                // File.length gives 0 for a missing file, so a missing or empty archive returns
                // false without touching anything.
                if (zipPath.length() > 0L) {
                    Properties props = loadMainProperties(zipPath);

                    String tmp = props.getProperty("count", "0");
                    int count = Integer.parseInt(tmp);
                    if (count > 0) {
                        int index = findNameIndex(props, lang, count);
                        if (index > 0) {
                            // Here if the name is in the properties
                            File tempFile =
                                    new File(zipPath.getParentFile(), zipPath.getName());
                            StringBuilder sb = new StringBuilder();
                            sb.append(zipPath.getName());
                            // "g1.zip" gives "g1.old". A name without a dot keeps its whole name,
                            // so oldFile then names the archive itself.
                            int dotIndex = sb.lastIndexOf(".");
                            if (dotIndex >= 0) {
                                sb.setLength(dotIndex);
                                sb.append(".old");
                            }
                            oldFile =
                                    new File(zipPath.getParentFile(), sb.toString());
                            // On a failed rename the outer catch finds no .old file, so the
                            // archive at zipPath is not deleted and stays as it was.
                            if (!tempFile.renameTo(oldFile)) {
                                throw new IOException("Rename failed:".concat(zipPath.getAbsolutePath()));
                            }
                            // Truncates or creates the file at the original path; the old content
                            // now lives only in the .old copy.
                            os = new FileOutputStream(zipPath);
                            zos = new ZipOutputStream(
                                    new BufferedOutputStream(os));
                            Set<String> tmpSet = new HashSet<String>();
                            entryTemplate.readExtras(tmpSet, props, count, index);
                            ZipFile oldZipFile = null;
                            try {
                                oldZipFile = new ZipFile(oldFile);
                                copyZipEntries(buf, oldZipFile, zos, tmpSet);
                            } catch (IOException exn) {
                                // Move the original archive back before giving up
                                oldFile.renameTo(zipPath);
                                throw exn;
                            } finally {
                                if (oldZipFile != null) {
                                    oldZipFile.close();
                                }
                            }
                            entryTemplate.writeDefaults(props, index);
                            // count shrinks only when the removed slot is the last one: count 3
                            // with index 3 becomes 2, while index 2 leaves count at 3.
                            if (index == count) {
                                --count;
                                props.setProperty(
                                        "count",
                                        String.valueOf(count));
                            }
                            // main.properties must not also arrive through copyZipEntries, since
                            // ZipOutputStream rejects a second entry with the same name.
                            writeMainProperties(buf, zos, props);
                            // The .old copy is deleted only after every entry and main.properties
                            // have been written and the archive is closed (its central directory
                            // is written on close).
                            zos.close();
                            oldFile.delete();
                            result = true;
                        }
                    }
                }
            } catch (IOException exn) {
                // Any I/O failure drops the archive, unless it is the original: a copy moved aside
                // (and not yet moved back) takes its place again.
                if (oldFile == null || oldFile.exists()) {
                    zipPath.delete();
                }
                if (oldFile != null) {
                    oldFile.renameTo(zipPath);
                }
            } finally {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException exn) {
                    }
                }
                // Also covers the case where the FileOutputStream was opened but the
                // ZipOutputStream around it was not created.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException exn) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * First registers variant groups whose ids are new; a group whose id is already known goes
     * into dropSet unless unzipped is true. Variants still pointing at a dropped group are
     * skipped; the others are rebound to the registered Game when their group came from
     * variantGames, and attached. Returns true when any variant was attached.
     */
    protected final boolean attachVariants(GameVariant[] variantList,
            Map<String, Game> variantGames, boolean unzipped) {
        boolean modified = false;
        Set<Game> dropSet = new HashSet<Game>();
        for (Game g : variantGames.values()) {
            String id = g.getId();
            if (!games.containsKey(id)) {
                games.put(id, g);
            } else if (!unzipped) {
                dropSet.add(g);
            }
        }
        for (GameVariant entry : variantList) {
            GameVariant gameEntry = entry;
            String id = gameEntry.getGroupName();
            // Every variant's group name must be in games by now; otherwise group is null and
            // addVariant throws NullPointerException.
            Game group = games.get(id);
            // Example: variantGames maps "g2" to gA while games already has "g2". With unzipped
            // false, variants whose gameGroup is gA are skipped; with unzipped true, they are
            // rebound to the existing "g2" group and attached.
            if (!dropSet.contains(gameEntry.gameGroup)) {
                if (variantGames.containsKey(id)) {
                    gameEntry.gameGroup = group;
                }
                group.addVariant(gameEntry);
                if (!modified) {
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Reads main.properties from the group's archive, or from the assets for built-in groups
     * (openZip gives null for those), and parses its variants. Parsing uses the field serverUri, while
     * summaries use the lang argument. Returns null when the archive has no main.properties.
     */
    protected final
            GameVariant[] loadVariants(AssetManager am, Game entry, String lang,
                    Map<String, Game> variantGames)
                    throws IOException {
        InputStream is = null;
        GameVariant[] variantList = null;
        // An unreadable archive throws here, before the try, so there is nothing to clean up yet.
        ZipFile zip = openZip(entry);
        try {
            if (zip != null) {
                ZipEntry zipEntry = zip.getEntry("main.properties");
                if (zipEntry != null) {
                    is = zip.getInputStream(zipEntry);
                }
            } else {
                is = am.open("main.properties");
            }
            // is stays null only when an archive has no main.properties entry; a missing
            // main.properties asset makes am.open throw IOException, which propagates after the
            // finally block runs.
            if (is != null) {
                variantList =
                        GameVariant.parseVariants(app, this.serverUri, entry, is,
                                variantGames);
                // Archive groups read their texts through loadVariantTexts; built-in groups run
                // the same chunked read against the asset named by each description.
                if (zip != null) {
                    loadVariantTexts(zip, variantList, lang);
                } else {
                    char[] buf = new char[512];
                    for (GameVariant ge : variantList) {
                        Variant variant = ge.findVariant(lang);
                        if (variant != null) {
                            if (variant.description != null) {
                                InputStream is2 = null;
                                InputStreamReader reader = null;
                                try {
                                    // A missing description asset throws IOException, which is
                                    // caught and leaves that variant's summary unchanged.
                                    is2 = am.open(variant.description);
                                    reader = new InputStreamReader(is2, charset);
                                    StringBuilder sb = new StringBuilder();
                                    int rd;
                                    do {
                                        rd = reader.read(buf, 0, buf.length);
                                        if (rd > 0) {
                                            sb.append(buf, 0, rd);
                                        }
                                    } while (rd != -1);
                                    variant.summary = sb.toString();
                                } catch (IOException exn) {
                                } finally {
                                    if (reader != null) {
                                        try {
                                            reader.close();
                                        } catch (IOException exn) {
                                        }
                                    }
                                    if (is2 != null) {
                                        try {
                                            is2.close();
                                        } catch (IOException exn) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exn) {
                }
            }
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException exn) {
                }
            }
        }
        return variantList;
    }

    public final File getDirectory() {
        return this.dir;
    }

    /**
     * Available groups are purged through the index under LOCK; any other group only has
     * dir/id.zip deleted, if that file exists.
     */
    public final void purgeGame(Game entry) {
        if (entry.isAvailable()) {
            synchronized (LOCK) {
                if (index == null) {
                    index = new DownloadIndex(this);
                }
                index.purgeEntry(entry);
            }
        } else {
            File zipFile = zipFileFor(entry);
            if (zipFile.exists()) {
                zipFile.delete();
            }
        }
    }

    /**
     * Same lazy creation of the index as enqueueRequest; returns versionOk after the entry has
     * been added.
     */
    public final boolean addDownloadEntry(String id, String fileName,
            String lang) {
        synchronized (LOCK) {
            if (index == null) {
                index = new DownloadIndex(this);
            }
            index.addDownload(id, fileName, lang);
            return index.versionOk;
        }
    }

    /**
     * An unknown gid makes games.get return null, and calling findVariant then throws
     * NullPointerException.
     */
    public final GameVariant getVariant(String gid, String tag) {
        Game game = games.get(gid);
        return game.findVariant(tag);
    }

    /**
     * One-way flag: this class has no way to clear it.
     */
    public final void markScanned() {
        if (!scanned) {
            scanned = true;
        }
    }

    /**
     * saveIndex takes LOCK again while it is already held here, which Java monitors allow; it
     * saves the index and clears it.
     */
    public final void removeGame(Game entry) throws IOException {
        synchronized (LOCK) {
            if (index == null) {
                index = new DownloadIndex(this);
            }
            index.removeEntry(entry);
            saveIndex();
        }
    }

    /**
     * The group's download is purged while it is still available, so the index drops it, and then
     * its file is deleted.
     */
    public final void clearCache(Game game) throws IOException {
        purgeGame(game);
        game.deleteFile(getDirectory());
    }

    /**
     * Read, modify and write all happen under one hold of the lock. When main.properties is
     * missing, the new file holds only this group's keys and no count.
     */
    public final void saveGame(Game ge) throws IOException {
        File ip = new File(dir, "main.properties");
        synchronized (LOCK) {
            Properties props = loadProperties(ip);
            writeGame(props, ge);
            storeProperties(props, ip);
        }
    }

    public final boolean isScanned() {
        return scanned;
    }

    /**
     * Example: count 3 with slots 1..3 filled gives freeIndex 3, so the group takes slot 4 and
     * count becomes 4. With gamegroupid_2 missing, freeIndex is 2, the group reuses slot 2 and
     * count stays 3. An empty file gives slot 1 and count 1.
     */
    public final void addGame(Game ge) throws IOException {
        int freeIndex;
        File ip = new File(dir, "main.properties");
        synchronized (LOCK) {
            Properties props = loadProperties(ip);
            String tmp = props.getProperty("count", "0");
            int count = Integer.parseInt(tmp);

            freeIndex = findFreeGroupIndex(props, count);
            ge.setVersion(freeIndex == count ? count + 1 : freeIndex);
            if (freeIndex == count) {
                ++count;
                props.setProperty("count",
                        String.valueOf(count));
            }
            writeGame(props, ge);
            storeProperties(props, ip);
            // Replaces any group already registered under the same id.
            games.put(ge.getId(), ge);
        }
    }

    /**
     * Absolute path of dir/id.zip, the same file purgeGame deletes for groups that are not
     * available.
     */
    public final String getPath(Game game) {
        File file = zipFileFor(game);
        return file.getAbsolutePath();
    }

    /**
     * Returns whether the saved index reported changes, and false when there was no index. The
     * index is cleared even when save throws, so the next request builds a new one.
     */
    public final boolean saveIndex() throws IOException {
        synchronized (LOCK) {
            boolean result = false;
            if (index != null) {
                try {
                    index.save();
                    result = index.isChanged();
                } finally {
                    index = null;
                }
            }
            return result;
        }
    }

}
