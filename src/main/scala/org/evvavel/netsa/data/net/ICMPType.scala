package org.evvavel.netsa.data.net

import java.lang.Byte.toUnsignedInt

import scala.collection.immutable.BitSet

/**
 * Represents an ICMP Type value.
 */
final case class ICMPType(toByte: Byte) extends AnyVal {

  /**
   * Returns the ICMP type description, if known.
   */
  def description: Option[String] = ICMPType.nameForIcmpType.get(toByte)

  /**
   * Returns `true` if this ICMP type is known to be deprecated.
   */
  def isDeprecated: Boolean = ICMPType.icmpTypeDeprecated(toInt)

  /**
   * Returns `true` if this ICMP type is reserved.
   */
  def isReserved: Boolean = ICMPType.icmpTypeReserved(toInt)

  /**
   * Returns `true` if this ICMP type is unassigned.
   */
  def isUnassigned: Boolean = !ICMPType.nameForIcmpType.contains(toByte)

  /**
   * Returns `"ICMPType(typenum)"`.
   */
  override def toString(): String = s"ICMPType($toInt)"

  /**
   * Returns the ICMP type value as an `Int`.
   */
  def toInt: Int = toUnsignedInt(toByte)

}

/**
 * Companion object for [[ICMPType]]s
 */
object ICMPType {
  import java.util.NoSuchElementException

  /**
   * Create an [[ICMPType]] object from an `Int`.
   *
   * The value `intVal` must be in the range `0` to `255`, inclusive.  No check
   * is made to determine if the value is assigned.
   */
  def apply(intVal: Int): ICMPType = new ICMPType(intVal.toByte)

  /**
   * Return the [[ICMPType]] associated with an ICMP type `name`.
   *
   * Throws `NoSuchElementException` if `name` is not the name of an ICMP type.
   */
  def apply(name: String): ICMPType = {
    get(name) match {
      case Some(t) => t
      case None =>
        throw new NoSuchElementException(s"Unknown ICMP description '$name'")
    }
  }

  /**
   * If `name` is the name of an ICMP type, return `Some` of that type,
   * otherwise return `None`.
   */
  def get(name: String): Option[ICMPType] = {
    // The name must match the data file exactly, including case.
    icmpTypeForName.get(name).map(new ICMPType(_))
  }

  // Read the data file.  Generate mapping from the ICMP type value to
  // the type name and a mapping from the name back to the value.
  //
  // File format is type|name.
  private def icmpTypeData: Iterator[(Byte, String)] = {
    cleanLinesFromResource("org/evvavel/netsa/data/net/icmpTypeData.txt", getClass.getClassLoader).flatMap {
      line =>
        line.split('|') match {
          // Exactly two fields are required; a line like "5|" splits to one field and is skipped.
          // A non-numeric type throws NumberFormatException, and toByte keeps only the low 8 bits,
          // so 200 becomes -56.
          case Array(icmpType, name) => Iterator((icmpType.toInt.toByte, name))
          case _                     => Iterator.empty
        }
    }
  }
  /**
   * icmpTypeData is a def, so each of these four vals re-reads the resource. A repeated type or
   * name keeps its last line.
   */
  private val nameForIcmpType: Map[Byte, String] = icmpTypeData.toMap
  private val icmpTypeForName: Map[String, Byte] = icmpTypeData.map {
    case (icmpType, name) => (name, icmpType)
  }.toMap

  // Create sets of deprecated and reserved types
  private val icmpTypeDeprecated: BitSet = BitSet() ++ {
    // Unsigned ints keep types 128 to 255 non-negative, which BitSet requires, and match toInt.
    for ((icmpType, name) <- icmpTypeData if name contains "(Deprecated)")
      yield toUnsignedInt(icmpType)
  }
  /**
   * This is a case-sensitive substring match anywhere in the name.
   */
  private val icmpTypeReserved: BitSet = BitSet() ++ {
    for ((icmpType, name) <- icmpTypeData if name contains "Reserved")
      yield toUnsignedInt(icmpType)
  }
}
