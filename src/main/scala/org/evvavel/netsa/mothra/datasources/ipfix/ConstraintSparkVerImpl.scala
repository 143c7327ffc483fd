package org.evvavel.netsa.mothra.datasources.ipfix

import org.apache.spark.sql.sources._
import org.evvavel.netsa.mothra.datasources.FilterResult

/**
 * Answers a Spark source Filter from a constraint's checks. The filter's attribute is not compared:
 * callers pass only the constraints that apply to the filtered field.
 */
trait ConstraintSparkVerImpl { self: Constraint =>
  def matchesFilterImpl(filter: Filter): FilterResult = filter match {
    case EqualTo(_, v) => checkEQ(v)
    case EqualNullSafe(_, null) => checkIsNull
    case EqualNullSafe(_, v) => checkEQ(v)
    case GreaterThan(_, v) => checkGT(v)
    case GreaterThanOrEqual(_, v) => checkGE(v)
    case LessThan(_, v) => checkLT(v)
    case LessThanOrEqual(_, v) => checkLE(v)
    case In(_, vs) => vs.foldLeft(FilterResult.Fails: FilterResult)(_ || checkEQ(_))
    case IsNull(_) => checkIsNull
    case IsNotNull(_) => !checkIsNull
    case And(a, b) => matchesFilterImpl(a) && matchesFilterImpl(b)
    case Or(a, b) => matchesFilterImpl(a) || matchesFilterImpl(b)
    case Not(a) => !matchesFilterImpl(a)
    case _ => FilterResult.Maybe
  }
}
