/*
 * Ordered list of LabeledFlag entries, each a word label with a boolean flag, that moves between
 * Intent extras, Bundles and a line-based text form. The Intent and Bundle forms use two parallel
 * arrays, labels and flags as 1 or 0, under keys that makeKey builds from a caller prefix. In the
 * text form a flag shows as a leading "//", and entries before a given index as a leading "=".
 */
package se.drarefen.games.alfagriddesignerlib;

import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

public final class WordList implements Cloneable {
	/**
	 * Appends "_" plus key, then restores the builder's length, so one prefix builder can produce
	 * several keys. Prefix "p" gives "p_se.drarefen.wordlist".
	 */
	private static String makeKey(StringBuilder b, String key) {
		int len = b.length();
		b.append('_');
		b.append(key);
		String result = b.toString();
		b.setLength(len);
		return result;
	}
	
	protected ArrayList<LabeledFlag> words; 
	
	public WordList() {
		words = new ArrayList<LabeledFlag>(20);				
	}
	public final int indexOf(LabeledFlag ref) {
		return words.indexOf(ref);
	}
	public final String getWord(int i) {
		String result = null;
		if (i < words.size()) {
			result = words.get(i).label;
		}
		return result;
	}
	/**
	 * Returns the new entry when no label matches case-insensitively, otherwise null without
	 * adding: with "Cat" stored, findOrAdd("cat") returns null.
	 */
	public final LabeledFlag findOrAdd(String word) {
		LabeledFlag wordRef = null;
		for (LabeledFlag ref : words) {
			if (ref.label.equalsIgnoreCase(word)) {
				wordRef = ref;
				break;
			}
		}
		
		if (null == wordRef) {
			wordRef = new LabeledFlag(word, false);
			words.add(wordRef);
		} else {
			wordRef = null;
		}
		
		return wordRef;
	}
	
	public final void putToIntent(Intent i, String prefix) {
		int size = words.size();
		String[] strings = new String[size];
		int[] flagValues = new int[size];
		
		for (int j = 0; j < size; j++) {
			LabeledFlag entry = words.get(j);
			strings[j] = entry.getLabel();
			flagValues[j] = entry.getFlag() ? 1 : 0;
		}

		StringBuilder b = new StringBuilder(40);
		b.append(prefix);
		i.putExtra(makeKey(b, "se.drarefen.wordlist"), strings);
		i.putExtra(makeKey(b, "se.drarefen.wordlist_flags"), flagValues);
	}
	public final void saveToBundle(Bundle state, String key) {
		int size = words.size();
		String[] strings = new String[size];
		int[] flagValues = new int[size];
		
		for (int j = 0; j < size; j++) {
			LabeledFlag entry = words.get(j);
			strings[j] = entry.getLabel();
			flagValues[j] = entry.getFlag() ? 1 : 0;
		}

		StringBuilder b = new StringBuilder(40);
		b.append(key);
		state.putStringArray(makeKey(b, "se.drarefen.wordlist"), strings);
		state.putIntArray(makeKey(b, "se.drarefen.wordlist_flags"), flagValues);
	}
	
	/**
	 * When changed is given, marks it if the count differs or any label (compared
	 * case-sensitively) or flag differs. The list is then replaced, and emptied when no labels
	 * were saved. Expects a flags array at least as long as the labels.
	 */
	public final void loadFromBundle(Bundle state, String key, boolean[] changed) {
		StringBuilder b = new StringBuilder(40);
		b.append(key);
		
		String[] strings = state.getStringArray(makeKey(b, "se.drarefen.wordlist"));
		int[] flagValues = state.getIntArray(makeKey(b, "se.drarefen.wordlist_flags"));
		
		if (changed != null) {
			if (words.size() == (null == strings ? 0 : strings.length)) {
				int size = words.size();
				for (int j = 0; j < size; j++) {
					LabeledFlag w = words.get(j);
					if (!w.label.equals(strings[j]) ) { 
						PuzzleSettings.markChanged(changed);
					}
					if (w.flag != (flagValues[j] != 0)) {
						PuzzleSettings.markChanged(changed);
					}
				}
			} else {
				PuzzleSettings.markChanged(changed);
			}
		}

		words.clear();
		if (null != strings) {
			int count = strings.length;
			if (count > 0) {

				words.ensureCapacity(count);
				for (int i = 0; i < count; i++) {
					words.add(new LabeledFlag(strings[i],flagValues[i] != 0));				
				}
			}
		}
	}

	/**
	 * Appends to the current entries rather than replacing them; a "=" marker is stripped without
	 * being recorded.
	 */
	protected final void readFrom(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		while (null != line) {
			boolean wasComment = false;
			if (line.startsWith("//")) {
				wasComment = true;
				line = line.substring(2);
			} else if (line.startsWith("=")) {
				line = line.substring(1);
			} 
			words.add(new LabeledFlag(line, wasComment));
			line = reader.readLine();
		}
	}
	
	/**
	 * Example: a flagged "a", then "b" and "c" with wordIndex 2, write "//a", "=b" and "c", each
	 * ending in CRLF.
	 */
	protected final void writeTo(BufferedWriter writer, int wordIndex) throws IOException {
		for (int i = 0; i < words.size(); i++) {
			final LabeledFlag l = words.get(i);
			if (l.getFlag()) {
				writer.write("//");
			} else if (i < wordIndex) {
				writer.write('=');
			}
			writer.write(l.getLabel());
			writer.write("\r\n");
		}
	}
	
	/**
	 * Flagged entries count too.
	 */
	public final boolean hasText() {
		for (LabeledFlag w : words) {				
			if (w.getLabel().length() != 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends unflagged labels, comma-separated, within a budget of wordLen characters that
	 * includes the commas, and returns true when a label had to be cut. Commas go in before
	 * flagged entries too. Example: "ab" and "cde" with budget 4 append "ab,c" and return true.
	 */
	public final boolean appendPrefix(StringBuilder builder, int wordLen) {
		int count = words.size();
		boolean flag = false;
		
		for (int i = 0; i < count; i++) {
			if (i > 0 && wordLen > 1) {
				builder.append(',');
				wordLen--;
			}
			LabeledFlag w = words.get(i);
			if (!w.getFlag()) {
				int wl = w.label.length(); 
				if (wl > wordLen) {
					flag = true;
					if (wordLen == 0) break;
					
					if (!(wl <= wordLen)) wl = wordLen;
					builder.append(w.label.substring(0, wl));
					break;
				}
				builder.append(w.label);
				wordLen -= wl;					
			}
		}
		
		return flag;
	}

	public final void clear() {
		words.clear();
	}
	
	/**
	 * Pads with empty unflagged entries and never shrinks the list.
	 */
	public final void ensureSize(int size) {
		while (words.size() < size) {
			words.add(new LabeledFlag("", false));
		}
		
	}
	
	public final int size() { return words.size(); }
	
	/**
	 * Indices at or past the end are ignored.
	 */
	public final void removeAt(int i) {
		if (i < words.size()) {
			words.remove(i);
		}
	}
	
	/**
	 * Each entry is copied through its own clone into a new list.
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		WordList clone = new WordList();
		clone.words = new ArrayList<LabeledFlag>(words.size());
		
		ArrayList<LabeledFlag> list = clone.words;
		for (LabeledFlag flag : words) {
			list.add((LabeledFlag)flag.clone());
		}
		
		return clone;
	}

}
