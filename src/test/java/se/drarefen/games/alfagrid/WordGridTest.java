/*
 * Checks the word board's rules directly on WordGrid, with no activity. Words are placed across
 * many seeds and each placed word is located again on the board by walking all eight directions. A
 * board shaped by a template is checked for which cells get letters, and a hand-written board
 * checks that a drag stops where it would cross an already found diagonal. The helpers reading and
 * end compute a word's direction and last cell from the board's letters alone.
 */
package se.drarefen.games.alfagrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

/** The rules the board rests on: placement, filling and finding. */
public class WordGridTest {

	/**
	 * Each {dx, dy} pairs by index with the name in NAMES; y grows downward, so {0, 1} is "down"
	 * and {1, -1} is "up-right".
	 */
	private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {-1, 1}, {1, -1}};
	private static final String[] NAMES = {"right", "left", "down", "up", "down-right", "up-left", "down-left", "up-right"};

	private static WordList2 words(String lang, String... words) {
		WordList2 list = new WordList2(new Alphabet(lang));
		list.setWords(Arrays.asList(words));
		return list;
	}

	/** The cell of the word's last letter on the board, or -1. */
	static int end(WordGrid g, WordEntry e) {
		String d = reading(g, e);
		if (d == null)
			return -1;
		// The cell index moves by dy*width + dx per letter: a four-letter word at cell 9 reading
		// down-right on a width-8 board ends at 9 + 3 * (8 + 1) = 36.
		int[] step = STEPS[Arrays.asList(NAMES).indexOf(d)];
		return e.getPosition() + (e.word.length() - 1) * (step[1] * g.width + step[0]);
	}

	/** The direction in which the word reads from its first letter, or null. */
	private static String reading(WordGrid g, WordEntry e) {
		for (int d = 0; d < 8; d++) {
			// Each direction restarts at the first letter's cell. The first direction in STEPS
			// order that matches every letter is returned, so a word that matches in two
			// directions reports the earlier one.
			int x = e.getPosition() % g.width, y = e.getPosition() / g.width, i = 0;
			while (i < e.word.length() && g.isValidCell(g.newPosition(x, y)) && g.letterAt(y * g.width + x) == e.word.charAt(i)) {
				i++;
				x += STEPS[d][0];
				y += STEPS[d][1];
			}
			if (i == e.word.length())
				return NAMES[d];
		}
		return null;
	}

	/** The directions the five-letter words take over 200 seeds; every word but the one with a space is placed. */
	private static Set<String> directions(boolean diagonal, boolean reverse) {
		Set<String> seen = new TreeSet<>();
		for (long seed = 0; seed < 200; seed++) {
			// A fresh list for each seed, so the placed flags and placedCount checked below belong
			// to this seed alone.
			WordList2 list = words("en", "NEW YORK", "HORSE", "EAGLE", "ZEBRA");
			WordGrid g = new WordGrid(8, 8, null, diagonal, reverse, false, false, false);
			g.populate(list, seed);
			assertFalse(list.wordAt(0).placed);
			for (int i = 1; i < list.size(); i++) {
				assertTrue("seed " + seed + ": " + list.wordAt(i).word + " placed", list.wordAt(i).placed);
				seen.add(reading(g, list.wordAt(i)));
			}
			assertEquals(3, list.placedCount);
		}
		return seen;
	}

	@Test
	public void placesEveryWordInEachDirectionTheRulesAllowAndNoOther() {
		// Without diagonal or reverse, only right and down turn up; reverse adds left and up; both
		// flags together must produce all eight names over the 200 seeds.
		assertEquals("[down, right]", directions(false, false).toString());
		assertEquals("[down, left, right, up]", directions(false, true).toString());
		assertEquals(new TreeSet<>(Arrays.asList(NAMES)), directions(true, true));
	}

	@Test
	public void fillsTheTemplatesCellsWithTheLanguagesLettersAndLeavesTheRestBlank() throws Exception {
		ArrayList<String> rows = new ArrayList<>();
		// readRows collects the template's rows and returns their width; cells marked 1 are the
		// ones the board may use.
		int w = ChoiceGrid.readRows(new BufferedReader(new StringReader("0111110\n1111111\n1111111\n1111111\n0111110\n0011100\n")), rows);
		ChoiceGrid shape = new ChoiceGrid(ChoiceGrid.buildCells(ChoiceGrid.flattenRows(rows, w), w), w, rows.size());
		WordList2 list = words("sv", "älg", "häst", "ko");
		WordGrid g = new WordGrid(w, rows.size(), shape, true, true, false, false, false);
		g.populate(list, 3);
		g.fillBlanks(list.alphabet);
		String letters = new String(new Alphabet("sv").letters), board = new String(g.letters);
		for (int i = 0; i < list.size(); i++)
			assertTrue(list.wordAt(i).word, reading(g, list.wordAt(i)) != null);
		// A cell holds one of the alphabet's letters exactly when the template marks it; the board
		// string is the failure message.
		for (int i = 0; i < g.cellCount; i++)
			assertEquals(board, shape.hasMark(i), letters.indexOf(g.letterAt(i)) >= 0);
		// At least one of Å, Ä or Ö must appear somewhere on the board.
		assertTrue(board, board.matches(".*[ÅÄÖ].*"));
	}

	@Test
	public void aSelectionStopsWhereItWouldCrossAFoundDiagonal() {
		WordList2 list = words("en", "AB", "CD");
		WordGrid g = new WordGrid(4, 4, null, true, true, false, false, false);
		g.populate(list, 1);
		// The letters are overwritten by hand on the 4-wide board: AB runs from cell 0 (0,0) to
		// cell 5 (1,1), and CD from cell 4 (0,1) to cell 1 (1,0), so the two diagonals cross.
		Arrays.fill(g.letters, 'X');
		g.letters[0] = 'A';
		g.letters[5] = 'B';
		g.letters[4] = 'C';
		g.letters[1] = 'D';
		int[] points = new int[1];
		select(g, points, 0, 0, 1, 1);
		assertTrue(list.wordAt(0).solved);
		// This drag crosses the found AB diagonal, so CD stays unsolved and byteAt(1) is left at
		// 0.
		select(g, points, 0, 1, 1, 0);
		assertFalse(list.wordAt(1).solved);
		assertEquals(0, g.byteAt(1));
	}

	private static void select(WordGrid g, int[] points, int x0, int y0, int x1, int y1) {
		// A drag is one down, one move and one up, each handed the same one-element points array.
		g.findWord(MotionEvent.ACTION_DOWN, x0, y0, points);
		g.findWord(MotionEvent.ACTION_MOVE, x1, y1, points);
		g.findWord(MotionEvent.ACTION_UP, x1, y1, points);
	}
}
