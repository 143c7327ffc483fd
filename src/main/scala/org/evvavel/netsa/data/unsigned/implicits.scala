/*
 * Gives Long, Int, Char, Short and Byte extra methods through implicit wrapper classes, so
 * importing implicits._ enables calls like x.unsigned or x.toUInt. Narrowing conversions keep only
 * the low bits of the target width. Widening conversions mask first, so the source bits are read
 * as unsigned.
 */
package org.evvavel.netsa.data.unsigned

object implicits {
  private[implicits] class LongUnsignedConversions(l: Long) {
    def signed = l
    def unsigned = ULong(l)

    def toULong = ULong(l)
    def toUInt = UInt(l.toInt)
    def toUShort = UShort(l.toShort)
    def toUByte = UByte(l.toByte)
  }
  implicit def LongUnsignedConversions(l: Long) = new LongUnsignedConversions(l)

  private[implicits] class IntUnsignedConversions(i: Int) {
    def signed = i
    def unsigned = UInt(i)

    /**
     * Masking zero-extends, so Int -1 reaches ULong as 4294967295L, not -1L.
     */
    def toULong = ULong(i & 0xFFFFFFFFL)
    def toUInt = UInt(i)
    def toUShort = UShort(i.toShort)
    def toUByte = UByte(i.toByte)
  }
  implicit def IntUnsignedConversions(i: Int) = new IntUnsignedConversions(i)

  private[implicits] class CharUnsignedConversions(c: Char) {
    def signed = c
    def unsigned = UShort(c)

    def toULong = ULong(c & 0xffffL)
    def toUInt = UInt(c & 0xffff)
    def toUShort = UShort(c)
    def toUByte = UByte(c.toByte)
  }
  implicit def CharUnsignedConversions(c: Char) = new CharUnsignedConversions(c)

  private[implicits] class ShortUnsignedConversions(s: Short) {
    def signed = s
    def unsigned = UShort(s)

    /**
     * Short -2 (0xFFFE) masks to 65534, clearing the high bits instead of copying the sign.
     */
    def toULong = ULong(s & 0xffffL)
    def toUInt = UInt(s & 0xffff)
    def toUShort = UShort(s)
    def toUByte = UByte(s.toByte)
  }
  implicit def ShortUnsignedConversions(s: Short) = new ShortUnsignedConversions(s)

  private[implicits] class ByteUnsignedConversions(b: Byte) {
    def signed = b
    def unsigned = UByte(b)

    def toULong = ULong(b & 0xffL)
    def toUInt = UInt(b & 0xff)
    /**
     * Byte -1 yields 255 here, while toUByte passes the byte unchanged.
     */
    def toUShort = UShort(b & 0xff)
    def toUByte = UByte(b)
  }
  implicit def ByteUnsignedConversions(b: Byte) = new ByteUnsignedConversions(b)
}
