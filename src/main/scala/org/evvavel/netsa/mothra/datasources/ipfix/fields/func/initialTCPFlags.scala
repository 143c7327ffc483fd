package org.evvavel.netsa.mothra.datasources.ipfix
package fields
package func

/**
 * Three alternative sources, from yaf_tcp, yaf_tcp_rev and yaf_tcp_flow.
 */
case object initialTCPFlags
  extends SimpleField[Int]("""
  *:yaf_tcp/initialTCPFlags |
  *:yaf_tcp_rev/initialTCPFlags |
  *:yaf_tcp_flow/initialTCPFlags
""")
