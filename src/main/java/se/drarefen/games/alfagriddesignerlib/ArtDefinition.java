/*
 * Holds the credits and metadata for one piece of art: a per-locale title and artist kept as
 * ArtCredit objects in a map, plus background image, size, year, type and licensing flags. It
 * moves these between an Intent or Bundle, a Properties set and a WordGameConfig description.
 * Every put and read method builds its keys in one shared StringBuilder: it appends a suffix, uses
 * the key, then cuts the builder back to the length it found, so the caller's prefix survives and
 * the next key starts clean. readFromBundle must use the same suffixes as the put methods, and it
 * reports differences through the caller's changed array via PuzzleSettings.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.games.alfagrid.GameApplication;
import se.drarefen.games.alfagrid.WordGameConfig;

public final class ArtDefinition implements Cloneable{

	
	/**
	 * Title and artist name for one locale; both start empty rather than null, and the outer class
	 * reads and writes the fields directly.
	 */
	public static final class ArtCredit implements Cloneable{
		protected String name;
		protected String artistName;
		public ArtCredit(){
			name = "";
			artistName = "";
		}
		/**
		 * Writes each non-null field under the builder's current text plus "Name" or "ArtistName",
		 * then restores the builder to its entry length k so the caller's locale prefix is intact
		 * for the next key.
		 */
		public final void putToIntent(Intent intent, StringBuilder keyBuilder){
			int k = keyBuilder.length();
			if (name != null) {
				keyBuilder.append("Name");
				intent.putExtra(keyBuilder.toString(), name);
				keyBuilder.setLength(k);
			}
			if(artistName!=null){
				keyBuilder.append("ArtistName");
				intent.putExtra(keyBuilder.toString(), artistName);
				keyBuilder.setLength(k);
			}
		}
		/**
		 * Uses the same keys as putToIntent, so a Bundle built here reads back through
		 * readFromBundle.
		 */
		public final void putToBundle(Bundle bundle, StringBuilder keyBuilder){
			int k = keyBuilder.length();
			if(name!=null){
				keyBuilder.append("Name");
				bundle.putString(keyBuilder.toString(), name);
				keyBuilder.setLength(k);
			}
			if(artistName!=null){
				keyBuilder.append("ArtistName");
				bundle.putString(keyBuilder.toString(), artistName);
				keyBuilder.setLength(k);
			}
		}
		/**
		 * Reads both keys every time, passing the key, the current value and the shared changed
		 * array to PuzzleSettings.readString.
		 */
		public final void readFromBundle(Bundle bundle, StringBuilder keyBuilder,
				boolean[] changed){
			int k = keyBuilder.length();
			{
				keyBuilder.append("Name");
				name = PuzzleSettings.readString(bundle, keyBuilder.toString(), name, changed);
				keyBuilder.setLength(k);
			}
			{
				keyBuilder.append("ArtistName");
				artistName = PuzzleSettings.readString(bundle, keyBuilder.toString(), artistName, changed);
				keyBuilder.setLength(k);
			}			
		}
		
		/**
		 * A shallow copy is enough because the only fields are Strings, which cannot be changed in
		 * place.
		 */
		@Override
		protected final Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	/**
	 * Maps a locale string to its credit; the key set is written out as the "langs" array and
	 * drives the per-locale keys.
	 */
	protected HashMap<String, ArtCredit> entries;
	/**
	 * Null means no background; the put methods then omit its key, and readFromBundle clears the
	 * field when the key is absent.
	 */
	protected Uri backgroundImage;
	protected float artWidth;
	protected float artHeight;
	protected int created;
	protected int type;
	protected boolean agreed;
	protected int rights;	

	/**
	 * Defaults are a 10 by 12 size, the current calendar year, type -1 and no licence (agreed
	 * false, rights 0).
	 */
	public ArtDefinition(){
		entries = new HashMap<String,ArtDefinition.ArtCredit>(2);
		backgroundImage = null;
		artWidth = 10f;
		artHeight = 12f;
		created = Calendar.getInstance().get(Calendar.YEAR);
		type = -1;
		agreed = false;
		rights = 0;
	}
	
	/**
	 * Returns a new builder holding "se.drarefen.art_".
	 */
	public static StringBuilder newKeyBuilder(){
		StringBuilder bld = new StringBuilder();
		bld.append("se.drarefen.art");
		bld.append('_');
		return bld;		
	}
	
	
	/**
	 * Returns "" both for a locale with no credit and for one whose name was set empty.
	 */
	public final String getName(String locale){
		ArtCredit credit = entries.get(locale);
		return credit!=null ? credit.name : "";
	}
	/**
	 * An empty name never creates an entry: for a new locale it is ignored, and for an existing
	 * one it blanks the name but keeps the credit, so the locale stays in "langs". A null name
	 * throws NullPointerException at name.length().
	 */
	public final void setName(String locale, String name){
		ArtCredit credit = entries.get(locale);
		if(name.length()>0){
			if(credit==null){
				credit = new ArtCredit();
				entries.put(locale, credit);
			}
			credit.name = name;
		}else if(credit!=null){
			credit.name = name;
		}
	}	
	public final String getArtistName(String locale){
		ArtCredit credit = entries.get(locale);
		return credit!=null ? credit.artistName : "";
	}
	/**
	 * Follows the same rules as setName, applied to the artist name.
	 */
	public final void setArtistName(String locale, String artistName){
		ArtCredit credit = entries.get(locale);
		if(artistName.length()>0){
			if(credit==null){
				credit = new ArtCredit();
				entries.put(locale, credit);
			}
			credit.artistName = artistName;
		}else if(credit!=null){
			credit.artistName = artistName;
		}
	}
	
	/**
	 * Both conditions are needed: agreed true with rights 0 still gives false.
	 */
	public final boolean isLicensed(){
		return agreed && rights!=0;
	}
	
	/**
	 * Adds no prefix of its own, so it relies on the builder already holding the caller's prefix
	 * plus "se.drarefen.art_", as putToIntent arranges before calling it.
	 */
	public final void putRightsToIntent(Intent intent, StringBuilder keyBuilder){
		int k = keyBuilder.length();
		keyBuilder.append("property_artdef_agreed");
		intent.putExtra(keyBuilder.toString(), agreed);
		keyBuilder.setLength(k);
		keyBuilder.append("property_artdef_rights");
		intent.putExtra(keyBuilder.toString(), rights);
		keyBuilder.setLength(k);		
	}
	
	public final void putRightsToBundle(Bundle bundle, StringBuilder keyBuilder){
		int k = keyBuilder.length();
		{
			keyBuilder.append("property_artdef_agreed");
			bundle.putBoolean(keyBuilder.toString(), agreed);
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_rights");
			bundle.putInt(keyBuilder.toString(), rights);
			keyBuilder.setLength(k);
		}			
	}
	
	/**
	 * Must be called with the builder at the same length that putRightsToBundle used, or the keys
	 * will not match.
	 */
	public final void readRightsFromBundle(Bundle bundle, StringBuilder keyBuilder,
			boolean[] changed){
		int k = keyBuilder.length();
		{
			keyBuilder.append("property_artdef_agreed");
			// getBoolean returns false for a missing key, so a bundle without this key clears
			// agreed and marks a change if agreed was true.
			boolean readAgreed = bundle.getBoolean(keyBuilder.toString());
			if (readAgreed != agreed)
				PuzzleSettings.markChanged(changed);
			agreed = readAgreed;
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_rights");
			// Unlike agreed, rights go through readInt with the current value passed along.
			rights = PuzzleSettings.readInt(bundle, keyBuilder.toString(), rights, changed);
			keyBuilder.setLength(k);
		}		
	}	
	
	/**
	 * Keys are the caller's prefix plus "se.drarefen.art_" plus a suffix; credits add the locale, so
	 * locale "sv" gives prefix + "se.drarefen.art_sv_Name". "langs" lists the locales so
	 * readFromBundle knows which credit keys to read. Every suffix here must match readFromBundle.
	 */
	public final void putToIntent(Intent intent, StringBuilder keyBuilder){
		// start is restored at the end; k marks the end of "se.drarefen.art_", and every suffix
		// key is built from there.
		int start = keyBuilder.length();
		int k;
		{
			keyBuilder.append("se.drarefen.art");
			keyBuilder.append('_');
			k=keyBuilder.length();
		}
		Set<String> keySet = entries.keySet();
		{
			keyBuilder.append("langs");
			// The locale list is written first so a reader knows which per-locale keys exist; an
			// empty map writes an empty array.
			intent.putExtra(keyBuilder.toString(),
					keySet.toArray(new String[keySet.size()]));
			keyBuilder.setLength(k);		
		}
		if(backgroundImage!=null){
			keyBuilder.append("property_background_image");
			intent.putExtra(keyBuilder.toString(), backgroundImage.toString());
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_width");
			intent.putExtra( keyBuilder.toString(), artWidth);
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_height");
			intent.putExtra( keyBuilder.toString(), artHeight);
			keyBuilder.setLength(k);
		}	
		{
			keyBuilder.append("property_artdef_created");
			intent.putExtra( keyBuilder.toString(), created);
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_type");
			intent.putExtra( keyBuilder.toString(), type);
			keyBuilder.setLength(k);
		}
		// Called while the builder is at length k, so the rights keys get the same prefix as the
		// other properties.
		putRightsToIntent(intent, keyBuilder);
		
		for(String locale : keySet){
			ArtCredit credit = entries.get(locale);
			// Resetting to k on each pass keeps locale keys from piling up: with "en" then "fr",
			// the second credit gets "..._fr_Name", not "..._en_fr_Name".
			keyBuilder.setLength(k);
			keyBuilder.append(locale);
			keyBuilder.append('_');
			credit.putToIntent(intent, keyBuilder);
		}
		keyBuilder.setLength(start);
	}

	/**
	 * Writes the same keys in the same order as putToIntent, using typed Bundle setters: putFloat
	 * for the size and putInt for the year, type and rights.
	 */
	public final void putToBundle(Bundle bundle, StringBuilder keyBuilder){
		int start = keyBuilder.length();
		int k;
		{
			keyBuilder.append("se.drarefen.art");
			keyBuilder.append('_');
			k=keyBuilder.length();
		}
		Set<String> keySet = entries.keySet();
		{
			keyBuilder.append("langs");
			bundle.putStringArray(keyBuilder.toString(),
					keySet.toArray(new String[keySet.size()]));
			keyBuilder.setLength(k);		
		}
		if(backgroundImage!=null){
			keyBuilder.append("property_background_image");
			bundle.putString(keyBuilder.toString(), backgroundImage.toString());
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_width");
			bundle.putFloat( keyBuilder.toString(), artWidth);
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_height");
			bundle.putFloat( keyBuilder.toString(), artHeight);
			keyBuilder.setLength(k);
		}	
		{
			keyBuilder.append("property_artdef_created");
			bundle.putInt( keyBuilder.toString(), created);
			keyBuilder.setLength(k);
		}
		{
			keyBuilder.append("property_artdef_type");
			bundle.putInt( keyBuilder.toString(), type);
			keyBuilder.setLength(k);
		}
		putRightsToBundle(bundle, keyBuilder);
		
		for(String locale : keySet){
			ArtCredit credit = entries.get(locale);
			keyBuilder.setLength(k);
			keyBuilder.append(locale);
			keyBuilder.append('_');
			credit.putToBundle(bundle, keyBuilder);
		}
		keyBuilder.setLength(start);
	}
	
	public final void readFromBundle(Bundle bundle,
			StringBuilder keyBuilder, boolean[] changed) {
		// Reads back what putToBundle wrote. Each field is handed its current value, and the
		// background and credit steps mark changed only where something differs.
		int start = keyBuilder.length();
		int k;
		{
			keyBuilder.append("se.drarefen.art");
			keyBuilder.append('_');
			k=keyBuilder.length();
		}
		{
			keyBuilder.append("langs");
			
		}
		// langs is null when the key is absent; that case is handled after the scalar fields.
		String[] langs =  bundle.getStringArray(keyBuilder.toString());
		keyBuilder.setLength(k);
		
		{ keyBuilder.append("property_background_image");
		String backgroundImageStr = bundle.getString(keyBuilder.toString());
		keyBuilder.setLength(k);
		// A missing key means no background, matching putToBundle, which omits the key when
		// backgroundImage is null; any old value is then cleared and a change marked.
		if( backgroundImageStr!=null ){
			Uri imageUri = Uri.parse(backgroundImageStr);
			if( imageUri!=null ){
				// An equal Uri leaves both the field and changed untouched; only a different one
				// replaces the field.
				if( backgroundImage==null || !imageUri.equals(backgroundImage)){
					backgroundImage = imageUri;
					PuzzleSettings.markChanged(changed);
				}
			}else if( backgroundImage!=null){
				backgroundImage = null;
				PuzzleSettings.markChanged(changed);
			}
		}else if( backgroundImage!=null){
			backgroundImage = null;
			PuzzleSettings.markChanged(changed);
		}
		}
		
		// Each append builds the key in place, and the following setLength(k) removes the suffix
		// again.
		artWidth = PuzzleSettings.readFloat(bundle,keyBuilder.append("property_artdef_width").toString(),artWidth,changed);
		keyBuilder.setLength(k);
		artHeight = PuzzleSettings.readFloat(bundle,keyBuilder.append("property_artdef_height").toString(),artHeight,changed);
		keyBuilder.setLength(k);
		created = PuzzleSettings.readInt(bundle,keyBuilder.append("property_artdef_created").toString(),created,changed);
		keyBuilder.setLength(k);
		type = PuzzleSettings.readInt(bundle,keyBuilder.append("property_artdef_type").toString(),type,changed);
		keyBuilder.setLength(k);
		
		// The builder is back at length k here, which readRightsFromBundle needs because it adds
		// only its own suffixes.
		readRightsFromBundle(bundle, keyBuilder, changed);
		
		// Runs before the loop, which then fills or refreshes one entry for each listed locale.
		PuzzleSettings.removeMissingKeys(entries, langs, changed);
		if(langs!=null){
			for (String lang : langs) {
				ArtCredit artCredit = entries.get(lang);
				// A locale missing from the map counts as a change; the new credit is filled from
				// the bundle and stored by the put below.
				if(artCredit==null){
					artCredit = new ArtCredit();
					PuzzleSettings.markChanged(changed);
				}
				keyBuilder.setLength(k);
				keyBuilder.append(lang);
				keyBuilder.append('_');
				artCredit.readFromBundle(bundle, keyBuilder, changed);
				entries.put(lang, artCredit);
			}
		}else if(entries.size()>0){
			entries.clear();
			PuzzleSettings.markChanged(changed);
		}
		keyBuilder.setLength(start);
	}
	
	
	/**
	 * Writes the scalar fields once and the credit strings once per locale, passing the locale so
	 * name and artist entries can be told apart by language. Null or empty credit strings are
	 * skipped, type goes under "art_tec", and agreed is written as "true" or "false".
	 */
	public final void addProperties(DownloadBaseUtils.ScratchBuilder scratchBuilder, Properties properties,
			int wordGameId) {
		DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("art_width"), String.valueOf(artWidth),wordGameId, null);
		DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("art_height"), String.valueOf(artHeight),wordGameId, null);
		DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("art_created"), String.valueOf(created),wordGameId, null);
		DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("art_tec"), String.valueOf(type),wordGameId, null);
		DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("art_rights"), String.valueOf(rights),wordGameId, null);
		DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("art_agreed"), String.valueOf(agreed),wordGameId, null);
		Set<String> keySet = entries.keySet();
		for(String locale : keySet){
			ArtCredit credit = entries.get(locale);
			if (credit.name != null && credit.name.length()>0) {
				DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("art_name"), credit.name,wordGameId,locale);
			}
			if (credit.artistName != null && credit.artistName.length()>0) {
				DownloadManager.putIndexedProperty(properties, scratchBuilder.appendTemporarily("artist_name"), credit.artistName,wordGameId,locale);
			}
		}
	}


	/**
	 * Copies size, technique, rights and agreement straight across. created is parsed with
	 * Integer.parseInt, so a non-numeric string throws NumberFormatException, while null falls
	 * back to the current year.
	 */
	public final void setFromArt(WordGameConfig.ImageInfo imageInfo,String prefLang) {
		this.artHeight = imageInfo.height;
		this.artWidth = imageInfo.width;
		this.type = imageInfo.technique;
		String create = imageInfo.created;
		if (create == null) {
			this.created = Calendar.getInstance().get(Calendar.YEAR);
		} else {
			this.created = Integer.parseInt(create);
		}
		this.rights = imageInfo.rights;
		this.agreed = imageInfo.agreed;
	
		String imageName =imageInfo.imageName;
		// A null image name leaves backgroundImage as it was. A name that contentUri returns null
		// for is resolved through buildJarUri with prefLang.
		if (imageName != null) {
			Uri imageUri = WordGameConfig.contentUri(imageName);
			if (imageUri == null) {
				imageUri = GameApplication.buildJarUri(prefLang, imageName);
			}
			this.backgroundImage = imageUri;
		}
	}	
	/**
	 * Null fields are skipped; an empty string still goes through setName or setArtistName, which
	 * will not create a credit for a new locale.
	 */
	public final void setFromArt(WordGameConfig.GameOptions.ArtCredit artCredit,String locale) {
		if (artCredit.artName != null) {
			setName(locale,artCredit.artName);
		}
		if (artCredit.artistName != null) {
			setArtistName(locale, artCredit.artistName);
		}
	}
	
	/**
	 * super.clone copies the fields, so the map is rebuilt with a cloned credit per locale;
	 * without this, setName on the copy would change the original's credits. backgroundImage stays
	 * shared between the two.
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		ArtDefinition clone = (ArtDefinition) super.clone();
		HashMap<String, ArtCredit> clonedEntries = new HashMap<String,ArtDefinition.ArtCredit>(
				entries.size());
		for(String key : entries.keySet()){
			clonedEntries.put(key, (ArtCredit)entries.get(key).clone());
		}
		clone.entries = clonedEntries;
		return clone;
	}

}
