package org.evvavel.netsa.io.ipfix

import java.io.{ IOException, InputStream }
import java.net.InetAddress
import java.nio.{ BufferUnderflowException, ByteBuffer }
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant

import scala.collection.mutable

import org.evvavel.netsa.io.ipfix.util.ListView

/**
 * Reads a stream of IPFIX messages (RFC 7011, as stored in files) into the records of their data
 * sets, with values as [[Record]] describes. Templates are kept per observation domain: a later
 * definition of an id replaces the earlier one and a withdrawal removes it; a data set whose
 * template is unknown is skipped. Records of options templates are not returned, but those that
 * carry templateId and templateName name that template. Lists follow RFC 6313. A truncated or
 * malformed message throws an IOException naming the byte offset of the message and the id and
 * offset of the set in it.
 */
object IPFIXReader {
  def apply(in: InputStream, model: InfoModel): Iterator[Record] = {
    val reader = new IPFIXReader(in, model)
    Iterator.continually(reader.readMessage()).takeWhile(_.isDefined).flatMap(_.get)
  }
}

private final class IPFIXReader(in: InputStream, model: InfoModel) {
  private val templates = mutable.Map[(Long, Int), Template]()
  private val names = mutable.Map[(Long, Int), String]()
  private var offset = 0L
  private var domain = 0L
  private var exportTime = Instant.EPOCH

  private def malformed(what: String) = throw new IOException(what)

  /** The records of the next message, or None at the end of the stream. */
  def readMessage(): Option[Seq[Record]] = {
    val header = ByteBuffer.wrap(in.readNBytes(16))
    val where = s"IPFIX message at byte $offset"
    if (!header.hasRemaining) None else {
      if (header.limit < 16) malformed(s"$where: truncated in its header")
      if (header.getShort(0) != 10) malformed(s"$where: version ${header.getShort(0)}, not 10")
      val length = header.getShort(2) & 0xffff
      if (length < 16) malformed(s"$where: length $length")
      val b = ByteBuffer.wrap(in.readNBytes(length - 16))
      if (b.limit < length - 16) malformed(s"$where: truncated at ${16 + b.limit} of $length bytes")
      offset += length
      exportTime = Instant.ofEpochSecond(header.getInt(4) & 0xffffffffL)
      domain = header.getInt(12) & 0xffffffffL
      val records = Seq.newBuilder[Record]
      while (b.hasRemaining) {
        val setAt = 16 + b.position
        if (b.remaining < 4) malformed(s"$where: ${b.remaining} bytes after its last set")
        val setId = b.getShort & 0xffff
        val setLength = b.getShort & 0xffff
        try {
          if (setLength < 4) malformed(s"length $setLength")
          val set = take(b, setLength - 4)
          if (setId == 2 || setId == 3) {
            while (set.remaining >= 4) readTemplate(setId, set)
          } else if (setId < 256) {
            malformed("reserved set id")
          } else templates.get((domain, setId)).foreach { t =>
            val minLength = t.fields.map(f => if (f.length == 65535) 1 else f.length).sum
            while (set.remaining >= (minLength max 1)) {
              val r = readRecord(t, set)
              if (t.scopeCount == 0) records += r
              else (r.values("templateId"), r.values("templateName")) match {
                case (Seq(id: Int), Seq(name: String)) =>
                  val key = (domain, id)
                  names(key) = name
                  templates.get(key).foreach(u => templates(key) = u.copy(name = Some(name)))
                case _ =>
              }
            }
          }
        } catch {
          case e: Exception =>
            val what = if (e.isInstanceOf[BufferUnderflowException]) "cut short" else e.getMessage
            throw new IOException(s"$where, set $setId at byte $setAt: $what", e)
        }
      }
      Some(records.result())
    }
  }

  /** Reads a template or options template record, or a withdrawal (field count 0). */
  private def readTemplate(setId: Int, b: ByteBuffer): Unit = {
    val id = b.getShort & 0xffff
    val count = b.getShort & 0xffff
    if (count == 0) {
      // A withdrawal of the set's own id withdraws every template of the set's kind.
      val gone = if (id != setId) Seq((domain, id)) else templates.collect {
        case (key @ (d, _), t) if d == domain && (t.scopeCount > 0) == (setId == 3) => key
      }
      templates --= gone
      names --= gone
    } else {
      if (id < 256) malformed(s"template id $id")
      val scopeCount = if (setId == 3) b.getShort & 0xffff else 0
      if (setId == 3 && scopeCount == 0) malformed(s"options template $id without scope")
      templates((domain, id)) =
        Template(id, IndexedSeq.fill(count)(readSpec(b)), scopeCount, names.get((domain, id)))
    }
  }

  private def readSpec(b: ByteBuffer): FieldSpec = {
    val id = b.getShort & 0xffff
    val length = b.getShort & 0xffff
    FieldSpec(if (id < 0x8000) model(0, id) else model(b.getInt & 0xffffffffL, id & 0x7fff), length)
  }

  /** The next `n` bytes of `b` as a buffer of their own. */
  private def take(b: ByteBuffer, n: Int): ByteBuffer = {
    if (n > b.remaining) malformed(s"$n bytes wanted where ${b.remaining} are left")
    val part = b.slice(b.position, n)
    b.position(b.position + n)
    part
  }

  private def readRecord(t: Template, b: ByteBuffer): Record = {
    val start = b.position
    val subRecords = mutable.ListBuffer[Record]()
    val listTemplates = mutable.LinkedHashSet[Template]()
    val values = t.fields.map(f => readField(f.element, f.length, b, subRecords, listTemplates))
    val bytes = new Array[Byte](b.position - start)
    b.get(start, bytes)
    new Record(domain, exportTime, t, bytes, values, subRecords.toList, listTemplates.toList)
  }

  /** Reads a field of `length` bytes, or of variable length (65535) with the 255 escape. */
  private def readField(e: InfoElement, length: Int, b: ByteBuffer,
                        subRecords: mutable.ListBuffer[Record],
                        listTemplates: mutable.Set[Template]): Any = {
    import DataTypes._
    val v = take(b, if (length != 65535) length else (b.get & 0xff) match {
      case 255 => b.getShort & 0xffff
      case n => n
    })
    def entries(id: Int, list: ByteBuffer): Seq[Record] = {
      val t = templates.get((domain, id))
      if (t.isEmpty && list.hasRemaining) malformed(s"list entries of unknown template $id")
      val rs = mutable.ListBuffer[Record]()
      while (list.hasRemaining) rs += readRecord(t.get, list)
      listTemplates ++= t ++ rs.flatMap(_.listTemplates)
      subRecords ++= rs
      rs.toList
    }
    e.dataType match {
      case `basicList` =>
        v.get // semantic
        val spec = readSpec(v)
        val out = Seq.newBuilder[Any]
        while (v.hasRemaining)
          out += readField(spec.element, spec.length, v, subRecords, listTemplates)
        out.result()
      case `subTemplateList` =>
        v.get
        entries(v.getShort & 0xffff, v)
      case `subTemplateMultiList` =>
        v.get
        val out = Seq.newBuilder[Record]
        while (v.hasRemaining) {
          val id = v.getShort & 0xffff
          out ++= entries(id, take(v, (v.getShort & 0xffff) - 4))
        }
        out.result()
      case t => decode(t, v)
    }
  }

  private def decode(t: DataTypes.DataType, v: ByteBuffer): Any = {
    import DataTypes._
    def bytes = { val a = new Array[Byte](v.remaining); v.get(a); a }
    def unsigned = {
      if (v.remaining < 1 || v.remaining > 8) malformed(s"$t of ${v.remaining} bytes")
      var n = 0L
      while (v.hasRemaining) n = n << 8 | (v.get & 0xff)
      n
    }
    def signed = { val shift = 64 - 8 * v.remaining; unsigned << shift >> shift }
    // NTP format: seconds since 1900 and a binary fraction, rounded to the type's unit.
    def ntp(fractionMask: Long, perSecond: Long) = Instant.ofEpochSecond(
      (v.getInt & 0xffffffffL) - 2208988800L,
      (((v.getInt & fractionMask) * perSecond + (1L << 31)) >>> 32) * (1000000000L / perSecond))
    t match {
      case `unsigned8` | `unsigned16` => unsigned.toInt
      case `signed8` | `signed16` | `signed32` => signed.toInt
      case `unsigned32` | `unsigned64` => unsigned
      case `signed64` => signed
      case `float32` => v.getFloat
      case `float64` => if (v.remaining == 4) v.getFloat.toDouble else v.getDouble
      case `boolean` => v.get == 1
      case `string` => new String(bytes, UTF_8)
      case `ipv4Address` | `ipv6Address` => InetAddress.getByAddress(bytes)
      case `macAddress` => bytes.map("%02x".format(_)).mkString(":")
      case `dateTimeSeconds` => Instant.ofEpochSecond(unsigned)
      case `dateTimeMilliseconds` => Instant.ofEpochMilli(unsigned)
      case `dateTimeMicroseconds` => ntp(0xfffff800L, 1000000L)
      case `dateTimeNanoseconds` => ntp(0xffffffffL, 1000000000L)
      case _ => new ListView(v)
    }
  }
}
