/*
 * Derives an ICMP type for each IPFIX record from several possible sources: the IPv4 and IPv6
 * type-code fields (keeping only the high byte), the plain type fields, and finally the
 * destination port of flows whose protocol is 1 or 58. Extraction delegates to one field built by
 * chaining these sources with `|`. Filter checking picks one field from the pushed-down
 * constraints in the same order of preference. For a type-code or port field, it first rewrites
 * each constraint into one on the type alone.
 */
package org.evvavel.netsa.mothra.datasources.ipfix.fields.func

import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.{ DataType, IntegerType }
import org.evvavel.netsa.io.ipfix.Record
import org.evvavel.netsa.mothra.datasources.FilterResult
import org.evvavel.netsa.mothra.datasources.ipfix.Constraint
import org.evvavel.netsa.mothra.datasources.ipfix.fields.IPFIXField

case object icmpType extends IPFIXField[Int] {
  // Return ICMPv4/v6 type field depending on which fields are
  // available and sensible.

  override val sqlType: DataType = IntegerType

  /**
   * Delegates entirely to base, so the order in which sources are tried is set by the chain below.
   */
  override def extract(rec: Record, filename: String): Iterator[Int] =
    base.extract(rec, filename)

  /**
   * Takes the high byte of a type-code, e.g. 0x0303 (771) gives type 3; the mask drops any bits
   * above the second byte.
   */
  @inline private def typeCodeToType(tc: Int): Int = (tc >> 8) & 0xFF

  /**
   * String form used for constraint values; toInt throws on non-numeric text.
   */
  @inline private def typeCodeToType(tc: String): String = typeCodeToType(tc.toInt).toString

  private val protocolIdentifier = IPFIXField[Int]("protocolIdentifier")

  private val destinationTransportPort = IPFIXField[Int]("destinationTransportPort")

  /**
   * The sources are chained with | in this order, from the combined type-code fields down to the
   * port-based fallback.
   */
  private val base =
    IPFIXField[Int]("icmpTypeCodeIPv4").map(IntegerType)(typeCodeToType) |
    IPFIXField[Int]("icmpTypeCodeIPv6").map(IntegerType)(typeCodeToType) |
    IPFIXField[Int]("icmpTypeIPv4") |
    IPFIXField[Int]("icmpTypeIPv6") |
    new IPFIXField[Int] {
      val sqlType: DataType = IntegerType

      // Only the first protocolIdentifier value is looked at. For ICMP (1) and ICMPv6 (58) the
      // destination port holds the type-code; any other or missing protocol yields no value.
      def extract(rec: Record, filename: String): Iterator[Int] = {
        val protos = protocolIdentifier.extract(rec, filename)
        val proto = if (protos.hasNext) Some(protos.next) else None
        proto match {
          case Some(1) | Some(58) =>
            destinationTransportPort.extract(rec, filename)
              .map(typeCodeToType)
          case _ =>
            Iterator.empty
        }
      }
    }

  // Translate a constraint on type-code into a constraint on just type
  // (as well as possible). This is kind of broken for ranges in that it
  // will happily turn 1793 < x < 1796 into 7 <= x <= 7;
  // realistically we can't deal with the code properly here since x !=
  // 7 no longer means 1794 < x < 1796.
  private def typeCodeToTypeConstraint(c: Constraint): Constraint = {
    // pre: c references a "type-code" field
    c match {
      case cs: Constraint.EQ =>
        new Constraint.EQ(cs.field, typeCodeToType(cs.a))
      // With code byte 0 the bound is exact: x < 768 (0x0300) means type < 3. Otherwise, e.g. x <
      // 770 still admits type 3, so it widens to type <= 3.
      case cs: Constraint.LT if (cs.a.toInt&0xFF) == 0 =>
        new Constraint.LT(cs.field, typeCodeToType(cs.a))
      case cs: Constraint.LT =>
        new Constraint.LE(cs.field, typeCodeToType(cs.a))
      case cs: Constraint.LE =>
        new Constraint.LE(cs.field, typeCodeToType(cs.a))
      case cs: Constraint.GE =>
        new Constraint.GE(cs.field, typeCodeToType(cs.a))
      // With code byte 255, x > 1023 (0x03FF) means exactly type > 3; any other code widens to
      // type >= 3.
      case cs: Constraint.GT if (cs.a.toInt&0xFF) == 255 =>
        new Constraint.GT(cs.field, typeCodeToType(cs.a))
      case cs: Constraint.GT =>
        new Constraint.GE(cs.field, typeCodeToType(cs.a))

      // Each end is narrowed independently by the same exact-or-widen rules used for single-sided
      // bounds.
      case cs: Constraint.GT_LT if (cs.a.toInt&0xFF) == 255 && (cs.b.toInt&0xFF) == 0 =>
        new Constraint.GT_LT(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GT_LT if (cs.a.toInt&0xFF) == 255 =>
        new Constraint.GT_LE(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GT_LT if (cs.b.toInt&0xFF) == 0 =>
        new Constraint.GE_LT(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GT_LT =>
        new Constraint.GE_LE(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GE_LT if (cs.b.toInt&0xFF) == 0 =>
        new Constraint.GE_LT(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GE_LT =>
        new Constraint.GE_LE(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GE_LE =>
        new Constraint.GE_LE(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GT_LE if (cs.a.toInt&0xFF) == 255 =>
        new Constraint.GT_LE(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))
      case cs: Constraint.GT_LE =>
        new Constraint.GE_LE(cs.field, typeCodeToType(cs.a), typeCodeToType(cs.b))

      case cs: Constraint.IS_NULL =>
        new Constraint.IS_NULL(cs.field)

      case cs: Constraint.IN =>
        // Several codes can share a type, e.g. 769 and 770 both give 3, so duplicates are dropped.
        new Constraint.IN(cs.field, cs.values.map(typeCodeToType).distinct: _*)
      // A type is left out only when all 256 of its codes are.
      case cs: Constraint.NOT_IN =>
        // Codes are compared as distinct integers, so a repeated value is not counted twice; if no
        // type is complete, the result has no values.
        new Constraint.NOT_IN(cs.field, cs.values.groupBy(typeCodeToType).collect {
          case (t, tcs) if tcs.map(_.toInt).distinct.size == 256 => t }.toSeq: _*)
    }
  }

  /**
   * The first field with a constraint value wins, and only constraints on that field are checked.
   * The port fallback rewrites port constraints as type-codes without checking the protocol.
   */
  override def filterCheck(f: Filter, constraints: Seq[Constraint]): FilterResult = {
    if (constraints.exists(_.hasValueFor("icmpTypeIPv4"))) {
      IPFIXField.checkConstraints(f, constraints.filter(_.field == "icmpTypeIPv4"))
    } else if (constraints.exists(_.hasValueFor("icmpTypeIPv6"))) {
      IPFIXField.checkConstraints(f, constraints.filter(_.field == "icmpTypeIPv6"))
    } else if (constraints.exists(_.hasValueFor("icmpTypeCodeIPv4"))) {
      IPFIXField.checkConstraints(f,
        constraints.filter(_.field == "icmpTypeCodeIPv4").map(typeCodeToTypeConstraint))
    } else if (constraints.exists(_.hasValueFor("icmpTypeCodeIPv6"))) {
      IPFIXField.checkConstraints(f,
        constraints.filter(_.field == "icmpTypeCodeIPv6").map(typeCodeToTypeConstraint))
    } else {
      IPFIXField.checkConstraints(f,
        constraints.filter(_.field == "destinationTransportPort").map(typeCodeToTypeConstraint))
    }
  }
}
