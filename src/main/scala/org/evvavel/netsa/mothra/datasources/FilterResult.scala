/*
 * Four-valued filter outcome with short-circuit operators: the right operand is passed by name, so
 * Passes || x and Fails && x never evaluate x. canMatch is true only for Passes and Maybe.
 */
package org.evvavel.netsa.mothra.datasources

import enumeratum._
import collection.immutable

sealed trait FilterResult extends EnumEntry {
  def &&(that: => FilterResult): FilterResult
  def ||(that: => FilterResult): FilterResult
  def unary_! : FilterResult
  def canMatch: Boolean
}

object FilterResult extends Enum[FilterResult] {
  case object Passes extends FilterResult {
    override def &&(that: => FilterResult): FilterResult = that
    override def ||(that: => FilterResult): FilterResult = this
    override def unary_! : FilterResult = Fails
    override def canMatch = true
  }

  case object Fails extends FilterResult {
    override def &&(that: => FilterResult): FilterResult = this
    override def ||(that: => FilterResult): FilterResult = that
    override def unary_! : FilterResult = Passes
    override def canMatch = false
  }

  case object Maybe extends FilterResult {
    /**
     * Maybe && Passes stays Maybe, while Maybe && Nulls or Maybe && Fails gives Fails.
     */
    override def &&(that: => FilterResult): FilterResult = that match {
      case Fails | Nulls => Fails
      case _ => this
    }
    override def ||(that: => FilterResult): FilterResult = that match {
      case Passes => Passes
      case _ => this
    }
    /**
     * Negation leaves Maybe unchanged, as it also does for Nulls.
     */
    override def unary_! : FilterResult = this
    override def canMatch = true
  }

  case object Nulls extends FilterResult {
    /**
     * Nulls && Passes stays Nulls, but Nulls && Maybe gives Fails.
     */
    override def &&(that: => FilterResult): FilterResult = that match {
      case Fails | Maybe => Fails
      case _ => this
    }
    /**
     * Nulls || Passes gives Passes and Nulls || Maybe gives Maybe; only Fails or Nulls keep Nulls.
     */
    override def ||(that: => FilterResult): FilterResult = that match {
      case Fails | Nulls => this
      case _ => that
    }
    override def unary_! : FilterResult = this
    override def canMatch = false
  }

  /**
   * This is the list that enumeratum's Enum works from, and each of the four cases appears in it
   * once.
   */
  lazy val values: immutable.IndexedSeq[FilterResult] = immutable.IndexedSeq(Passes, Fails, Maybe, Nulls)
}
