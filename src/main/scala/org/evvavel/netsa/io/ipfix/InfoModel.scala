package org.evvavel.netsa.io.ipfix

import org.evvavel.netsa.data.net.cleanLinesFromResource

/** The abstract data types of IPFIX information elements (RFC 7012), in the order of their ids. */
object DataTypes extends Enumeration {
  type DataType = Value
  val octetArray, unsigned8, unsigned16, unsigned32, unsigned64, signed8, signed16, signed32,
    signed64, float32, float64, boolean, macAddress, string, dateTimeSeconds, dateTimeMilliseconds,
    dateTimeMicroseconds, dateTimeNanoseconds, ipv4Address, ipv6Address, basicList, subTemplateList,
    subTemplateMultiList = Value
}

/** An information element; enterprise number 0 is the IANA registry. */
final case class InfoElement(name: String, enterprise: Long, id: Int, dataType: DataTypes.DataType)

/**
 * Information elements by name and by (enterprise number, id). Each IANA element also gives its
 * reverse element (RFC 5103): enterprise 29305, the same id, and "reverse" followed by the forward
 * name with its first letter in capitals.
 */
final class InfoModel(elements: Iterable[InfoElement]) extends Serializable {
  private val all = elements ++ elements.filter(_.enterprise == 0).map { e =>
    InfoElement("reverse" + e.name.capitalize, InfoModel.reverseEnterprise, e.id, e.dataType)
  }
  private val byName = all.map(e => e.name -> e).toMap
  private val byNumber = all.map(e => (e.enterprise, e.id) -> e).toMap

  def get(name: String): Option[InfoElement] = byName.get(name)

  /**
   * The element with these numbers. One the model lacks is an octetArray named "_" + enterprise +
   * "_" + id, such as "_6871_999".
   */
  def apply(enterprise: Long, id: Int): InfoElement = byNumber.getOrElse((enterprise, id),
    InfoElement(s"_${enterprise}_$id", enterprise, id, DataTypes.octetArray))
}

object InfoModel {
  private val reverseEnterprise = 29305L

  /** The model of the data file infoModelData.txt, lines `enterprise|id|name|dataType`. */
  lazy val default: InfoModel = new InfoModel(
    cleanLinesFromResource("org/evvavel/netsa/io/ipfix/infoModelData.txt", getClass.getClassLoader)
      .map(_.split('|') match {
        case Array(enterprise, id, name, dataType) =>
          InfoElement(name, enterprise.toLong, id.toInt, DataTypes.withName(dataType))
      }).toList)
}
