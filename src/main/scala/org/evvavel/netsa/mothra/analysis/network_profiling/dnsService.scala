/*
 * Splits hosts into four address sets using UDP port 53 flows: senders from port 53, senders to
 * port 53, hosts in both sets, and port-53 senders not in the second set. Each of the two base
 * sets keeps only hosts carrying over 1% of its packets.
 */
package org.evvavel.netsa.mothra.analysis.network_profiling

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Dataset

object dnsService {
    case class Result(sIP: String)
    def apply(flows: DataFrame): (Dataset[Result], Dataset[Result], Dataset[Result], Dataset[Result]) = {

        import org.apache.spark.sql.functions.sum
        import flows.sparkSession.implicits._

        // Sources of UDP port 53 traffic carrying more than 1% of those packets
        val dnsServers = flows
            .filter($"protocol" === 17 && $"sPort" === 53)
            .groupBy($"sIP")
            .agg(sum($"packets").as("packets"))
            .withColumn("pct", $"packets" / sum($"packets").over() * 100.0)
            .filter($"pct" > 1)
            .select($"sIP")

        // The empty over() sums packets across all grouped rows, giving each host's share; e.g. 3
        // of 200 packets is 1.5%, so that host is kept.
        val dnsClients = flows
            .filter($"protocol" === 17 && $"dPort" === 53)
            .groupBy($"sIP")
            .agg(sum($"packets").as("packets"))
            .withColumn("pct", $"packets" / sum($"packets").over() * 100.0)
            .filter($"pct" > 1)
            .select($"sIP")

        val dnsRecursive = dnsClients.intersect(dnsServers)

        // Servers that do not also send queries.
        val dnsIterative = dnsServers.except(dnsRecursive)

        (dnsServers.as[Result], dnsClients.as[Result], dnsRecursive.as[Result], dnsIterative.as[Result])
    }
}
