package org.evvavel.netsa.mothra.datasources.ipfix.fields

import java.time.{ Duration, Instant }

import org.apache.spark.sql.types.LongType
import org.evvavel.netsa.io.ipfix.Record

/** A record's end time and duration, from whichever time elements it carries. */
object FlowTimes {
  private def times(kind: String) =
    IPFIXField[Instant](Seq("Nanoseconds", "Microseconds", "Milliseconds", "Seconds")
      .map(kind + _).mkString("|"))
  private val start = times("flowStart")
  private val end = times("flowEnd")
  private val durationNanos = IPFIXField[Long]("flowDurationMicroseconds").map(LongType)(_ * 1000L) |
    IPFIXField[Long]("flowDurationMilliseconds").map(LongType)(_ * 1000000L)

  private def first[T](f: IPFIXField[T], rec: Record): Option[T] = f.extract(rec, "").nextOption()

  /** The end time, or else the start time plus the duration. */
  def computeEndTime(rec: Record): Option[Instant] = first(end, rec).orElse(
    for (s <- first(start, rec); d <- first(durationNanos, rec)) yield s.plusNanos(d))

  /** The end time less the start time, or else the duration element. */
  def computeDurationNanos(rec: Record): Option[Long] = (first(start, rec), first(end, rec)) match {
    case (Some(s), Some(e)) => Some(Duration.between(s, e).toNanos)
    case _ => first(durationNanos, rec)
  }
}
