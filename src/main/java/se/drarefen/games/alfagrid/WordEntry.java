/*
 * One puzzle word with its clue and list index, tracking whether it is placed, solved or hinted,
 * how many letters are revealed, and its board position. The reveal methods do nothing once the
 * word is solved and never go past its length. claimHint marks a placed, unsolved word as hinted
 * and returns its position; otherwise it returns -1.
 */
package se.drarefen.games.alfagrid;

public final class WordEntry implements Cloneable {
  public final String word;
  public final String clue;
  public final int index;
  public boolean placed;
  public boolean solved;

  protected int visibleLength;
  protected int position;
  protected boolean hinted;

  public WordEntry(final String word, final int index, final String clue) {
    this.word = word;
    this.clue = clue;
    this.index = index;
    this.placed = false;
    this.solved = false;
    this.visibleLength = this.word.length();
    this.position = 0;
  }

  public WordEntry(final String word, final String clue) {
    this.word = word;
    this.clue = clue;
    // An index of -1 marks an entry with no line index, as WordList2.load gives lines without a
    // leading "=".
    this.index = -1;
    this.placed = false;
    this.solved = false;
    this.visibleLength = this.word.length();
    this.position = 0;
  }

  public final int claimHint() {
    if (placed && !solved) {
      if (!hinted) hinted = true;
      return position;
    }
    return -1;
  }

  public void setVisibleLength(final int visibleLength) {
    if (solved) return;
    // Values above the length are clamped to it, e.g. 9 for a five-letter word sets 5; negative
    // values are kept as given.
    if (visibleLength > this.word.length()) this.visibleLength = this.word.length();
    else this.visibleLength = visibleLength;
  }

  public void reset(final int visibleLength) {
    this.placed = false;
    this.solved = false;
    this.hinted = false;
    setVisibleLength(visibleLength);
  }

  public void revealNext() {
    if (solved) return;
    if (visibleLength < word.length()) visibleLength++;
  }

  public void revealAll() {
    if (solved) return;
    this.visibleLength = word.length();
  }

  public void setPosition(final int pos) {
    this.position = pos;
  }

  public int getPosition() {
    return this.position;
  }

  public boolean matches(final String oword) {
    return word.equals(oword);
  }

  public boolean containsSpace() {
    return word.indexOf(' ') >= 0;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    WordEntry r = new WordEntry(word, index, clue);
    r.placed = placed;
    r.solved = solved;
    r.visibleLength = visibleLength;
    r.position = position;
    return r;
  }

}
