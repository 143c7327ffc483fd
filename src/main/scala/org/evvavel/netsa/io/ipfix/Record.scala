package org.evvavel.netsa.io.ipfix

import java.time.Instant

/** A field specifier: an element and its encoded length, 65535 for a variable-length field. */
final case class FieldSpec(element: InfoElement, length: Int)

/**
 * A template: its id, field specifiers, count of scope fields (0 unless an options template) and
 * the name that template-metadata options records give it.
 */
final case class Template(
  id: Int, fields: IndexedSeq[FieldSpec], scopeCount: Int, name: Option[String]) {
  /** The positions of each element's fields, worked out once for all records of the template. */
  private[ipfix] lazy val positions: Map[String, IndexedSeq[Int]] =
    fields.indices.groupBy(fields(_).element.name)
}

/**
 * A data record, or an entry of a subTemplateList or subTemplateMultiList. Its `bytes` are its
 * encoded data record, in its observation domain under `template`; `listTemplates` are the
 * templates that its lists use, at any depth.
 *
 * A value's type follows its element's data type, not its encoded length (a reduced-size
 * unsigned64 is still a Long):
 *  - unsigned8, unsigned16, signed8, signed16, signed32: Int
 *  - unsigned32, unsigned64, signed64: Long (an unsigned64 past Long.MaxValue is negative)
 *  - float32: Float; float64: Double; boolean: Boolean; string: String
 *  - ipv4Address, ipv6Address: java.net.InetAddress; macAddress: String "00:11:22:33:44:55"
 *  - dateTimeSeconds, dateTimeMilliseconds, dateTimeMicroseconds, dateTimeNanoseconds:
 *    java.time.Instant (the last two from NTP format, RFC 7011)
 *  - octetArray: util.ListView; basicList: Seq of its element's values
 *  - subTemplateList, subTemplateMultiList: Seq[Record] of its entries
 */
final class Record private[ipfix] (
  val observationDomain: Long,
  val exportTime: Instant,
  val template: Template,
  val bytes: Array[Byte],
  fieldValues: IndexedSeq[Any],
  val subRecords: Seq[Record],
  val listTemplates: Seq[Template]) {

  def templateName: Option[String] = template.name

  /** The values of every field of the named element, in template order; empty when it has none. */
  def values(name: String): Seq[Any] =
    template.positions.getOrElse(name, IndexedSeq.empty).map(fieldValues)
}
