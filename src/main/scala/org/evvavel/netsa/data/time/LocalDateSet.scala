/*
 * Represents a set of LocalDate values as a list of inclusive date ranges, with set operations
 * built on that list. Each construction path sorts its input and folds it through mergeIn, so the
 * stored ranges are ascending, disjoint and never touch. Union merges two such lists, inverse
 * lists the gaps between ranges, and intersection is derived from those two operations. Because
 * this form is canonical, equals and hashCode compare the range lists directly.
 */
package org.evvavel.netsa.data.time

import java.time.LocalDate

import scala.annotation.tailrec
import scala.math.Ordering.Implicits._

import implicits.localDateOrdering

object LocalDateSet extends Serializable {

  private type Range = (LocalDate, LocalDate)

  // Adds a range to a reverse-sorted accumulator, absorbing or extending
  // the most recent range when they overlap or touch.
  @inline private def mergeIn(a: List[Range], r: Range): List[Range] = {
    a match {
      case Nil => r :: a

      // Input arrives sorted, so r starts no earlier than the head range; if it also ends within
      // it, r adds nothing.
      case (_, ea) :: _ if (r._2 <= ea) => a

      // Touching counts as overlap: (1 Jan, 5 Jan) followed by (6 Jan, 9 Jan) becomes (1 Jan, 9
      // Jan).
      case (sa, ea) :: t if (r._1 <= ea.plusDays(1)) =>
        (sa, r._2) :: t

      case (_, ea) :: t =>
        r :: a
    }
  }

  private def mergeSortedRanges(l1: List[Range], l2: List[Range]): List[Range] = {
    @tailrec
    def recur(l1: List[Range], l2: List[Range], a: List[Range]): List[Range] = {
      (l1, l2) match {
        case (Nil, Nil) => a.reverse

        case (_ :: _, Nil) => l1.foldLeft(a)(mergeIn).reverse

        case (Nil, _ :: _) => l2.foldLeft(a)(mergeIn).reverse

        // Takes the smaller range by tuple order, so mergeIn still receives ranges in ascending
        // order.
        case (r1 :: t1, r2 :: t2) if (r1 <= r2) => recur(t1, l2, mergeIn(a, r1))

        case (r1 :: t1, r2 :: t2) => recur(l1, t2, mergeIn(a, r2))
      }
    }
    recur(l1, l2, Nil)
  }

  private def combineSortedRanges(sortedRanges: List[Range]): List[Range] = {
    sortedRanges.foldLeft(List.empty[Range]) { (a, r) => mergeIn(a, r) }.reverse
  }

  // The gaps between ranges, bounded by LocalDate.MIN and LocalDate.MAX.
  private def invertSortedRanges(sortedRanges: List[Range]): List[Range] = {
    def sortedDates: Iterator[LocalDate] = {
      sortedRanges.
        iterator.
        flatMap { case (d1, d2) => Iterator(d1, d2) }
    }
    // Index of the final pair. With no ranges it is 0, so the single pair (MIN, MAX) keeps both
    // bounds and NONE inverts to ALL.
    val last = sortedRanges.length
    (for {
      (Seq(d1, d2), i) <- (Iterator(LocalDate.MIN) ++ sortedDates ++ Iterator(LocalDate.MAX)).grouped(2).zipWithIndex
      // Drops empty gaps such as (MIN, MIN), so ALL inverts to NONE.
      if d1 != d2
      // Only the first pair's start and the last pair's end are the MIN and MAX bounds; a range
      // ending at MIN or starting at MAX still moves its gap by a day.
    } yield (if (i == 0) d1 else d1.plusDays(1),
              if (i == last) d2 else d2.minusDays(1)))
      .toList
  }

  def fromDates(dates: Seq[LocalDate]): LocalDateSet = {
    // Consecutive days join, so 1, 2 and 4 Jan give [(1 Jan, 2 Jan), (4 Jan, 4 Jan)].
    new LocalDateSet(combineSortedRanges(dates.sorted.map(d => (d,d)).toList))
  }

  def apply(dates: LocalDate*): LocalDateSet = {
    fromDates(dates)
  }

  def fromDateRanges(ranges: Seq[(LocalDate, LocalDate)]): LocalDateSet = {
    checkValidRanges(ranges)
    new LocalDateSet(combineSortedRanges(ranges.sorted.toList))
  }

  @inline private def checkValidRanges(ranges: Seq[Range]): Unit = {
    ranges foreach {
      case (d1, d2) =>
        if (d2 < d1) {
          throw new IllegalArgumentException(s"Invalid date range, $d2 precedes $d1")
        }
    }
  }

  val ALL: LocalDateSet = new LocalDateSet(List((LocalDate.MIN, LocalDate.MAX)))
  val NONE: LocalDateSet = new LocalDateSet(List.empty)

}

/**
 * The constructor is private, so sortedRanges only ever holds the canonical form that equals
 * relies on.
 */
class LocalDateSet private (
    val sortedRanges: List[(LocalDate, LocalDate)])
  extends Serializable {

  def contains(elem: LocalDate): Boolean = {
    sortedRanges exists { case (low, high) => elem >= low && elem <= high }
  }

  def apply(elem: LocalDate): Boolean = contains(elem)

  def intersect(that: LocalDateSet): LocalDateSet = {
    // Uses De Morgan's law: the complement of the union of the complements.
    ~(~this | ~that)
  }

  def &(that: LocalDateSet): LocalDateSet = intersect(that)

  def inverse: LocalDateSet = {
    new LocalDateSet(LocalDateSet.invertSortedRanges(this.sortedRanges))
  }

  def unary_~ : LocalDateSet = inverse

  def isEmpty: Boolean = sortedRanges.isEmpty

  def min: LocalDate = {
    if (!sortedRanges.isEmpty) {
      sortedRanges.head._1

    } else {
      throw new NoSuchElementException("empty LocalDateSet")
    }
  }

  def max: LocalDate = {
    if (!sortedRanges.isEmpty) {
      sortedRanges.last._2
    } else {
      throw new NoSuchElementException("empty LocalDateSet max")
    }
  }

  def union(that: LocalDateSet): LocalDateSet = {
    new LocalDateSet(
        LocalDateSet.mergeSortedRanges(
            this.sortedRanges,
            that.sortedRanges))
  }

  def |(that: LocalDateSet): LocalDateSet = union(that)

  override def equals(other: Any): Boolean = {
    other match {
      case s: LocalDateSet =>
        sortedRanges == s.sortedRanges
      case _ =>
        false
    }
  }

  override def hashCode(): Int = sortedRanges.hashCode

  override def toString(): String = {
    s"LocalDateSet(${sortedRanges.mkString(", ")})"
  }

}
