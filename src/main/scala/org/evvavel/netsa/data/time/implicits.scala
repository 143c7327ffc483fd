package org.evvavel.netsa.data.time

import java.time.LocalDate

object implicits {
  /**
   * LocalDate is Comparable only as a ChronoLocalDate, so Scala derives no Ordering for it.
   */
  implicit val localDateOrdering: Ordering[LocalDate] = (x: LocalDate, y: LocalDate) => x.compareTo(y)
}
