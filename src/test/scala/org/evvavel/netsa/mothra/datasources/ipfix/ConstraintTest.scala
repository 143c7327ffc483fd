/*
 * Checks Constraint.matchesFilter, which judges a pushed-down Spark filter against the values a
 * constraint allows. It gives Passes when every allowed value satisfies the filter, Fails when
 * none does and Maybe otherwise. It gives Nulls when only null is allowed and the filter compares
 * values. Constraint bounds are strings, compared here with integer and timestamp filters.
 */
package org.evvavel.netsa.mothra.datasources.ipfix

import java.sql.Timestamp
import java.time.Instant

import org.apache.spark.sql.sources._
import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.FilterResult._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import Constraint._

class ConstraintTest {
  private def check(c: Constraint, expected: (Filter, FilterResult)*): Unit =
    // Pairs each filter with its actual result and compares the whole sequence, so a failure shows
    // every case at once.
    assertEquals(expected, expected.map { case (f, _) => (f, c.matchesFilter(f)) })

  /**
   * Only 10 is allowed, so GreaterThan 9 passes, GreaterThan 10 fails and EqualNullSafe with null
   * fails. A string prefix filter is not judged and gives Maybe.
   */
  @Test def eq(): Unit = check(EQ("f", "10"),
    EqualTo("f", 10) -> Passes, EqualTo("f", 9) -> Fails, EqualNullSafe("f", 10) -> Passes,
    EqualNullSafe("f", null) -> Fails, GreaterThan("f", 9) -> Passes, GreaterThan("f", 10) -> Fails,
    LessThanOrEqual("f", 10) -> Passes, In("f", Array(1, 10)) -> Passes, In("f", Array(1, 2)) -> Fails,
    IsNotNull("f") -> Passes, StringStartsWith("f", "1") -> Maybe)

  @Test def oneSidedBounds(): Unit = {
    // Every value below 10 satisfies LessThan 10, but only some satisfy LessThan 5 or GreaterThan
    // 8.
    check(LT("f", "10"), LessThan("f", 10) -> Passes, LessThan("f", 5) -> Maybe,
      GreaterThan("f", 8) -> Maybe, GreaterThanOrEqual("f", 10) -> Fails, EqualTo("f", 10) -> Fails)
    check(LE("f", "10"), LessThan("f", 10) -> Maybe, LessThan("f", 11) -> Passes,
      GreaterThanOrEqual("f", 10) -> Maybe, GreaterThan("f", 10) -> Fails)
    check(GE("f", "10"), GreaterThanOrEqual("f", 10) -> Passes, GreaterThan("f", 10) -> Maybe,
      LessThanOrEqual("f", 10) -> Maybe, LessThan("f", 10) -> Fails)
    // GT 10 allows 11 and beyond, so EqualTo 11 gives Maybe rather than Passes, and LessThan 11
    // gives Maybe too.
    check(GT("f", "10"), GreaterThan("f", 10) -> Passes, EqualTo("f", 11) -> Maybe,
      LessThanOrEqual("f", 10) -> Fails, LessThan("f", 11) -> Maybe)
  }

  @Test def twoSidedRanges(): Unit = {
    check(GT_LT("f", "10", "20"), GreaterThan("f", 10) -> Passes, GreaterThan("f", 15) -> Maybe,
      GreaterThanOrEqual("f", 20) -> Fails, LessThan("f", 20) -> Passes, EqualTo("f", 10) -> Fails)
    check(GE_LE("f", "10", "20"), LessThanOrEqual("f", 20) -> Passes, LessThan("f", 20) -> Maybe,
      LessThan("f", 10) -> Fails, EqualTo("f", 20) -> Maybe)
    // GreaterThanOrEqual 11 gives Maybe against a lower bound of GT 10, so an exclusive integer
    // bound is not read as the next integer.
    check(GT_LE("f", "10", "20"), GreaterThanOrEqual("f", 11) -> Maybe, LessThanOrEqual("f", 10) -> Fails)
    // A date folder's bound on end times, against timestamps.
    def at(t: String) = Timestamp.from(Instant.parse(t))
    // Timestamps compare with the ISO strings of the bounds. A LessThan at the inclusive lower
    // bound fails, a GreaterThanOrEqual at the exclusive upper bound fails, and one inside the day
    // gives Maybe.
    check(GE_LT("f", "2020-01-02T00:00:00Z", "2020-01-03T00:00:00Z"),
      LessThan("f", at("2020-01-03T00:00:00Z")) -> Passes,
      LessThan("f", at("2020-01-02T00:00:00Z")) -> Fails,
      GreaterThanOrEqual("f", at("2020-01-02T12:00:00Z")) -> Maybe,
      GreaterThanOrEqual("f", at("2020-01-03T00:00:00Z")) -> Fails)
  }

  @Test def inAndNotIn(): Unit = {
    // Only 3 and 7 are allowed. GreaterThan 2 holds for both, GreaterThan 5 holds for one, and In
    // 4, 7 overlaps at 7 alone.
    check(IN("f", "3", "7"), GreaterThan("f", 2) -> Passes, GreaterThan("f", 5) -> Maybe,
      GreaterThan("f", 7) -> Fails, EqualTo("f", 3) -> Maybe, EqualTo("f", 4) -> Fails,
      In("f", Array(4, 7)) -> Maybe, In("f", Array(4, 5)) -> Fails)
    // Every value but 3 is allowed, and null is not, so IsNull fails.
    check(NOT_IN("f", "3"), EqualTo("f", 3) -> Fails, EqualTo("f", 4) -> Maybe,
      GreaterThan("f", 0) -> Maybe, IsNull("f") -> Fails)
  }

  /**
   * Comparisons and In against a null-only field give Nulls, while EqualNullSafe with null passes.
   */
  @Test def isNull(): Unit = check(IS_NULL("f"), IsNull("f") -> Passes, IsNotNull("f") -> Fails,
    EqualNullSafe("f", null) -> Passes, EqualTo("f", 1) -> Nulls, Not(EqualTo("f", 1)) -> Nulls,
    In("f", Array(1)) -> Nulls)

  @Test def andOrNot(): Unit = {
    // And and Or combine the results of their parts. With only 10 allowed, LessThan 10 fails and
    // takes the And with it.
    check(EQ("f", "10"), And(GreaterThan("f", 5), LessThan("f", 20)) -> Passes,
      And(GreaterThan("f", 5), LessThan("f", 10)) -> Fails,
      Or(EqualTo("f", 1), EqualTo("f", 10)) -> Passes, Not(EqualTo("f", 10)) -> Fails)
    // Under LT 10, the Or of a failing GreaterThan 20 and a Maybe LessThan 3 gives Maybe.
    check(LT("f", "10"), Not(GreaterThanOrEqual("f", 10)) -> Passes,
      Not(LessThan("f", 5)) -> Maybe, Or(GreaterThan("f", 20), LessThan("f", 3)) -> Maybe,
      And(LessThan("f", 20), GreaterThan("f", 10)) -> Fails)
  }
}
