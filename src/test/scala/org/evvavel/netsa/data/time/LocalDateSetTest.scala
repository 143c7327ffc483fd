/*
 * Tests LocalDateSet built from single dates or inclusive ranges. It covers union and
 * intersection, value equality and hashing, min and max with NoSuchElementException on the empty
 * set, and the inverse, which is bounded by LocalDate.MIN and MAX.
 */
package org.evvavel.netsa.data.time

import java.time.LocalDate
import java.time.LocalDate.{MAX, MIN}

import scala.collection.immutable.HashSet

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LocalDateSetTest {
  private def d(day: Int) = LocalDate.of(2020, 1, day)

  @Test def setOperations(): Unit = {
    // a holds days 1, 2 and 5 given out of order, and b holds days 4 to 8 inclusive. Their union
    // is two ranges, 1–2 and 4–8, because day 3 is in neither set.
    val a = LocalDateSet(d(5), d(1), d(2))
    val b = LocalDateSet.fromDateRanges(Seq((d(4), d(8))))
    assertTrue(a.contains(d(2)) && a(d(5)))
    assertFalse(a.contains(d(3)))
    assertEquals(LocalDateSet.fromDateRanges(Seq((d(1), d(2)), (d(4), d(8)))), a | b)
    assertEquals(LocalDateSet(d(5)), a & b)
    assertEquals(LocalDateSet.fromDates(Seq(d(5), d(1), d(2))), a)
    // Two sets built differently but equal collapse to one entry, so hashCode agrees with equals.
    assertEquals(1, HashSet(a, LocalDateSet.fromDates(Seq(d(5), d(1), d(2)))).size)
    assertEquals((d(1), d(8)), ((a union b).min, (a union b).max))
    assertEquals(LocalDateSet.NONE, a intersect LocalDateSet(d(9)))
    // A range whose start is after its end is rejected.
    assertThrows(classOf[IllegalArgumentException], () => LocalDateSet.fromDateRanges(Seq((d(3), d(2)))))
    assertThrows(classOf[NoSuchElementException], () => LocalDateSet.NONE.min)
    assertThrows(classOf[NoSuchElementException], () => LocalDateSet.NONE.max)
  }

  @Test def adjacentRangesJoin(): Unit = {
    // Ranges 1–5 and 6–9 leave no day between them, so they join into 1–9. Range 2–3 lies inside
    // and adds nothing.
    val joined = LocalDateSet.fromDateRanges(Seq((d(6), d(9)), (d(1), d(5)), (d(2), d(3))))
    assertEquals(List((d(1), d(9))), joined.sortedRanges)
    // Adding day 2 fills the gap between days 1 and 3, leaving one range.
    assertEquals(List((d(1), d(3))), (LocalDateSet(d(1), d(3)) | LocalDateSet(d(2))).sortedRanges)
  }

  @Test def inverseAtTheEndsOfTime(): Unit = {
    // The inverse of days 3–5 is everything before and after it: MIN to day 2 and day 6 to MAX.
    assertEquals(List((MIN, d(2)), (d(6), MAX)), LocalDateSet.fromDateRanges(Seq((d(3), d(5)))).inverse.sortedRanges)
    assertEquals(LocalDateSet.NONE, ~LocalDateSet.ALL)
    assertEquals(LocalDateSet.ALL, ~LocalDateSet.NONE)
    // Inverting a set that holds only an end date must not step past LocalDate.MIN or MAX.
    assertEquals(List((MIN.plusDays(1), MAX)), (~LocalDateSet(MIN)).sortedRanges)
    assertEquals(List((MIN, MAX.minusDays(1))), (~LocalDateSet(MAX)).sortedRanges)
  }
}
