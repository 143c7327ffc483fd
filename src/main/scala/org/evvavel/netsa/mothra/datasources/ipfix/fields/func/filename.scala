/*
 * Exposes the name of the file a record was read from as a Spark StringType column. Pushed-down
 * filters are checked only against constraints on the __filename__ field.
 */
package org.evvavel.netsa.mothra.datasources.ipfix.fields.func

import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.{DataType, StringType}
import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.ipfix.Constraint
import org.evvavel.netsa.mothra.datasources.ipfix.fields.IPFIXField
import com.typesafe.scalalogging.LazyLogging
import org.evvavel.netsa.io.ipfix.Record

case object filename extends IPFIXField[String] with LazyLogging {
  override val sqlType: DataType = StringType
  override def extract(rec: Record, filename: String):
          // The record is ignored and exactly one value is produced, so every record from one file
          // carries the same value.
          Iterator[String] = Iterator(filename)
  override def filterCheck(f: Filter, constraints: Seq[Constraint]):
          FilterResult =
    IPFIXField.checkConstraints(f, constraints.filter(_.field ==
          "__filename__"))
}
