package org.evvavel.netsa.mothra.datasources.ipfix

/**
 * Case class for easy propagation of options.
 */
private[ipfix] case class SlicingRelationConfig
(
    numSlices: Int,
    targetSize: Option[Long] = None,
    debugMode: Option[String] = None,
    maxTotalFailures: Option[Int] = None,
    maxOpenFailures: Option[Int] = None,
    maxParseFailures: Option[Int] = None,
    maxSkippedLocations: Option[Int] = None,
    maxLocationParseFailures: Option[Int] = None
)
