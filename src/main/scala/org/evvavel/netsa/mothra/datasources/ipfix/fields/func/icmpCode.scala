/*
 * Exposes the ICMP code of an IPFIX record as an integer column and rewrites pushed-down filter
 * constraints so they apply to it. Extraction goes through a chain of source elements joined with
 * |: the combined type/code elements reduced to their low byte, the plain code elements unchanged,
 * and last the destination port of ICMP or ICMPv6 flows. filterCheck picks one source field that
 * has constraint values. It rewrites constraints on combined type/code or port values into
 * constraints on the code wherever the bounds carry over.
 */
package org.evvavel.netsa.mothra.datasources.ipfix.fields.func

import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.DataType

import org.evvavel.netsa.io.ipfix.Record

import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.ipfix._
import org.evvavel.netsa.mothra.datasources.ipfix.fields._

case object icmpCode extends IPFIXField[Int] {
  override val sqlType: DataType = IntegerType

  override def extract(rec: Record, filename: String): Iterator[Int] = base.extract(rec, filename)

  // The ICMP code is the low byte of the combined type/code value
  @inline private def typeCodeToCode(tc: Int): Int = tc & 0xff
  /**
   * String form for constraint values; a value that does not parse as an integer makes toInt
   * throw.
   */
  @inline private def typeCodeToCode(tc: String): String = (tc.toInt & 0xff).toString

  private val protocolIdentifier = IPFIXField[Int]("protocolIdentifier")
  private val destinationTransportPort = IPFIXField[Int]("destinationTransportPort")
  private val base =
    IPFIXField[Int]("icmpTypeCodeIPv4").map(IntegerType)(typeCodeToCode) |
    IPFIXField[Int]("icmpTypeCodeIPv6").map(IntegerType)(typeCodeToCode) |
    IPFIXField[Int]("icmpCodeIPv4").map(IntegerType)(identity) |
    IPFIXField[Int]("icmpCodeIPv6").map(IntegerType)(identity) |
    // Fallback: ICMP and ICMPv6 records may carry type/code in the destination port
    new IPFIXField[Int] {
      val sqlType: DataType = IntegerType
      def extract(rec: Record, filename: String): Iterator[Int] = {
        val protos = protocolIdentifier.extract(rec, filename)
        // Only the first protocolIdentifier value is used, and a record without one yields no
        // code.
        val proto = if (protos.hasNext) Some(protos.next()) else None
        proto match {
          // Protocol 1 is ICMP and 58 is ICMPv6 in IANA numbering; any other protocol gives no
          // code.
          case Some(1 | 58) => destinationTransportPort.extract(rec, filename).map(typeCodeToCode)
          case _ => Iterator.empty
        }
      }
    }

  /**
   * Returns None for a constraint that cannot be rewritten, so the flatMap callers drop it.
   */
  private def typeCodeToCodeConstraint(c: Constraint): Option[Constraint] = {
    import Constraint._
    c match {
      case EQ(f, a) => Some(EQ(f, typeCodeToCode(a)))
      // An upper bound below 256 forces type 0, so the same bound holds for the code.
      case LT(f, a) if (a.toInt & 0xff00) == 0 =>
        Some(LT(f, typeCodeToCode(a)))
      case LE(f, a) if (a.toInt & 0xff00) == 0 =>
        Some(LE(f, typeCodeToCode(a)))
      // A lower bound whose high byte is 0xff forces type 255, so GT 0xff05 becomes GT 5.
      case GT(f, a) if (a.toInt & 0xff00) == 0xff00 =>
        Some(GT(f, typeCodeToCode(a)))
      case GE(f, a) if (a.toInt & 0xff00) == 0xff00 =>
        Some(GE(f, typeCodeToCode(a)))
      // Two bounds with the same high byte fix the type, so GT_LT(0x0300, 0x0310) becomes GT_LT(0,
      // 16).
      case GT_LT(f, a, b) if (a.toInt & 0xff00) == (b.toInt & 0xff00) =>
        Some(GT_LT(f, typeCodeToCode(a), typeCodeToCode(b)))
      case GE_LT(f, a, b) if (a.toInt & 0xff00) == (b.toInt & 0xff00) =>
        Some(GE_LT(f, typeCodeToCode(a), typeCodeToCode(b)))
      case GE_LE(f, a, b) if (a.toInt & 0xff00) == (b.toInt & 0xff00) =>
        Some(GE_LE(f, typeCodeToCode(a), typeCodeToCode(b)))
      case GT_LE(f, a, b) if (a.toInt & 0xff00) == (b.toInt & 0xff00) =>
        Some(GT_LE(f, typeCodeToCode(a), typeCodeToCode(b)))
      case IS_NULL(f) => Some(IS_NULL(f))
      case _ => None
    }
  }

  /**
   * Fields are tried in order: the code elements, then the type/code elements, then the
   * destination port. Only constraints on the first field with values are checked.
   */
  override def filterCheck(f: Filter, constraints: Seq[Constraint]): FilterResult = {
    if (constraints.exists(_.hasValueFor("icmpCodeIPv4")))
      IPFIXField.checkConstraints(f, constraints.filter(_.field == "icmpCodeIPv4"))
    else if (constraints.exists(_.hasValueFor("icmpCodeIPv6")))
      IPFIXField.checkConstraints(f, constraints.filter(_.field == "icmpCodeIPv6"))
    else if (constraints.exists(_.hasValueFor("icmpTypeCodeIPv4")))
      IPFIXField.checkConstraints(f, constraints.filter(_.field == "icmpTypeCodeIPv4").flatMap(typeCodeToCodeConstraint))
    else if (constraints.exists(_.hasValueFor("icmpTypeCodeIPv6")))
      IPFIXField.checkConstraints(f, constraints.filter(_.field == "icmpTypeCodeIPv6").flatMap(typeCodeToCodeConstraint))
    else
      IPFIXField.checkConstraints(f, constraints.filter(_.field == "destinationTransportPort").flatMap(typeCodeToCodeConstraint))
  }
}
