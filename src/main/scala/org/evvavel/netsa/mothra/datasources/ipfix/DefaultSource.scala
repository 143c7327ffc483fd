package org.evvavel.netsa.mothra.datasources.ipfix

import java.net.URI

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.{ BaseRelation, RelationProvider }
import org.evvavel.netsa.io.ipfix.InfoModel
import org.evvavel.netsa.mothra.datasources.ipfix.fields.IPFIXField
import org.evvavel.netsa.mothra.datasources.ipfix.fields.func._

/**
 * The data source Spark finds by this package's name, over the repository at path
 * "s3://bucket/prefix/"; the prefix is taken as a folder, so "s3://bucket/prefix" reads the same
 * repository. Option "fields" names the columns, comma-separated: func fields, element
 * names or "*:template/element" paths; without it the columns are the func fields. The other
 * options are the SlicingRelationConfig fields of the same names (numSlices defaults to the
 * default parallelism).
 */
class DefaultSource extends RelationProvider {
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    val path = new URI(parameters("path"))
    require(path.getScheme == "s3", s"Not an s3:// path: $path")
    val funcFields = DefaultSource.funcFields.toMap
    val fields = parameters.get("fields").fold(DefaultSource.funcFields) {
      _.split(',').toSeq.map(_.trim).map(name => name -> funcFields.getOrElse(name, IPFIXField[Any](name)))
    }
    def int(name: String) = parameters.get(name).map(_.toInt)
    val config = SlicingRelationConfig(
      int("numSlices").getOrElse(sqlContext.sparkContext.defaultParallelism),
      parameters.get("targetSize").map(_.toLong),
      parameters.get("debugMode"),
      int("maxTotalFailures"),
      int("maxOpenFailures"),
      int("maxParseFailures"),
      int("maxSkippedLocations"),
      int("maxLocationParseFailures"))
    S3RepositoryRelation(path.getAuthority,
      Some(path.getPath.stripPrefix("/")).filter(_.nonEmpty).map(_.stripSuffix("/") + "/"),
      fields, InfoModel.default, config, sqlContext)
  }
}

object DefaultSource {
  /** The func fields, by the names of their objects. */
  private val funcFields: Seq[(String, IPFIXField[Any])] = Seq(endTime, durationMilliseconds,
    filename, icmpType, icmpCode, initialTCPFlags, octetCount, packetCount, reverseOctetCount,
    reversePacketCount).map(f => f.toString -> f)
}
