package org.evvavel.netsa.mothra.analysis.baselining

import org.apache.spark.sql.{Dataset, Row}

object bppStats_sql {

  case class Result(bpp: Double, count: Long, pct: Double, cumulPct: Double)

  /**
   * Unlike bppStats, cumulPct here accumulates in descending bpp order, not descending count.
   */
  def apply(input: Dataset[Row], forClients: Boolean = false): Dataset[Result] = {
    // Both temp views below replace any view of the same name already registered in this session.
    val spark = input.sparkSession

    // We use Spark SQL to define our Dataframe transformations,
    // so in order to do that we create a temp view, i.e. a temporary table
    // with the contents of the input dataframe, with the given name.
    input.createOrReplaceTempView("input")

    // This defines filteredInput as a subset of the input table.
    // Note that we are simply defining one-or-more named Dataframe transformations
    // at this point, not new tables with their own copied data.
    // Note also that we are relying on "lazy evaluation".
    val filteredInput = if (forClients) {
      // Spark SQL resolves names case-insensitively by default, so dport and sport match dPort and
      // sPort.
      spark.sql("""
        select * from input where
          protocol = 17 and dport = 53 and sport >= 1024
      """)
    } else {
      spark.sql("""
        select * from input where
          protocol = 17 and sport = 53 and dport >= 1024
      """)
    }

    filteredInput.createOrReplaceTempView("filteredInput")

    // Here we will convert the result Dataframe to a Dataset[Result].
    // A Dataset is a statically typed Dataframe, and we convert to it as follows.
    // The "as" method does the conversion, and passes along the type info:
    val bppCumulPct = spark.sql("""
      -- We are using "common table expressions" (CTEs) to give
      -- subqueries a name so the query is easier to understand.
      -- bpp is the basic histogram of bytes-per-packet values and the
      -- count of records with that value.
      with
      bpp as (
        select
            bytes / packets as bpp,
            count(*) as count
          from filteredInput
        group by bytes / packets
      )
      -- Here we add pct and cumulPct columns, using window functions
      -- (see explanation at the end of this file).
      select
          bpp, count,
          count / sum(count) over () * 100.0 as pct,
          sum(count) over (
            order by bpp desc
            range between unbounded preceding and current row
          ) / sum(count) over () * 100.0 as cumulPct
        from bpp
    """)

    // This import provides implicit encoders for creating Datasets using .as[Result]
    import spark.implicits._
    // Grouping leaves bpp unique, so range framing equals rows framing here. For example, bpp 100,
    // 60, 40 with counts 10, 30, 60 give cumulPct 10, 40, 100.
    bppCumulPct.as[Result]
  }
}
