package org.evvavel.netsa.mothra.datasources.ipfix

import java.sql.Timestamp
import java.time.Instant

import org.apache.spark.sql.sources._
import org.evvavel.netsa.mothra.datasources.FilterResult

// TODO: We could make the comparison operators lazy evaluate the
// argument, and this would allow more optimizations when checking
// constraints.  You may start thinking of "group theory" at this
// point.  But it's probably not helpful to go too far down that path.

/**
 * A constraint on the values for a field in an IPFIX source.  A
 * Constraint specifies a Spark SQL Filter that values must satisfy
 * to pass.  Filters are given as strings so they can be easily
 * serialized as part of the options map passed into the data source;
 * the strings are decoded according to the type of the field value
 * they are compared against.
 */
sealed trait Constraint
    extends ConstraintSparkVerImpl
{
  /** Field name for this constraint */
  val field: String

  /** True iff this constraint is on the given field and requires a
    * value for it. */
  def hasValueFor(fieldName: String): Boolean = field == fieldName

  /** Whether this constraint matches the given filter. */
  final def matchesFilter(filter: Filter): FilterResult =
    matchesFilterImpl(filter)

  /** Should a field with the given value be included */
  def checkEQ(v: Any): FilterResult

  /** Given field values f and v, check if f > v implies that f
    * satifies this constraint.  If it does not, then values greater
    * than this value must be checked for this constraint. */
  def checkGT(v: Any): FilterResult

  /** Given field values f and v, check if f >= v implies that f
    * satifies this constraint.  If it does not, then values greater
    * than or equal to this value must be checked for this constraint. */
  def checkGE(v: Any): FilterResult

  /** Given field values f and v, check if f < v implies that f
    * satifies this constraint.  If it does not, then values less than
    * this value must be checked for this constraint. */
  def checkLT(v: Any): FilterResult

  /** Given field values f and v, check if f <= v implies that f
    * satifies this constraint.  If it does not, then values less than
    * or equal to this value must be checked for this constraint. */
  def checkLE(v: Any): FilterResult

  /** True if nulls satisfy this constraint. */
  def checkIsNull: FilterResult
}

/**
 * Every check compares the range the constraint admits with the range of one pushed-down filter on
 * the same field. Passes means the constraint's whole range lies inside the filter's range, Maybe
 * means the two overlap only in part, and Fails means they cannot share a value. The bounds stay
 * as strings and are decoded again on every comparison.
 */
object Constraint {
  /** Creates a constraint from an operator name, the name of the
    * field to be constrained, and the operator's value arguments.
    * The number of arguments must match the one expected by the
    * operator.
    */
  private[mothra] def apply(opName: String, field: String, args: String*): Constraint = {
    // TODO: It would be nicer to try decoding the value according to
    // its type rather than narrowing the constraint type according
    // to how the value decodes (erm, other than the in and not_in
    // operators which could use a slightly different syntax).
    // Then, for example, "le" 5 and "lt" 6 could be equivalent
    // constraint rather than having different types (LE versus LT).
    // But it's not that important.
    opName match {
      // require throws IllegalArgumentException when the arity is wrong. The argument strings are
      // stored undecoded, so a malformed value only fails later, when a check first compares
      // against it.
      case "eq" => {require(args.length == 1); EQ(field, args(0))}
      case "gt" => {require(args.length == 1); GT(field, args(0))}
      case "ge" => {require(args.length == 1); GE(field, args(0))}
      case "lt" => {require(args.length == 1); LT(field, args(0))}
      case "le" => {require(args.length == 1); LE(field, args(0))}
      case "gt_lt" => {require(args.length == 2); GT_LT(field, args(0), args(1))}
      case "ge_lt" => {require(args.length == 2); GE_LT(field, args(0), args(1))}
      case "ge_le" => {require(args.length == 2); GE_LE(field, args(0), args(1))}
      case "gt_le" => {require(args.length == 2); GT_LE(field, args(0), args(1))}
      case "is_null" => {require(args.length == 0); IS_NULL(field)}
      case "in" => {require(args.length >= 1); IN(field, args: _*)}
      case "not_in" => {require(args.length >= 1); NOT_IN(field, args: _*)}
      // Operator names must match exactly, in lower case. Anything else is rejected rather than
      // ignored.
      case _ =>
        throw new UnsupportedOperationException(
          s"Unrecognized constraint operator $opName"
        )
    }
  }

  /** The operator, field and arguments of a repository path segment, `op=field=arg...` or
    * `op;field;arg...`; None when it has fewer than two parts. */
  private[mothra] def segmentParts(segment: String): Option[(String, String, Seq[String])] =
    segment.split(Array('=', ';')) match {
      case Array(opName, fieldName, args @ _*) => Some((opName, fieldName, args))
      case _ => None
    }

  /** Returns true if the field value is equal to the given value
    * string */
  private[ipfix] def isEQ(fv: Any, cv: String): Boolean = {
    // The decoder is chosen by the runtime type of the field value, not by the string. So an Int
    // value against "5.5" throws NumberFormatException from toInt. Any type not listed here throws
    // UnsupportedOperationException.
    fv match {
      // toBoolean accepts only "true" or "false", ignoring case, and throws
      // IllegalArgumentException otherwise.
      case b: Boolean => b == decodeBoolean(cv)
      case b: Byte => b == decodeByte(cv)
      case s: Short => s == decodeShort(cv)
      case i: Int => i == decodeInt(cv)
      case l: Long => l == decodeLong(cv)
      // Under IEEE comparison a NaN on either side never compares equal, so EQ on "NaN" cannot
      // pass.
      case f: Float => f == decodeFloat(cv)
      case d: Double => d == decodeDouble(cv)
      // compareTo on Timestamp includes the nanosecond part, so instants that differ below a
      // millisecond are not equal.
      case t: Timestamp => (t.compareTo(decodeTimestamp(cv)) == 0)
      case s: String => s == cv
      case _ =>
        throw new UnsupportedOperationException(
          s"Unsupported constraint value $fv of type ${fv.getClass}")
    }
  }

  private[ipfix] def isLT(fv: Any, cv: String): Boolean = {
    fv match {
      // Booleans order false before true, so "false" < "true" holds and nothing is below false.
      case b: Boolean => b < decodeBoolean(cv)
      case b: Byte => b < decodeByte(cv)
      case s: Short => s < decodeShort(cv)
      case i: Int => i < decodeInt(cv)
      case l: Long => l < decodeLong(cv)
      case f: Float => f < decodeFloat(cv)
      case d: Double => d < decodeDouble(cv)
      case t: Timestamp => (t.compareTo(decodeTimestamp(cv)) < 0)
      case s: String => s < cv
      case _ =>
        throw new UnsupportedOperationException(
          s"Unsupported constraint value $fv of type ${fv.getClass}")
    }
  }

  private[ipfix] def isLE(fv: Any, cv: String): Boolean = {
    fv match {
      case b: Boolean => b <= decodeBoolean(cv)
      case b: Byte => b <= decodeByte(cv)
      case s: Short => s <= decodeShort(cv)
      case i: Int => i <= decodeInt(cv)
      case l: Long => l <= decodeLong(cv)
      case f: Float => f <= decodeFloat(cv)
      case d: Double => d <= decodeDouble(cv)
      case t: Timestamp => (t.compareTo(decodeTimestamp(cv)) <= 0)
      case s: String => s <= cv
      case _ =>
        throw new UnsupportedOperationException(
          s"Unsupported constraint value $fv of type ${fv.getClass}")
    }
  }

  private[ipfix] def isGE(fv: Any, cv: String): Boolean = {
    fv match {
      case b: Boolean => b >= decodeBoolean(cv)
      case b: Byte => b >= decodeByte(cv)
      case s: Short => s >= decodeShort(cv)
      case i: Int => i >= decodeInt(cv)
      case l: Long => l >= decodeLong(cv)
      case f: Float => f >= decodeFloat(cv)
      case d: Double => d >= decodeDouble(cv)
      case t: Timestamp => (t.compareTo(decodeTimestamp(cv)) >= 0)
      case s: String => s >= cv
      case _ =>
        throw new UnsupportedOperationException(
          s"Unsupported constraint value $fv of type ${fv.getClass}")
    }
  }

  private[ipfix] def isGT(fv: Any, cv: String): Boolean = {
    fv match {
      case b: Boolean => b > decodeBoolean(cv)
      case b: Byte => b > decodeByte(cv)
      case s: Short => s > decodeShort(cv)
      case i: Int => i > decodeInt(cv)
      case l: Long => l > decodeLong(cv)
      case f: Float => f > decodeFloat(cv)
      case d: Double => d > decodeDouble(cv)
      case t: Timestamp => (t.compareTo(decodeTimestamp(cv)) > 0)
      case s: String => s > cv
      case _ =>
        throw new UnsupportedOperationException(
          s"Unsupported constraint value $fv of type ${fv.getClass}")
    }
  }

  private def decodeBoolean(cv: String): Boolean = {
    cv.toBoolean
  }

  /**
   * A value outside the type's range throws NumberFormatException instead of wrapping, for example
   * "300" as a Byte.
   */
  private def decodeByte(cv: String): Byte = {
    cv.toByte
  }

  private def decodeShort(cv: String): Short = {
    cv.toShort
  }

  private def decodeInt(cv: String): Int = {
    cv.toInt
  }

  private def decodeLong(cv: String): Long = {
    cv.toLong
  }

  private def decodeFloat(cv: String): Float = {
    cv.toFloat
  }

  private def decodeDouble(cv: String): Double = {
    cv.toDouble
  }

  /**
   * Instant.parse expects the ISO-8601 instant form and throws DateTimeParseException on anything
   * else.
   */
  private def decodeTimestamp(cv: String): Timestamp = {
    Timestamp.from(Instant.parse(cv))
  }

  case class EQ(field: String, a: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isEQ(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Fails
      }
    }

    /**
     * The filter f > v contains the single value a exactly when v < a. With a = 10, v = 9 gives
     * Passes and v = 10 gives Fails.
     */
    override def checkGT(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Fails
      }
    }

    override def checkLT(v: Any): FilterResult = {
      if (isGT(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Fails
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Fails
      }
    }

    /**
     * Every constraint that needs a value gives Fails for IS NULL, since a null never satisfies a
     * comparison.
     */
    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  case class LT(field: String, a: String)
      extends Constraint {

    /**
     * An equality filter covers one point, never the whole range f < a, so the best it can give is
     * Maybe.
     */
    override def checkEQ(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGT(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * f < v covers all of f < a once v >= a. With a = 10, v = 10 gives Passes. v = 5 leaves 5..9
     * outside the filter, so it gives Maybe.
     */
    override def checkLT(v: Any): FilterResult = {
      if (isGE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  case class LE(field: String, a: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGT(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * v must be strictly above a here because a itself is admitted. With a = 10, v = 10 misses 10
     * and gives Maybe.
     */
    override def checkLT(v: Any): FilterResult = {
      if (isGT(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  case class GE(field: String, a: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isGE(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * f > v covers all of f >= a only when v < a. v = a leaves a outside the filter.
     */
    override def checkGT(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    /**
     * v = a gives Fails, because f < a and f >= a share nothing.
     */
    override def checkLT(v: Any): FilterResult = {
      if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  case class GT(field: String, a: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * v = a still gives Passes, because a itself is excluded from f > a.
     */
    override def checkGT(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else {
        FilterResult.Maybe
      }
    }

    override def checkLT(v: Any): FilterResult = {
      if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  /**
   * a is taken as the lower bound and b as the upper bound. Their order is not checked here.
   */
  case class GT_LT(field: String, a: String, b: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isGT(v, a) && isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * Example with a = 10, b = 20. v = 5 or 10 gives Passes, because all of (10, 20) is above v. v
     * = 15 gives Maybe. v = 20 gives Fails.
     */
    override def checkGT(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else if (isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else if (isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLT(v: Any): FilterResult = {
      if (isGE(v, b)) {
        FilterResult.Passes
      } else if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, b)) {
        FilterResult.Passes
      } else if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  case class GE_LT(field: String, a: String, b: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isGE(v, a) && isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGT(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Passes
      } else if (isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else if (isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * v = a gives Fails, because nothing in [a, b) lies below a.
     */
    override def checkLT(v: Any): FilterResult = {
      if (isGE(v, b)) {
        FilterResult.Passes
      } else if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * Unlike checkLT, v = a gives Maybe here, because a is both admitted and inside f <= a.
     */
    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, b)) {
        FilterResult.Passes
      } else if (isGE(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  case class GE_LE(field: String, a: String, b: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isGE(v, a) && isLE(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGT(v: Any): FilterResult = {
      if (isLT(v, a)) {
        FilterResult.Passes
      } else if (isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else if (isLE(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * Both bounds are inclusive, so only v > b covers the top value b.
     */
    override def checkLT(v: Any): FilterResult = {
      if (isGT(v, b)) {
        FilterResult.Passes
      } else if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, b)) {
        FilterResult.Passes
      } else if (isGE(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  case class GT_LE(field: String, a: String, b: String)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (isGT(v, a) && isLE(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGT(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else if (isLT(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (isLE(v, a)) {
        FilterResult.Passes
      } else if (isLE(v, b)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLT(v: Any): FilterResult = {
      if (isGT(v, b)) {
        FilterResult.Passes
      } else if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (isGE(v, b)) {
        FilterResult.Passes
      } else if (isGT(v, a)) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  /**
   * This constraint requires no value, so hasValueFor is false for every field. Any comparison
   * filter reports Nulls, while the IS NULL filter itself passes.
   */
  case class IS_NULL(field: String)
      extends Constraint {

    override def hasValueFor(fieldName: String): Boolean = {
      false
    }

    override def checkEQ(v: Any): FilterResult = {
      FilterResult.Nulls
    }

    override def checkGT(v: Any): FilterResult = {
      FilterResult.Nulls
    }

    override def checkGE(v: Any): FilterResult = {
      FilterResult.Nulls
    }

    override def checkLT(v: Any): FilterResult = {
      FilterResult.Nulls
    }

    override def checkLE(v: Any): FilterResult = {
      FilterResult.Nulls
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Passes
    }
  }

  /**
   * apply requires at least one value. A directly built empty list would make every forall true,
   * so the range checks would give Passes while checkEQ gives Fails.
   */
  case class IN(field: String, values: String*)
      extends Constraint {

    override def checkEQ(v: Any): FilterResult = {
      if (values exists {a => isEQ(v, a)}) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    /**
     * With values 3 and 7: v = 2 gives Passes, v = 5 gives Maybe (only 7 qualifies), and v = 7
     * gives Fails.
     */
    override def checkGT(v: Any): FilterResult = {
      if (values forall {a => isLT(v, a)}) {
        FilterResult.Passes
      } else if (values exists {a => isLT(v, a)}) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGE(v: Any): FilterResult = {
      if (values forall {a => isLE(v, a)}) {
        FilterResult.Passes
      } else if (values exists {a => isLE(v, a)}) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLT(v: Any): FilterResult = {
      if (values forall {a => isGT(v, a)}) {
        FilterResult.Passes
      } else if (values exists {a => isGT(v, a)}) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkLE(v: Any): FilterResult = {
      if (values forall {a => isGE(v, a)}) {
        FilterResult.Passes
      } else if (values exists {a => isGE(v, a)}) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }

  /**
   * The admitted set has holes, so no single range filter can be shown to contain it or to miss
   * it. The range checks therefore always give Maybe.
   */
  case class NOT_IN(field: String, values: String*)
      extends Constraint {

    /**
     * Even when v is not excluded, the one point v never covers everything else that is admitted,
     * so this cannot give Passes.
     */
    override def checkEQ(v: Any): FilterResult = {
      if (!(values exists {a => isEQ(v, a)})) {
        FilterResult.Maybe
      } else {
        FilterResult.Fails
      }
    }

    override def checkGT(v: Any): FilterResult = {
      FilterResult.Maybe
    }

    override def checkGE(v: Any): FilterResult = {
      FilterResult.Maybe
    }

    override def checkLT(v: Any): FilterResult = {
      FilterResult.Maybe
    }

    override def checkLE(v: Any): FilterResult = {
      FilterResult.Maybe
    }

    override def checkIsNull: FilterResult = {
      FilterResult.Fails
    }
  }
}
