/*
 * Wraps a word list; getWord returns null for an out-of-range index or an empty entry, otherwise
 * the stored word.
 */
package se.drarefen.games.alfagrid;

import java.util.ArrayList;

public final class StringList {
  protected final ArrayList<String> words;

  public StringList(ArrayList<String> words) {
    this.words = words;
  }

  public String getWord(int index) {
    if (index < 0 || index >= words.size()) return null;
    String string = words.get(index);
    if (string.length() <= 0) return null;
    return string;
  }
}
