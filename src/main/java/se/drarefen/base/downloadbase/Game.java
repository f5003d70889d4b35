/*
 * Models a game group: an id, store URI, local file name, version, bit flags, names by language
 * code and a list of GameVariant entries. The flag bits used are 1 outdated, 2 installed, 4 failed
 * and 8 hidden. A game is available when built in or when a local file name is set, and
 * downloadable only when not built in, with a file name, and not failed. Names move to and from
 * Properties through DownloadManager helpers. mergeFrom folds a freshly fetched copy into this one
 * and reports whether anything changed.
 */
package se.drarefen.base.downloadbase;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Game {

    /**
     * The identity field is final, unlike the descriptive fields that reset and mergeFrom may
     * replace.
     */
    protected final String id;
    protected final boolean builtIn;
    protected final ArrayList<GameVariant> variants;
    protected String title, fileName, groupId;
    protected Map<String, String> names;
    protected int version, flags;
    protected Uri uri;

    public Game(String id, Uri storeUri, String fileName, boolean builtIn,
                    int flags, int version, String groupId) {
        variants = new ArrayList<GameVariant>();
        this.builtIn = builtIn;
        this.flags = flags;
        this.id = id;
        this.uri = storeUri;
        this.fileName = fileName;
        this.version = version;
        this.names = new HashMap<String, String>();
        this.groupId = groupId;
    }

    /**
     * For games known only from the store: no local file, version -1, and groupId left null.
     */
    public Game(String id, Uri storeUri, int flags) {
        variants = new ArrayList<GameVariant>();
        builtIn = false;
        this.flags = flags;
        this.id = id;
        this.uri = storeUri;
        this.fileName = null;
        this.version = -1;
        this.names = new HashMap<String, String>();
    }

    public final int getFlags() {
        return flags;
    }

    public final String getId() {
        return id;
    }

    public final ArrayList<GameVariant> getVariants() {
        return variants;
    }

    public final int getVariantCount() {
        return variants.size();
    }

    public final boolean isBuiltIn() {
        return builtIn;
    }
    
    public final boolean isAvailable() {
        return builtIn || fileName != null;
    }

    public final boolean isDownloadable() {
        return !builtIn && fileName != null && (flags & 4) == 0;
    }

    public final String localizedName(String lang) {
        String name = names.get(lang);
        // Falls back to the English name; returns null if neither exists.
        return (name != null) ? name : names.get("en");
    }

    public final Set<String> getLanguageCodes() {
        // This is a view of the current names map; once mergeFrom replaces that map, a view taken
        // earlier no longer tracks it.
        return names.keySet();
    }

    public final boolean hasLocalizedName(String lang) {
        return names.containsKey(lang);
    }

    public final String getFileName() {
        return fileName;
    }

    public final int getVersion() {
        return version;
    }

    public final void setVersion(int ver) {
        version = ver;
    }

    public final void addVariant(GameVariant variant) {
        variants.add(variant);
    }

    /**
     * Matches by variant name; only the first match is removed.
     */
    public final boolean removeVariant(String name) {
        GameVariant variant = findVariant(name);
        boolean removed = (variant != null);
        if (removed) {
            variants.remove(variant);
        }
        return removed;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final boolean hasNameFor(String lang) {
        return names.containsKey(lang);
    }

    public final Uri getUri() {
        return uri;
    }

    public final boolean isFailed() {
        return (flags & 4) != 0;
    }

    public final boolean isOutdated() {
        return (flags & 1) != 0;
    }

    public final boolean isInstalled() {
        return (flags & 2) != 0;
    }

    /**
     * Also clears variants; flags, names and title are kept.
     */
    protected final void reset(Uri storeUri, String fName, int ver) {
        uri = storeUri;
        fileName = fName;
        version = ver;
        variants.clear();
    }

    public final void setInstalled(boolean bool) {
        if (bool)
            flags |= 2;
        else
            flags &= ~2;
    }

    public final void setHidden(boolean bool) {
        if (bool)
            flags |= 8;
        else
            flags &= ~8;
    }

    public final String getNameOrNull(String lang) {
        return names.get(lang);
    }

    public final void setLocalizedName(String lang, String name) {
        names.put(lang, name);
    }

    public final boolean isHidden() {
        return (flags & 8) != 0;
    }

    public final void readNames(Properties props, String keyPrefix, String suffix) {
        // Only languages in GameVariant.langCodes are read; a code with no property keeps any name
        // already stored.
        for (String code: GameVariant.langCodes) {
            String value = DownloadManager.getLocalizedProperty(props, keyPrefix, suffix, code);
            if (value != null) {
                names.put(code, value);
            }
        }
    }

    public final void writeNames(Properties props, String keyPrefix, String suffix) {
        // Writes every stored language, including codes outside langCodes added through
        // setLocalizedName.
        for (String code: names.keySet()) {
            DownloadManager.putLocalizedProperty(props, keyPrefix, names.get(code), suffix, code);
        }
    }

    public final GameVariant findVariant(String name) {
        for (GameVariant variant: variants) {
            if (variant.name.equals(name))
                return variant;
        }
        return null;
    }

    // Adds every variant that has an entry for the given language.
    public final void collectVariantsForLang(String lang, List<GameVariant> out) {
        for (GameVariant variant: variants) {
            if (variant.hasVariant(lang))
                out.add(variant);
        }
    }

    // True if a variant other than the one at skipIndex uses this name for the language.
    public final boolean hasOtherVariantNamed(String lang, String name, int skipIndex) {
        for (int index = 0; index < variants.size(); index++) {
            if (index != skipIndex && variants.get(index).hasVariantName(lang, name))
                return true;
        }
        return false;
    }

    public final void deleteFile(File dir) {
        removeLocalCopy(dir);
    }

    public final boolean hasNoVariants() {
        return variants.isEmpty();
    }

    public final String getGroupId() {
        return groupId;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean mergeFrom(Game other) {
        boolean changed = false;
        // A difference in the outdated bit (1) counts as a change; only that bit is taken over.
        if ((flags & 1) != (other.flags & 1)) {
            flags = (flags & ~1) | (other.flags & 1);
            changed = true;
        }
        // Names count as changed if the map sizes differ, if other has a different non-null name
        // for one of our keys, or if other has a key we lack.
        boolean mergeNames = names.size() != other.names.size();
        if (!mergeNames) {
            for (String i: names.keySet()) {
                String name = other.names.get(i);
                if (name != null && !name.equals(names.get(i))) {
                    mergeNames = true;
                    break;
                }
            }
            if (!mergeNames) {
                for (String i: other.names.keySet()) {
                    if (names.get(i) == null && other.names.get(i) != null) {
                        mergeNames = true;
                        break;
                    }
                }
            }
        }
        if (mergeNames) {
            // Other's name wins for shared keys, ours is kept where other has none, and other's
            // extra names are added. Example: ours {en:A, sv:B} and other {en:C, de:D} give {en:C,
            // sv:B, de:D}.
            Map<String, String> mergedNames = new HashMap<String, String>(names.size());
            for (String i: names.keySet()) {
                String name = other.names.get(i);
                if (name == null)
                    name = names.get(i);
                mergedNames.put(i, name);
            }
            for (String i: other.names.keySet()) {
                if (names.get(i) == null) {
                    String name = other.names.get(i);
                    if (name != null)
                        mergedNames.put(i, name);
                }
            }
            names = mergedNames;
        }
        // True if the outdated bit or any name changed; the other fields are left as they are.
        return changed || mergeNames;
    }

    public final void removeLocalCopy(File dir) {
        // fileName must be non-null here; it is cleared whether or not the delete succeeds, which
        // makes isAvailable false unless the game is built in.
        File file = new File(dir, fileName);
        file.delete();
        fileName = null;
    }
}
