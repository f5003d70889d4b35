/*
 * Serializable pair of a Date timestamp and a long elapsed value; the empty constructor leaves
 * both unset.
 */
package se.drarefen.games.alfagrid;

import java.io.Serializable;
import java.util.Date;

public final class TimedValue implements Serializable {
  Date timestamp;

  long elapsed;

  public TimedValue(final Date timestamp, final long elapsed) {
    this.timestamp = timestamp;
    this.elapsed = elapsed;
  }

  public TimedValue() {
  }
}
