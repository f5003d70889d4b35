/*
 * Reads one word-search game's settings from a Properties set. The config holds what all languages
 * share, such as template, image list, reveal level, option flags and picture credits, and each
 * GameOptions holds one variant's grid size, seed and word-list name. loadVariants and loadFrom
 * read these keys, writeDefaults passes the same key names to removeKeys, and addResourceNames
 * lists the files a game needs from its archive. Three parallel tables map language codes, tags
 * and string resources to one another. WordGame reads the config directly and writes previousSeed
 * back after each board.
 */
package se.drarefen.games.alfagrid;

import android.content.Context;
import android.net.Uri;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.base.downloadbase.GameVariant;
import se.drarefen.base.downloadbase.DownloadBaseUtils.ScratchBuilder;

import static se.drarefen.base.downloadbase.DownloadManager.parseGame;
import static se.drarefen.base.downloadbase.DownloadManager.removeKeys;
import static se.drarefen.base.downloadbase.DownloadManager.getIntProperty;
import static se.drarefen.base.downloadbase.DownloadManager.readColor;
import static se.drarefen.base.downloadbase.DownloadManager.getIndexedProperty;
import static se.drarefen.base.downloadbase.DownloadManager.getPropertyDefault;
import static se.drarefen.base.downloadbase.DownloadManager.getFallbackProperty;
import static se.drarefen.base.downloadbase.DownloadBaseUtils.replaceWithString;

public final class WordGameConfig extends GameVariant {

    /**
     * Settings for one variant, created by newVariant with this config as owner; describe casts
     * that owner back to WordGameConfig.
     */
    public static final class GameOptions extends GameVariant.Variant {

        /**
         * Field defaults used until loadFrom reads columns and rows.
         */
        protected int columns = 20;
        protected int rows = 10;
        /**
         * loadFrom reads neither length, so these stay at their defaults or at what the config
         * constructor sets.
         */
        protected int minWordLength = 10;
        protected int maxWordLength = 10;
        /**
         * 0 when no seed key is present; WordGame uses it as the board seed in placement mode 1.
         */
        protected long seed = 0;
        protected String wordList = null;

        /**
         * Name of a work and its artist, both read with a variant key.
         */
        public static final class ArtCredit {

            public String artName = null;
            public String artistName = null;

            /**
             * Both keys are built on the builder's prefix and looked up with the given variant
             * key.
             */
            public final void load(ScratchBuilder sb, Properties props, String key, int langMask) {
                artName = getIndexedProperty(props, sb.appendTemporarily("art_name"), langMask, key);
                artistName = getIndexedProperty(props, sb.appendTemporarily("artist_name"), langMask, key);
            }

            public final boolean hasArtName() {
                return artName != null;
            }

        }

        /**
         * primaryArt uses the plain prefix and templateArt the r_ prefix, the same split as
         * imageInfo and altImageInfo in the config.
         */
        public final ArtCredit primaryArt = new ArtCredit();
        public final ArtCredit templateArt = new ArtCredit();

        public GameOptions(WordGameConfig _owner) {
            super(_owner);
        }

        /**
         * Appends a line break, then one bullet line per feature: the not-cross text always, the
         * space text when the owner's spacesFlag is set, and the illustration text when asked.
         * Example: spaces on and illustration off gives two bullets.
         */
        private static void appendDescription(Context c, StringBuilder sb, WordGameConfig _owner, boolean illustration) {
            sb.append("\n");
            isAvailable();
            sb.append("\n \u2022 ")
                    .append(c.getString(R.string.game_desc_not_cross));
            if (_owner.isSpacesFlag()) {
                sb.append("\n \u2022 ")
                        .append(c.getString(R.string.game_desc_space));
            }
            if (illustration) {
                sb.append("\n \u2022 ")
                        .append(c.getString(R.string.game_desc_templ_illustration));
            }
        }

        /**
         * taskType chooses the text: 0 the summary, 1 the visualized text, 2 and 3 the template
         * text with the variant name or aboutText passed for s1, and only 2 and 3 add the
         * illustration bullet. A taskType of 4 or more matches no case and yields just the
         * bullets. With a negative taskType, no description and an aboutText, the template text is
         * used with illustration; otherwise the summary is returned as is.
         */
        public final String describe(Context c) {
            final WordGameConfig _owner = (WordGameConfig) owner;
            int task = _owner.taskType;
            if (task >= 0) {
                StringBuilder sb = new StringBuilder();
                switch (task) {
                    case 0:
                        sb.append(summary);
                        break;
                    case 1:
                        sb.append(c.getString(R.string.game_desc_visualized));
                        break;
                    case 2:
                        sb.append(c.getString(R.string.game_desc_templ));
                        replaceWithString(sb, "s1", getName());
                        break;
                    case 3:
                        sb.append(c.getString(R.string.game_desc_templ));
                        if (aboutText != null) {
                            replaceWithString(sb, "s1", aboutText);
                        } else {
                            replaceWithString(sb, "s1", "");
                        }
                        break;
                }
                appendDescription(c, sb, _owner, task == 2
                        || task == 3);
                return sb.toString();
            }
            if (description == null && aboutText != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(c.getString(R.string.game_desc_templ));
                replaceWithString(sb, "s1", aboutText);
                appendDescription(c, sb, _owner, true);
                return sb.toString();
            }
            return summary;
        }

        @Override
        public final boolean loadFrom(Properties mainprops, String key, int langMask) {
            boolean result = super.loadFrom(mainprops, key, langMask);
            String s;
            s = getIndexedProperty(mainprops, "columns", langMask, key);
            if (s != null) {
                columns = Integer.parseInt(s);
            } else {
                result = false;
            }
            s = getIndexedProperty(mainprops, "rows", langMask, key);
            if (s != null) {
                rows = Integer.parseInt(s);
            } else {
                result = false;
            }
            s = getIndexedProperty(mainprops, "seed", langMask, key);
            if (s != null) {
                seed = Long.parseLong(s);
            } else {
                seed = 0;
            }
            wordList = getFallbackProperty(mainprops, "words", langMask, key);
            primaryArt.load(new ScratchBuilder(""), mainprops, key, langMask);
            templateArt.load(new ScratchBuilder("r_"), mainprops, key, langMask);
            return result;
        }

        public final int getColumns() {
            return columns;
        }

        public final int getRows() {
            return rows;
        }

        public final int getMaxWordLength() {
            return maxWordLength;
        }

        public final long getSeed() {
            return seed;
        }

        public final String getWordList() {
            return wordList;
        }

    }

    /**
     * Picture metadata read without a variant key; the config keeps one copy for the plain prefix
     * and one for r_.
     */
    public static final class ImageInfo {

        public boolean agreed = false;
        public String created = null;
        public float width = 0,
                height = 0;
        public final Uri uri = null;
        public int technique = 0,
                rights = -1;
        public String imageName = null;

        /**
         * Passes each image and art key, built on prefix, to removeKeys; the true flag goes only
         * to art_name and artist_name, the two keys ArtCredit reads with a variant key.
         */
        public static void checkKeys(String prefix, Properties mainprops, String langsKey) {
            ScratchBuilder sb = new ScratchBuilder(prefix);
            removeKeys(mainprops, sb.appendTemporarily("image"), langsKey, false);
            removeKeys(mainprops, sb.appendTemporarily("art_name"), langsKey, true);
            removeKeys(mainprops, sb.appendTemporarily("artist_name"), langsKey, true);
            removeKeys(mainprops, sb.appendTemporarily("art_created"), langsKey, false);
            removeKeys(mainprops, sb.appendTemporarily("art_width"), langsKey, false);
            removeKeys(mainprops, sb.appendTemporarily("art_height"), langsKey, false);
            removeKeys(mainprops, sb.appendTemporarily("art_tec"), langsKey, false);
            removeKeys(mainprops, sb.appendTemporarily("art_agreed"), langsKey, false);
            removeKeys(mainprops, sb.appendTemporarily("art_rights"), langsKey, false);
        }

        /**
         * height, width and agreed change only when their key is present, and technique and rights
         * pass their current value as the getIntProperty default, so defaults of 0 and -1 survive;
         * created and imageName are overwritten with whatever is read. Bad width or height text
         * throws NumberFormatException.
         */
        public final void load(ScratchBuilder sb, Properties mainprops, int langMask) {
            String s;
            created = getIndexedProperty(mainprops, sb.appendTemporarily("art_created"), langMask, null);
            s = getIndexedProperty(mainprops, sb.appendTemporarily("art_height"), langMask, null);
            if (s != null) {
                height = Float.valueOf(s).floatValue();
            }
            s = getIndexedProperty(mainprops, sb.appendTemporarily("art_width"), langMask, null);
            if (s != null) {
                width = Float.valueOf(s).floatValue();
            }
            technique = getIntProperty(mainprops, sb.appendTemporarily("art_tec"), langMask, technique);
            rights = getIntProperty(mainprops, sb.appendTemporarily("art_rights"), langMask, rights);
            s = getIndexedProperty(mainprops, sb.appendTemporarily("art_agreed"), langMask, null);
            if (s != null) {
                agreed = Boolean.parseBoolean(s);
            }
            imageName = getIndexedProperty(mainprops, sb.appendTemporarily("image"), langMask, null);
        }

    }

    public static boolean isAvailable() {
        return true;
    }

    @Override
    public final void writeDefaults(Properties mainprops, int langMask) {
        super.writeDefaults(mainprops, langMask);
        final String langsKey = String.valueOf(langMask);
        removeKeys(mainprops, "lettersrevealed", langsKey, false);
        removeKeys(mainprops, "optionflags", langsKey, false);
        removeKeys(mainprops, "markcolor", langsKey, false);
        removeKeys(mainprops, "lang", langsKey, false);
        removeKeys(mainprops, "template", langsKey, false);
        removeKeys(mainprops, "columns", langsKey, true);
        removeKeys(mainprops, "rows", langsKey, true);
        removeKeys(mainprops, "seed", langsKey, true);
        removeKeys(mainprops, "words", langsKey, true);
        removeKeys(mainprops, "href", langsKey, false);
        removeKeys(mainprops, "spaces", langsKey, false);
        ImageInfo.checkKeys("", mainprops, langsKey);
        ImageInfo.checkKeys("r_", mainprops, langsKey);
        removeKeys(mainprops, "task_type", langsKey, false);
        removeKeys(mainprops, "img_cols", langsKey, false);
        removeKeys(mainprops, "img_rows", langsKey, false);
    }

    @Override
    public final void readExtras(Set<String> names, Properties mainprops, int langMask, int resolved) {
        addResourceNames(names, mainprops, langMask, resolved);
    }

    /**
     * languageCodes, languageTags and languageResIds are parallel: one index names the same
     * language in each, so all three must keep the same length and order. Example: index 3 pairs
     * dk with DA and lang_dk.
     */
    public static final String[] languageCodes = {
            "en",
            "sv",
            "de",
            "dk",
            "es",
            "fi",
            "fr",
            "it",
            "nl",
            "no",
            "bp",
    };
    public static final String[] languageTags = {
            "EN",
            "SV",
            "DE",
            "DA",
            "ES",
            "FI",
            "FR",
            "IT",
            "NL",
            "NB",
            "PT",
    };
    public static final int[] languageResIds = {
            R.string.lang_en,
            R.string.lang_sv,
            R.string.lang_de,
            R.string.lang_dk,
            R.string.lang_es,
            R.string.lang_fi,
            R.string.lang_fr,
            R.string.lang_it,
            R.string.lang_nl,
            R.string.lang_no,
            R.string.lang_bp,
    };

    protected final boolean enabled = false;
    /**
     * Name of the grid template file; when null, WordGame uses the variant's columns and rows.
     */
    public String templateName = null;
    public DownloadManager.ColorValue markColor = null;
    /**
     * Name of the image-list file; when set, WordGame builds a bitmap provider and tells the grid
     * that images are in use.
     */
    public String imagesKey = null;
    /**
     * 0 until loadVariants reads it with a default of 300; WordGame uses it only for settings
     * without flags.
     */
    public int lettersRevealed = 0;
    /**
     * -1 means unset. Bits used in this code: 1 reverse, 2 diagonal, 4 hints (read in
     * WordGame.execute), 8 spacesFlag fallback, 64 isFlagSet. Example: 10 sets diagonal and the
     * spacesFlag fallback.
     */
    public int optionFlags = -1;
    /**
     * The seed of the last board built for this game, for placement 0 (previous); null until a
     * game has run.
     */
    public Long previousSeed = null;
    /**
     * Plain-prefix picture; WordGame loads its imageName as the game image.
     */
    public final ImageInfo imageInfo = new ImageInfo();
    /**
     * The same fields read with the r_ prefix.
     */
    public final ImageInfo altImageInfo = new ImageInfo();
    /**
     * Selects describe's text; -1, also the value when task_type is absent, takes describe's path
     * without a task.
     */
    protected int taskType = -1;
    protected int imageCols = -1;
    protected int imageRows = -1;
    protected boolean spacesFlag = false;

    @Override
    public final boolean readGameGroup(String serverUri, Properties mainprops, int langMask, Map<String, Game> groups) {
        String s;
        s = getIndexedProperty(mainprops, "gamegroupid", langMask, null);
        if (s != null) {
            Game group;
            if (!groups.containsKey(s)) {
                group = parseGame(serverUri, mainprops, langMask, false);
                groups.put(s, group);
            } else {
                group = groups.get(s);
            }
            gameGroup = group;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean loadVariants(Properties mainprops, int langMask) {
        boolean result = super.loadVariants(mainprops, langMask);
        templateName = getIndexedProperty(mainprops, "template", langMask, null);
        imagesKey = getIndexedProperty(mainprops, "images", langMask, null);
        lettersRevealed = Integer.parseInt(getPropertyDefault(mainprops, "lettersrevealed", langMask, "300"));
        optionFlags = Integer.parseInt(getPropertyDefault(mainprops, "optionflags", langMask, "-1"));
        markColor = readColor(mainprops, "markcolor", langMask);
        imageInfo.load(new ScratchBuilder(""), mainprops, langMask);
        altImageInfo.load(new ScratchBuilder("r_"), mainprops, langMask);
        //ensure name is present
        if (name == null) {
            result = false;
        }
        // An explicit spaces key wins; otherwise bit 8 of optionFlags decides, with -1 excluded
        // because it has every bit set. Example: optionFlags 12 and no spaces key gives true,
        // while -1 gives false.
        String s = getIndexedProperty(mainprops, "spaces", langMask, null);
        if (s != null) {
            spacesFlag = Boolean.parseBoolean(s);
        } else if (optionFlags != -1 && (optionFlags & 8) != 0) {
            spacesFlag = true;
        } else {
            spacesFlag = false;
        }
        // A missing task_type, img_cols or img_rows gives -1.
        taskType = getIntProperty(mainprops, "task_type", langMask, -1);
        imageCols = getIntProperty(mainprops, "img_cols", langMask, -1);
        imageRows = getIntProperty(mainprops, "img_rows", langMask, -1);
        return result;
    }

    public WordGameConfig(Game gameGroup) {
        super(gameGroup);
        // The cast needs defaultVariant to be a GameOptions.
        GameOptions defaults = (GameOptions) defaultVariant;
        defaults.columns = 20;
        defaults.rows = 10;
        defaults.minWordLength = 10;
        // The default variant gets 30, while a GameOptions made any other way starts at 10.
        defaults.maxWordLength = 30;
        defaults.seed = 0;
    }

    public final boolean isSpacesFlag() {
        return spacesFlag;
    }

    public final int getTaskType() {
        return taskType;
    }

    public final int getImageCols() {
        return imageCols;
    }

    public final int getImageRows() {
        return imageRows;
    }

    public final GameOptions findGame(String langCode) {
        return (GameOptions) findVariant(langCode);
    }

    /**
     * Example: 66 has bit 64 set and gives true; the unset value -1 gives false.
     */
    public final boolean isFlagSet() {
        return optionFlags != -1 && (optionFlags & 64) != 0;
    }

    /**
     * main.properties is always added; nothing else is when resolved is -1 or above langMask.
     * Otherwise the template, the plain and r_ images, and each listed language's words and desc
     * files are added when their keys exist. names is a Set, so repeated names collapse into one
     * entry.
     */
    public static void addResourceNames(Set<String> names, Properties mainprops, int langMask, int resolved) {
        String s;
        names.add("main.properties");
        if (resolved == -1 || resolved > langMask) {
            return;
        }
        String[] langs = readLangList(mainprops, resolved);
        s = getIndexedProperty(mainprops, "template", resolved, null);
        if (s != null) {
            names.add(s);
        }
        s = getIndexedProperty(mainprops, new ScratchBuilder("").appendTemporarily("image"), resolved, null);
        if (s != null) {
            names.add(s);
        }
        s = getIndexedProperty(mainprops, new ScratchBuilder("r_").appendTemporarily("image"), resolved, null);
        if (s != null) {
            names.add(s);
        }
        if (langs != null) {
            for (String langCode : langs) {
                s = getIndexedProperty(mainprops, "words", resolved, langCode);
                if (s != null) {
                    names.add(s);
                }
                s = getIndexedProperty(mainprops, "desc", resolved, langCode);
                if (s != null) {
                    names.add(s);
                }
            }
        }
    }

    /**
     * A content URI is preferred; otherwise a jar URI is built from jarName and name. Returns
     * null when there is no image key.
     */
    public static Uri resolveImage(String jarName, ScratchBuilder sb, Properties mainprops, int resolved) {
        String s;
        s = getIndexedProperty(mainprops, sb.appendTemporarily("image"), resolved, null);
        if (s != null) {
            Uri uri = contentUri(s);
            if (uri != null) {
                return uri;
            }
            return GameApplication.buildJarUri(jarName, s);
        }
        return null;
    }

    /**
     * Linear search over the parallel tables; an unknown resource id gives null.
     */
    public static String languageCodeFor(int resId) {
        for (int i = 0; i < languageResIds.length; ++i) {
            if (languageResIds[i] == resId) {
                return languageCodes[i];
            }
        }
        return null;
    }

    /**
     * An unknown code gives null; for example bp gives PT and no gives NB.
     */
    public static String languageTagFor(String key) {
        for (int i = 0; i < languageCodes.length; ++i) {
            if (languageCodes[i].equals(key)) {
                return languageTags[i];
            }
        }
        return null;
    }

    /**
     * An unknown code gives -1; for example sv gives R.string.lang_sv.
     */
    public static int languageIdFor(String key) {
        for (int i = 0; i < languageCodes.length; ++i) {
            if (languageCodes[i].equals(key)) {
                return languageResIds[i];
            }
        }
        return -1;
    }

    @Override
    public final Variant newVariant() {
        return new GameOptions(this);
    }

}
