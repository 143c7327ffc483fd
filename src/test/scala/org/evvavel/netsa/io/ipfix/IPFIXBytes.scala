package org.evvavel.netsa.io.ipfix

import java.nio.charset.StandardCharsets.UTF_8

/** Builds IPFIX messages as bytes for tests: numbers are big-endian. */
object IPFIXBytes {
  def u8(v: Int): Array[Byte] = Array(v.toByte)
  def u16(v: Int): Array[Byte] = Array((v >> 8).toByte, v.toByte)
  def u32(v: Long): Array[Byte] = u16((v >> 16).toInt) ++ u16(v.toInt)
  def u64(v: Long): Array[Byte] = u32(v >>> 32) ++ u32(v)

  /** A variable-length field: its length in a byte, or 255 then two bytes, and its bytes. */
  def varLength(b: Array[Byte]): Array[Byte] =
    (if (b.length < 255) u8(b.length) else u8(255) ++ u16(b.length)) ++ b

  /** A field specifier; length 65535 is variable length. */
  def spec(id: Int, length: Int, enterprise: Long = 0): Array[Byte] =
    if (enterprise == 0) u16(id) ++ u16(length) else u16(id | 0x8000) ++ u16(length) ++ u32(enterprise)

  def template(id: Int, specs: Array[Byte]*): Array[Byte] = u16(id) ++ u16(specs.size) ++ specs.flatten

  def optionsTemplate(id: Int, scopeCount: Int, specs: Array[Byte]*): Array[Byte] =
    u16(id) ++ u16(specs.size) ++ u16(scopeCount) ++ specs.flatten

  /**
   * A set: 2 holds templates, 3 options templates, and a template's id its data records. An entry
   * of a subTemplateMultiList has the same layout.
   */
  def set(id: Int, records: Array[Byte]*): Array[Byte] = {
    val content = records.flatten
    u16(id) ++ u16(4 + content.size) ++ content
  }

  /** A variable-length subTemplateMultiList field (semantic allOf) of entries made by `set`. */
  def subTemplateMultiList(entries: Array[Byte]*): Array[Byte] = varLength(u8(3) ++ entries.flatten)

  /** Template-metadata: an options template `id` of templateId and templateName, and its records. */
  def templateNames(id: Int, names: (Int, String)*): Array[Byte] =
    set(3, optionsTemplate(id, 1, spec(145, 2), spec(1000, 65535, 6871))) ++
      set(id, names.map { case (t, name) => u16(t) ++ varLength(name.getBytes(UTF_8)) }: _*)

  def message(exportTime: Long, domain: Long, sets: Array[Byte]*): Array[Byte] = {
    val content = sets.flatten
    u16(10) ++ u16(16 + content.size) ++ u32(exportTime) ++ u32(0) ++ u32(domain) ++ content
  }
}
