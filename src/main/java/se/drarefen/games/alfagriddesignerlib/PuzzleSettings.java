/*
 * Holds the editable settings of one puzzle variant: grid size, template, mark color, option
 * flags, random seeds, two art definitions, per-language word lists, and per-language names and
 * descriptions kept in a TaskData. These settings travel in three forms. Intent and Bundle extras
 * carry them between screens and through saved state. fromArchive reads them from a downloaded
 * zip, and saveArchive writes them back as one numbered slot of that zip. Every read from a Bundle
 * reports edits through a shared one-element boolean array that markChanged only ever sets to
 * true. checkState reports missing names, descriptions and word lists to a StateListener before a
 * save.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.games.alfagrid.ChoiceGrid;
import se.drarefen.games.alfagrid.GameApplication;
import se.drarefen.games.alfagrid.WordGameConfig;

/**
 * clone copies the maps, the TaskData and both art definitions, so the copy can be edited without
 * touching this object. Strings and primitives stay shared.
 */
public final class PuzzleSettings implements Cloneable {

    protected int columns;
    protected int rows;
    /**
     * create sets both focus fields to -1.
     */
    protected int focusRow;
    protected int focusColumn;
    /**
     * Template rows joined with '\n' after each row. Null when the puzzle has no template.
     */
    protected String template;
    protected int templateWidth;
    protected String name;
    /**
     * An ARGB color. Only the low 24 bits reach the archive, as "#rrggbb".
     */
    protected int selectColor;
    /**
     * Keyed by language code. writeEntry writes the list of systemLang first.
     */
    protected HashMap<String, WordList> words = new HashMap<String, WordList>(2);
    protected int optionFlags;
    /**
     * -1 means no "lettersrevealed" property is written. fromArchive maps a stored 300 to -1.
     */
    protected int revealedLetters;
    protected long seed;
    /**
     * Per-language seeds, kept only where fromArchive found a value different from seed.
     */
    protected HashMap<String, Long> randomSeeds = new HashMap<String, Long>(1);
    /**
     * The language whose word count writeEntry passes to the writeWords calls for every other
     * language.
     */
    protected String systemLang;
    /**
     * Names and descriptions per language, plus the groupId and gameIndex that saveArchive uses to
     * find the archive and the slot to write.
     */
    protected TaskData wordStore = new TaskData();
    protected ArtDefinition gridSheet = new ArtDefinition();
    /**
     * Written with an "r" prefix in Bundle and Intent keys, and an "r_" prefix in archive
     * properties, so its keys stay apart from gridSheet's.
     */
    protected ArtDefinition markSheet = new ArtDefinition();

    /**
     * True after fromArchive or a successful saveArchive. From then on fromArchiveIfNew returns
     * this object instead of reloading it.
     */
    protected boolean fromSaved = false;
    protected boolean changed = false;

    /**
     * checkState calls setState with a query number, a state and a language code. State 0 clears a
     * report. Nonzero states are the problem codes checkState raises. Only the return value of
     * query 1 is used.
     */
    public static interface StateListener {
        public boolean isEnabled(int query);

        public boolean setState(int query, int newState, String langCode);
    }

    /**
     * Bundle.getFloat gives 0 for a missing key, so an absent key reads as 0 and counts as a
     * change unless current is also 0.
     */
    public static float readFloat(Bundle source, String key, float current, boolean[] changed) {
        float value = source.getFloat(key);
        if (value != current)
            markChanged(changed);
        return value;
    }

    public static int readInt(Bundle source, String key, int current, boolean[] changed) {
        int value = source.getInt(key);
        if (value != current)
            markChanged(changed);
        return value;
    }

    /**
     * Writes one language's list as entry words_<index>[_<code>].txt and registers it under the
     * indexed "words" property. Returns the word count, or 0 with nothing written when the list is
     * empty. Index 2 with "sv" gives words_2_sv.txt, and "en" or null gives words_2.txt. The code
     * must be a key of words.
     */
    private int writeWords(ZipOutputStream out, Properties props, int index, String code, int systemWordCount) throws IOException {
        WordList wordProvider = words.get(code);
        int wordCount = wordProvider.size();
        if (wordCount == 0)
            return wordCount;
        StringBuilder name = new StringBuilder("words_");
        name.setLength(name.length());
        name.append(index);
        if (code != null && !code.equals("en")) {
            name.append('_');
            name.append(code);
        }
        name.append(".txt");
        String nameString = name.toString();
        BufferedWriter bout = null;
        ZipEntry ze = null;
        try {
            ze = new ZipEntry(nameString);
            out.putNextEntry(ze);
            // The writer is flushed but never closed, because closing it would close the shared
            // ZipOutputStream along with it.
            bout = new BufferedWriter(new OutputStreamWriter(out, Charset.forName("ISO-8859-1")));
            wordProvider.writeTo(bout, systemWordCount);
            bout.flush();
            // The property is set only after the words were written and flushed without an
            // exception.
            DownloadManager.putIndexedProperty(props, "words", nameString, index, code);
        }
        finally {
            if (bout != null)
                try { bout.flush(); } catch (IOException ignored ) {}
            // The entry is closed after the flush, so buffered characters land in this entry and
            // not the next one.
            if (ze != null)
                try { out.closeEntry(); } catch (IOException ignored) {}
        }
        return wordCount;
    }

    /**
     * The array is an out-parameter shared by a whole restore pass. A null array is allowed, and
     * the flag is never reset here.
     */
    public static void markChanged(boolean[] changed) {
        if (changed != null && ! changed[0])
            changed[0] = true;
    }

    public static String readString(Bundle source, String key, String current, boolean[] changed) {
        String value = source.getString(key);
        // Counts as changed when exactly one side is null, or when both are set and differ. Two
        // nulls count as unchanged.
        if ((current != null && value == null) || (current == null && value != null) || ((current != null && value != null) && (!current.equals(value))))
            markChanged(changed);
        return value;
    }

    /**
     * Only "jar:file:" URIs that contain a '!' produce a File: the text between the prefix and the
     * last '!'. Any other URI gives null, which saveArchive uses to tell images inside an archive
     * from others.
     */
    public static File fileFromUri(Uri uri) {
        String u = uri.toString();
        if (u.startsWith("jar:file:")) {
            int ix = u.lastIndexOf('!');
            if (ix >= 0) {
                return new File(u.substring(10, ix));
            }
        }
        return null;
    }

    /**
     * The name must contain ".zip". Everything from its first occurrence is dropped, so
     * "ggg123.zip" gives "ggg123". Without ".zip", setLength(-1) throws.
     */
    public static String baseName(File fileName) {
        final String zipname = fileName.getName();
        StringBuilder file = new StringBuilder(zipname);
        int ix = file.indexOf(".zip");
        file.setLength(ix);
        return file.toString();
    }

    private PuzzleSettings() {
    }

    /**
     * Defaults for a new puzzle: a 17 by 14 grid, template width equal to the column count, no
     * focus cell, no name, and a seed drawn from rnd.
     */
    public static PuzzleSettings create(Random rnd, String systemLang) {
        PuzzleSettings result = new PuzzleSettings();
        result.seed = rnd.nextLong();
        result.systemLang = systemLang;
        result.columns = 17;
        result.rows = 14;
        result.focusRow = -1;
        result.focusColumn = -1;
        result.templateWidth = result.columns;
        result.selectColor = 0xff0000b0;
        result.optionFlags = 0x8 | 0x2 | 0x1;
        result.revealedLetters = -1;
        result.name = null;
        result.changed = false;
        return result;
    }

    /**
     * Returns null when the group or the variant is unknown. If the zip cannot be opened, the
     * result has only the names and descriptions loaded by loadFrom, already marked fromSaved.
     */
    static PuzzleSettings fromArchive(DownloadManager manager, String groupId, String taskName) {
        Game game = manager.getGame(groupId);
        if (game == null)
            return null;
        WordGameConfig vari = (WordGameConfig)game.findVariant(taskName);
        if (vari == null)
            return null;
        PuzzleSettings result = new PuzzleSettings();

        result.fromSaved = true;
        result.wordStore.loadFrom(game);
        // The variant's position among the game's variants. saveArchive writes back to slot
        // gameIndex + 1.
        result.wordStore.gameIndex = game.getVariants().indexOf(vari);
        Set<String> langList = vari.getVariantNames();
        TaskData summary = result.wordStore;

        ArtDefinition primary = result.gridSheet;
        ArtDefinition secondary = result.markSheet;

        WordGameConfig.GameOptions taskOptions;
        ZipFile zp = null;
        try { zp = manager.openZip(game); } catch (IOException ignored) {}
        if (zp == null)
            return result;
        DownloadManager.ColorValue setting;
        // Also serves as a "first language done" marker. It ends non-null after the first pass
        // even without a template, because it is then set to the language code.
        String readDefaults = null;

        char[] buffer = new char[512];

        for (String clangCode : langList) {
            setting = null;
            taskOptions = (WordGameConfig.GameOptions)vari.findVariant(clangCode);
            // The first language supplies the shared values: the default seed, the grid size,
            // flags, color, template and base art. Later languages only add a seed where theirs
            // differs.
            if (readDefaults == null) {
                result.seed = taskOptions.getSeed();
                result.systemLang = vari.firstLang;
                primary.setFromArt(vari.imageInfo, zp.getName());
                secondary.setFromArt(vari.altImageInfo, zp.getName());
                result.columns = taskOptions.getColumns();
                result.rows = taskOptions.getRows();
                // A stored 300 is turned into -1, the value create uses. writeEntry leaves -1 out
                // of the archive.
                result.revealedLetters = vari.lettersRevealed == 300 ? -1 : vari.lettersRevealed;
                if (vari.optionFlags != -1) {
                    result.optionFlags = vari.optionFlags;
                }
                else {
                    result.optionFlags = 0x8 | 0x2 | 0x1;
                }

                setting = vari.markColor;

                if (setting != null) {
                    result.selectColor = setting.argb;
                }
                readDefaults = vari.templateName;
                if (readDefaults != null) {
                    ZipEntry ze = zp.getEntry(readDefaults);
                    if (ze != null) {
                        InputStream in = null;
                        BufferedReader bin = null;
                        ArrayList<String> rows = new ArrayList<String>(20);
                        try {
                            in = zp.getInputStream(ze);
                            bin = new BufferedReader(new InputStreamReader(in, "latin1"));
                            int width = ChoiceGrid.readRows(bin, rows);
                            // Only a template with a positive width replaces the defaults. On a
                            // failed read, template stays null and templateWidth keeps its value.
                            if (width > 0) {
                                StringBuilder fused = new StringBuilder(rows.size() * 20);
                                for (String s : rows) {
                                    fused.append(s);
                                    fused.append('\n');
                                }
                                result.template = fused.toString();
                                result.templateWidth = width;
                            }
                        } catch (IOException ignored) {
                        } finally {
                            if (in != null)
                                try {
                                    in.close();
                                } catch (IOException ignored) {
                                }
                            if (bin != null)
                                try {
                                    bin.close();
                                } catch (IOException ignored) {
                                }
                        }
                    }
                }
                // The type is set during the first pass, before the description check below runs
                // for that same language.
                summary.type = vari.getTaskType();
                readDefaults = clangCode;
            }
            else {
                long longSeed = taskOptions.getSeed();
                if (longSeed != result.seed) {
                    result.randomSeeds.put(clangCode, longSeed);
                }
            }
            summary.setName(clangCode, taskOptions.getName());
            final String description = taskOptions.aboutText;
            if (description != null) {
                summary.setDesc(clangCode, description);
            }
            else if (summary.type == 0) {
                String imageName = DownloadManager.readEntryText(manager.charset, buffer, zp, vari, clangCode);
                if (imageName != null)
                    summary.setDesc(clangCode, imageName);
            }
            // Art is applied per language on top of the base art set in the first pass.
            primary.setFromArt(taskOptions.primaryArt, clangCode);
            secondary.setFromArt(taskOptions.templateArt, clangCode);
            WordList provider = loadWordList(zp, taskOptions.getWordList());
            // A language whose list is missing or unreadable gets no entry, so the check reports it
            // as a named language without words.
            if (provider != null)
                result.words.put(clangCode, provider);
        }
        try {
            zp.close();
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Returns null when no name is given, the entry is missing, or reading fails. A list that was
     * partly read before an IOException is dropped.
     */
    private static WordList loadWordList(ZipFile zp, String resourceName) {
        WordList out = null;
        if (resourceName != null) {
            ZipEntry wordsentry = zp.getEntry(resourceName);
            if (wordsentry != null) {
                BufferedReader in = null;
                InputStream din = null;
                try {
                    din = zp.getInputStream(wordsentry);
                    in = new BufferedReader(new InputStreamReader(din, "latin1"));
                    out = new WordList();
                    out.readFrom(in);
                } catch (IOException ioe) {
                    out = null;
                } finally {
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    if (din != null)
                        try {
                            din.close();
                        } catch (IOException ignored) {
                        }
                }
            }
        }
        return out;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        PuzzleSettings copy = (PuzzleSettings)super.clone();

        HashMap<String, WordList> newMap = new HashMap<String, WordList>(words.size());
        for (String lang : words.keySet())
            newMap.put(lang, (WordList) words.get(lang).clone());
        copy.words = newMap;

        copy.wordStore = (TaskData)copy.wordStore.clone();

        copy.gridSheet = (ArtDefinition) copy.gridSheet.clone();
        copy.markSheet = (ArtDefinition)copy.markSheet.clone();

        // Long values are immutable, so copying the references into a new map is enough to keep
        // the two maps independent.
        HashMap<String, Long> seeds = new HashMap<String, Long>(copy.randomSeeds.size());
        for (String name : copy.randomSeeds.keySet()) {
            seeds.put(name, randomSeeds.get(name));
        }
        copy.randomSeeds = seeds;

        return copy;
    }

    /**
     * Writes every property of slot index, with the template, art and word-list entries that go
     * with it. The "name" property receives artPrefix, which saveArchive passes as the slot number
     * in text.
     */
    private void writeEntry(String artPrefix, byte[] buffer, Properties props, ZipOutputStream out, int index) throws IOException {
        DownloadManager.putIndexedProperty(props, "name", artPrefix, index, null);
        wordStore.writeToZip(out, props, index);
        DownloadManager.putIndexedProperty(props, "rows", String.valueOf(rows), index, null);
        DownloadManager.putIndexedProperty(props, "columns", String.valueOf(columns), index, null);
        if (revealedLetters >= 0)
            DownloadManager.putIndexedProperty(props, "lettersrevealed", String.valueOf(revealedLetters), index, null);
        DownloadManager.putIndexedProperty(props, "optionflags", String.valueOf(optionFlags), index, null);
        // Alpha is dropped and the hex is zero-padded to six digits. 0xff0000b0 gives "b0", then
        // "0000b0", then "#0000b0".
        int hex = selectColor & 0x00ffffff;
        StringBuilder builder = new StringBuilder();
        builder.append(Integer.toHexString(hex));
        while (builder.length() < 6)
            builder.insert(0, '0');
        builder.insert(0, '#');
        DownloadManager.putIndexedProperty(props, "markcolor", builder.toString(), index, null);
        if (template != null) {
            // The template entry name is template_<index>.txt, and it is registered under the
            // indexed "template" property.
            String name = "template_" + index + ".txt";
            ByteArrayInputStream ain = null;
            ZipEntry ze = null;
            try {
                // ISO-8859-1, the "latin1" that fromArchive and the game read templates with.
                ain = new ByteArrayInputStream(template.getBytes(Charset.forName("ISO-8859-1")));
                ze = new ZipEntry(name);
                out.putNextEntry(ze);
                DownloadManager.copyStream(buffer, ain, out);
                DownloadManager.putIndexedProperty(props, "template", name, index, null);
            } finally {
                if (ain != null)
                    try {
                        ain.close();
                    } catch (IOException ignored) {
                    }
                if (ze != null)
                    try {
                        out.closeEntry();
                    } catch (IOException ignored) {
                    }
            }
        }
        // The grid art uses no key prefix and the mark art uses "r_".
        writeArt(gridSheet, new DownloadBaseUtils.ScratchBuilder(""), props, index);
        writeArt(markSheet, new DownloadBaseUtils.ScratchBuilder("r_"), props, index);

        StringBuilder langBuilder = new StringBuilder(40);
        int systemWordCount = 0;
        // The system language is written first, and its count is passed to every other language's
        // write. If it has no list, or an empty one, the other lists get 0.
        if (words.containsKey(systemLang)) {
            systemWordCount = writeWords(out, props, index, systemLang, words.get(systemLang).size());
            if (systemWordCount > 0) {
                langBuilder.append(systemLang);
            }
        }
        // "lang" ends up comma-separated, with the system language first. Languages whose list is
        // empty are left out. For example "en,sv,de".
        for (String lang : words.keySet()) {
            if (systemLang.equals(lang))
                continue;
            if (writeWords(out, props, index, lang, systemWordCount) > 0) {
                if (langBuilder.length() > 0)
                    langBuilder.append(',');
                langBuilder.append(lang);
            }
        }
        DownloadManager.putIndexedProperty(props, "lang", langBuilder.toString(), index, null);
        DownloadManager.putIndexedProperty(props, "seed", String.valueOf(seed), index, null);
        if (randomSeeds != null) for (String code : randomSeeds.keySet())  {
            Long value = randomSeeds.get(code);
            // Only per-language seeds that differ from the default are written, keyed by language
            // code, English too (putIndexedProperty would put "en" on the default's key). Equal
            // ones are left out because the default seed already covers them.
            if (value != seed) {
                props.setProperty("seed_" + index + '_' + code, String.valueOf(value));
            }
        }
    }

    /**
     * A null keys array empties the map. Otherwise any key not in keys is removed. The flag is
     * marked for each removal, and not at all when nothing goes.
     */
    public static void removeMissingKeys(HashMap map, String[] keys, boolean[] changed) {
        if (keys == null) {
            if (map.size() > 0) {
                markChanged(changed);
                map.clear();
            }
            return;
        }
        for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
            Object key = iter.next();
            boolean entryOk = false;
            for (String value : keys) {
                if (value.equals(key)) {
                    entryOk = true;
                    break;
                }
            }
            if (!entryOk) {
                iter.remove();
                markChanged(changed);
            }
        }
    }

    /**
     * With no background image, any "image" key for this slot is removed, so a stale value from
     * the old properties does not survive the rewrite.
     */
    private static void writeArt(ArtDefinition artSet, DownloadBaseUtils.ScratchBuilder insertPrefix, Properties props, int index) {
        artSet.addProperties(insertPrefix, props, index);
        String key = insertPrefix.appendTemporarily("image");
        if (artSet.backgroundImage != null) {
            DownloadManager.putIndexedProperty(props, key, artSet.backgroundImage.toString(), index, null);
        }
        else {
            DownloadManager.removeKeys(props, key, String.valueOf(index), false);
        }
    }

    /**
     * True only when every slot from 1 to index has art_agreed parsed as true and a nonzero
     * art_rights. An index of 0 or less gives false.
     */
    private static boolean artAgreed(Properties props, int index) {
        if (index <= 0)
            return false;
        for (int i = 1; i <= index; i++) {
            int rights = DownloadManager.getIntProperty(props, "art_rights", i, 0);
            String agreed = DownloadManager.getIndexedProperty(props, "art_agreed", i, null);
            if (agreed == null || ! Boolean.parseBoolean(agreed))
                return false;
            if (rights == 0)
                return false;
        }
        return true;
    }

    /**
     * Reports missing or conflicting data to the listener.
     * Queries: 1 = default name, 2 = names, 3 = descriptions, 4 = word lists.
     * Returns the first query that reported a problem, or 0.
     */
    public final int checkState(DownloadManager manager, StateListener listener, boolean check, String requestedCode) {
        // When the requested code is unknown, the first stored language stands in for it. With no
        // languages at all, the requested code is kept.
        Set<String> langCodes = wordStore.entries.keySet();
        String preferredCode = requestedCode;
        if (! langCodes.contains(preferredCode)) {
            Iterator<String> iter = langCodes.iterator();
            if (iter.hasNext()) {
                preferredCode = iter.next();
            }
        }

        String defaultDescription = wordStore.getGroup(preferredCode);

        int highestResult;
        boolean missingDefaultName = false;
        // While checking, a disabled query is skipped entirely and its earlier state is left as it
        // was.
        if (check && !listener.isEnabled(1)) {
            highestResult = 0;
        }
        else {
            if (defaultDescription != null && defaultDescription.length() != 0) {
                highestResult = 0;
            }
            else {
                // A missing default name counts only if the listener returns true for it.
                highestResult = listener.setState(1, 1, preferredCode) ? 1 : 0;
                missingDefaultName = true;
            }
            if (!missingDefaultName)
                listener.setState(1, 0, null);
        }

        boolean namesReported = false;
        boolean descsReported;
        // Names and descriptions share one pass over all languages. The block runs unless a check
        // has both queries disabled.
        if (!check || listener.isEnabled(2) || listener.isEnabled(3)) {
            Game game = null;
            if (wordStore.groupId != null) {
                game = manager.getGame(wordStore.groupId);
            }

            boolean usesDescs = wordStore.usesDescriptions();

            int vLen = langCodes.size();
            // Only true when langCodes is empty. Then variants is just the requested code, so that
            // language is still checked for a name.
            boolean addPreferred = !langCodes.contains(preferredCode);
            if (addPreferred)
                vLen++;
            String[] variants = new String[vLen];
            // toArray fills the first slots and sets the slot after them to null. That slot is
            // then overwritten with preferredCode.
            langCodes.toArray(variants);
            if (addPreferred) {
                vLen--;
                variants[vLen] = preferredCode;
            }

            descsReported = false;
            for (String code : variants) {
                String assignedName = wordStore.getName(code);
                if (assignedName == null || assignedName.length() == 0) {
                    listener.setState(2, 1, code);
                    if (highestResult == 0)
                        highestResult = 2;
                    namesReported = true;
                }
                // A type that uses descriptions needs one in every language, named or not.
                if (usesDescs) {
                    String desc = wordStore.getDesc(code);
                    if (desc == null || desc.length() == 0) {
                        listener.setState(3, 1, code);
                        if (highestResult == 0)
                            highestResult = 3;
                        descsReported = true;
                    }
                }
                // A name that another variant of the same game already uses is reported as state
                // 2. The loop then stops, so later languages go unchecked. gameIndex keeps this
                // variant from matching itself.
                if (game != null && assignedName != null && game.hasOtherVariantNamed(code, assignedName, wordStore.gameIndex)) {
                    listener.setState(2, 2, code);
                    if (highestResult == 0)
                        highestResult = 2;
                    namesReported = true;
                    break;
                }
            }
        }
        else {
            descsReported = false;
        }
        // Query 3 is cleared whenever no description problem was found, even when the block above
        // was skipped.
        if (!descsReported)
            listener.setState(3, 0, null);

        boolean wordsReported;
        if (!check || listener.isEnabled(4)) {
            // Only the preferred language's list is tested for text here.
            WordList wl = words.get(preferredCode);
            if (wl == null || !wl.hasText()) {
                listener.setState(4, 1, preferredCode);
                highestResult = highestResult == 0 ? 4 : highestResult;
                wordsReported = true;
            }
            else
                wordsReported = false;
        }
        else {
            wordsReported = false;
        }

        Set<String> availWordLangs = words.keySet();
        if (!check || listener.isEnabled(4)) {
            if (!wordsReported) {
                // named languages without a word list
                for (String cl : langCodes) {
                    if (!availWordLangs.contains(cl)) {
                        String assignedName = wordStore.getName(cl);
                        if (assignedName != null && assignedName.length() > 0) {
                            listener.setState(4, 3, cl);
                            if (highestResult == 0)
                                highestResult = 4;
                            wordsReported = true;
                        }
                    }
                }
            }
            if (!wordsReported)
                listener.setState(4, 0, null);
        }

        // Runs only if no name problem was reported earlier in this call.
        if ((!check || listener.isEnabled(2)) && !namesReported) {
            // word lists for languages that have no name
            for (String code : availWordLangs) {
                WordList wl = words.get(code);
                // Empty lists and lists for languages that have a name are skipped. The first
                // remaining list raises state 3 for query 2.
                if (wl == null || !wl.hasText() || langCodes.contains(code))
                    continue;
                listener.setState(2, 3, code);
                if (highestResult == 0)
                    highestResult = 2;
                namesReported = true;
                break;
            }
            if (!namesReported)
                listener.setState(2, 0, null);
        }

        // A checked run that finds a problem also resets the edit flag.
        if (highestResult != 0 && check && changed)
            changed = false;

        return highestResult;
    }


    public final Uri getGridUri() {
        return gridSheet.backgroundImage;
    }

    /**
     * Returns the archive's file name, or null on failure. allArtAgreed[0] receives the artAgreed
     * result over all slots.
     */
    public final String saveArchive(Application app, DownloadManager manager, final boolean[] allArtAgreed) {

        ZipOutputStream outStore = null;
        OutputStream stream = null;
        File newFile = null;
        byte[] buffer = new byte[8192];
        // Stays false for an existing game's archive until the rename to .old succeeds, so an
        // early failure never deletes that archive.
        boolean createNew = true;
        try {
            Properties props;
            File oldFile = null;
            if (wordStore.groupId != null) {
                Game game = manager.getGame(wordStore.groupId);
                if (game != null) {
                    newFile = new File(manager.getDirectory(), game.getFileName());
                    createNew = false;
                }
                else {
                    // createTempFile creates an empty file, so the length check below takes the
                    // new-archive branch and writes slot 1.
                    newFile = File.createTempFile(wordStore.groupId, ".zip", manager.getDirectory());
                }
            }
            else {
                newFile = File.createTempFile("ggg", ".zip", manager.getDirectory());
                // A new archive's groupId comes from its temp file name, e.g. "ggg123.zip" gives
                // "ggg123".
                wordStore.groupId = baseName(newFile);
            }
            name = newFile.getName();
            int count;
            int target;
            if (newFile.length() > 0) {
                props = DownloadManager.loadMainProperties(newFile);
                count = Integer.parseInt(props.getProperty("count", "1"));
                target = wordStore.gameIndex;
                // Slots are 1-based. A gameIndex of -1 appends a new slot: with count 3 the
                // target and the new count both become 4. Otherwise gameIndex 0 rewrites slot
                // 1, and count is kept.
                if (target == -1) {
                    target = count + 1;
                    count = target;
                }
                else {
                    target = target + 1;
                }
                File oldF = new File(newFile.getParentFile(), newFile.getName());
                StringBuilder oldName = new StringBuilder(newFile.getName());
                // The extension is replaced: "ggg123.zip" becomes "ggg123.old". A name without a
                // dot is left as it is.
                int ix = oldName.lastIndexOf(".");
                if (ix >= 0) {
                    oldName.setLength(ix);
                    oldName.append(".old");
                }
                oldFile = new File(newFile.getParentFile(), oldName.toString());
                if (! oldF.renameTo(oldFile)) {
                    throw new IOException("Rename failed:" + newFile.getAbsolutePath());
                }
                createNew = true;
            }
            else {
                props = new Properties();
                target = 1;
                count = 1;
            }

            stream = new FileOutputStream(newFile);
            outStore = new ZipOutputStream(new BufferedOutputStream(stream));

            if (oldFile != null) {
                final HashSet<String> excludeSet = new HashSet<String>();
                // The entries that addResourceNames collects for this count and target are kept
                // out of the copy, because writeEntry writes that slot again.
                WordGameConfig.addResourceNames(excludeSet, props, count, target);
                Uri bckg = gridSheet.backgroundImage;
                // A background image stored inside an archive is taken off the exclude list, so
                // its entry is copied to the new file.
                if (bckg != null && fileFromUri(bckg) != null) {
                    excludeSet.remove(GameApplication.getEntryPath(bckg));
                }
                ZipFile oldF = null;
                try {
                    oldF = new ZipFile(oldFile);
                    DownloadManager.copyZipEntries(buffer, oldF, outStore, excludeSet);
                }
                catch (IOException ioe) {
                    oldFile.renameTo(newFile);
                    throw ioe;
                }
                finally {
                    if (oldF != null)
                        oldF.close();

                }
            }
            String artKey = String.valueOf(target);
            try {
                writeEntry(artKey, buffer, props, outStore, target);
                // Computed after writeEntry, so the current slot's art properties take part in the
                // check.
                allArtAgreed[0] = artAgreed(props, count);

                props.setProperty("count", String.valueOf(count));
                DownloadManager.writeMainProperties(buffer, outStore, props);
                // The zip is closed before the .old file is deleted, so the old copy is removed
                // only once the new archive is complete.
                outStore.close();
                outStore = null;
                stream.close();
                stream = null;
                if (oldFile != null) {
                    oldFile.delete();
                    oldFile = null;
                }
                if (!fromSaved)
                    fromSaved = true;
            }
            catch (Exception e) {
                // restore the previous archive and report the failure, as for any other
                if (oldFile != null) {
                    newFile.delete();
                    oldFile.renameTo(newFile);
                }
                return null;
            }
            return newFile.getName();

        } catch (IOException e) {
            if (createNew && newFile != null) {
                newFile.delete();
            }
            return null;
        }
        finally {
            if (outStore != null) try {
                outStore.close();
            } catch (IOException t) {
                /* do nothing */
            }
            if (stream != null) try {
                stream.close();
            }
            catch (IOException ignored) {
            }
        }
    }


    /**
     * Creates and stores an empty list for an unknown code. Calling it therefore adds the language
     * to words, and checkState sees that list as having no text.
     */
    public final WordList getWords(String code) {
        WordList result = words.get(code);
        if (result == null) {
            result = new WordList();
            words.put(code, result);
        }
        return result;
    }

    /**
     * The same index is removed in every language's list, so lists that line up by position stay
     * lined up.
     */
    public final void removeWordAt(int index) {
        Set<String> wordKnownCodes = words.keySet();
        for (String lang : wordKnownCodes) {
            WordList wordProvider = words.get(lang);
            if (wordProvider != null) {
                wordProvider.removeAt(index);
            }
        }
    }


    public final void writeLangToIntent(Intent intent) {
        intent.putExtra("se.drarefen.systemlang", systemLang);
    }

    /**
     * Uses the same keys that restoreFromBundle reads back. The seeds go out as two parallel
     * arrays, names and values, in the same order.
     */
    public final void saveToBundle(Bundle destination) {
        writeLangToBundle(destination);

        destination.putInt("se.drarefen.columns", columns);
        destination.putInt("se.drarefen.rows", rows);
        destination.putString("se.drarefen.template", template);
        destination.putInt("se.drarefen.template_width", templateWidth);
        destination.putInt("se.drarefen.select_color", selectColor);
        if (name != null)
            destination.putString("se.drarefen.name", name);

        writeGridSheetBundle(destination);

        writeWordStoreBundle(destination);

        writeWordListsBundle(destination);

        destination.putInt("se.drarefen.option_flags", optionFlags);
        destination.putInt("se.drarefen.option_reveal_letters", revealedLetters);
        destination.putLong("se.drarefen.default_random", seed);
        Set<String> langs = randomSeeds.keySet();
        int count = langs.size();
        String[] names = langs.toArray(new String[count]);
        long[] values = new long[count];
        for (int i = 0; i < count; i++)
            values[i] = randomSeeds.get(names[i]);
        destination.putStringArray("se.drarefen.random_langs", names);
        destination.putLongArray("se.drarefen.random_langsvals", values);
        writeMarkSheetBundle(destination);
    }

    public final void writeLangToBundle(Bundle destination) {
        destination.putString("se.drarefen.systemlang", systemLang);
    }

    /**
     * which and touchStore are passed straight to TaskData.readFromBundle.
     */
    public final void readWordStore(Bundle source, int which, final boolean[] touchStore) {
        StringBuilder buffer = new StringBuilder(40);
        wordStore.readFromBundle(source, buffer, which, touchStore);
    }

    public final void writeGridSheetToIntent(Intent intent) {
        StringBuilder buffer = new StringBuilder(40);
        gridSheet.putToIntent(intent, buffer);
    }

    public final void writeGridSheetBundle(Bundle destination) {
        StringBuilder buffer = new StringBuilder(40);
        gridSheet.putToBundle(destination, buffer);
    }

    public final void readGridSheet(Bundle source, final boolean[] touchStore) {
        StringBuilder buffer = new StringBuilder(40);
        gridSheet.readFromBundle(source, buffer, touchStore);
    }

    public final void writeMarkSheetToIntent(Intent intent) {
        StringBuilder buffer = new StringBuilder(40).append("r");
        markSheet.putToIntent(intent, buffer);
    }

    public final void writeMarkSheetBundle(Bundle destination) {
        StringBuilder buffer = new StringBuilder(40).append("r");
        markSheet.putToBundle(destination, buffer);
    }

    public final void writeSettingsToIntent(Intent intent) {
        intent.putExtra("se.drarefen.columns", columns);
        intent.putExtra("se.drarefen.rows", rows);
        intent.putExtra("se.drarefen.template", template);
        intent.putExtra("se.drarefen.template_width", templateWidth);
        intent.putExtra("se.drarefen.select_color", selectColor);
        if (name != null)
            intent.putExtra("se.drarefen.name", name);
    }

    public final void writeOptions(Intent intent) {
        intent.putExtra("se.drarefen.option_flags", optionFlags);
        intent.putExtra("se.drarefen.option_reveal_letters", revealedLetters);
    }

    public final void readMarkSheet(Bundle source, final boolean[] touchStore) {
        StringBuilder buffer = new StringBuilder(40).append("r");
        markSheet.readFromBundle(source, buffer, touchStore);
    }

    /**
     * Languages missing from the stored array are dropped first. A language without an existing
     * list gets a new one, which counts as a change before its words are loaded.
     */
    public final void readWordLists(Bundle source, final boolean[] touchStore) {
        String[] wordLangs;
        wordLangs = source.getStringArray("se.drarefen.words_lang");
        removeMissingKeys(words, wordLangs, touchStore);
        if (wordLangs != null) {
            WordList dest;
            for (String s : wordLangs) {
                dest = words.get(s);
                if (dest == null) {
                    dest = new WordList();
                    markChanged(touchStore);
                }
                dest.loadFromBundle(source, s, touchStore);
                words.put(s, dest);
            }
        }
    }

    public final void writeWordListsToIntent(Intent intent) {
        Set<String> wordLangs = words.keySet();
        String[] names = wordLangs.toArray(new String[wordLangs.size()]);
        intent.putExtra("se.drarefen.words_lang", names);
        for (String name : names) {
            WordList list = words.get(name);
            list.putToIntent(intent, name);
        }
    }

    public final void writeWordListsBundle(Bundle destination) {
        Set<String> wordLangs = words.keySet();
        String[] names = wordLangs.toArray(new String[wordLangs.size()]);
        destination.putStringArray("se.drarefen.words_lang", names);
        for (String name : names) {
            WordList list = words.get(name);
            list.saveToBundle(destination, name);
        }
    }

    /**
     * getLong gives 0 for a missing key. The value arrays are indexed by the positions in langs,
     * so both arrays must have the same length.
     */
    public final void readRandomSeeds(Bundle source, final boolean[] touchStore) {
        long fallbackSeed = seed;
        long newValue = source.getLong("se.drarefen.default_random");
        if (newValue != fallbackSeed)
            markChanged(touchStore);
        seed = newValue;
        String[] langs = source.getStringArray("se.drarefen.random_langs");
        long[] value;
        value = source.getLongArray("se.drarefen.random_langsvals");
        removeMissingKeys(randomSeeds, langs, touchStore);
        if (langs != null) {
            for (int i = 0; i < langs.length; i++) {
                String name = langs[i];
                Long oldSeed = randomSeeds.get(name);
                // A language that is new, or whose seed differs from the stored one, is replaced
                // and counts as a change.
                if (oldSeed == null || value[i] != oldSeed) {
                    randomSeeds.put(name, value[i]);
                    markChanged(touchStore);
                }
            }
        }
    }

    public final void writeRandomSeeds(Intent intent) {
        intent.putExtra("se.drarefen.default_random", seed);
        Set<String> langs = randomSeeds.keySet();
        int count = langs.size();
        String[] names = langs.toArray(new String[count]);
        long[] values = new long[count];
        for (int i = 0; i < count; i++)
            values[i] = randomSeeds.get(names[i]);
        intent.putExtra("se.drarefen.random_langs", names);
        intent.putExtra("se.drarefen.random_langsvals", values);
    }

    /**
     * A null Bundle leaves everything as it is. systemLang is replaced without marking a change,
     * but every other field goes through the change-detecting readers.
     */
    public final void restoreFromBundle(Bundle source, final boolean[] touchStore) {
        if (source == null)
            return;

        systemLang = source.getString("se.drarefen.systemlang");

        columns = readInt(source, "se.drarefen.columns", columns, touchStore);
        rows = readInt(source, "se.drarefen.rows", rows, touchStore);
        template = readString(source, "se.drarefen.template", template, touchStore);
        templateWidth = readInt(source, "se.drarefen.template_width", templateWidth, touchStore);
        selectColor = readInt(source, "se.drarefen.select_color", selectColor, touchStore);
        name = readString(source, "se.drarefen.name", name, touchStore);

        readGridSheet(source, touchStore);

        readWordStore(source, 0, touchStore);

        readWordLists(source, touchStore);
        optionFlags = readInt(source, "se.drarefen.option_flags", optionFlags, touchStore);
        revealedLetters  = readInt(source, "se.drarefen.option_reveal_letters", revealedLetters, touchStore);

        readRandomSeeds(source, touchStore);

        readMarkSheet(source, touchStore);
    }

    public final int getTemplateWidth() {
        return templateWidth;
    }

    public final int getRows() {
        return rows;
    }

    public final int getColumns() {
        return columns;
    }

    public final String getTemplate() {
        return template;
    }

    /**
     * Returns the value from before the flip.
     */
    public final boolean toggleChanged() {
        boolean old = changed;
        changed = !changed;
        return old;
    }

    public final void clearChanged() {
        changed = false;
    }

    public final void writeWordStoreToIntent(Intent intent) {
        StringBuilder buffer = new StringBuilder(40);
        wordStore.putIntoIntent(intent, buffer);
    }

    public final void writeWordStoreBundle(Bundle destination) {
        StringBuilder buffer = new StringBuilder(40);
        wordStore.putIntoBundle(destination, buffer);
    }

    /**
     * The name store's own key set, not a copy.
     */
    public final Set<String> getLanguages() {
        return wordStore.entries.keySet();
    }

    /**
     * Returns this when an id is missing or the object was already loaded or saved. Otherwise it
     * returns a freshly loaded object, which is null when the group or task is unknown.
     */
    public final PuzzleSettings fromArchiveIfNew(DownloadManager manager, String groupId, String taskName) {
        if (groupId == null || taskName == null || fromSaved)
            return this;
        return fromArchive(manager, groupId, taskName);
    }

    public final Uri getMarkUri() {
        return markSheet.backgroundImage;
    }
}
