/*
 * Checks that a ListView shows a whole ByteBuffer as bytes without moving the buffer's position.
 */
package org.evvavel.netsa.io.ipfix.util

import java.nio.ByteBuffer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ListViewTest {
  @Test def readsTheBufferAsBytes(): Unit = {
    val buffer = ByteBuffer.wrap(Array[Byte](10, -1))
    buffer.position(1)
    // The position is 1, yet the view still covers both bytes from index 0.
    val view = new ListView(buffer)
    assertEquals(2, view.length)
    assertEquals(-1.toByte, view(1))
    assertEquals(List[Byte](10, -1), view.iterator.toList)
    assertEquals("[0a ff]", view.toString)
    assertEquals("'Cv8='", view.formatted)
    assertEquals(1, buffer.position())
    assertEquals("[]", new ListView(ByteBuffer.allocate(0)).toString)
  }
}
