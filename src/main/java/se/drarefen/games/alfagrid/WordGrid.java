/*
 * Keeps a word-search board as one letter per cell plus one byte of path links per cell, places a
 * word list into it, and turns touch drags into straight paths that are read back as words.
 * populate seeds a Random and tries random starts and orientations through tryPlace. It then scans
 * every cell with fixed orientation codes for any words still unplaced, and fillBlanks reuses the
 * same seed for the letters left blank. findWord passes touch events to beginDrag and dragTo,
 * which draw links into pathTable from the cursor; on release it reads the path with buildWord and
 * asks the word list to solve it. Cells move between methods as int[3] {x, y, index}, and wordList
 * stays null until populate runs.
 */
package se.drarefen.games.alfagrid;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Random;

public class WordGrid implements GameBoard
{
  //
  // Direction bit flags for the path table
  private static final byte TOP          = (byte) 0x80;
  /**
   * Bits run clockwise from TOP_RIGHT at 0x01 to TOP at 0x80. A path cell holds the bit toward
   * each neighbour it links to, so a middle cell carries two opposite bits and an end cell only
   * the bit pointing back into the path.
   */
  private static final byte TOP_RIGHT    = (byte) 0x01;
  private static final byte RIGHT        = (byte) 0x02;
  private static final byte BOTTOM_RIGHT = (byte) 0x04;
  private static final byte BOTTOM       = (byte) 0x08;
  private static final byte BOTTOM_LEFT  = (byte) 0x10;
  private static final byte LEFT         = (byte) 0x20;
  private static final byte TOP_LEFT     = (byte) 0x40;
  //
  private static final byte NONE         = (byte) 0x00;
  /**
   * As a byte this is -1, the same value the path table uses for a single-cell path. ORing
   * direction bits into it still gives -1, so placed words written with it read as single-cell
   * marks.
   */
  private static final byte CHECKED      = (byte) 0xFF;
  //
  public  final int    cellCount;
  public  final int    width;
  public  final int    height;
  /**
   * Holds one direction bit while dragTo draws the path. It is 0 for a single cell started by
   * beginDrag or a drag that resolved to NONE, and -1 when beginDrag resumed a single-cell path.
   */
  public        int    direction;
  /**
   * Holds one byte per cell at index y * width + x; byteAt, readPath and storeCell all index it by
   * cell, so it must stay cellCount long.
   */
  public        byte[] pathTable;
  /**
   * Anchor cell of the path being drawn, as {x, y, index}; dragTo redraws from here toward the
   * finger, and wordFor and appendWord read from here.
   */
  public  final int[]  cursor;
  //
  protected final boolean allowCrossing;
  protected final boolean allowDiagonal;
  protected final boolean allowReverse;
  protected final boolean allowSpaces;
  protected final boolean indexedOnly;
  protected final char[]  letters;
  /**
   * Last cell touched, so dragTo ignores moves that stay inside the same cell.
   */
  protected       int     lastX;
  protected       int     lastY;
  /**
   * NONE means placed words leave no path marks; after showPlacedPaths, placed words are written as
   * CHECKED and populate no longer clears the table.
   */
  protected       int     revealState = NONE; // value given to the path cells of placed words
  /**
   * True from beginDrag until release or cancel; dragTo does nothing while it is false.
   */
  protected       boolean pendingState;
  /**
   * Reused buffer that findWord passes to wordFor on release.
   */
  protected final StringBuilder notifyString;
  /**
   * Per cell, the direction bit of the placed word that put a space there; letterAt reads such a
   * cell as a space when it is read along that word's axis.
   */
  protected       byte[]  crossingRows;
  /**
   * When non-null, only the cells it marks belong to the board (isValidCell, placement starts,
   * fillBlanks) and it supplies edge distances; when null the board is the full rectangle.
   */
  protected final ChoiceGrid cellMgr;
  //
  protected GameBoardListener notifyer = null;
  //
  protected long seed = 0;
  /**
   * Null until populate; saveState, restoreState, readScore, markWordStarts and every word lookup
   * dereference it.
   */
  protected WordList2 wordList;

  /**
   * Every cell starts as ' ' with no path marks. When cellMgr is null, the last cell gets '?';
   * that cell is not blank, so placement and fillBlanks leave it alone, and a release on it alone
   * reads "?" in findWord and reports onComplete.
   */
  public WordGrid(int  boardWidth,
                  int  boardHeight,
                  ChoiceGrid mgr,
                  boolean wantDiagonal,
                  boolean wantReverse,
                  boolean wantCrossing,
                  boolean wantSpaces,
                  boolean wantIndexedOnly)
  {
    //
    pendingState    = false;
    cellCount       = boardWidth * boardHeight;
    width           = boardWidth;
    height          = boardHeight;
    allowDiagonal   = wantDiagonal;
    allowReverse    = wantReverse;
    allowCrossing   = wantCrossing;
    allowSpaces     = wantSpaces;
    indexedOnly     = wantIndexedOnly;
    direction       = NONE;
    letters         = new char[cellCount];
    pathTable       = new byte[cellCount];
    crossingRows    = null;
    cellMgr         = mgr;
    cursor          = new int[3];
    notifyString    = new StringBuilder(20);
    
    //
    Arrays.fill(letters, ' ');
    wordList = null;
    //
    if (isComplete())
    {
      // mark last cell
      letters[cellCount - 1] = '?';
    }
  }

  // - OPTIONAL METHODS -------------------------------------------------------
  
  public final void fillBlanks(Alphabet alphabet)
  {
    // Seeded with the value populate stored, so the same seed on the same board gives the same
    // filler letters.
    Random random = new Random(seed);
    int l = letters.length;
    if (cellMgr == null)
    {
      for (int i = 0; i < l; ++i)
      {
        // isBlank also accepts '_', so cells holding a word's space get a random letter too;
        // crossingRows still makes them read as spaces along that word.
        if (isBlank(letters[i]))
        {
          letters[i] = alphabet.letters[random.nextInt(alphabet.letterCount)];
        }
      }
    }
    else
    {
      for (int i = 0; i < l; ++i)
      {
        // On a shaped board, cells that cellMgr does not mark stay blank.
        if (isBlank(letters[i]) && cellMgr.hasMark(i))
        {
          letters[i] = alphabet.letters[random.nextInt(alphabet.letterCount)];
        }
      }
    }
  }

  public final void populate(WordList2 list, long theSeed)
  {
    // Stored first so that fillBlanks and saveState see the seed this board was built from.
    seed = theSeed;

    Random random = new Random(seed);

    wordList = list;
    int dones = 0;
    int wCount = wordList.words.size();
    // Entries placed before the call count as done, or the loop below would never end.
    for (WordEntry w : wordList.words)
      if (w.placed) dones++;

    // crossingRows exists only when the list has a space word and allowSpaces is set; while it
    // is null, writeCell stores spaces as ' ' and letterAt never blanks a cell.
    if (wordList.hasSpaceWord())
    {
      // prepare cross"word" check table
      if (allowSpaces)
      {
        if (crossingRows == null)
        {
          crossingRows = new byte[cellCount];
        }
        else
        {
          Arrays.fill(crossingRows, NONE);
        }
      }
      else
      {
        if (crossingRows != null)
        {
          crossingRows = null;
        }
      }
    }
    else
    {
      if (crossingRows != null)
      {
        crossingRows = null;
      }
    }
    
    // errs counts entries the random round could not place, and any error at all triggers the
    // ordered scan further down.
    int errs = 0;
    int skips = 0;
    // tried limits each entry to one random round; an entry that fails is left for the ordered
    // scan.
    boolean[] tried = new boolean[wCount];
    // Ends once the counters add up to the entry count; drawing an entry that is already placed
    // or already tried changes no counter and just draws again.
    while (dones + skips + errs < wCount)
    {
      // Draws are uniform over all entries, so the loop keeps drawing until every unplaced entry
      // has been hit once. With no entries the condition is false at once, and nextInt(0) is never
      // reached.
      int wordIndex = random.nextInt(wCount);
      WordEntry entry = wordList.wordAt(wordIndex);
      if (!entry.placed && !tried[wordIndex])
      {
        tried[wordIndex] = true;
        // With allowSpaces off, words that contain a space are never placed.
        if (!allowSpaces && entry.containsSpace())
        {
          skips++;
          continue;
        }
        // With indexedOnly on, entries with a negative index are left out.
        if (indexedOnly && (entry.index < 0))
        {
          skips++;
          continue;
        }
        // Up to 50 random start cells, each given up to 10 random orientation codes, so at most
        // 500 tryPlace calls per entry. A start that is not blank or not marked uses up one of the
        // 50 without any call.
        int tries = 0;
        boolean triedOk = false;
        do
        {
          tries++;
          int tries2 = 0;
          int startP = random.nextInt(cellCount);
          // Only a blank cell on the board may start a word; for a reversed straight word, this
          // start cell ends up holding the last letter.
          if (letters[startP] == ' ' && (cellMgr == null || cellMgr.hasMark(startP)))
          {
            // The coordinates are derived once per start, because tryPlace's edge and diagonal
            // checks work on x and y.
            int x0 = startP % width;
            int y0 = startP / width;
            do
            {
              tries2++;
              // nextInt(75) yields 0 to 74: 0-25 (26 codes) horizontal, 26-50 (25 codes) diagonal
              // and 51-74 (24 codes) vertical, about a third each. With allowDiagonal off, all 25
              // diagonal codes fail.
              triedOk = tryPlace(entry,
                                 startP,
                                 random.nextInt(75),
                                 x0,
                                 y0);
            }
            while (!triedOk && tries2 < 10);
          }
        }
        while (!triedOk && tries < 50);
        if (triedOk)
        {
          wordList.place(wordIndex);
          dones++;
        }
        else
        {
          errs++;
        }
      }
    }

    // Skipped entries are not retried, since the same two filters are applied again below.
    if (errs != 0)
    {
      for (int wordIndex = 0; wordIndex < wCount; ++wordIndex)
      {
        WordEntry entry = wordList.wordAt(wordIndex);
        if (!entry.placed)
        {
          if (!allowSpaces && entry.containsSpace())
          {
            continue;
          }
          if (indexedOnly && (entry.index < 0))
          {
            continue;
          }
          boolean triedOk = false;
          // x0 and y0 follow startP in row order and advance at the bottom of every iteration, so
          // they equal startP % width and startP / width without any division.
          int x0 = 0;
          int y0 = 0;
          // The first blank, marked cell in index order where any orientation fits wins; an entry
          // that fits nowhere stays unplaced.
          for (int startP = 0; startP < cellCount; ++startP)
          {
            if (letters[startP] == ' ' && (cellMgr == null || cellMgr.hasMark(startP)))
            {
              // Fixed codes walk every orientation: 0 and 1 horizontal reversed and forward, 32 to
              // 35 the four diagonals by code & 3 (34 and 35 repeat 32 and 33 without allowReverse),
              // 51 and 52 vertical.
              triedOk = tryPlace(entry, startP, 0, x0, y0);
              if (!triedOk)
              {
                triedOk = tryPlace(entry, startP, 1, x0, y0);
              }
              if (!triedOk)
              {
                triedOk = tryPlace(entry, startP, 32, x0, y0);
              }
              if (!triedOk)
              {
                triedOk = tryPlace(entry, startP, 33, x0, y0);
              }
              if (!triedOk)
              {
                triedOk = tryPlace(entry, startP, 34, x0, y0);
              }
              if (!triedOk)
              {
                triedOk = tryPlace(entry, startP, 35, x0, y0);
              }
              if (!triedOk)
              {
                triedOk = tryPlace(entry, startP, 51, x0, y0);
              }
              if (!triedOk)
              {
                triedOk = tryPlace(entry, startP, 52, x0, y0);
              }
              if (triedOk)
              {
                wordList.place(wordIndex);
                break; // for start
              }
            }
            x0++;
            if (x0 >= width)
            {
              x0 = 0;
              y0++;
            }
          } // for s
        }
      } // for w
    }
    // With revealState NONE, the diagonal links tryPlace wrote served only the crossing test
    // between placements, so the table is wiped, player marks included. With CHECKED, the -1 marks
    // stay.
    if (revealState == NONE)
    {
      Arrays.fill(pathTable, NONE);
    }
  }

  /**
   * wordList must already exist, so populate has to run first. saveState puts no letters in the
   * bundle, so the letters shown are whatever populate and fillBlanks produced.
   */
  public final void restoreState(Bundle received)
  {
    // The array from the bundle replaces pathTable outright, solved-word paths included.
    pathTable = received.getByteArray("se.drarefen.alfagrid.wordtable_pathtable");
    wordList.restoreState(received);
  }

  @Override
  public final void saveState(Bundle given)
  {
    // Stores the path table, the seed and then the word list's own state under their keys.
    given.putByteArray("se.drarefen.alfagrid.wordtable_pathtable", pathTable);
    given.putLong("se.drarefen.alfagrid.wordtable_seed", seed);
    wordList.saveState(given);
  }

  // - OVERRIDABLE METHODS ----------------------------------------------------

  @Override
  public void readScore(int[] given)
  {
    // Writes given[0], given[1] and given[2], so given needs at least three slots.
    given[0] = wordList.foundCount;
    given[1] = wordList.placedCount;
    given[2] = wordList.points;
  }
  
  @Override
  public void setListener(GameBoardListener theListener)
  {
    notifyer = theListener;
  }
  
  // returns 3 when a word was solved, 2 when the path changed, 1 when
  // nothing changed and 0 for other actions
  @Override
  public int findWord(int action,
                      int x,
                      int y,
                      int[] given)
  {
    // On ACTION_DOWN, beginDrag returns 1 when a path starts or resumes, -1 on the middle of a
    // path and 0 outside the board; only 0 maps to ret 1. Actions other than the four handled
    // leave ret at 0.
    int ret = 0;
    switch(action)
    {
    case MotionEvent.ACTION_DOWN:
      {
        if (beginDrag(x, y) != 0)
        {
          ret = 2;
        }
        else
        {
          ret = 1;
        }
        break;
      }
    case MotionEvent.ACTION_UP:
      {
        if (pendingState)
        {
          // The cursor is the anchor end, so the word reads from the anchor to the cell where the
          // finger was lifted.
          String w = wordFor(notifyString);
          pendingState = false;
          // Reading "?" ends the game through onComplete and clears the path without any word
          // lookup.
          if (w.equals("?"))
          {
            clearCursorPath();
            if (notifyer != null)
            {
              notifyer.onComplete();
            }
            ret = 2;
          }
          else
          {
            int hit = wordList.indexOf(w, false);
            if (hit != -1)
            {
              // On a successful solve the path stays marked and ret 3 reports it; a refused solve
              // or an unknown word erases the path.
              if (wordList.solve(hit, given))
              {
                if (notifyer != null)
                {
                  notifyer.onProgress(hit);
                }
                ret = 3;
              }
              else
              {
                clearCursorPath();
                ret = 2;
              }
            }
            else
            {
              clearCursorPath();
              ret = 2;
            }
          }
        }
        else
        {
          // false alarm
          ret = 1;
        }
        break;
      }
    // Every move onto a new cell redraws the whole path from the anchor, so ret is 2 even when the
    // cells come out the same.
    case MotionEvent.ACTION_MOVE:
      {
        if (dragTo(x, y))
        {
          ret = 2;
          break;
        }
        ret = 1;
        break;
      }
    // Cancel drops the pending path entirely, whereas release keeps it when a word was solved.
    case MotionEvent.ACTION_CANCEL:
      {
        if (pendingState)
        {
          pendingState = false;
          clearCursorPath();
          ret = 2;
        }
        else
        {
          ret = 1;
        }
        break;
      }
    }
    return ret;
  }

  // releases the word whose path goes through the cell
  @Override
  public boolean releaseWordAt(int x, int y)
  {
    // Any marked cell works, middle or end: unsolveWord reads the whole path through it, and
    // unmarkPath walks both ways from it.
    int[] cP = newPosition(x, y);
    boolean ret;
    if (isValidCell(cP) && readPath(cP) != NONE)
    {
      unsolveWord(cP);
      unmarkPath(cP);
      ret = true;
    }
    else
    {
      ret = false;
    }
    return ret;
  }

  @Override
  public boolean isComplete()
  {
    // Only a missing cellMgr counts as complete; the constructor relies on this to decide whether
    // to place the '?' cell.
    return cellMgr == null;
  }

  @Override
  public char letterAt(int pos)
  {
    return letters[pos];
  }

  /**
   * Returns the raw path byte, so -1 marks single-cell paths and revealed or hinted cells.
   */
  @Override
  public byte byteAt(int pos)
  {
    return pathTable[pos];
  }

  @Override
  public String wordFor(StringBuilder out)
  {
    return buildWord(out, cursor);
  }

  /**
   * Existing marks are left as they are; only placements made by later populate calls use the new
   * value.
   */
  public final void showPlacedPaths()
  {
    revealState = CHECKED;
  }

  /**
   * Needs a populated wordList. Each placed word's cell from getPosition becomes -1, which
   * beginDrag treats as a single-cell path to resume.
   */
  public final void markWordStarts()
  {
    for (WordEntry w : wordList.words)
    {
      if (w.placed)
      {
        pathTable[w.getPosition()] = CHECKED;
        w.hinted = true;
      }
    }
  }

  /**
   * Returns true when any cell reached from the cursor was marked.
   */
  public final boolean clearCursorPath()
  {
    return unmarkPath(cursor);
  }

  public final void clearPending()
  {
    pendingState = false;
  }

  /**
   * Wipes every mark, solved words included, and leaves the letters and the word list unchanged.
   */
  public final void clearAll()
  {
    Arrays.fill(pathTable, NONE);
    pendingState = false;
  }

  public final void clearLetters()
  {
    Arrays.fill(letters, ' ');
  }

  @Override
  public final int getColumnCount()
  {
    return width;
  }

  @Override
  public final int getCellCount()
  {
    return cellCount;
  }

  @Override
  public final int getRowCount()
  {
    return height;
  }

  @Override
  public final boolean hasSelection()
  {
    return pendingState;
  }

  @Override
  public final int getDirection()
  {
    if (pendingState)
    {
      return direction;
    }
    else
    {
      return 0;
    }
  }
  
  /**
   * Fills out with the letters of the cursor path in drag order, from the anchor to the moving
   * end, and given with their cell indices followed by -1, so given needs the path length plus one
   * slots. A resumed single cell (direction -1) only appends its letter and returns at once,
   * leaving given untouched.
   */
  @Override
  public final int appendWord(int[] given, StringBuilder out)
  {
    int ac = 0;
    int[] loc;
    out.setLength(0);
    if (direction == 0)
    {
      byte flags = readPath(cursor);
      char c = letterAt(cursor, flags);
      if (c != '\0')
      {
        given[ac++] = cursor[2];
        out.append(c);
      }
    }
    else if ((byte) direction == -1)
    {
      loc = copyPosition(cursor);
      char c = letterAt(loc, (byte) direction);
      if (c != '\0')
      {
        out.append(c);
      }
      return direction;
    }
    else
    {
      // opp is the back link that every cell after the anchor carries.
      byte 
       opp = opposite((byte) direction);
      byte dir = (byte) direction;
      loc = copyPosition(cursor);
      while (true)
      {
        // The anchor and each middle cell are recorded before the step.
        given[ac++] = loc[2];
        char c = letterAt(loc, dir);
        if (c != '\0')
        {
          out.append(c);
        }
        moveCursor(dir, loc);
        byte path = readPath(loc);
        // A cell that still links onward in direction is a middle cell, so the walk continues.
        if ((path & (byte) direction) == (byte) direction)
        {
          continue;
        }
        // A cell with only the back link is the end cell and is recorded as well; otherwise the
        // walk has stepped off the path and moves back.
        if ((path & opp) == opp)
        {
          given[ac++] = loc[2];
          char c2 = letterAt(loc, dir);
          if (c2 != '\0')
          {
            out.append(c2);
          }
        }
        else
        {
          moveCursor(opp, loc);
        }
        break;
      }
    }
    
    given[ac] = -1; // stop marker
    
    return direction;
  }
  
  // - OWN METHODS ------------------------------------------------------------

  public static byte opposite(byte f)
  {
    // Only a single direction bit has an opposite; a mix of bits, 0 or -1 gives NONE. beginDrag
    // applies it twice to test for a path end: RIGHT becomes LEFT and then RIGHT again, while a
    // middle cell's RIGHT|LEFT (0x22) becomes NONE.
    byte ret;
    switch(f)
    {
    case TOP:
      ret = BOTTOM;
      break;
    case TOP_RIGHT:
      ret = BOTTOM_LEFT;
      break;
    case RIGHT:
      ret = LEFT;
      break;
    case BOTTOM_RIGHT:
      ret = TOP_LEFT;
      break;
    case BOTTOM:
      ret = TOP;
      break;
    case BOTTOM_LEFT:
      ret = TOP_RIGHT;
      break;
    case LEFT:
      ret = RIGHT;
      break;
    case TOP_LEFT:
      ret = BOTTOM_RIGHT;
      break;
    default:
      ret = NONE;
      break;
    }
    return ret;
  }

  /**
   * Steps x, y and index together by one cell, and leaves cP unchanged for NONE, -1 or mixed bits.
   * There is no bounds check: RIGHT from the last column gives x == width while the index lands on
   * the next row's first cell, so callers test the result with isValidCell.
   */
  public final void moveCursor(byte face, int[] cP)
  {
    switch(face)
    {
    case TOP:
      cP[1]--;
      cP[2] -= width;
      break;
    case TOP_RIGHT:
      cP[0]++;
      cP[1]--;
      cP[2] += -width + 1;
      break;
    case RIGHT:
      cP[0]++;
      cP[2]++;
      break;
    case BOTTOM_RIGHT:
      cP[0]++;
      cP[1]++;
      cP[2] += width + 1;
      break;
    case BOTTOM:
      cP[1]++;
      cP[2] += width;
      break;
    case BOTTOM_LEFT:
      cP[0]--;
      cP[1]++;
      cP[2] += width - 1;
      break;
    case LEFT:
      cP[0]--;
      cP[2]--;
      break;
    case TOP_LEFT:
      cP[0]--;
      cP[1]--;
      cP[2] += -width - 1;
      break;
    }
  }

  // return the path flags of the cell, -1 for a single cell path, or
  // 0 if the cell has no path or is outside the board
  protected byte cellFlag(int[] cP)
  {
    if (isValidCell(cP))
    {
      return readPath(cP);
    }
    else
    {
      return NONE;
    }
  }

  /**
   * Tests x and y rather than the index, so a position whose index wrapped into another row is
   * still rejected; on a shaped board the index must also be marked by cellMgr.
   */
  public final boolean isValidCell(int[] cP)
  {
    boolean rs;
    if (cP[0] < 0 || cP[1] < 0 || cP[0] >= width || cP[1] >= height)
    {
      rs = false;
    }
    else
    {
      if (cellMgr != null)
      {
        rs = cellMgr.hasMark(cP[2]);
      }
      else
      {
        rs = true;
      }
    }
    return rs;
  }

  public final int beginDrag(int x,
                             int y)
  {
    // ret is 1 when a path starts or resumes, -1 on a cell in the middle of a path, and 0 outside
    // the board.
    int ret = 1;
    int[] cP = newPosition(x, y);
    if (isValidCell(cP))
    {
      byte cf = cellFlag(cP);
      if (cf != NONE)
      {
        if (cf == -1)
        {
          // single cell path, resume it
          copyInto(cursor, cP);
          lastX = cP[0];
          lastY = cP[1];
          pendingState = true;
          direction = cf;
        }
        else
        {
          // Applying opposite twice returns cf only when cf holds a single bit, which means the
          // touched cell is a path end; face is then the direction leading into the path.
          byte face = opposite(opposite(cf));
          if (face != NONE)
          {
            lastX = cP[0];
            lastY = cP[1];
            // Walks from the touched end to the far end, which becomes the anchor, so the end the
            // finger grabbed is the one dragTo moves. For example, A(RIGHT) M(RIGHT|LEFT) B(LEFT)
            // touched at A walks to B with face RIGHT.
            do
            {
              moveCursor(face, cP);
              cf = readPath(cP);
            }
            while ((cf & face) == face);

            // If the walk stopped on a cell without the back link, such as one off the board, it
            // steps back onto the last path cell.
            byte opp = opposite(face);
            if ((cf & opp) != opp)
            {
              moveCursor(opp, cP);
            }

            // A solved word that is dragged again is unsolved first, with onReset sent to the
            // listener.
            unsolveWord(cP);

            copyInto(cursor, cP);
            pendingState = true;
            direction = face;
          }
          else
          {
            // not an end of a path
            ret = -1;
          }
        }
      }
      else
      {
        // none, start a new path by marking this cell as a single cell path
        storeCell(cP, (byte) -1);
        copyInto(cursor, cP);
        lastX = cursor[0];
        lastY = cursor[1];
        direction = 0;
        pendingState = true;
      }
    }
    else
    {
      // ok, out of area, ignore
      ret = 0;
    }
    return ret;
  }

  public final boolean dragTo(int x, int y)
  {
    // Returns true whenever the path was redrawn, and false when the cell is off the board, is the
    // same cell as the last touch, or no path is pending.
    boolean ret = true;
    int[] cP = newPosition(x, y);
    if (isValidCell(cP) && (lastX != cP[0] || lastY != cP[1]) && pendingState)
    {
      final int startX = cursor[0];
      final int startY = cursor[1];
      final int endX   = cP[0];
      final int endY   = cP[1];
      final int distX  = endX - startX;
      final int distY  = endY - startY;
      final byte dir;

      // This branch takes drags that are purely vertical or more horizontal than vertical; the
      // later branches take purely horizontal drags and those at least as vertical as horizontal.
      // The cross offset must exceed half the dominant distance to turn diagonal: with distX 5 and
      // distY 3, span is 2 and 3 > 2 gives BOTTOM_RIGHT, while distY 2 stays RIGHT.
      if ((distY != 0) && ((distX == 0) || (Math.abs(distX) > Math.abs(distY))))
      {
        if (distX > 0)
        {
          if (!allowDiagonal)
          {
            dir = RIGHT;
          }
          else
          {
            int span = distX / 2;
            if (distY < 0)
            {
              if (allowReverse && (distY < -span))
              {
                dir = TOP_RIGHT;
              }
              else
              {
                dir = RIGHT;
              }
            }
            else if (distY > 0)
            {
              if (distY > span)
              {
                dir = BOTTOM_RIGHT;
              }
              else
              {
                dir = RIGHT;
              }
            }
            else
            {
              dir = RIGHT;
            }
          }
        }
        else if (distX == 0)
        {
          if (distY > 0)
          {
            dir = BOTTOM;
          }
          else if (allowReverse && (distY < 0))
          {
            dir = TOP;
          }
          else
          {
            dir = NONE;
          }
        }
        else if (allowReverse && (distX < 0))
        {
          if (!allowDiagonal)
          {
            dir = LEFT;
          }
          else
          {
            int span = -distX / 2;
            if (distY > 0)
            {
              if (distY > span)
              {
                dir = BOTTOM_LEFT;
              }
              else
              {
                dir = LEFT;
              }
            }
            else if (distY < 0)
            {
              if (distY < -span)
              {
                dir = TOP_LEFT;
              }
              else
              {
                dir = LEFT;
              }
            }
            else
            {
              dir = LEFT;
            }
          }
        }
        else
        {
          dir = NONE;
        }
      }
      else if (distY > 0)
      {
        if (!allowDiagonal)
        {
          dir = BOTTOM;
        }
        else
        {
          // BOTTOM_LEFT needs no allowReverse here. Without allowReverse, the only results overall
          // are RIGHT, BOTTOM, BOTTOM_RIGHT, BOTTOM_LEFT or NONE. For example, distX -2 and distY
          // 3 give span 1 and -2 < -1, so BOTTOM_LEFT, while distX -1 stays BOTTOM.
          int span = distY / 2;
          if (distX < 0)
          {
            if (distX < -span)
            {
              dir = BOTTOM_LEFT;
            }
            else
            {
              dir = BOTTOM;
            }
          }
          else if (distX > 0)
          {
            if (distX > span)
            {
              dir = BOTTOM_RIGHT;
            }
            else
            {
              dir = BOTTOM;
            }
          }
          else
          {
            dir = BOTTOM;
          }
        }
      }
      else if (distY == 0)
      {
        if (distX > 0)
        {
          dir = RIGHT;
        }
        else if (allowReverse && (distX < 0))
        {
          dir = LEFT;
        }
        else
        {
          dir = NONE;
        }
      }
      else if (allowReverse && (distY < 0))
      {
        if (!allowDiagonal)
        {
          dir = TOP;
        }
        else
        {
          int span = -distY / 2;
          if (distX > 0)
          {
            if (distX > span)
            {
              dir = TOP_RIGHT;
            }
            else
            {
              dir = TOP;
            }
          }
          else if (distX < 0)
          {
            if (distX < -span)
            {
              dir = TOP_LEFT;
            }
            else
            {
              dir = TOP;
            }
          }
          else
          {
            dir = TOP;
          }
        }
      }
      else
      {
        dir = NONE;
      }
      // A NONE result still runs the code below: moveCursor does not move, the walk stops at once,
      // and the anchor is stored back as a single cell (-1), with direction left at 0.
      direction = dir;
      final byte opp = opposite(dir);

      // Erasing the old marks first keeps the path's own earlier cells from blocking the redraw.
      unmarkPath(cursor);
      lastX = cP[0];
      lastY = cP[1];
      // p0 walks ahead; endCell keeps the last cell accepted as free, which becomes the end cell.
      final int[] p0  = copyPosition(cursor);
      final int[] endCell = copyPosition(p0);

      // The anchor links only forward; middle cells get both links and the end cell gets only the
      // back link.
      storeCell(p0, dir);

      boolean ok;
      // ok stays true while p0 is short of the finger on the moving axis, so the cell that reaches
      // the finger's column or row is still checked and can become the end. On a diagonal the
      // shorter leg sets the length: BOTTOM_RIGHT from (0,0) toward (5,3) ends at (3,3).
      do
      {
        moveCursor(dir, p0);
        if (dir == RIGHT)
        {
          ok = (p0[0] < cP[0]);
        }
        else if (dir == TOP_RIGHT)
        {
          ok = ((p0[0] < cP[0]) && (p0[1] > cP[1]));
        }
        else if (dir == BOTTOM_RIGHT)
        {
          ok = ((p0[0] < cP[0]) && (p0[1] < cP[1]));
        }
        else if (dir == BOTTOM)
        {
          ok = (p0[1] < cP[1]);
        }
        else if (dir == LEFT)
        {
          ok = (p0[0] > cP[0]);
        }
        else if (dir == TOP_LEFT)
        {
          ok = ((p0[0] > cP[0]) && (p0[1] > cP[1]));
        }
        else if (dir == BOTTOM_LEFT)
        {
          ok = ((p0[0] > cP[0]) && (p0[1] < cP[1]));
        }
        else if (dir == TOP)
        {
          ok = (p0[1] > cP[1]);
        }
        else
        {
          ok = false;
        }

        // An off-board or unmarked cell stops the walk without moving endCell.
        if (isValidCell(p0))
        {
          byte flags = NONE;
          // With allowCrossing off, a diagonal step is refused where the two cells beside it are
          // linked by the other diagonal; for TOP_RIGHT, that is the cell below p0 linking
          // TOP_LEFT, and a -1 neighbour does not count. After that, any marked cell stops the
          // walk.
          if (!allowCrossing)
          {
            // test diagonal crossings
            if (dir == TOP_RIGHT)
            {
              flags = neighbourPath(p0, BOTTOM);
              if (((flags & TOP_LEFT) == NONE) || (flags == -1))
              {
                flags = NONE;
              }
            }
            else if (dir == BOTTOM_RIGHT)
            {
              flags = neighbourPath(p0, LEFT);
              if (((flags & TOP_RIGHT) == NONE) || (flags == -1))
              {
                flags = NONE;
              }
            }
            else if (dir == BOTTOM_LEFT)
            {
              flags = neighbourPath(p0, TOP);
              if (((flags & BOTTOM_RIGHT) == NONE) || (flags == -1))
              {
                flags = NONE;
              }
            }
            else if (dir == TOP_LEFT)
            {
              flags = neighbourPath(p0, RIGHT);
              if (((flags & BOTTOM_LEFT) == NONE) || (flags == -1))
              {
                flags = NONE;
              }
            }

            if (flags == NONE)
            {
              flags = cellFlag(p0);
            }
          }
          else
          {
            // With allowCrossing on, other paths never stop the walk, and their marks in the cells
            // it passes are overwritten.
            flags = NONE;
          }

          // A blocked cell ends the path at the previous free cell, because endCell is not updated
          // for it.
          if (flags != NONE)
          {
            ok = false;
          }
          else
          {
            copyInto(endCell, p0);
          }

          if (ok)
          {
            storeCell(p0, (byte) (dir | opp));
          }
        }
        else
        {
          // failed
          ok = false;
        }
      }
      while (ok);

      // If no cell past the anchor was free, the anchor alone remains, as a single-cell path.
      if (!sameCell(endCell, cursor))
      {
        storeCell(endCell, opp);
      }
      else
      {
        storeCell(endCell, (byte) -1);
      }
    }
    else
    {
      // out of area, same cell or nothing pending
      ret = false;
    }
    return ret;
  }

  private static int min(int a, int b)
  {
    if (a < b)
    {
      return a;
    }
    else
    {
      return b;
    }
  }

  /**
   * Counts the cells from the given cell to the board edge in direction f, the cell itself
   * included, which is the longest word that fits there. On a board 8 wide, RIGHT from x 5 gives 3
   * (x 5, 6, 7). With cellMgr set, the value comes from cellMgr.cellValue instead, and codes other
   * than the eight directions give 0.
   */
  private int edgeDistance(int f,
                           int pos,
                           int cellX,
                           int cellY)
  {
    int ret;
    if (cellMgr != null)
    {
      ret = cellMgr.cellValue(pos, f);
    }
    else
    {
      switch(f)
      {
      case TOP:
        ret = cellY + 1;
        break;
      case TOP_RIGHT:
        ret = min(cellY + 1, width - cellX);
        break;
      case RIGHT:
        ret = width - cellX;
        break;
      case BOTTOM_RIGHT:
        ret = min(height - cellY, width - cellX);
        break;
      case BOTTOM:
        ret = height - cellY;
        break;
      case BOTTOM_LEFT:
        ret = min(height - cellY, cellX + 1);
        break;
      case LEFT:
        ret = cellX + 1;
        break;
      case TOP_LEFT:
        ret = min(cellY + 1, cellX + 1);
        break;
      default:
        ret = 0;
        break;
      }
    }
    return ret;
  }

  /**
   * Pass 0 walks, collecting nothing, in the direction of cP's first link in the order TOP_RIGHT,
   * RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT, LEFT, TOP_LEFT, TOP, until it reaches the path's
   * end. Pass 1 walks back, inserting each letter at the front, so the word reads in pass 0's
   * direction. For A(RIGHT) M(RIGHT|LEFT) B(LEFT) this gives "amb" from A or M and "bma" from B,
   * and a -1 cell reads as a single letter.
   */
  private String buildWord(StringBuilder out, int[] cP)
  {
    int[] loc = copyPosition(cP);
    byte f;
    int pass = 0;
    out.setLength(0);
    byte opp = NONE;
    do
    {
      do // while
      {
        f = readPath(loc);
        if (f != NONE)
        {
          char c = letterAt(loc, f);
          if (c != '\0')
          {
            if (pass == 1)
            {
              out.insert(0, c);
            }
          }
          if (f == -1)
          {
            f = NONE;
            continue;
          }
          // opp is the last step's direction; each test skips the link that points back to the
          // cell just left.
          if ((opp != BOTTOM_LEFT) && ((f & TOP_RIGHT) != NONE))
          {
            opp = TOP_RIGHT;
            moveCursor(opp, loc);
          }
          else if ((opp != LEFT) && ((f & RIGHT) != NONE))
          {
            opp = RIGHT;
            moveCursor(opp, loc);
          }
          else if ((opp != TOP_LEFT) && ((f & BOTTOM_RIGHT) != 0))
          {
            opp = BOTTOM_RIGHT;
            moveCursor(opp, loc);
          }
          else if ((opp != TOP) && ((f & BOTTOM) != 0))
          {
            opp = BOTTOM;
            moveCursor(opp, loc);
          }
          else if ((opp != TOP_RIGHT) && ((f & BOTTOM_LEFT) != 0))
          {
            opp = BOTTOM_LEFT;
            moveCursor(opp, loc);
          }
          else if ((opp != RIGHT) && ((f & LEFT) != 0))
          {
            opp = LEFT;
            moveCursor(opp, loc);
          }
          else if ((opp != BOTTOM_RIGHT) && ((f & TOP_LEFT) != 0))
          {
            opp = TOP_LEFT;
            moveCursor(opp, loc);
          }
          else if ((opp != BOTTOM) && ((f & TOP) != 0))
          {
            opp = TOP;
            moveCursor(opp, loc);
          }
          else
          {
            // end of the path
            opp = opposite(NONE);
            // opposite(NONE) above is NONE, so opp resets and the next pass may leave in any
            // direction.
            f = NONE;
          }
        }
      }
      while (f != 0);
      pass++;
    }
    while (pass <= 1);

    return out.toString();
  }

  private static void copyInto(int[] dest, int[] src)
  {
    dest[0] = src[0];
    dest[1] = src[1];
    dest[2] = src[2];
  }

  public static int[] copyPosition(int[] src)
  {
    int[] ret = new int[3];
    copyInto(ret, src);
    return ret;
  }

  /**
   * Clears the path through pos and returns true if any marked cell was met. Each step clears the
   * bit it leaves by, and a cell carrying the same bit onward is cleared whole. At the far end
   * only the back link remains, so the walk turns and clears its way back until it meets a 0 cell.
   * Starting at M in A(RIGHT) M(RIGHT|LEFT) B(LEFT): M keeps LEFT, B is cleared, then M and A are
   * cleared.
   */
  private boolean unmarkPath(int[] pos)
  {
    boolean ret = false;
    int[] cP1   = copyPosition(pos);
    int pass    = 0;
    byte of     = NONE;
    byte flag;
    do
    {
      do
      {
        flag = readPath(cP1);
        if (flag != NONE)
        {
          ret = true;
        }
        if (of != NONE)
        {
          // Narrowing flag to the onward bit makes the store below clear the whole middle cell and
          // keeps the walk going straight instead of turning back.
          if ((byte) (of & flag) == of)
          {
            flag = of;
          }
        }
        if (flag != NONE)
        {
          if (flag == -1)
          {
            storeCell(cP1, NONE);
            of = NONE;
          }
          else if ((flag & TOP_RIGHT) != NONE)
          {
            // top-right branch
            storeCell(cP1, (byte) (flag & ~TOP_RIGHT));
            of = TOP_RIGHT;
            moveCursor(of, cP1);
          }
          else if ((flag & RIGHT) != 0)
          {
            // right branch
            storeCell(cP1, (byte) (flag & ~RIGHT));
            of = RIGHT;
            moveCursor(of, cP1);
          }
          else if ((flag & BOTTOM_RIGHT) != 0)
          {
            // bottom-right branch
            storeCell(cP1, (byte) (flag & ~BOTTOM_RIGHT));
            of = BOTTOM_RIGHT;
            moveCursor(of, cP1);
          }
          else if ((flag & BOTTOM) != 0)
          {
            // bottom branch
            storeCell(cP1, (byte) (flag & ~BOTTOM));
            of = BOTTOM;
            moveCursor(of, cP1);
          }
          else if ((flag & BOTTOM_LEFT) != 0)
          {
            // bottom-left branch
            storeCell(cP1, (byte) (flag & ~BOTTOM_LEFT));
            of = BOTTOM_LEFT;
            moveCursor(of, cP1);
          }
          else if ((flag & LEFT) != 0)
          {
            // left branch
            storeCell(cP1, (byte) (flag & ~LEFT));
            of = LEFT;
            moveCursor(of, cP1);
          }
          else if ((flag & TOP_LEFT) != NONE)
          {
            // top-left branch
            storeCell(cP1, (byte) (flag & ~TOP_LEFT));
            of = TOP_LEFT;
            moveCursor(of, cP1);
          }
          else if ((flag & TOP) != NONE)
          {
            // top branch
            storeCell(cP1, (byte) (flag & ~TOP));
            of = TOP;
            moveCursor(of, cP1);
          }
        }
      }
      while (flag != 0);
      // Pass 1 restarts at pos to clear whatever the first walk left linked to it.
      copyInto(cP1, pos);
      pass++;
    } while (pass <= 1);
    return ret;
  }

  /**
   * Returns the path flags of the cell one step from pos in dir, or NONE off the board or on an
   * unmarked cell; it works on a copy, so the caller's pos does not move.
   */
  private byte neighbourPath(int[] pos,
                             byte dir)
  {
    pos = copyPosition(pos);
    moveCursor(dir, pos);
    if (isValidCell(pos))
    {
      return pathTable[pos[2]];
    }
    else
    {
      return NONE;
    }
  }

  /**
   * Writes to cells outside the board are dropped, so walks that step off it leave the table
   * untouched.
   */
  private void storeCell(int[] pos,
                         byte flags)
  {
    if (isValidCell(pos))
    {
      pathTable[pos[2]] = flags;
    }
  }

  /**
   * Returns NONE for cells outside the board, which is what ends each path walk at the edge.
   */
  private byte readPath(int[] pos)
  {
    if (isValidCell(pos))
    {
      return pathTable[pos[2]];
    }
    else
    {
      return NONE;
    }
  }

  /**
   * Coordinate forms used by tryPlace's diagonal scans, checking the rectangle only and not
   * cellMgr marks. charAt gives '\0' off the board, which is not ' ', so the scan treats the edge
   * as occupied.
   */
  private byte pathAt(int x, int y)
  {
    return inBounds(x, y) ? pathTable[width * y + x] : NONE;
  }

  private char charAt(int x, int y)
  {
    return inBounds(x, y) ? letters[width * y + x] : '\0';
  }

  /**
   * Compares only the index, so both arrays must carry indices consistent with their x and y.
   */
  public static boolean sameCell(int[] s1, int[] s2)
  {
    return s1[2] == s2[2];
  }

  /**
   * Returns '\0' outside the rectangle. For an end cell flagged RIGHT the mask is RIGHT|LEFT; for
   * a middle cell opposite gives NONE and the mask is the cell's own two bits. Either way, a space
   * recorded along that axis shows as ' ', while single-cell and unmarked reads skip the check.
   */
  private char letterAt(int[] pos, int flags)
  {
    char ret = '\0';
    if (inBounds(pos[0], pos[1]))
    {
      ret = letters[pos[2]];
      if ((flags != -1) && (flags != 0)
          && (crossingRows != null) 
          && ((crossingRows[pos[2]] & (opposite((byte) flags) | flags)) != NONE))
      {
        // a space placed along this axis reads as blank
        ret = ' ';
      }
    }
    return ret;
  }

  /**
   * Reads the path through cP1 with buildWord and, if the word list finds the word, unsolves it
   * and sends onReset; returns whether it was found.
   */
  private boolean unsolveWord(int[] cP1)
  {
    boolean ret = true;
    int hit = wordList.indexOf(buildWord(new StringBuilder(), cP1), true);
    if (hit != -1)
    {
      wordList.unsolve(hit);
      if (notifyer != null)
      {
        notifyer.onReset();
      }
    }
    else
    {
      ret = false;
    }
    return ret;
  }

  /**
   * '_' is a placed space, and fillBlanks treats both characters as open cells.
   */
  private static boolean isBlank(char c)
  {
    return c == ' ' || c == '_';
  }

  /**
   * Writes entry's letters from startP in the orientation code selects, or returns false with
   * nothing written. Codes up to 25 are horizontal, 26 to 50 diagonal (only with allowDiagonal),
   * and above 50 vertical. Every target cell must be ' ' and the word must fit within
   * edgeDistance; x0 and y0 must match startP. The entry's position is set to the cell of the
   * word's first letter, whichever way the word runs.
   */
  private boolean tryPlace(WordEntry entry,
                           int startP,
                           int code,
                           int x0,
                           int y0)
  {
    boolean done = false;
    int i;
    int x1;
    int y1;
    int p1;
    int pDelta;
    int p2;
    boolean isFree;
    String w = entry.word;
    int wl = w.length();
    if (code <= 25)
    {
      // With width 6 and x0 2, dist is 4, so words of up to 4 letters fit.
      int dist = edgeDistance(RIGHT, startP, x0, y0);
      if (dist >= wl)
      {
        isFree = true;
        p2 = startP;
        for (i = 0; i < wl; ++i)
        {
          // A straight word can meet another word only on a shared cell, so testing for blank
          // cells is enough here.
          if (letters[p2++] != ' ')
          {
            isFree = false;
            break; // for
          }
        }
        if (isFree)
        {
          // Odd code, or allowReverse off, writes the word left to right.
          if ((code & 1) != 0 || !allowReverse)
          {
            // normal
            entry.setPosition(startP);
            for (i = 0; i < wl; ++i)
            {
              writeCell(startP, w.charAt(i), RIGHT);
              // Straight words store only revealState, which is 0 or -1, and no link bits.
              pathTable[startP] = (byte) revealState;
              startP += 1;
            }
          }
          else
          {
            // reversed
            for (i = wl - 1; i >= 0; --i)
            {
              writeCell(startP, w.charAt(i), LEFT);
              pathTable[startP] = (byte) revealState;
              startP += 1;
            }
            // The loop left startP one past the rightmost cell, and that rightmost cell holds the
            // word's first letter.
            entry.setPosition(startP - 1);
          }
          done = true;
        }
      }
    }
    else if (allowDiagonal && (code > 25) && (code <= 50))
    {
      // With allowReverse, code & 3 picks one of four diagonals; without it, code & 1 picks only the
      // two downward ones.
      switch(allowReverse ? (code & 3) : (code & 1))
      {
      case 0:
        {
          int dist = edgeDistance(BOTTOM_RIGHT, startP, x0, y0);
          if (dist >= wl)
          {
            isFree = true;
            x1 = x0;
            y1 = y0;
            for (i = 0; i < wl; ++i)
            {
              // The cell left of each step must not link TOP_RIGHT: that link runs from (x1-1, y1)
              // to (x1, y1-1) and would cross this word between (x1-1, y1-1) and (x1, y1).
              if ((charAt(x1, y1) != ' ')
                  || ((pathAt(x1 - 1, y1) & TOP_RIGHT) != NONE))
              {
                isFree = false;
                break; // for
              }
              x1++;
              y1++;
            }
            if (isFree)
            {
              // top-bed
              entry.setPosition(startP);
              // Each step adds width + 1, one row down and one column right.
              int offset = width + 1;
              for (i = 0; i < wl; ++i)
              {
                writeCell(startP, w.charAt(i), BOTTOM_RIGHT);
                // Link bits are written even when revealState is NONE so that later diagonal scans
                // can see this word; populate wipes them at the end in that case.
                if (i == 0)
                {
                  // top
                  pathTable[startP] = (byte) (revealState
                                              | BOTTOM_RIGHT);
                }
                else if (i == wl - 1)
                {
                  // bed
                  pathTable[startP] = (byte) (revealState
                                              | TOP_LEFT);
                }
                else
                {
                  // between top and bed
                  pathTable[startP] = (byte) (revealState
                                              | BOTTOM_RIGHT
                                              | TOP_LEFT);
                }
                startP += offset;
              }
              done = true;
            }
          }
        }
        break;

      case 1:
        {
          int dist = edgeDistance(BOTTOM_LEFT, startP, x0, y0);
          if (dist >= wl)
          {
            isFree = true;
            x1 = x0;
            y1 = y0;
            for (i = 0; i < wl; ++i)
            {
              // A cell above linking BOTTOM_RIGHT would cross this word's step into (x1, y1).
              if ((charAt(x1, y1) != ' ')
                  || ((pathAt(x1, y1 - 1) & BOTTOM_RIGHT) != NONE))
              {
                isFree = false;
                break; // for
              }
              x1--;
              y1++;
            }
            if (isFree)
            {
              // top-bed, leftwards
              entry.setPosition(startP);
              int offset = width - 1;
              for (i = 0; i < wl; ++i)
              {
                writeCell(startP, w.charAt(i), BOTTOM_LEFT);
                if (i == 0)
                {
                  // top
                  pathTable[startP] = (byte) (revealState
                                              | BOTTOM_LEFT);
                }
                else if (i == wl - 1)
                {
                  // bed
                  pathTable[startP] = (byte) (revealState
                                              | TOP_RIGHT);
                }
                else
                {
                  // between top and bed
                  pathTable[startP] = (byte) (revealState
                                              | BOTTOM_LEFT
                                              | TOP_RIGHT);
                }
                startP += offset;
              }
              done = true;
            }
          }
        }
        break;

      case 2:
        {
          int dist = edgeDistance(TOP_RIGHT, startP, x0, y0);
          if (dist >= wl)
          {
            isFree = true;
            x1 = x0;
            y1 = y0;
            for (i = 0; i < wl; ++i)
            {
              if ((charAt(x1, y1) != ' ')
                  || ((pathAt(x1, y1 + 1) & TOP_LEFT) != NONE))
              {
                isFree = false;
                break; // for
              }
              x1++;
              y1--;
            }
            if (isFree)
            {
              // bottom-top
              entry.setPosition(startP);
              // -(width - 1) moves one row up and one column right; with width 6, the cell after
              // index 20 is 15.
              int offset = -(width - 1);
              for (i = 0; i < wl; ++i)
              {
                writeCell(startP, w.charAt(i), TOP_RIGHT);
                if (i == 0)
                {
                  // bed
                  pathTable[startP] = (byte) (revealState
                                              | TOP_RIGHT);
                }
                else if (i == wl - 1)
                {
                  // top
                  pathTable[startP] = (byte) (revealState
                                              | BOTTOM_LEFT);
                }
                else
                {
                  // between bed and top
                  pathTable[startP] = (byte) (revealState
                                              | TOP_RIGHT
                                              | BOTTOM_LEFT);
                }
                startP += offset;
              }
              done = true;
            }
          }
        }
        break;

      case 3:
        {
          int dist = edgeDistance(TOP_LEFT, startP, x0, y0);
          if (dist >= wl)
          {
            isFree = true;
            x1 = x0;
            y1 = y0;
            for (i = 0; i < wl; ++i)
            {
              if ((charAt(x1, y1) != ' ')
                  || ((pathAt(x1 + 1, y1) & BOTTOM_LEFT) != NONE))
              {
                isFree = false;
                break; // for
              }
              x1--;
              y1--;
            }
            if (isFree)
            {
              // bottom-top, leftwards
              entry.setPosition(startP);
              int offset = -(width + 1);
              for (i = 0; i < wl; ++i)
              {
                writeCell(startP, w.charAt(i), TOP_LEFT);
                if (i == 0)
                {
                  // bed
                  pathTable[startP] = (byte) (revealState
                                              | TOP_LEFT);
                }
                else if (i == wl - 1)
                {
                  // top
                  pathTable[startP] = (byte) (revealState
                                              | BOTTOM_RIGHT);
                }
                else
                {
                  // between bed and top
                  pathTable[startP] = (byte) (revealState
                                              | TOP_LEFT
                                              | BOTTOM_RIGHT);
                }
                startP += offset;
              }
              done = true;
            }
          }
        }
        break;

      default:
        break;
      } // switch
    }
    else if ((code > 50) && (edgeDistance(BOTTOM, startP, x0, y0) >= wl))
    {
      // down
      isFree  = true;
      p1      = startP;
      pDelta  = 0;
      // Steps by width to test each cell of the column below startP.
      for (i = 0; i < wl; ++i)
      {
        if (letters[p1 + pDelta] != ' ')
        {
          isFree = false;
          break;
        }
        pDelta += width;
      }
      if (isFree)
      {
        if ((code & 1) != 0 || !allowReverse)
        {
          entry.setPosition(startP);
          for (i = 0; i < wl; ++i)
          {
            writeCell(startP, w.charAt(i), BOTTOM);
            pathTable[startP] = (byte) revealState;
            startP += width;
          }
        }
        else
        {
          // reversed
          startP += (wl - 1) * width;
          // A reversed vertical word has its first letter in the bottom cell and the rest going
          // upward: width 6, startP 8 and 3 letters fill cells 20, 14 and 8.
          entry.setPosition(startP);
          for (i = 0; i < wl; ++i)
          {
            writeCell(startP, w.charAt(i), TOP);
            pathTable[startP] = (byte) revealState;
            startP -= width;
          }
        }
        done = true;
      }
    }
    return done;
  }

  /**
   * A space becomes '_' when crossingRows exists, which keeps the cell non-blank for later
   * placements while isBlank still lets fillBlanks fill it; dir records which way the word runs
   * through the cell.
   */
  private void writeCell(int startP, char c, int dir)
  {
    if (c == ' ' && crossingRows != null)
    {
      // place unbreaking character
      letters[startP] = '_';
      crossingRows[startP] |= dir;
    }
    else
    {
      letters[startP] = c;
    }
  }

  /**
   * Checks the rectangle only, unlike isValidCell, which also consults cellMgr.
   */
  private boolean inBounds(int x,
                           int y)
  {
    return x >= 0 && y >= 0 && x < width && y < height;
  }

  /**
   * Builds the {x, y, index} triple used by every cell-walking method; x and y are not checked
   * here.
   */
  public final int[] newPosition(int x,
                                 int y)
  {
    return new int[]
    {
        x, y, (y * width) + x
    };
  }

}
