package org.evvavel.netsa.data
package net

final case class YAFSSLObjectType(val toInt: Int) extends AnyVal {

  /** @group Accessors */
  def value: Int = toInt
  
  /** @group Properties */
  def objectType: Option[String] = YAFSSLObjectType.valueObjectTypeMap.get(toInt)
  
  override def toString = s"YAFSSLObjectType($toInt/${objectType.getOrElse("-")})"
}

/** yaf SSL object type value metadata
  * 
  * @groupname Create Instance Creation
  * @groupdesc Create Ways of getting a new YAFSSLObjectType instance
  * @groupprio Create 0
  */
object YAFSSLObjectType {
  
  /** @group Create */
  def apply(objectType: String): YAFSSLObjectType = {
    get(objectType) match {
      case Some(ssloc) => ssloc
      case None => throw new NoSuchElementException(s"Unknown SSL object type '$objectType'")
    }
  }
  
  /** @group Create */
  def get(objectType: String): Option[YAFSSLObjectType] = {
    objectTypeValueMap.get(objectType).map(new YAFSSLObjectType(_))
  }
  
  private def yafSslObjectTypeData: Iterator[(Int, String)] = {
    cleanLinesFromResource("org/evvavel/netsa/data/net/yafSslObjectTypeData.txt", getClass.getClassLoader()).flatMap{ line =>
      line.split('|') match {
        // Lines that do not split into exactly two fields are skipped; a non-numeric value makes
        // toInt throw while this object initializes.
        case Array(value, objectType) =>
          Iterator((value.toInt, objectType))
        case _ =>
          Iterator.empty
      }
    }
  }
  
  /**
   * yafSslObjectTypeData is a def, so each map re-reads the resource. With duplicate keys, toMap
   * keeps the entry from the last such line.
   */
  private val valueObjectTypeMap: Map[Int, String] = yafSslObjectTypeData.toMap
  private val objectTypeValueMap: Map[String, Int] = yafSslObjectTypeData.map(_.swap).toMap
}
