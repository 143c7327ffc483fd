/*
 * Defines a Long field from five bar-separated alternative reverse-direction packet-count
 * elements, matching packetCount's list.
 */
package org.evvavel.netsa.mothra.datasources.ipfix
package fields
package func

case object reversePacketCount
  extends SimpleField[Long]("""
  reversePacketDeltaCount |
  reversePacketTotalCount |
  responderPackets |
  reversePostPacketDeltaCount |
  reversePostPacketTotalCount
""")
