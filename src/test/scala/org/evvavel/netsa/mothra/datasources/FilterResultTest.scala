/*
 * Checks the truth tables of FilterResult's four values under and, or and not, plus their canMatch
 * flags and lookup by name. It also checks that && and || skip their right operand once the left
 * one decides.
 */
package org.evvavel.netsa.mothra.datasources

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import FilterResult._

class FilterResultTest {
  /**
   * Fails the test if evaluated, so using it as a right operand proves the operand is never
   * computed.
   */
  private def never: FilterResult = fail("operand evaluated")

  @Test def logic(): Unit = {
    // values runs Passes, Fails, Maybe, Nulls, so each line reads as one column of the table.
    assertEquals(Seq(Passes, Fails, Maybe, Nulls), values.map(_ && Passes))
    assertEquals(Seq(Fails, Fails, Fails, Fails), values.map(_ && Fails))
    assertEquals(Seq(Maybe, Fails, Maybe, Fails), values.map(_ && Maybe))
    assertEquals(Seq(Nulls, Fails, Fails, Nulls), values.map(_ && Nulls))
    assertEquals(Seq(Passes, Passes, Passes, Passes), values.map(_ || Passes))
    assertEquals(Seq(Passes, Fails, Maybe, Nulls), values.map(_ || Fails))
    assertEquals(Seq(Passes, Maybe, Maybe, Maybe), values.map(_ || Maybe))
    assertEquals(Seq(Passes, Nulls, Maybe, Nulls), values.map(_ || Nulls))
    assertEquals(Seq(Fails, Passes, Maybe, Nulls), values.map(!_))
    assertEquals(Seq(true, false, true, false), values.map(_.canMatch))
    assertEquals(Fails, Fails && never)
    assertEquals(Passes, Passes || never)
    assertEquals(Maybe, FilterResult.withName("Maybe"))
  }
}
