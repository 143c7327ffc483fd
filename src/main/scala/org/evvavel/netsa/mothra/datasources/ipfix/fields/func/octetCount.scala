/*
 * Defines a Long field from five bar-separated alternative forward-direction octet-count elements.
 */
package org.evvavel.netsa.mothra.datasources.ipfix
package fields
package func

case object octetCount
  extends SimpleField[Long]("""
  octetDeltaCount |
  octetTotalCount |
  initiatorOctets |
  postOctetDeltaCount |
  postOctetTotalCount
""")
