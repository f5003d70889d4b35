/*
 * Builds and holds one word-search game. execute turns the chosen options into arguments for
 * configure, which loads an optional grid template, the word list, hint lines and image names from
 * a zip archive or from app assets, then fills a WordGrid from a seed. The seed comes from a saved
 * Bundle, the config's previous game, the variant, or a Random, and is written back to the config
 * so a later game can repeat the board. Score, hints and completion are read straight from the
 * word list. prepare counts down the inherited reference count and, at zero, recycles the image,
 * clears the bitmap cache and closes the zip; finalize repeats that cleanup.
 */
package se.drarefen.games.alfagrid;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.drarefen.base.downloadbase.ArchiveTask;
import se.drarefen.base.downloadbase.DownloadInfo;
import se.drarefen.base.downloadbase.GameVariant;

/**
 * Extends ArchiveTask for its reference count and execute entry point, and answers the GameInfo
 * calls from its word list and image.
 */
public final class WordGame extends ArchiveTask implements GameInfo {
    /**
     * Source of points, hints and completion; once configure has run it is not null, because a
     * failed or missing load is replaced by an empty list.
     */
    protected WordList2 wordList = null;
    /**
     * Assigned only after populate and fillBlanks have run on a new grid; markWordStarts and
     * restoreState then act on it.
     */
    protected WordGrid board = null;
    /**
     * Hint lines in the app's own language; configure reads them only when that language's variant
     * differs from the game's.
     */
    protected WordList hints = null;
    /**
     * Created only when the image-name list loads; set to null once prepare reaches zero.
     */
    protected BitmapCaches.CachingBitmapProvider imageLoader = null;
    protected StringList imageNames = null;
    protected Alphabet alphabet = null;
    protected String gameName = null;
    protected Bitmap image = null;
    protected ZipFile zipFile = null;
    /**
     * Stays -1 until configure copies the config's img_cols and img_rows, which are themselves -1
     * when absent.
     */
    protected int imageCols = -1;
    protected int imageRows = -1;
    /**
     * 300 is also the value resetReveal restores and the value execute uses for a game with no
     * options.
     */
    protected int lettersRevealed = 300;
    /**
     * Index into placements: 0 previous seed, 1 variant seed, 2 random. A Bundle forces 0;
     * otherwise the caller's value is used.
     */
    protected int placementMode = 2;
    /**
     * Seed of the current board; starts at 1 and is overwritten with whichever seed configure ends
     * up using.
     */
    protected long seed = 1;
    protected boolean diagonalAllowed;
    protected boolean reverseAllowed;
    protected boolean hintsEnabled;
    /**
     * Source of seeds for placement mode 2.
     */
    protected final Random random = new Random();
    /**
     * Difficulty labels by index; difficultyAt throws ArrayIndexOutOfBoundsException for any index
     * outside 0 to 3.
     */
    protected static final int[] difficulties = new int[]{
            R.string.easy,
            R.string.medium,
            R.string.hard,
            R.string.hard_but_i_like_to_cheat
    };
    /**
     * Labels in placementMode order, so placementAt(0) names the previous-seed mode and
     * placementAt(2) the random one.
     */
    protected static final int[] placements = new int[]{
            R.string.placement_previous,
            R.string.placement_default,
            R.string.placement_random
    };

    public static int difficultyAt(int i) {
        return difficulties[i];
    }

    public static int placementAt(int i) {
        return placements[i];
    }

    /**
     * Reads from assets when zip is null, otherwise from the zip entry. A missing entry gives
     * null, so the caller builds an empty list. The stream is closed here whatever load does, and
     * close errors are dropped.
     */
    private WordList2 loadWords(String name, ZipFile zip, AssetManager assets) throws IOException {
        InputStream stream = null;
        try {
            if (zip == null) {
                stream = assets.open(name);
            } else {
                ZipEntry e = zip.getEntry(name);
                if (e != null) {
                    stream = zip.getInputStream(e);
                }
            }
            return stream != null ? WordList2.load(alphabet, stream) : null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Must run before any GameInfo getter, since those read wordList without a null check.
     * IOExceptions from every load are swallowed, so a missing file still leaves a board, built
     * from fallbacks: variant size instead of a template, an empty word list, no hints or no
     * image.
     */
    private void configure(Context context, GameVariant gameVariant, String lang, boolean diagonal, boolean reverse,
            boolean hintsOn, int revealed, int placement, ZipFile zip, Bundle bundle) {
        String languageCode = context.getString(R.string.languagecode);
        WordGameConfig config = (WordGameConfig) gameVariant;
        // appLangOptions is the variant for the app's own language and options the one for the
        // game's language; both come from the same config.
        WordGameConfig.GameOptions appLangOptions = (WordGameConfig.GameOptions) config.findVariant(languageCode);
        WordGameConfig.GameOptions options = (WordGameConfig.GameOptions) config.findVariant(lang);
        ChoiceGrid shape = null;
        zipFile = zip;
        gameName = lang;
        this.lettersRevealed = revealed;
        this.diagonalAllowed = diagonal;
        reverseAllowed = reverse;
        this.hintsEnabled = hintsOn;
        this.config = config;
        // A Bundle means a saved game is being rebuilt: its seed is taken and placement forced to
        // 0, so populate recreates the same board before restoreState applies the saved progress
        // further down.
        if (bundle != null) {
            seed = bundle.getLong("se.drarefen.alfagrid.wordtable_seed");
            this.placementMode = 0;
        } else {
            // Without a Bundle the caller's placement stands and the previous game's seed, if any,
            // is loaded for mode 0; with neither, mode 0 reuses the seed field as it is, 1 on a
            // new object.
            this.placementMode = placement;
            if (null != config.previousSeed) {
                seed = config.previousSeed;
            }
        }
        String wordsName = options.getWordList();
        String imagesName = config.imagesKey;
        String hintsName;
        // Hints are read only when the app language's variant is a different object from the
        // game's, for example an English app playing a Swedish list; the same variant or no
        // app-language variant gives no hints name.
        if (appLangOptions != null && appLangOptions != options) {
            hintsName = appLangOptions.getWordList();
        } else {
            hintsName = null;
        }
        alphabet = new Alphabet(lang);
        AssetManager assets = context.getAssets();
        // The template is read as latin1 text lines; readRows collects them and returns the width,
        // and the cell grid is width by line count. Any IOException, a missing zip entry included,
        // leaves shape null so the variant's own column and row counts are used.
        if (config.templateName != null && (zipFile != null || assets != null)) {
            InputStream stream = null;
            try {
                if (zipFile == null) {
                    stream = assets.open(config.templateName);
                } else {
                    ZipEntry entry = zipFile.getEntry(config.templateName);
                    if (entry != null) {
                        stream = zipFile.getInputStream(entry);
                    } else {
                        // A missing entry fails as assets.open does, so shape stays null.
                        throw new FileNotFoundException(config.templateName);
                    }
                }
                ArrayList<String> lines = new ArrayList<>(20);
                int width = ChoiceGrid.readRows(new BufferedReader(new InputStreamReader(stream, "latin1"), 2048), lines);
                byte[][] cells = ChoiceGrid.buildCells(ChoiceGrid.flattenRows(lines, width), width);
                shape = new ChoiceGrid(cells, width, lines.size());
            } catch (IOException e) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Cleared first so that a failed or absent load falls through to the empty list built
        // further down.
        wordList = null;
        if (wordsName != null && (zipFile != null || assets != null)) {
            try {
                wordList = loadWords(wordsName, zipFile, assets);
            } catch (IOException e) {
            }
        }
        if (hintsName != null && (zipFile != null || assets != null)) {
            try {
                this.hints = loadHints(hintsName, zipFile, assets);
            } catch (IOException e) {
            }
        }
        // The bitmap provider is made only when the name list loads; a missing zip entry gives a
        // null list and so no provider.
        if (imagesName != null && (zipFile != null || assets != null)) {
            try {
                imageNames = loadImageNames(imagesName, zipFile, assets);
                if (imageNames != null) {
                    imageLoader = new BitmapCaches.CachingBitmapProvider(imageNames, zipFile, assets, context);
                }
            } catch (IOException e) {
            }
        } else {
            // With no images key, any earlier provider is dropped.
            imageLoader = null;
        }
        // Fallback: an empty list sized by the variant's maximum word length, so the grid can
        // still be built and populated.
        if (wordList == null) {
            wordList = new WordList2(alphabet, options.getMaxWordLength());
        }
        int columns = options.getColumns();
        int rows = options.getRows();
        // A template fixes the grid size; for example a template 12 wide with 8 lines overrides a
        // variant of 20 by 10.
        if (shape != null) {
            columns = shape.getWidth();
            rows = shape.getHeight();
        }
        // Diagonal and reverse come from the chosen settings, spaces from the config that owns the
        // options, and the last argument is true only when the config names an images list.
        WordGrid newBoard = new WordGrid(columns, rows, shape, this.diagonalAllowed, reverseAllowed, false,
                ((WordGameConfig) options.owner).isSpacesFlag(), ((WordGameConfig) this.config).imagesKey != null);
        wordList.revealBy(this.lettersRevealed);
        // 0 restores the saved (or the previous game's) seed, 1 uses the variant's seed, 2 picks a random one
        long seedValue = options.getSeed();
        switch (this.placementMode) {
            case 0:
                seedValue = seed;
                break;
            case 1:
                seedValue = options.getSeed();
                break;
            case 2:
                seedValue = random.nextLong();
                break;
            // Any other mode keeps the variant's seed read just above the switch.
            default:
                break;
        }
        newBoard.populate(wordList, seedValue);
        // Both copies are updated, so a later configure with placement 0 and no Bundle replays
        // this exact board; a random seed drawn here becomes config.previousSeed.
        seed = seedValue;
        config.previousSeed = seedValue;
        // fillBlanks and markWordStarts run only after populate, on the same grid the words were
        // placed in.
        newBoard.fillBlanks(wordList.alphabet);
        board = newBoard;
        if (this.hintsEnabled) {
            board.markWordStarts();
        }
        // Taken from the config's plain-prefix image key; a read failure leaves image as it was.
        String imageName = config.imageInfo.imageName;
        if (imageName != null && (zipFile != null || assets != null)) {
            try {
                image = GameApplication.loadBitmap(imageName, context, assets, zipFile, 0, 0);
            } catch (IOException e) {
            }
        }
        // restoreState runs after populate and fillBlanks, so the saved progress is applied to the
        // rebuilt grid rather than an empty one.
        if (board != null && bundle != null) {
            board.restoreState(bundle);
        }
        // Copied last; -1 in either means the config gave no value.
        imageCols = config.getImageCols();
        this.imageRows = config.getImageRows();
    }

    /**
     * Reads at most 40 non-empty lines, each cut to its first 100 bytes and decoded as latin1. A
     * line starting with = yields the rest, one starting with // yields what follows the slashes,
     * and any other line yields an empty string, so every counted line keeps its position.
     * Example: the bytes =cat, CR, LF, //dog, LF, fish give "cat", "dog" and "". CR and LF both
     * end a line and the empty line between them is skipped. A missing zip entry returns null.
     */
    private static WordList loadHints(String name, ZipFile zip, AssetManager assets) throws IOException {
        InputStream stream = null;
        try {
            if (zip == null) {
                stream = assets.open(name);
            } else {
                ZipEntry e = zip.getEntry(name);
                if (e != null) {
                    stream = zip.getInputStream(e);
                }
            }
            if (stream != null) {
                int limit = 40;
                ArrayList<String> hints = new ArrayList<String>(limit);
                byte[] buf = new byte[100];
                int c, n = 0, count = 0;
                do {
                    c = stream.read();
                    // End of stream also ends a line, so a last line without a newline is still
                    // counted.
                    if (c == -1 || c == '\n' || c == '\r') {
                        if (n != 0) {
                            if (++count > limit) {
                                break;
                            }
                            if (buf[0] == '=') {
                                // A lone "=" adds "", so later lines keep the index of their word.
                                if (--n == 0) {
                                    hints.add("");
                                    continue;
                                }
                                hints.add(new String(buf, 1, n, "latin1"));
                            } else if (n >= 2 && buf[0] == '/' && buf[1] == '/') {
                                hints.add(new String(buf, 2, n - 2, "latin1"));
                            } else {
                                hints.add("");
                            }
                            n = 0;
                        }
                    } else {
                        // Bytes past the 100th are dropped, so a longer line is cut short instead
                        // of overflowing buf.
                        if (n < buf.length) {
                            buf[n] = (byte) c;
                            ++n;
                        }
                    }
                } while (c != -1 && count < limit);
                return new WordList(hints);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Parses exactly as loadHints does, with the same 40-line and 100-byte limits and the same
     * prefixes, but wraps the result in a StringList for the bitmap provider.
     */
    private static StringList loadImageNames(String name, ZipFile zip, AssetManager assets) throws IOException {
        InputStream stream = null;
        try {
            if (zip == null) {
                stream = assets.open(name);
            } else {
                ZipEntry e = zip.getEntry(name);
                if (e != null) {
                    stream = zip.getInputStream(e);
                }
            }
            if (stream != null) {
                int limit = 40;
                ArrayList<String> hints = new ArrayList<String>(limit);
                byte[] buf = new byte[100];
                int c, n = 0, count = 0;
                do {
                    c = stream.read();
                    if (c == -1 || c == '\n' || c == '\r') {
                        if (n != 0) {
                            if (++count > limit) {
                                break;
                            }
                            if (buf[0] == '=') {
                                if (--n == 0) {
                                    hints.add("");
                                    continue;
                                }
                                hints.add(new String(buf, 1, n, "latin1"));
                            } else if (n >= 2 && buf[0] == '/' && buf[1] == '/') {
                                hints.add(new String(buf, 2, n - 2, "latin1"));
                            } else {
                                hints.add("");
                            }
                            n = 0;
                        }
                    } else {
                        if (n < buf.length) {
                            buf[n] = (byte) c;
                            ++n;
                        }
                    }
                } while (c != -1 && count < limit);
                return new StringList(hints);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    public final int prepare(boolean imageOnly) {
        int n;
        Bitmap b = null;
        synchronized (this) {
            n = --refCount;
            if (imageOnly && image != null) {
                b = image;
                image = null;
            }
        }
        if (b != null) {
            b.recycle();
        }
        if (n == 0) {
            try {
                b = image;
                if (b != null) {
                    image = null;
                    b.recycle();
                }
                if (imageLoader != null) {
                    imageLoader.clearCache();
                    imageLoader = null;
                }
                if (zipFile != null) {
                    zipFile.close();
                    zipFile = null;
                }
            } catch (IOException e) {
            } finally {
                imageLoader = null;
            }
        }
        return n;
    }

    @Override
    public final void execute(Context c, GameVariant variant, DownloadInfo info, ZipFile f, Bundle b) {
        GameListItem opts = (GameListItem) info;
        // No options: app language, no diagonal, reverse or hints, 300 revealed, random placement,
        // and neither the archive nor a Bundle, so files come from assets and no saved state is
        // restored.
        if (opts == null) {
            configure(c, (WordGameConfig) variant, c.getString(R.string.languagecode),
                    false, false, false, 300, 2, null, null);
        } else if (opts.entry.hasFlags) {
            GameListActivity.GameOptions goptions = opts.entry;
            // Arguments map by position onto configure's diagonal, reverse and hints parameters.
            configure(c, variant, goptions.lang, goptions.diagonal, goptions.reverse,
                    goptions.hints, goptions.lettersRevealed, goptions.placement, f, b);
        } else {
            // Settings without flags take diagonal, reverse and hints from optionFlags bits 2, 1 and
            // 4. An unset optionFlags of -1 has every bit set, so all three come on. Example:
            // optionFlags 6 gives diagonal and hints but no reverse.
            GameListActivity.GameOptions goptions = opts.entry;
            WordGameConfig gameconfig = (WordGameConfig) variant;
            configure(c, gameconfig, goptions.lang,
                    (gameconfig.optionFlags & 2) != 0,
                    (gameconfig.optionFlags & 1) != 0,
                    (gameconfig.optionFlags & 4) != 0,
                    gameconfig.lettersRevealed, goptions.placement, f, b);
        }
    }

    /**
     * Each call raises lettersRevealed by one and passes the new value to the word list; for
     * example 300 becomes 301.
     */
    public final void revealMore() {
        wordList.revealBy(++lettersRevealed);
    }

    /**
     * Sets the level back to 300, the same value a game with no options starts at, and applies it
     * to the word list.
     */
    public final void resetReveal() {
        wordList.revealBy(lettersRevealed = 300);
    }

    public final String getGameName() {
        return gameName;
    }

    public final boolean isDiagonalAllowed() {
        return diagonalAllowed;
    }

    public final boolean isReverseAllowed() {
        return reverseAllowed;
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
            if (zipFile != null) {
                zipFile.close();
            }
            Bitmap b = image;
            if (b != null) {
                b.recycle();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public final Bitmap getImage() {
        return image;
    }

    @Override
    public final int getImageCols() {
        return imageCols;
    }

    @Override
    public final int getImageRows() {
        return imageRows;
    }

    @Override
    public final int nextHint() {
        return wordList.nextHint();
    }

    @Override
    public final boolean isComplete() {
        WordList2 list = wordList;
        return list.placedCount == list.foundCount;
    }

    @Override
    public final int getPoints() {
        return wordList.points;
    }
}
