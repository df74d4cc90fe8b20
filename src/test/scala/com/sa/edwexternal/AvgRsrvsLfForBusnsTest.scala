/*
 * Runs the For_Busns job on the feeds from setUp and checks the reserve and stat rows it writes.
 * The first test starts from an empty final table. The second loads last month and copies it to
 * the final table with Load, then loads this month and checks how last month's rows are carried
 * into the test table.
 */
package com.sa.edwexternal

import com.sa.edwexternal.SparkChild._
import java.time.LocalDate
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class AvgRsrvsLfForBusnsTest extends InFolder {
  private val today = LocalDate.now()
  private val first = today.withDayOfMonth(1)
  private val prevFirst = first.minusMonths(1)
  private val prevLast = first.minusDays(1)

  @Test def joinsFeedDerivesColumnsAndWritesStatRow(): Unit = {
    setUp(dir)
    val (status, out) = forBusns(dir, today)
    assertEquals(out, 0, status)
    assertTrue(out.contains("JOB COMPLETED SUCCESSFULLY"))

    val (written, stat) = tables(dir, TestTable)
    // Group 06 has no row in asl.csv, so its ASL and CAUSEOFLOSS come back NULL, yet the feed row
    // is still written.
    assertEquals(Expected, written.map(joined))
    assertEquals(Seq("1", "2", "3", "4"), written.map(_(14)))
    // The effective date is the month's first day, not the day passed to the job.
    written.foreach(r => assertEquals(Seq(first.toString, "2099-12-31", yyyymm(today)), dates(r)))
    assertEquals(Seq(Seq("Average_Reserves_LF_Busns", "INGESTION", "3", "4", "4", yyyymm(today))),
      stat.map(s => Seq(s(0), s(2), s(6), s(7), s(8), s(10))))
  }

  @Test def restampsLatestSetOfLastMonth(): Unit = {
    setUp(dir)
    assertEquals(0, forBusns(dir, prevFirst.plusDays(9))._1)
    assertEquals(0, load(dir)._1)
    assertEquals(0, forBusns(dir, today)._1)

    // One effective date last month: all of last month's rows are closed with that month's first and last day.
    val early = prevFirst.minusDays(10).toString
    def lastMonth(rows: Seq[Array[String]]) = rows.filter(r => r.length == 17 && r(16) == yyyymm(prevFirst)).map(dates).sortBy(_.head)
    // The select runs before the insert, so once holds the test table as the last run left it. The
    // insert then gives the final table a second copy of last month's rows, effective ten days
    // before that month began.
    val once = sql(dir, s"""select * from $Db.$TestTable;
      insert into $Db.$FinalTable select mco, asl, causeofloss, avgrsvmethod, loss_resv, exp_resv, avgrsvgrp,
        loss_cause_limit, glbigrp, ageofloss, ingestion_date, cast(:early as date), expiration_date, load_dts,
        row_id, source_system, ingestion_yyyymm from $Db.$FinalTable""", "early" -> early)
    val closed = Seq(prevFirst.toString, prevLast.toString, yyyymm(prevFirst))
    assertEquals(Seq.fill(4)(closed), lastMonth(once))
    // This month's ROW_IDs go on from last month's highest, 4.
    assertEquals(Seq("5", "6", "7", "8"), once.filter(r => r.length == 17 && r(16) == yyyymm(today)).map(_(14)).sortBy(_.toInt))

    // Two effective dates: only the latest set is restamped, the earliest is carried over as it was.
    assertEquals(0, forBusns(dir, today)._1)
    assertEquals(Seq.fill(4)(Seq(early, "2099-12-31", yyyymm(prevFirst))) ++ Seq.fill(4)(closed),
      lastMonth(sql(dir, s"select * from $Db.$TestTable")))
  }
}
