package se.drarefen.games.alfagriddesignerlib;

import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;

/**
 * For multi-language definitions of one grid.
 * Contains:
 * <ul>
 * <li>One group ID.
 * <li>One task type.
 * <li>Language entries, indexed by language code.
 * <ul>
 * <li>Language name.
 * <li>Language group.
 * <li>Language description.
 * </ul>
 * </ul>
 */
final public class TaskData implements Cloneable
{
	/** Language entries, indexed by language code. */
	protected HashMap<String, LangEntry> entries = new HashMap<String, LangEntry>(2);
	
	/** Task type. Types 0 and 3 use descriptions. */
	protected int type = 1;
	
	/**
	 * Set from the game's ID by loadFrom() and stored under the GroupID key.
	 */
	public String groupId = null;
	
	/**
	 * Stays -1 until read from a bundle or assigned directly.
	 */
	public int gameIndex = -1;
	
	/**
	 * Returns the group for a language.
	 * @param langCode Language code
	 * @return Group, empty string if no specific one
	 */
	final public String getGroup(String langCode)
	{
		// "" is returned only when there is no entry. An existing entry may still hold a null
		// group.
		LangEntry entry = entries.get(langCode);
		return entry != null? entry.group: "";
	}
	
	/**
	 * Collect the languages in the entry that have been given non-blank names.
	 * @return Language codes
	 */
	public Set<String> getNamedLangs()
	{
		// A new set is returned because keySet() is a live view; callers can modify the result
		// without touching entries.
		Set<String> keys = entries.keySet();
		Set<String> nameds = new HashSet<String>(keys.size());
		for (String s: keys)
		{
			LangEntry le = entries.get(s);
			if (le != null && le.name != null && le.name.length() > 0)
				nameds.add(s);
		}
		return nameds;
	}
	
	/**
	 * Add language properties as extras to an Intent. Indexed on code.
	 * @param intent Intent to receive extras
	 * @param prefixBuilder Prefix for the extra names, restored on return
	 */
	public void putIntoIntent(Intent intent, StringBuilder prefixBuilder)
	{
		// Key layout: with prefix "p.", the language list goes under "p.se.drarefen.task_langs" and
		// the Swedish name under "p.se.drarefen.task_sv_Name". These names must match those read in
		// readFromBundle.
		int startLenght = prefixBuilder.length();
		prefixBuilder.append("se.drarefen.task");
		prefixBuilder.append("_");
		int prefixLength = prefixBuilder.length();
		Set<String> langs = entries.keySet();
		prefixBuilder.append("langs");
		// The language list is stored first, so a reader knows which per-language keys to look up.
		intent.putExtra(prefixBuilder.toString(), langs.toArray(new String[langs.size()]));
		prefixBuilder.setLength(prefixLength);
		prefixBuilder.append("Type");
		intent.putExtra(prefixBuilder.toString(), type);
		prefixBuilder.setLength(prefixLength);
		prefixBuilder.append("GroupID");
		intent.putExtra(prefixBuilder.toString(), groupId);
		prefixBuilder.setLength(prefixLength);
		prefixBuilder.append("GameIndex");
		intent.putExtra(prefixBuilder.toString(), gameIndex);
		
		// Null fields are not stored, so a reader keeps its current value for them.
		for (String lang: langs)
		{
			LangEntry entry = entries.get(lang);
			prefixBuilder.setLength(prefixLength);
			prefixBuilder.append(lang);
			prefixBuilder.append("_");
			int pLength = prefixBuilder.length();
			if (entry.group != null)
			{
				prefixBuilder.append("Group");
				intent.putExtra(prefixBuilder.toString(), entry.group);
				prefixBuilder.setLength(pLength);
			}
			if (entry.name != null)
			{
				prefixBuilder.append("Name");
				intent.putExtra(prefixBuilder.toString(), entry.name);
				prefixBuilder.setLength(pLength);
			}
			if (entry.desc != null)
			{
				prefixBuilder.append("Desc");
				intent.putExtra(prefixBuilder.toString(), entry.desc);
				prefixBuilder.setLength(pLength);
			}
		}
		prefixBuilder.setLength(startLenght);
	} //putIntoIntent()
	
	/**
	 * Add language properties as Bundle properties.
	 * @param bundle Bundle to receive properties, e.g. for activity state saving.
	 * @param prefixBuilder Prefix for the property names, restored on return
	 */
	public void putIntoBundle(Bundle bundle, StringBuilder prefixBuilder)
	{
		// Same key layout as putIntoIntent, so readFromBundle reads either source the same way.
		int startLenght = prefixBuilder.length();
		prefixBuilder.append("se.drarefen.task");
		prefixBuilder.append("_");
		int prefixLength = prefixBuilder.length();
		Set<String> langs = entries.keySet();
		prefixBuilder.append("langs");
		bundle.putStringArray(prefixBuilder.toString(), langs.toArray(new String[langs.size()]));
		prefixBuilder.setLength(prefixLength);
		prefixBuilder.append("Type");
		bundle.putInt(prefixBuilder.toString(), type);
		prefixBuilder.setLength(prefixLength);
		prefixBuilder.append("GroupID");
		bundle.putString(prefixBuilder.toString(), groupId);
		prefixBuilder.setLength(prefixLength);
		prefixBuilder.append("GameIndex");
		bundle.putInt(prefixBuilder.toString(), gameIndex);
		
		for (String lang: langs)
		{
			LangEntry entry = entries.get(lang);
			prefixBuilder.setLength(prefixLength);
			prefixBuilder.append(lang);
			prefixBuilder.append("_");
			int pLength = prefixBuilder.length();
			if (entry.group != null)
			{
				prefixBuilder.append("Group");
				bundle.putString(prefixBuilder.toString(), entry.group);
				prefixBuilder.setLength(pLength);
			}
			if (entry.name != null)
			{
				prefixBuilder.append("Name");
				bundle.putString(prefixBuilder.toString(), entry.name);
				prefixBuilder.setLength(pLength);
			}
			if (entry.desc != null)
			{
				prefixBuilder.append("Desc");
				bundle.putString(prefixBuilder.toString(), entry.desc);
				prefixBuilder.setLength(pLength);
			}
		}
		prefixBuilder.setLength(startLenght);
	} //putIntoBundle()

	/**
	 * Read values from activity state.
	 * @param bundle Activity state
	 * @param prefixBuilder Prefix to append to extra names, restored on return
	 * @param which 0 - all, 1 - game index and names, 2 - group ID and groups, 3 - type and descriptions
	 * @param changed Indicates if a value has been changed
	 */
	public void readFromBundle(Bundle bundle, StringBuilder prefixBuilder, int which, boolean changed[])
	{
		int startLenght = prefixBuilder.length();
		prefixBuilder.append("se.drarefen.task");
		prefixBuilder.append("_");
		int prefixLength = prefixBuilder.length();
		prefixBuilder.append("langs");
		String langs[] = bundle.getStringArray(prefixBuilder.toString());
		prefixBuilder.setLength(prefixLength);
		// which limits the read to one field group, but the language list is always read, and
		// languages missing from it are always removed.
		if (which == 0 || which == 3)
		{
			prefixBuilder.append("Type");
			type = PuzzleSettings.readInt(bundle, prefixBuilder.toString(), type, changed);
			prefixBuilder.setLength(prefixLength);
		}
		if (which == 0 || which == 2)
		{
			prefixBuilder.append("GroupID");
			groupId = PuzzleSettings.readString(bundle, prefixBuilder.toString(), groupId, changed);
			prefixBuilder.setLength(prefixLength);
		}
		if (which == 0 || which == 1)
		{
			prefixBuilder.append("GameIndex");
			gameIndex = PuzzleSettings.readInt(bundle, prefixBuilder.toString(), gameIndex, changed);
		}
		
		//Remove entries for languages that no longer exist
		PuzzleSettings.removeMissingKeys(entries, langs, changed);
			
		// With no stored language list, only the removal above applies and no entries are read.
		if (langs != null)
		for (String lang: langs)
		{
			LangEntry entry = entries.get(lang);
			// A language not seen before counts as a change even if all of its fields read back
			// empty.
			if (entry == null)
			{
				entry = new LangEntry();
				PuzzleSettings.markChanged(changed);
			}
			// This resets the prefix left by the GameIndex step as well as by earlier iterations.
			prefixBuilder.setLength(prefixLength);
			prefixBuilder.append(lang);
			prefixBuilder.append("_");
			int pLength = prefixBuilder.length();
			if (which == 0 || which == 2)
			{
				prefixBuilder.append("Group");
				entry.group = PuzzleSettings.readString(bundle, prefixBuilder.toString(), entry.group, changed);
				prefixBuilder.setLength(pLength);
			}
			if (which == 0 || which == 1)
			{
				prefixBuilder.append("Name");
				entry.name = PuzzleSettings.readString(bundle, prefixBuilder.toString(), entry.name, changed);
				prefixBuilder.setLength(pLength);
			}
			if (which == 0 || which == 3)
			{
				prefixBuilder.append("Desc");
				entry.desc = PuzzleSettings.readString(bundle, prefixBuilder.toString(), entry.desc, changed);
				prefixBuilder.setLength(pLength);
			}
			entries.put(lang, entry);
		}
		prefixBuilder.setLength(startLenght);
	} //readFromBundle()
	
	/**
	 * Writes data to archive properties file and, for type 0, adds
	 * separate description files for the languages.
	 * @param zip Zip file
	 * @param props Collects data for properties file
	 * @param index Task index, used to form property names
	 * @throws IOException Whatever goes wrong
	 */
	public void writeToZip(ZipOutputStream zip, Properties props, int index) throws IOException
	{
		// task_type is written even when no language has a name.
		DownloadManager.putIndexedProperty(props, "task_type", String.valueOf(type), index, null);
		for (String lang: entries.keySet())
		{
			LangEntry entry = entries.get(lang);
			// A language with no name gets no properties at all, not even its description.
			if (entry.name != null && entry.name.length() > 0)
			{
				DownloadManager.putIndexedProperty(props, "name", entry.name, index, lang);
				switch (type)
				{
				case 0:
		    		{
			    		String data = entry.desc;
			    		// English gets the unsuffixed name. For example, index 2 gives desc_2.txt
			    		// for "en" and desc_2_sv.txt for "sv".
			    		StringBuilder sb = new StringBuilder("desc");
			    		sb.append('_');
			    		sb.append(index);
			    		if (lang != null && !lang.equals("en"))
			    		{
			        		sb.append('_');
			    			sb.append(lang);
			    		}
			    		sb.append(".txt");
			    		String fileName = sb.toString();
				    	ZipEntry zipEntry = null;
			    		BufferedWriter writer = null;
			    		try
			    		{
							zipEntry = new ZipEntry(fileName);
							zip.putNextEntry(zipEntry);
							// Descriptions are encoded as ISO-8859-1. Characters outside Latin-1
							// are written as '?' by the writer's default replacement.
							Charset latin1 = Charset.forName("ISO-8859-1");
							writer = new BufferedWriter(new OutputStreamWriter(zip, latin1));
			    			writer.write(data);
			    			writer.flush();
				    		DownloadManager.putIndexedProperty(props, "desc", fileName, index, lang);
				    	}
			    		finally
			    		{
			    			// The writer is only flushed, never closed, because closing it would
			    			// also close the shared zip stream and end the archive.
			    			if (writer != null)
			        			try { writer.flush(); } catch (IOException e) { }
			    			// The entry is closed even after a failed write, so the next
			    			// putNextEntry starts cleanly. Errors here are swallowed so they don't
			    			// hide the original exception.
			    			if (zipEntry != null)
				    			try { zip.closeEntry(); } catch (IOException e) { }
			    		}
		    		}
					break;
				case 3:
					// Type 3 keeps the description inline as a property. Type 2 reuses the name as
					// desc_about. Other types write only the name.
					DownloadManager.putIndexedProperty(props, "desc_about", entry.desc, index, lang);
	    			break;
				case 2:
					DownloadManager.putIndexedProperty(props, "desc_about", entry.name, index, lang);
	    			break;
				} //switch based on type
			} //if name is defined
		} //for (each langCode)
	}
	
	/**
	 * Helper method for Activities.
	 * @param game Game instance
	 */
	public void loadFrom(Game game)
	{
		// Each localized game name becomes the group for its language. Empty names create no
		// entry. Groups of a previously loaded game are cleared first.
		groupId = game.getId();
		for (LangEntry entry: entries.values())
			entry.group = "";
		for (String langCode: game.getLanguageCodes())
		{
			String name = game.localizedName(langCode);
			setGroup(langCode, name);
		}
	}
	
	/**
	 * Set Group for a specific language.
	 * Set to empty string to fall back on default.
	 * @param langCode Language code
	 * @param value Group
	 * @return true if the value changed
	 */
	public boolean setGroup(String langCode, String value)
	{
		String oldValue = null;
		LangEntry entry = entries.get(langCode);
		// An empty value never creates an entry; it only clears the group of an existing one.
		if (value.length() > 0)
		{
			if (entry == null)
			{
				entry = new LangEntry();
				entries.put(langCode, entry);
			}
			else
			{
				oldValue = entry.group;
			}
			
			entry.group = value;
		}
		else if (entry != null)
		{
			oldValue = entry.group;
			entry.group = value;
		}
		
		// Null and empty count as the same value. For example, null to "" returns false, "A" to ""
		// returns true, and "A" to "A" returns false.
		boolean wasNew = (oldValue == null || oldValue.length() == 0);
		return wasNew && value.length() > 0 || (!wasNew && !oldValue.equals(value));
	}
	
	/**
	 * Get Name, the localized game/puzzle name.
	 * @param langCode Language code
	 * @return Name, empty string if no entry
	 */
	public String getName(String langCode)
	{
		LangEntry entry = entries.get(langCode);
		return entry != null? entry.name: "";
	}
	
	/**
	 * Set Name, the localized game/puzzle name.
	 * Set to empty string to fall back on default.
	 * @param langCode Language code
	 * @param value Name
	 */
	public void setName(String langCode, String value)
	{
		LangEntry entry = entries.get(langCode);
		if (value.length() > 0)
		{
			if (entry == null)
			{
				entry = new LangEntry();
				entries.put(langCode, entry);
			}
			
			entry.name = value;
		}
		else if (entry != null)
		{
			entry.name = value;
		}
	}
	
	/**
	 * Helper method for activities. Write group names back
	 * to the game.
	 * @param game Game instance which is updated with group names
	 */
	public void saveTo(Game game)
	{
		for (String langCode: entries.keySet())
		{
			// Only non-empty groups are written back; the game keeps its existing names for the
			// other languages.
			String value = getGroup(langCode);
			if (value != null && value.length() > 0)
			{
				game.setLocalizedName(langCode, value);
			}
		}
	}
	
	/**
	 * Can be used to control whether to present UI for editing descriptions. 
	 */
	public boolean usesDescriptions()
	{
		// Must stay in step with writeToZip, which writes descriptions only for types 0 and 3.
		return type == 3 || type == 0;
	}
	
	/**
	 * Returns the description for a language.
	 * @param langCode Language code
	 * @return Description, empty string if no entry
	 */
	final public String getDesc(String langCode)
	{
		LangEntry entry = entries.get(langCode);
		// This can return null for an entry whose description was never set.
		return entry != null? entry.desc: "";
	}
	
	/**
	 * Set the description for a language.
	 * @param langCode Language code
	 * @param desc Puzzle description
	 */
	public void setDesc(String langCode, String desc)
	{
		LangEntry entry = entries.get(langCode);
		if (desc.length() > 0)
		{
			if (entry == null)
			{
				entry = new LangEntry();
				entries.put(langCode, entry);
			}
			
			entry.desc = desc;
		}
		else if (entry != null)
		{
			entry.desc = desc;
		}
	}

	/**
	 * Make a deep copy of the task data.
	 */
	@Override
	final protected Object clone() throws CloneNotSupportedException
	{
		// super.clone() shares the map, so it is replaced with a new map of cloned entries.
		TaskData clone = (TaskData) super.clone();
		HashMap<String, LangEntry> de = new HashMap<String, TaskData.LangEntry>(entries.size());
		for (String lang: entries.keySet())
		{
			de.put(lang, (LangEntry) entries.get(lang).clone());
		}
		clone.entries = de;
		
		return clone;
	}
	
	/**
	 * A simple entry with name, language group and description for a language.
	 */
	final static public class LangEntry implements Cloneable
	{
		public String name;
		public String group;
		public String desc;
		
		@Override
		final protected Object clone() throws CloneNotSupportedException
		{
			// A shallow copy is enough because every field is an immutable String.
			return super.clone();
		}
	}
}
