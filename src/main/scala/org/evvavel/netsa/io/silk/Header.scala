package org.evvavel.netsa.io.silk

import java.time.Instant

/**
 * What the decoders take from a flow file's header: the hour its records start in, and the flow
 * type and sensor of records that do not store their own.
 */
final case class Header(startTime: Instant, packedFlowTypeId: FlowType, packedSensorId: Short)
