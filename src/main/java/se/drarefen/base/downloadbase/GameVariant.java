/*
 * Describes one variant entry of a game group, parsed from a Properties listing whose keys carry a
 * 1-based entry index. An entry either lists languages, giving one Variant per recognized language
 * code with its own name and texts, or lists none and fills the single defaultVariant.
 * parseVariants creates instances through the application and keeps each entry that loads fully.
 * Failing that, an entry with a name and a gamegroupid is linked to a Game from the shared groups
 * map, and a new Game is parsed and registered the first time an id appears. Static tables map
 * language codes to string resources and locale codes by position.
 */
package se.drarefen.base.downloadbase;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GameVariant {

    /**
     * Maps language code to Variant; only codes accepted by resIdForLang are stored.
     */
    protected final Map<String, Variant> variants;
    /**
     * firstLang is the first recognized code in the entry's language list, or null if there is
     * none.
     */
    public String name, firstLang;
    public final Variant defaultVariant;
    public Game gameGroup;

    /**
     * langCodes, langResIds and localeCodes are parallel: index i of each refers to the same
     * language, across 11 entries.
     */
    public static final String[] langCodes =
        { "en", "sv", "de", "dk", "es", "fi", "fr", "it", "nl", "no", "bp" };
    public static final int[] langResIds =
        { Resources2.StringRes.lang_en, Resources2.StringRes.lang_sv,
          Resources2.StringRes.lang_de, Resources2.StringRes.lang_dk,
          Resources2.StringRes.lang_es, Resources2.StringRes.lang_fi,
          Resources2.StringRes.lang_fr, Resources2.StringRes.lang_it,
          Resources2.StringRes.lang_nl, Resources2.StringRes.lang_no,
          Resources2.StringRes.lang_bp };

    public static final String[] localeCodes =
        { "EN", "SV", "DE", "DA", "ES", "FI", "FR", "IT", "NL", "NB", "PT" };

    public GameVariant(Game gameGroup) {
        this.gameGroup = gameGroup;
        variants = new HashMap<String, Variant>();
        firstLang = null;
        defaultVariant = newVariant();
        // The name is set on the field directly, and the entry itself starts out named after the
        // default variant.
        defaultVariant.name = "Default";
        name = defaultVariant.name;
    }

    /**
     * Linear search: "sv" gives langResIds[1], while an unknown or null code gives -1.
     */
    public static int resIdForLang(String lang) {
        int index = -1;
        for (int i = 0; i < langCodes.length; i++) {
            if (langCodes[i].equals(lang)) {
                index = i;
                break;
            }
        }
        return (index >= 0) ? langResIds[index] : index;
    }

    public static GameVariant[] parseVariants(DownloadApplication app, String serverUri,
                                       Game gameGroup, InputStream in,
                                       Map<String, Game> groups) {
        Properties p = new Properties();
        GameVariant[] result = null;
        try {
            p.load(in);
            // count defaults to 1, so a listing without it is read as one entry with index 1; a
            // non-numeric count throws NumberFormatException, which is not caught here.
            int c = Integer.parseInt(p.getProperty("count", "1"));
            List<GameVariant> vars = new ArrayList<GameVariant>(c);
            for (int i = 0; i < c; i++) {
                GameVariant v = app.createStore(gameGroup);
                // Property indices are 1-based, hence i + 1.
                if (v.loadVariants(p, i + 1)) {           
                    vars.add(v);
                }
                else if (v.name != null && v.readGameGroup(serverUri, p, i + 1, groups)) {
                    vars.add(v);
                }
            }
            result = vars.toArray(new GameVariant[vars.size()]);
        }
        catch (IOException e) {
        }
        // null, not an empty array, when the stream cannot be read.
        return result;
    }

    public static String[] readLangList(Properties props, int index) {
        String languages = DownloadManager.getIndexedProperty(props, "lang", index, null);
        // Splits the indexed lang value on commas, so "en,sv" gives [en, sv]; null when the key is
        // absent.
        return (languages != null) ? languages.split(",") : null;
    }

    public static Uri contentUri(String uriStr) {
        // Only content: URIs are parsed; any other scheme yields null.
        return uriStr.startsWith("content:") ? Uri.parse(uriStr) : null;
    }

    public static class Variant {
        protected String name;
        public String description, summary, aboutText;
        public final GameVariant owner;

        public Variant(GameVariant owner) {
            this.owner = owner;
        }

        public final String getName() {
            return name;
        }

        public boolean loadFrom(Properties props, String langCode, int index) {
            name = DownloadManager.getIndexedProperty(props, "name", index, langCode);
            description = DownloadManager.getFallbackProperty(props, "desc", index, langCode);
            aboutText = DownloadManager.getFallbackProperty(props, "desc_about", index, langCode);
            // Only a non-empty name makes the load succeed; description and about text may be
            // null.
            return (name != null && name.length() > 0);
        }
    }

    public Variant newVariant() {
        return new Variant(this);
    }

    public void writeDefaults(Properties props, int index) {
        String seg = String.valueOf(index);
        // Removes the name, desc and desc_about keys for this index.
        DownloadManager.removeKeys(props, "name", seg, true);
        DownloadManager.removeKeys(props, "desc", seg, true);
        DownloadManager.removeKeys(props, "desc_about", seg, true);
    }

    /**
     * Empty hook for subclasses.
     */
    public void readExtras(Set<String> filenames, Properties props, int index, int prevCount) {
    }

    public final boolean hasVariantName(String langCode, String variant) {
        Variant v = variants.get(langCode);
        return (v != null) ? v.getName().equals(variant) : false;
    }

    public boolean loadVariants(Properties props, int index) {
        boolean keep = true;
        name = DownloadManager.getIndexedProperty(props, "name", index, null);
        // keep turns false on a missing name or a failed language entry, but loading goes on, so
        // every recognized language is still stored.
        keep = keep && name != null;
        String[] langs = readLangList(props, index);
        firstLang = null;
        if (langs != null) {
            for (String lang : langs) {
                // Unrecognized codes are skipped silently.
                if (GameVariant.resIdForLang(lang) >= 0) {
                    if (firstLang == null) {
                        firstLang = lang;
                    }
                    Variant v = newVariant();
                    if (!v.loadFrom(props, lang, index)) {
                        keep = false;
                    }
                    variants.put(lang, v);
                }
            }
        }
        else if (!defaultVariant.loadFrom(props, null, index)) {
            keep = false;
        }
        return keep;
    }

    public boolean readGameGroup(String serverUri, Properties props, int index, Map<String, Game> groups) {
        boolean keep = false;
        String gameGroupId = DownloadManager.getIndexedProperty(props, "gamegroupid", index, null);
        if (gameGroupId != null) {
            // The first sighting of a group id parses a new Game from this same entry and
            // registers it, so later entries with that id share one Game.
            if (!groups.containsKey(gameGroupId)) {
                Game g = DownloadManager.parseGame(serverUri, props, index, false);
                groups.put(gameGroupId, g);
                gameGroup = g;
            }
            else {
                gameGroup = groups.get(gameGroupId);
            }
            keep = true;
        }
        return keep;
    }

    public final String getGroupName() {
        return (gameGroup == null) ? "Default" : gameGroup.getId();
    }

    public final boolean hasVariant(String name) {
        return variants.containsKey(name);
    }

    public final Set<String> getVariantNames() {
        return variants.keySet();
    }

    public final Variant findVariant(String langCode) {
        Variant v = variants.get(langCode);
        // Falls back to defaultVariant for languages the entry does not list.
        return (v == null) ? defaultVariant : v;
    }
}
