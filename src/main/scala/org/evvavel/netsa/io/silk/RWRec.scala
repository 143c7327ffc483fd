/*
 * Holds one flow record with its start and end times, from which `elapsed` is derived on each
 * call. The duration-taking constructor and `apply` turn elapsed into an end time, so every record
 * stores the same two instants however it was built. `maybeClearTCPStateExpanded` returns either
 * the record itself or a copy with one state bit changed.
 */
package org.evvavel.netsa.io.silk

import java.time.{Duration, Instant}

import org.evvavel.netsa.data.net.{IPv4Address, Port, Protocol, SNMPInterface, TCPFlags}

/**
 * One flow record. The second constructor and the companion apply take the elapsed duration in
 * place of the end time.
 */
final case class RWRec(
    startTime: Instant, endTime: Instant, sPort: Port, dPort: Port, protocol: Protocol,
    flowType: FlowType, sensorId: Short, flags: TCPFlags, initFlags: TCPFlags, restFlags: TCPFlags,
    tcpState: TCPState, application: Port, memo: Short, input: SNMPInterface, output: SNMPInterface,
    packets: Long, bytes: Long, sIP: IPv4Address, dIP: IPv4Address, nhIP: IPv4Address) {

  def this(
      startTime: Instant, elapsed: Duration, sPort: Port, dPort: Port, protocol: Protocol,
      flowType: FlowType, sensorId: Short, flags: TCPFlags, initFlags: TCPFlags, restFlags: TCPFlags,
      tcpState: TCPState, application: Port, memo: Short, input: SNMPInterface, output: SNMPInterface,
      packets: Long, bytes: Long, sIP: IPv4Address, dIP: IPv4Address, nhIP: IPv4Address) =
    // The end time is start plus elapsed: a start of 10:00:00 with 1.5 s elapsed stores
    // 10:00:01.5, which `elapsed` turns back into 1.5 s.
    this(startTime, startTime.plus(elapsed), sPort, dPort, protocol, flowType, sensorId, flags,
      initFlags, restFlags, tcpState, application, memo, input, output, packets, bytes, sIP, dIP, nhIP)

  /**
   * This is negative when endTime is before startTime.
   */
  def elapsed: Duration = Duration.between(startTime, endTime)

  /**
   * A record that is not TCP has no expanded TCP flags, so its Expanded bit is cleared.
   */
  def maybeClearTCPStateExpanded(): RWRec =
    // Only bit 7 is cleared: a non-TCP state of 0x81 becomes 0x01.
    if (protocol == Protocol.TCP) this
    else copy(tcpState = TCPState((tcpState.toByte & ~TCPState.Expanded).toByte))
}

object RWRec {
  /**
   * This overloads the case-class `apply` and is chosen when the second argument is a Duration
   * instead of an Instant.
   */
  def apply(
      startTime: Instant, elapsed: Duration, sPort: Port, dPort: Port, protocol: Protocol,
      flowType: FlowType, sensorId: Short, flags: TCPFlags, initFlags: TCPFlags, restFlags: TCPFlags,
      tcpState: TCPState, application: Port, memo: Short, input: SNMPInterface, output: SNMPInterface,
      packets: Long, bytes: Long, sIP: IPv4Address, dIP: IPv4Address, nhIP: IPv4Address): RWRec =
    new RWRec(startTime, elapsed, sPort, dPort, protocol, flowType, sensorId, flags, initFlags,
      restFlags, tcpState, application, memo, input, output, packets, bytes, sIP, dIP, nhIP)
}
