package org.evvavel.netsa.data

import scala.io.{Source, BufferedSource, Codec}
import scala.util.Using

package object net {
  
  private[net] def sourceFromResource(resource: String, classLoader: ClassLoader)
                                     (implicit codec: Codec): BufferedSource =
    Source.fromInputStream(classLoader.getResourceAsStream(resource))
  
  private[netsa] def cleanLinesFromResource(resource: String, classLoader: ClassLoader)
                                         (implicit codec: Codec): Iterator[String] = for {
    line <- Using.resource(sourceFromResource(resource, classLoader))(_.getLines().toList).iterator
    // Only the line ends are trimmed, so spaces beside field separators stay. Blank lines and
    // lines starting with '#' are dropped.
    clean = line.trim
    if !clean.startsWith("#") && !clean.isEmpty
  } yield clean
  
  /**
   * The bits named by the letters of `s`, where the letter at index i of `letters` names bit i; an
   * unknown letter throws NoSuchElementException.
   */
  private[netsa] def letterBits(s: String, letters: String): Byte = {
    val bit = letters.zipWithIndex.toMap
    s.foldLeft(0)((bits, c) => bits | 1 << bit(c)).toByte
  }

}
