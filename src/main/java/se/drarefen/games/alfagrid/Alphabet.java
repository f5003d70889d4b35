package se.drarefen.games.alfagrid;

/**
 * The letters of one game language. WordGrid draws its filler letters from letters, and every word
 * goes through encode and decode so that it reads the same way as the board: upper case, spaces
 * kept, and without the '_' and '?' that WordGrid uses as markers. Codes are those of
 * WordGameConfig ("en", "sv", ... "bp"); an unknown or null code gives A-Z.
 */
public final class Alphabet {
  private static final String LATIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  private static final String[][] TABLE = {
    { "en", LATIN },
    { "sv", LATIN + "\u00c5\u00c4\u00d6" },
    { "de", LATIN + "\u00c4\u00d6\u00dc" },
    { "dk", LATIN + "\u00c6\u00d8\u00c5" },
    { "es", LATIN + "\u00d1" },
    { "fi", LATIN + "\u00c5\u00c4\u00d6" },
    { "fr", LATIN },
    { "it", LATIN },
    { "nl", LATIN },
    { "no", LATIN + "\u00c6\u00d8\u00c5" },
    { "bp", LATIN }
  };

  public final char[] letters;
  public final int letterCount;

  public Alphabet(String langCode) {
    String s = LATIN;
    for (String[] row : TABLE)
      if (row[0].equals(langCode)) s = row[1];
    letters = s.toCharArray();
    letterCount = letters.length;
  }

  /**
   * Upper-cases each character on its own, so the length only shrinks by the dropped markers.
   */
  public char[] encode(String word) {
    char[] out = new char[word.length()];
    int n = 0;
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      if (c != '_' && c != '?') out[n++] = Character.toUpperCase(c);
    }
    char[] result = new char[n];
    System.arraycopy(out, 0, result, 0, n);
    return result;
  }

  public String decode(char[] code) {
    return new String(code);
  }
}
