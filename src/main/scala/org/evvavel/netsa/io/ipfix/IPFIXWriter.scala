package org.evvavel.netsa.io.ipfix

import java.io.{ ByteArrayOutputStream, DataOutputStream, OutputStream }
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant

import scala.collection.mutable

/**
 * Writes records as IPFIX messages, each record's bytes unchanged under its template. Before the
 * first record that needs them, and again when an id's definition or name changes, it sends in the
 * record's observation domain the record's template and list templates and their names, in
 * template-metadata options records as [[IPFIXReader]] reads them. Consecutive records of one
 * template share a data set; a message holds records of one domain and export time, in at most
 * 65535 bytes. Each writer sends templates anew, so one may append to a file that another wrote.
 */
final class IPFIXWriter(out: OutputStream) {
  private val sent = mutable.Map[(Long, Int), Template]()
  private val sequence = mutable.Map[Long, Long]().withDefaultValue(0L)
  private val sets = new ByteArrayOutputStream
  private val data = new ByteArrayOutputStream
  private var dataId = 0
  private var records = 0
  private var domain = 0L
  private var exportTime = Instant.EPOCH

  private val namesFields = IndexedSeq("templateId" -> 2, "templateName" -> 65535)
    .map { case (name, length) => FieldSpec(InfoModel.default.get(name).get, length) }
  private def namesTemplate(id: Int) = Template(id, namesFields, 1, None)

  def write(rec: Record): Unit = {
    if (rec.observationDomain != domain || rec.exportTime != exportTime) endMessage()
    domain = rec.observationDomain
    exportTime = rec.exportTime
    val fresh = (rec.template +: rec.listTemplates)
      .filterNot(t => sent.get((domain, t.id)).contains(t)).distinct
    fresh.foreach { t =>
      // A reader keeps an id's name across definitions until the id is withdrawn, and the stream
      // may have named this id before this writer began.
      if (t.name.isEmpty && !sent.get((domain, t.id)).exists(_.name.isEmpty))
        add(withLength(2)(_.writeInt(t.id << 16)))
      define(t)
    }
    val named = fresh.filter(_.name.isDefined)
    if (named.nonEmpty) {
      val namesId = sent.collectFirst {
        case ((d, id), t) if d == domain && t == namesTemplate(id) => id
      }.getOrElse {
        val id = (65535 to 256 by -1).find(id => !sent.contains((domain, id))).get
        define(namesTemplate(id))
        id
      }
      add(withLength(namesId) { d =>
        named.foreach { t =>
          val name = t.name.get.getBytes(UTF_8)
          d.writeShort(t.id)
          if (name.length < 255) d.writeByte(name.length)
          else { d.writeByte(255); d.writeShort(name.length) }
          d.write(name)
        }
      })
      records += named.size
    }
    if (dataId != rec.template.id) closeData()
    if (size + rec.bytes.length + (if (data.size == 0) 4 else 0) > 65535) endMessage()
    dataId = rec.template.id
    data.write(rec.bytes)
    records += 1
  }

  /** Ends the message under way and closes the stream. */
  def close(): Unit = {
    endMessage()
    out.close()
  }

  private def define(t: Template): Unit = {
    add(withLength(if (t.scopeCount > 0) 3 else 2) { d =>
      d.writeShort(t.id)
      d.writeShort(t.fields.size)
      if (t.scopeCount > 0) d.writeShort(t.scopeCount)
      t.fields.foreach { case FieldSpec(e, length) =>
        d.writeShort(if (e.enterprise == 0) e.id else e.id | 0x8000)
        d.writeShort(length)
        if (e.enterprise != 0) d.writeInt(e.enterprise.toInt)
      }
    })
    sent((domain, t.id)) = t
  }

  /** A set or message: two bytes `id`, two of the whole length, and what `fill` writes. */
  private def withLength(id: Int)(fill: DataOutputStream => Unit): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val d = new DataOutputStream(bytes)
    d.writeInt(id << 16)
    fill(d)
    val a = bytes.toByteArray
    a(2) = (a.length >> 8).toByte
    a(3) = a.length.toByte
    a
  }

  private def size = 16 + sets.size + (if (data.size > 0) 4 + data.size else 0)

  private def closeData(): Unit = if (data.size > 0) {
    sets.write(withLength(dataId)(data.writeTo(_)))
    data.reset()
  }

  private def add(set: Array[Byte]): Unit = {
    closeData()
    if (size + set.length > 65535) endMessage()
    sets.write(set)
  }

  private def endMessage(): Unit = {
    closeData()
    if (sets.size > 0) {
      out.write(withLength(10) { d =>
        d.writeInt(exportTime.getEpochSecond.toInt)
        d.writeInt(sequence(domain).toInt)
        d.writeInt(domain.toInt)
        sets.writeTo(d)
      })
      sets.reset()
      sequence(domain) += records
      records = 0
    }
  }
}
