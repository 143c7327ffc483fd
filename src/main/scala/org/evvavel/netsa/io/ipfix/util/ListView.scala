/*
 * Wraps a ByteBuffer as a read-only byte sequence, using absolute gets from index 0 to the limit,
 * so the buffer's position is neither used nor moved; it renders the bytes as bracketed hex or
 * quoted Base64.
 */
package org.evvavel.netsa.io.ipfix.util

import scala.collection.{ AbstractSeq, Iterator }
import java.nio.ByteBuffer
import java.util.Base64

object ListView {
    private val base64Encoder = Base64.getEncoder()
}

/**
 * Provide an unmodifiable Seq interface to a ByteBuffer.
 */
final class ListView(
    private[this] val buffer: ByteBuffer)
extends AbstractSeq[Byte] {

    /**
     * The length is the limit, not remaining(), so bytes before the position are counted.
     */
    override def length: Int = buffer.limit

    override def apply(idx: Int) = buffer.get(idx)

    override def iterator: Iterator[Byte] = new ListViewIter()

    private final class ListViewIter extends Iterator[Byte] {
        private var i = 0
        override def hasNext: Boolean = i < buffer.limit
        override def next(): Byte = {
            val b = buffer.get(i)
            i += 1
            b
        }
    }

    override def toString(): String = {
        if (0 == buffer.limit) {
            "[]"
        } else {
            // Each byte becomes two lowercase hex digits, separated by spaces, so bytes 1 and -1
            // give "[01 ff]".
            0.until(buffer.limit).
            map { i => "%02x".format(buffer.get(i)) }.
            addString(
                new StringBuilder(1 + 3 * buffer.limit),
                "[", " ", "]")
            .mkString
        }
    }

    /**
     * Copies the bytes into an array for the encoder; bytes 1, 2, 3 give 'AQID'.
     */
    def formatted: String = {
        val bytes = Array.ofDim[Byte](buffer.limit)
        var i = 0
        while (i < bytes.length) {
            bytes(i) = buffer.get(i)
            i += 1
        }
        "'" + ListView.base64Encoder.encodeToString(bytes) + "'"
    }

}
