/*
 * Exposes the objects of an S3 bucket, optionally under a key prefix, as a slicing relation over
 * IPFIX files. Listing pages through the bucket with continuation tokens, strips the prefix from
 * each key and stops past an upper bound. Each key matching the valid-key pattern is turned into
 * constraints from its date directories and its v2 path segments, and these are checked against
 * the query filters. Slices keep only bounds and filters and relist when asked for locations,
 * while files are opened by putting the prefix back on.
 */
package org.evvavel.netsa.mothra.datasources.ipfix

import java.io.InputStream

import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.sources.Filter
import org.evvavel.netsa.io.ipfix.InfoModel
import org.evvavel.netsa.mothra.datasources.ipfix.SlicingRelation.{ LocationSize, Slice, validKeyPattern }
import org.evvavel.netsa.mothra.datasources.ipfix.fields.IPFIXField

import scala.collection.JavaConverters._

private[ipfix] object S3RepositoryRelation extends LazyLogging with Serializable {
  // (dateDir)(constraintPath)(filename)
  private val globPatternV2 = """^(\d{4}/\d{2}/\d{2})/v2/((?:[^/=;]+[=;][^/=;]+(?:[=;][^/=;]*)*/)*)([^/]+)$""".r

  /**
   * Turns a failed Constraint build (IllegalArgumentException) into None with a warning, so one
   * bad segment drops only that constraint.
   */
  private def checkConstraint(opName: String, field: String, args: Seq[String], pathConstraint: String, name: String): Option[Constraint] = {
    try {
      Some(Constraint(opName, field, args: _*))
    } catch {
      case _: IllegalArgumentException =>
        logger.warn("Ignoring unparsable constraint '{}' for '{}'", pathConstraint, name)
        None
    }
  }

  /**
   * Keys that don't match the v2 pattern give no constraints at all. An empty constraint run
   * splits to a single empty string, which the nonEmpty guard skips.
   */
  private def constraintsForKey(key: String): Seq[Constraint] = {
    key match {
      case globPatternV2(ymd, constraintNames, _) =>
        SlicingRelation.constraintsForDate(ymd) ++
          SlicingRelation.constraintsForLocation(key) ++ (
            for {
              constraintName <- constraintNames.split("/")
              if constraintName.nonEmpty
              (opName, fieldName, args) <- Constraint.segmentParts(constraintName).orElse {
                logger.warn("Partition '{}' couldn't be parsed", key); None
              }
              constraint <- checkConstraint(opName, fieldName, args, constraintName, key)
            } yield constraint
            )
      case _ =>
        logger.warn("Partition '{}' has unrecognized format", key)
        Seq.empty
    }
  }

  def apply(
    bucket: String,
    prefix: Option[String],
    fields: Seq[(String, IPFIXField[Any])],
    infoModel: InfoModel,
    config: SlicingRelationConfig,
    sqlContext: SQLContext)
  : S3RepositoryRelation =
    new S3RepositoryRelation(bucket, prefix, fields, infoModel, config, sqlContext)
}

private[ipfix] class S3RepositoryRelation(
  val bucket: String,
  val prefix: Option[String],
  fields: Seq[(String, IPFIXField[Any])],
  infoModel: InfoModel,
  config: SlicingRelationConfig,
  sqlContext: SQLContext)
  extends SlicingRelation(fields, infoModel, config)(sqlContext) with LazyLogging {
  /**
   * Transient and lazy, so the client is not serialized with the relation and is built on first
   * use wherever the relation runs.
   */
  @transient private lazy val s3 = AmazonS3ClientBuilder.standard().build()

  case class S3RepositorySlice(startAfter: Option[String], finishAfter: Option[String], filters: Seq[Filter]) extends Slice {
    override def locations = filteredLocationSizes(startAfter, finishAfter, filters).map(_.location)
  }

  // Like takeWhile, but also yields the first element that satisfies p.
  @inline private implicit class TakeUntilIterator[A](val self: Iterator[A]) {
    /**
     * hasNext turns false only after an element satisfying p has been returned. The listing uses
     * this to keep the last, non-truncated page.
     */
    def takeUntil(p: A => Boolean): Iterator[A] = new Iterator[A] {
      private var cur: A = _
      private var curDefined: Boolean = false
      def hasNext: Boolean = self.hasNext && !(curDefined && p(cur))
      def next: A = if (hasNext) { curDefined = true; cur = self.next(); cur } else Iterator.empty.next
    }
  }

  /**
   * Bounds are relative to the prefix: startAfter gets the prefix added, and listed keys lose it.
   * With prefix "data/", key "data/x" becomes location "x". The listing stops at the first
   * location greater than finishAfter, so finishAfter itself is included.
   */
  def repositoryLocationSizes(startAfter: Option[String], finishAfter: Option[String]): Iterator[LocationSize] = {
    val prefixLength = prefix.map(_.length).getOrElse(0)
    val req = new ListObjectsV2Request()
      .withBucketName(bucket)
      .withStartAfter(startAfter.map(prefix.getOrElse("") + _).orNull)
      .withPrefix(prefix.orNull)
    // The request is shared across pages. The first call has no token, and each later call carries
    // the token from the previous response.
    Iterator.continually {
      val res = s3.listObjectsV2(req)
      req.setContinuationToken(res.getNextContinuationToken)
      res
    }
    .takeUntil(!_.isTruncated)
    .map(
      _.getObjectSummaries.asScala
      .map(os => LocationSize(os.getKey.substring(prefixLength), os.getSize)))
    .flatten
    .takeWhile { case LocationSize(location, _) => finishAfter.map(location <= _).getOrElse(true) }
  }

  override def filteredLocationSizes(
    startAfter: Option[String],
    finishAfter: Option[String],
    filters: Seq[Filter]
  )
  : Iterator[LocationSize] =
    repositoryLocationSizes(startAfter, finishAfter)
    .filter {
      // Keys that don't match validKeyPattern are always dropped, whatever the filters.
      case LocationSize(key @ validKeyPattern(), _) =>
        checkFilters(S3RepositoryRelation.constraintsForKey(key), filters)
      case _ => false
    }

  override def makeSlice(startAfter: Option[String], finishAfter: Option[String], filters: Seq[Filter]): Slice =
    S3RepositorySlice(startAfter, finishAfter, filters)

  override def openLocation(location: String): InputStream = s3.getObject(bucket, prefix.getOrElse("") + location).getObjectContent

}
