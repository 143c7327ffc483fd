package org.evvavel.netsa.mothra.analysis.spam_detection

//Detects spammers by looking for hosts whose completed port 25 handshakes (SYN-ACK with FIN or RST)
//far outnumber their other traffic.

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row

import org.evvavel.netsa.data.net.TCPFlags

import org.apache.spark.sql.functions._

import java.sql.Timestamp

object spamDetect{
	//case class for the resulting Dataset
	case class SipByHour(hourBin: Timestamp, sIP: String)

	//User Defined Function to test TCP flags for FIN, SYN, ACK
	val flagTest1: UserDefinedFunction = udf((flags: Byte) =>
			TCPFlags(flags).syn && TCPFlags(flags).ack && TCPFlags(flags).fin
			)

	//User Defined Function to test TCP flags for SYN, ACK, RST without FIN
	val flagTest2: UserDefinedFunction = udf((flags: Byte) =>
			TCPFlags(flags).syn && TCPFlags(flags).ack && TCPFlags(flags).rst && !TCPFlags(flags).fin
			)

	//User Defined Function to calculate the 5-minute bin
	val fiveMinBin: UserDefinedFunction = udf((ts: Timestamp) => {
		val epoch = ts.toInstant.getEpochSecond()
		// Flooring to a multiple of 300 seconds gives the 5-minute bin, e.g. epoch second 1000
		// becomes 900.
		val inst = java.time.Instant.ofEpochSecond(epoch - (epoch % (5L * 60L)))
		java.sql.Timestamp.from(inst)
	})

	//User Defined Function to calculate the hour bin
	val hourBin: UserDefinedFunction = udf((ts: Timestamp) => {
		// Truncating the Instant works in UTC, so 10:47:12 becomes 10:00:00.
		val inst = ts.toInstant.truncatedTo(java.time.temporal.ChronoUnit.HOURS)
		java.sql.Timestamp.from(inst)
	})

	//Main Function
	def apply(inFlows: Dataset[Row]): Dataset[SipByHour] = {
		import inFlows.sparkSession.implicits._

		val p25Flows = inFlows.filter($"protocol" === 6 && $"dPort" === 25)
		// Rows with a null protocol or dPort match neither filter, so they are counted nowhere.
		val otherFlows = inFlows.filter($"protocol" =!= 6 || $"dPort" =!= 25)

		val mailFinFlows = p25Flows.filter(flagTest1($"flags"))
		// Requiring no FIN keeps this set disjoint from the FIN set, so the union never counts a
		// flow twice.
		val mailRstFlows = p25Flows.filter(flagTest2($"flags"))
		val mailFin5BinFlows = mailFinFlows.select(fiveMinBin($"startTime").as("timeBin"), $"sIP")
		val mailRst5BinFlows = mailRstFlows.select(fiveMinBin($"startTime").as("timeBin"), $"sIP")

		// Renaming these columns keeps the later join condition from being ambiguous against the
		// mail columns.
		val other5BinFlows = otherFlows.select(fiveMinBin($"startTime").as("otherTimeBin"), $"sIP".as("otherSIP"))

		//Count number of mail client flows in each time bin, and filter
		//out sources sending fewer than 10 flows
		val mailSIPCount = mailFin5BinFlows.union(mailRst5BinFlows).groupBy($"timeBin", $"sIP").agg(count($"sIP").as("mailCount")).filter($"mailCount" >= 10)

		//Count number of other flows in each time bin
		val otherSIPCount = other5BinFlows.groupBy($"otherTimeBin", $"otherSIP").agg(count($"otherSIP").as("otherCount"))

		//Join mail counts with other counts; a source with no other flows in the bin counts 0 of them
		val mergedSIPCount = mailSIPCount.join(otherSIPCount, ($"timeBin" === $"otherTimeBin" && $"sIP" === $"otherSIP"), "left")

		//Keep sources sending at least 10 times as many client-mail flows as other flows (0.1 ratio or less)
		//Group spam SIPs by hour
		val spamSIPs = mergedSIPCount.filter($"mailCount"*.1 >= coalesce($"otherCount", lit(0))).select(hourBin($"timeBin").as("hourBin"), $"sIP").distinct()

		//Convert back to a Dataset[SipByHour]
		spamSIPs.as[SipByHour]
	}
}
