/*
 * Defines a Long field from five bar-separated alternative forward-direction packet-count
 * elements.
 */
package org.evvavel.netsa.mothra.datasources.ipfix
package fields
package func

case object packetCount
  extends SimpleField[Long]("""
  packetDeltaCount |
  packetTotalCount |
  initiatorPackets |
  postPacketDeltaCount |
  postPacketTotalCount
""")
