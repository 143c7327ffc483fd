/*
 * Defines a Long field from five bar-separated alternative reverse-direction octet-count elements,
 * matching octetCount's list.
 */
package org.evvavel.netsa.mothra.datasources.ipfix
package fields
package func

case object reverseOctetCount
  extends SimpleField[Long]("""
  reverseOctetDeltaCount |
  reverseOctetTotalCount |
  responderOctets |
  reversePostOctetDeltaCount |
  reversePostOctetTotalCount
""")
