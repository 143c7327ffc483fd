package org.evvavel.netsa.io.silk

import java.io.{DataInputStream, IOException, InputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.time.Instant
import java.util.zip.Inflater

import org.evvavel.netsa.io.silk.io.{FlowDecoder, Unpacker}
import org.evvavel.netsa.io.silk.io.{flow_formats => ff, unpackers => up}

/**
 * Reads the records of a flow file.
 */
object FlowFileReader {
  private type Decode = (ByteBuffer, Int, Header) => RWRec

  private def of(decoder: FlowDecoder): (Int, Decode) = (decoder.recordLength.toInt, decoder.decode)
  private def of(unpacker: Unpacker): (Int, Decode) = (unpacker.recordLength,
    (buffer, offset, header) =>
      unpacker.unpack(buffer.array, offset, buffer.order == ByteOrder.LITTLE_ENDIAN, header))

  /**
   * Record length and decoder by (file format, record version).
   */
  private val decoders: Map[(Int, Int), (Int, Decode)] = Map(
    (0x0e, 1) -> of(up.FT_RWAUGROUTING_v1),
    (0x0e, 4) -> of(up.FT_RWAUGROUTING_v4),
    (0x0e, 5) -> of(ff.FT_RWAUGROUTING_v5),
    (0x0e, 6) -> of(ff.FT_RWAUGROUTING_v6),
    (0x10, 5) -> of(ff.FT_RWROUTED_v5),
    (0x12, 1) -> of(ff.FT_RWSPLIT_v1),
    (0x12, 3) -> of(ff.FT_RWSPLIT_v3),
    (0x12, 5) -> of(ff.FT_RWSPLIT_v5),
    (0x13, 3) -> of(up.FT_RWFILTER_v3),
    (0x13, 4) -> of(up.FT_RWFILTER_v4),
    (0x14, 5) -> of(up.FT_RWAUGMENTED_v5),
    (0x16, 0) -> of(up.FT_RWGENERIC_v0),
    (0x16, 1) -> of(up.FT_RWGENERIC_v1),
    (0x16, 2) -> of(up.FT_RWGENERIC_v2))

  /**
   * Reads the header, big-endian: magic number 0xDEADBEEF, flags (bit 0 set for big-endian
   * records), file format, file version, compression (0 none, 1 zlib), software version, record
   * size, record version, then entries of id, length (with these 8 bytes) and data up to one of id
   * 0. Entry 1 holds the start hour in epoch milliseconds, the flow type and the sensor, 4 bytes
   * each. Records follow, as they are or in zlib blocks.
   */
  def apply(in: InputStream): Iterator[RWRec] = {
    val data = new DataInputStream(in)
    if (data.readInt() != 0xDEADBEEF) throw new IOException("not a flow file: wrong magic number")
    val order = if ((data.readByte() & 1) != 0) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
    val format = data.readUnsignedByte()
    data.readByte() // file version: its entries are read below
    val compression = data.readUnsignedByte()
    data.readInt() // software version
    data.readShort() // record size: each decoder knows its own
    val version = data.readUnsignedShort()
    var header = Header(Instant.EPOCH, FlowType(0), 0)
    var id = -1
    while (id != 0) {
      id = data.readInt()
      val entry = ByteBuffer.wrap(data.readNBytes(data.readInt() - 8))
      if (id == 1)
        header = Header(
          Instant.ofEpochMilli(entry.getLong), FlowType(entry.getInt.toByte), entry.getInt.toShort)
    }
    val (length, decode) = decoders.getOrElse((format, version),
      throw new IOException(f"unsupported flow file format 0x$format%02x, record version $version"))
    val read: () => Array[Byte] = compression match {
      case 0 => () => data.readNBytes(length * 256)
      case 1 => () => inflate(data)
      case c => throw new IOException(s"unsupported compression method $c")
    }
    val fileHeader = header
    Iterator.continually(read()).takeWhile(_.nonEmpty).flatMap { block =>
      val buffer = ByteBuffer.wrap(block).order(order)
      Iterator.range(0, block.length / length).map(i => decode(buffer, i * length, fileHeader))
    }
  }

  /**
   * Reads a zlib block: compressed and uncompressed lengths (big-endian), then the compressed
   * bytes. Gives an empty array at the end of the file.
   */
  private def inflate(data: DataInputStream): Array[Byte] = {
    val lengths = ByteBuffer.wrap(data.readNBytes(8))
    if (!lengths.hasRemaining) Array.emptyByteArray
    else {
      val inflater = new Inflater()
      inflater.setInput(data.readNBytes(lengths.getInt))
      val block = new Array[Byte](lengths.getInt)
      inflater.inflate(block)
      inflater.end()
      block
    }
  }
}
