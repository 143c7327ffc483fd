package org.evvavel.netsa.mothra.datasources.ipfix

import java.io.{ IOException, InputStream }
import java.time.{ LocalDate, ZoneOffset }
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream

import scala.collection.mutable

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{ Row, SQLContext }
import org.apache.spark.sql.sources.{ BaseRelation, Filter, PrunedFilteredScan }
import org.apache.spark.sql.types.{ StructField, StructType }
import org.evvavel.netsa.data.time.LocalDateSet
import org.evvavel.netsa.io.ipfix.{ IPFIXReader, InfoModel, Record }
import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.ipfix.SlicingRelation.{ LocationSize, Slice, ymd }
import org.evvavel.netsa.mothra.datasources.ipfix.fields.IPFIXField

/**
 * A relation over locations (files of IPFIX records, gzipped when the name ends in ".gz") whose
 * constraints tell which pushed filters their records can match. A scan lists the locations that
 * can match on the driver and cuts them into slices of contiguous locations, each bounded by keys;
 * each task lists the locations within its bounds again and reads them.
 */
private[ipfix] abstract class SlicingRelation(
  fields: Seq[(String, IPFIXField[Any])],
  infoModel: InfoModel,
  config: SlicingRelationConfig)(@transient val sqlContext: SQLContext)
  extends BaseRelation with PrunedFilteredScan with Serializable with LazyLogging {

  private val fieldsByName = fields.toMap

  override def schema: StructType = StructType(fields.map { case (name, f) => StructField(name, f.sqlType) })

  /** The locations after startAfter up to finishAfter, in order, that can match the filters. */
  def filteredLocationSizes(startAfter: Option[String], finishAfter: Option[String], filters: Seq[Filter])
  : Iterator[LocationSize]

  def makeSlice(startAfter: Option[String], finishAfter: Option[String], filters: Seq[Filter]): Slice

  def openLocation(location: String): InputStream

  /** The field that a filter on one column is about. */
  private def fieldOf(f: Filter): Option[IPFIXField[Any]] =
    f.references.distinct match {
      case Array(name) => fieldsByName.get(name)
      case _ => None
    }

  /** Whether records under these constraints can match all the filters. */
  def checkFilters(constraints: Seq[Constraint], filters: Seq[Filter]): Boolean =
    filters.forall(f => fieldOf(f).fold(FilterResult.Maybe: FilterResult)(_.filterCheck(f, constraints)).canMatch)

  override def buildScan(requiredColumns: Array[String], filterArray: Array[Filter]): RDD[Row] = {
    val filters = filterArray.toSeq
    val dates = filters.flatMap(f => fieldOf(f).flatMap(_.filterDates(f))).foldLeft(LocalDateSet.ALL)(_ & _)
    val startAfter = if (dates.isEmpty || dates.min == LocalDate.MIN) None else Some(ymd(dates.min))
    val finishAfter =
      if (dates.isEmpty || dates.max == LocalDate.MAX) None else Some(ymd(dates.max.plusDays(1)))
    val locations =
      if (dates.isEmpty) Vector.empty else filteredLocationSizes(startAfter, finishAfter, filters).toVector
    val sliceOf: Int => Long = config.targetSize match {
      case Some(size) =>
        val before = locations.scanLeft(0L)(_ + _.size)
        i => before(i) / size
      case None => i => i.toLong * config.numSlices / locations.size
    }
    val groups = locations.indices.groupBy(sliceOf).toSeq.sortBy(_._1).map(_._2.map(locations))
    val bounds = startAfter +: groups.map(g => Some(g.last.location))
    val slices = groups.indices.map(i => makeSlice(bounds(i), bounds(i + 1), filters))
    val columns = requiredColumns.map(fieldsByName).toSeq
    logger.info(s"${locations.size} locations in ${slices.size} slices")
    sqlContext.sparkContext.parallelize(slices, slices.size max 1).flatMap(readSlice(_, columns))
  }

  private def row(rec: Record, location: String, columns: Seq[IPFIXField[Any]]): Row =
    Row.fromSeq(columns.map { f =>
      val vs = f.extract(rec, location)
      if (vs.hasNext) IPFIXField.sparkValue(vs.next()) else null
    })

  private def readSlice(slice: Slice, columns: Seq[IPFIXField[Any]]): Iterator[Row] = {
    import config._
    // Failures are counted within each slice. The reader stops a location at its first parse
    // failure, so parse failures and locations with them count alike.
    val counts = mutable.Map[String, Int]().withDefaultValue(0)
    val openLimits = Seq("open failures" -> maxOpenFailures)
    val parseLimits = Seq("parse failures" -> maxParseFailures,
      "locations with parse failures" -> maxLocationParseFailures)
    slice.locations.flatMap { location =>
      val rows = try {
        val in = openLocation(location)
        try {
          val records = SlicingRelation.records(in, location, infoModel)
          Right(records.map(row(_, location, columns)).toVector)
        } catch { case e: Exception => Left((e, parseLimits)) }
        finally in.close()
      } catch { case e: Exception => Left((e, openLimits)) }
      rows.left.foreach { case (e, limits) =>
        for ((what, limit) <- limits ++ Seq("skipped locations" -> maxSkippedLocations,
                                            "failures" -> maxTotalFailures)) {
          counts(what) += 1
          if (limit.exists(counts(what) > _)) throw new IOException(s"Too many $what at $location", e)
        }
        logger.warn(s"Skipping $location: $e")
      }
      rows.getOrElse(Vector.empty)
    }
  }
}

private[mothra] object SlicingRelation {
  case class LocationSize(location: String, size: Long)

  /** Contiguous locations that one task reads. */
  trait Slice extends Serializable {
    def locations: Iterator[String]
  }

  private val ymdFormat = DateTimeFormatter.ofPattern("uuuu/MM/dd")
  private[mothra] def ymd(d: LocalDate): String = ymdFormat.format(d)
  /** The keys of the repository layout: date folder, "v2", then the partition and file name. */
  val validKeyPattern = """\d{4}/\d{2}/\d{2}/v2/.*""".r

  /** The records of the location read from `in`, through gzip when its name ends in ".gz". */
  def records(in: InputStream, location: String, infoModel: InfoModel): Iterator[Record] =
    IPFIXReader(if (location.endsWith(".gz")) new GZIPInputStream(in) else in, infoModel)

  /** The records of the date folder ymd ("2020/01/02") end on that UTC day. */
  def constraintsForDate(ymd: String): Seq[Constraint] = {
    val day = LocalDate.parse(ymd, ymdFormat)
    def midnight(d: LocalDate) = d.atStartOfDay(ZoneOffset.UTC).toInstant.toString
    Seq(Constraint.GE_LT("flowEndNanoseconds", midnight(day), midnight(day.plusDays(1))))
  }

  /** The records of a location have its key as their file name. */
  def constraintsForLocation(key: String): Seq[Constraint] = Seq(Constraint.EQ("__filename__", key))
}
