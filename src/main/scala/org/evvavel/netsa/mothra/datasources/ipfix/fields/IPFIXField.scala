package org.evvavel.netsa.mothra.datasources.ipfix.fields

import java.net.InetAddress
import java.sql.Timestamp
import java.time.{ Instant, LocalDate, ZoneOffset }

import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._
import org.evvavel.netsa.data.time.LocalDateSet
import org.evvavel.netsa.io.ipfix.{ DataTypes, InfoModel, Record }
import org.evvavel.netsa.io.ipfix.util.ListView
import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.ipfix.Constraint

/**
 * A column of the IPFIX data source: its Spark type and how its values come out of a record.
 */
abstract class IPFIXField[+T] extends Serializable {
  def sqlType: DataType

  /** The field's values in the record read from the named file; empty when it has none. */
  def extract(rec: Record, filename: String): Iterator[T]

  /** Whether a record under these constraints can match a filter on this field. */
  def filterCheck(f: Filter, constraints: Seq[Constraint]): FilterResult = FilterResult.Maybe

  /** The dates whose folders can hold a record matching a filter on this field, if it bounds them. */
  def filterDates(f: Filter): Option[LocalDateSet] = None

  def map[U](newType: DataType)(f: T => U): IPFIXField[U] = {
    val base = this
    new IPFIXField[U] {
      val sqlType: DataType = newType
      def extract(rec: Record, filename: String): Iterator[U] = base.extract(rec, filename).map(f)
    }
  }

  /** The first of the two fields that yields values. */
  def |[U >: T](that: IPFIXField[U]): IPFIXField[U] = {
    val base = this
    new IPFIXField[U] {
      def sqlType: DataType = base.sqlType
      def extract(rec: Record, filename: String): Iterator[U] = {
        val vs = base.extract(rec, filename)
        if (vs.hasNext) vs else that.extract(rec, filename)
      }
      override def filterCheck(f: Filter, constraints: Seq[Constraint]): FilterResult =
        base.filterCheck(f, constraints) || that.filterCheck(f, constraints)
    }
  }
}

object IPFIXField {
  private val path = """\*:([^/]+)/(.+)""".r

  /**
   * A field of alternatives separated by `|`, each an element's name or `*:template/element`, the
   * element in the list entries (at any depth) whose template has that name. Its type is the
   * first element's in the default model.
   */
  def apply[T](spec: String): IPFIXField[T] = spec.split('|').map(_.trim).map[IPFIXField[T]] {
    case path(template, name) => new Element[T](name) {
      def extract(rec: Record, filename: String): Iterator[T] =
        entries(rec).filter(_.templateName.contains(template)).flatMap(values(_))
    }
    case name => new Element[T](name) {
      def extract(rec: Record, filename: String): Iterator[T] = values(rec)
    }
  }.reduce(_ | _)

  private abstract class Element[T](name: String) extends IPFIXField[T] {
    def sqlType: DataType = sqlTypeOf(InfoModel.default.get(name)
      .getOrElse(throw new IllegalArgumentException(s"Unknown information element $name")).dataType)
    protected def values(rec: Record): Iterator[T] = rec.values(name).iterator.map(_.asInstanceOf[T])
    protected def entries(rec: Record): Iterator[Record] =
      rec.subRecords.iterator.flatMap(r => Iterator(r) ++ entries(r))
    override def filterCheck(f: Filter, constraints: Seq[Constraint]): FilterResult =
      checkConstraints(f, constraints.filter(_.field == name))
  }

  /**
   * Spark types of element values: numbers, booleans and strings as they are, times as
   * timestamps, octet arrays as binary, and addresses and lists as their text.
   */
  private def sqlTypeOf(t: DataTypes.DataType): DataType = {
    import DataTypes._
    t match {
      case `unsigned8` | `unsigned16` | `signed8` | `signed16` | `signed32` => IntegerType
      case `unsigned32` | `unsigned64` | `signed64` => LongType
      case `float32` => FloatType
      case `float64` => DoubleType
      case `boolean` => BooleanType
      case `dateTimeSeconds` | `dateTimeMilliseconds` | `dateTimeMicroseconds` |
           `dateTimeNanoseconds` => TimestampType
      case `octetArray` => BinaryType
      case _ => StringType
    }
  }

  /** A value of a record as Spark takes it for the field's sqlType (see sqlTypeOf). */
  private[mothra] def sparkValue(v: Any): Any = v match {
    case t: Instant => Timestamp.from(t)
    case a: InetAddress => a.getHostAddress
    case l: ListView => l.toArray
    case s: Seq[_] => s.mkString("[", ", ", "]")
    case _ => v
  }

  /**
   * Whether a record under all these constraints can match the filter: Fails (or Nulls) when any
   * constraint rules it out, Passes when any makes it sure, Maybe otherwise.
   */
  def checkConstraints(f: Filter, constraints: Seq[Constraint]): FilterResult = {
    val results = constraints.map(_.matchesFilter(f))
    results.find(!_.canMatch).orElse(results.find(_ == FilterResult.Passes))
      .getOrElse(FilterResult.Maybe)
  }

  private def utcDate(t: Any): Option[LocalDate] = t match {
    case t: Timestamp => Some(t.toInstant.atZone(ZoneOffset.UTC).toLocalDate)
    case _ => None
  }

  private def dates(t: Any, low: LocalDate => LocalDate, high: LocalDate => LocalDate) =
    utcDate(t).fold(LocalDateSet.ALL)(d => LocalDateSet.fromDateRanges(Seq((low(d), high(d)))))
  private def from(t: Any) = dates(t, identity, _ => LocalDate.MAX)
  private def upTo(t: Any) = dates(t, _ => LocalDate.MIN, identity)

  /**
   * The UTC dates on which a time matching the filter can fall; `asWritten` is false under a Not,
   * so that Not(GreaterThan(t)) bounds like LessThanOrEqual(t). What it cannot bound gives ALL.
   */
  def datesForFilter(f: Filter, asWritten: Boolean): LocalDateSet = f match {
    case And(a, b) if asWritten => datesForFilter(a, true) & datesForFilter(b, true)
    case And(a, b) => datesForFilter(a, false) | datesForFilter(b, false)
    case Or(a, b) if asWritten => datesForFilter(a, true) | datesForFilter(b, true)
    case Or(a, b) => datesForFilter(a, false) & datesForFilter(b, false)
    case Not(a) => datesForFilter(a, !asWritten)
    case GreaterThan(_, t) => if (asWritten) from(t) else upTo(t)
    case GreaterThanOrEqual(_, t) => if (asWritten) from(t) else upTo(t)
    case LessThan(_, t) => if (asWritten) upTo(t) else from(t)
    case LessThanOrEqual(_, t) => if (asWritten) upTo(t) else from(t)
    case EqualTo(_, t) if asWritten => dates(t, identity, identity)
    case In(_, ts) if asWritten =>
      ts.map(dates(_, identity, identity)).foldLeft(LocalDateSet.NONE)(_ | _)
    case _ => LocalDateSet.ALL
  }
}
