package org.evvavel.netsa.mothra.datasources.ipfix.fields

import scala.reflect.runtime.universe.TypeTag

import org.apache.spark.sql.catalyst.ScalaReflection
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.DataType
import org.evvavel.netsa.io.ipfix.Record
import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.ipfix.Constraint

/** The field of an IPFIXField spec, with values of type T and the Spark type of T. */
class SimpleField[T: TypeTag](spec: String) extends IPFIXField[T] {
  private val base = IPFIXField[T](spec)
  val sqlType: DataType = ScalaReflection.schemaFor[T].dataType
  def extract(rec: Record, filename: String): Iterator[T] = base.extract(rec, filename)
  override def filterCheck(f: Filter, constraints: Seq[Constraint]): FilterResult =
    base.filterCheck(f, constraints)
}
