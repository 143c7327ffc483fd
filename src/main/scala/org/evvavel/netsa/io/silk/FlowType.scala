package org.evvavel.netsa.io.silk

import scala.language.implicitConversions

/**
 * The packed flow type id (class and type) of a flow file or record.
 */
final case class FlowType(toByte: Byte) extends AnyVal

object FlowType {
  implicit def fromByte(b: Byte): FlowType = FlowType(b)
}
