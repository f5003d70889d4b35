/*
 * Ordered list of WordEntry objects with running counts of placed and found words and a point
 * total. Words come from load, setWords or the constructor that adds two samples; each stored word
 * is its text passed through alphabet encode then decode, with the raw text kept as the clue.
 * place, solve and unsolve update the counters, and solve and unsolve add or subtract pointsFor.
 * saveState and restoreState write and read per-entry fields under indexed Bundle keys, for placed
 * entries only.
 */
package se.drarefen.games.alfagrid;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class WordList2 implements Cloneable {
  protected final ArrayList<WordEntry> words;

  public final Alphabet alphabet;

  public int foundCount;

  /**
   * Incremented on every successful place call, even for an entry that is already placed.
   */
  public int placedCount;

  public int points;

  public WordList2(final Alphabet alphabet) {
    this.alphabet = alphabet;
    this.words = new ArrayList<WordEntry>();
    this.foundCount = 0;
    this.placedCount = 0;
    this.points = 0;
  }

  /**
   * Seeds two placed sample entries; points keeps its default of 0.
   */
  public WordList2(final Alphabet alphabet, final int estimatedSize) {
    this.alphabet = alphabet;
    this.placedCount = 0;
    this.foundCount = 0;
    this.words = new ArrayList<WordEntry>(estimatedSize);

    WordEntry we = new WordEntry(this.alphabet.decode(this.alphabet
        .encode("There")), "There");
    we.placed = true;
    this.words.add(we);

    we = new WordEntry(this.alphabet.decode(this.alphabet.encode("Was")),
        "Was");
    we.placed = true;
    this.words.add(we);
  }

  /**
   * Deep-copies the entries through clone; only foundCount is carried over, and the other counters
   * start at 0.
   */
  private WordList2(final WordList2 forClone) {
    this.alphabet = forClone.alphabet;
    this.words = new ArrayList<WordEntry>(forClone.words.size());
    for (int i = 0; i < forClone.words.size(); i++)
      try {
        this.words.add((WordEntry) forClone.wordAt(i).clone());
      } catch (CloneNotSupportedException ex) {
        System.out.println("Cloning not supported");
      }
    this.foundCount = forClone.foundCount;
  }

  private WordList2(Alphabet alphabet2, ArrayList<WordEntry> w) {
    this.alphabet = alphabet2;
    this.words = w;
    this.placedCount = 0;
    this.foundCount = 0;
    this.points = 0;
  }

  /**
   * Reads bytes until end of stream or 40 counted lines, with LF and CR ending a line. Empty
   * lines, such as the gap in CRLF, are skipped because no bytes were collected. A last line
   * without a newline is still taken, since end of stream also ends a line. Comment lines also
   * count toward the 40.
   */
  public static WordList2 load(Alphabet a, InputStream stream)
      throws IOException {

    ArrayList<WordEntry> list = new ArrayList<WordEntry>(40);

    byte[] glyphsRead = new byte[100];
    int lineCount = 0;
    int numGlyphsRead = 0;
    int ins;
    do {

      ins = stream.read();

      if (ins != -1 && ins != 10 && ins != 13) {
        // Overlong lines are truncated
        if (numGlyphsRead < 100)
          glyphsRead[numGlyphsRead++] = (byte) ins;
      } else if (numGlyphsRead != 0) {
        lineCount++;
        if (lineCount <= 40) {
          boolean doAutoPlace;
          int dataofs;
          if (glyphsRead[0] == '=') {
            // "=word" keeps the index of its line
            if (--numGlyphsRead == 0) // only data is "="...
              continue;
            doAutoPlace = true;
            dataofs = 1;
          } else {
            // "//" starts a comment line
            if (numGlyphsRead >= 2 && glyphsRead[0] == '/'
                && glyphsRead[1] == '/') {
              numGlyphsRead = 0;
              continue;
            }
            doAutoPlace = false;
            dataofs = 0;
          }

          // ISO-8859-1, one character per byte
          String baseword = new String(glyphsRead, dataofs, numGlyphsRead, "latin1");

          // E.g. "=cat" as the third counted line gets index 2, while "dog" gets -1.
          WordEntry newentry = new WordEntry(a.decode(a.encode(baseword)),
                (doAutoPlace ? lineCount - 1 : -1),
                baseword);

          list.add(newentry);

          numGlyphsRead = 0;
        }
      }
    } while (ins != -1 && lineCount < 40);
    return new WordList2(a, list);
  }

  /**
   * Appends to the existing entries rather than replacing them, and resets all three counters.
   */
  public void setWords(List<String> wordlines) {
    for (String s : wordlines) {
      final WordEntry we = new WordEntry(alphabet.decode(alphabet.encode(s)), s);
      we.placed = false;
      this.words.add(we);
    }
    this.placedCount = 0;
    this.foundCount = 0;
    this.points = 0;
  }

  /**
   * E.g. a five-letter word with two letters shown scores 5*5-2 = 23 unhinted, or 2*5-2 = 8 once
   * hinted; fully revealed and unhinted it scores 20.
   */
  private static int pointsFor(final WordEntry w) {
    int basePoints = w.hinted ? 2 : 5;
    return basePoints * w.word.length() - w.visibleLength;
  }

  public int size() {
    return this.words.size();
  }

  public WordEntry wordAt(final int index) {
    return this.words.get(index);
  }

  /**
   * An empty word gives -1. With wordReversed, each entry is also matched against the reversed
   * spelling, so "tac" finds "cat"; the first matching entry wins.
   */
  public int indexOf(final String word, final boolean wordReversed) {
    final int len = word.length();
    if (len == 0) return -1;
    final int numWords = this.words.size();
    if (!wordReversed) {
      for (int i = 0; i < numWords; i++)
        if (this.words.get(i).matches(word)) return i;
    } else {
      final StringBuilder reversed = new StringBuilder(len);
      for (int i = len - 1; i >= 0; --i)
        reversed.append(word.charAt(i));
      final String rword = reversed.toString();

      WordEntry we;
      for (int i = 0; i < numWords; i++) {
        we = this.words.get(i);
        if (we.matches(word)) return i;
        if (we.matches(rword)) return i;
      }
    }
    return -1;
  }

  public boolean place(final int index) {
    if (index >= words.size()) return false;
    final WordEntry we = words.get(index);
    we.placed = true;
    placedCount++;
    return true;
  }

  /**
   * Returns false for an entry that is not both placed and solved; otherwise subtracts the word's
   * current pointsFor value.
   */
  public boolean unsolve(final int index) {
    if (index >= words.size()) return false;

    final WordEntry we = words.get(index);
    if (!we.solved || !we.placed) return false;

    points -= pointsFor(we);
    we.solved = false;
    --foundCount;
    return true;
  }

  /**
   * When outArg is given, outArg[0] receives the points awarded.
   */
  public boolean solve(final int index, final int[] outArg) {
    if (index >= words.size()) return false;

    final WordEntry we = words.get(index);
    if (we.solved || !we.placed) return false;

    we.solved = true;

    final int p = pointsFor(we);
    points += p;
    if (outArg != null) outArg[0] = p;

    foundCount++;
    return true;
  }

  /**
   * Keys match saveState, e.g. "se.drarefen.alfagrid.wordlist_element_3_flag". Only placed entries are
   * read, so placed flags must match those at save time. A missing key reads as 0. visibleLength
   * is written directly, without the clamp in setVisibleLength.
   */
  public void restoreState(final Bundle inState) {
    foundCount = inState.getInt("se.drarefen.alfagrid.wordlist_noofwordsfound");
    points = inState.getInt("se.drarefen.alfagrid.wordlist_points");

    StringBuilder sb = new StringBuilder(
        "se.drarefen.alfagrid.wordlist_element");
    int index;
    for (index = 0; index < words.size(); index++) {
      WordEntry w = words.get(index);
      if (!w.placed) continue;

      // baseLen restores the shared prefix for the next entry, and postfixPos lets each field name
      // replace the previous one.
      final int baseLen = sb.length();

      sb.append('_');
      sb.append(index);
      sb.append('_');

      final int postfixPos = sb.length();

      sb.append("flag");
      int flags = inState.getInt(sb.toString());
      w.hinted = (flags & 0x01) != 0;
      w.solved = (flags & 0x02) != 0;

      sb.setLength(postfixPos);
      sb.append("revealed");
      w.visibleLength = inState.getInt(sb.toString());

      sb.setLength(postfixPos);
      sb.append("position");
      w.setPosition(inState.getInt(sb.toString()));

      sb.setLength(baseLen);
    }
  }

  public void saveState(final Bundle outState) {
    outState.putInt("se.drarefen.alfagrid.wordlist_noofwordsfound", foundCount);
    outState.putInt("se.drarefen.alfagrid.wordlist_points", points);

    StringBuilder sb = new StringBuilder(
        "se.drarefen.alfagrid.wordlist_element");

    int index;
    for (index = 0; index < words.size(); index++) {
      WordEntry we = words.get(index);
      if (!we.placed) continue;

      final int baseLen = sb.length();

      sb.append('_');
      sb.append(index);
      sb.append('_');

      final int postfixPos = sb.length();

      sb.append("flag");
      // Bit 0x01 is hinted and 0x02 is solved, so a solved, hinted entry stores 3.
      outState.putInt(sb.toString(), (we.solved ? 0x02 : 0)
          | (we.hinted ? 0x01 : 0));

      sb.setLength(postfixPos);
      sb.append("revealed");
      outState.putInt(sb.toString(), we.visibleLength);

      sb.setLength(postfixPos);
      sb.append("position");
      outState.putInt(sb.toString(), we.getPosition());

      sb.setLength(baseLen);
    }

  }

  /**
   * Takes the first placed, unsolved entry in list order and marks it hinted, which lowers its
   * base points from 5 to 2. Calling again returns the same entry, because claimHint does not skip
   * entries already hinted.
   */
  public int nextHint() {
    int bestPos = -1;

    for (WordEntry w : words) {
      bestPos = w.claimHint();
      if (bestPos >= 0) break;
    }

    return bestPos;
  }

  public boolean hasSpaceWord() {
    for (WordEntry w : this.words)
      if (w.containsSpace()) return true;
    return false;
  }

  /**
   * Every entry becomes unplaced and unsolved before its visible length is set, so the length
   * clamp applies to all of them.
   */
  public void reset(int reveal) {
    for (WordEntry w : this.words)
      w.reset(reveal);

    foundCount = 0;
    placedCount = 0;
    points = 0;
  }

  @Override
  public Object clone() {
    return new WordList2(this);
  }

  /**
   * Solved entries keep their current length, since setVisibleLength returns early for them.
   */
  final void revealBy(int letters) {
    for (WordEntry w : this.words)
      w.setVisibleLength(letters); // letters might be higher than length!
  }

}
