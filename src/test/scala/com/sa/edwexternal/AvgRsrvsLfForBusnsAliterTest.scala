/*
 * Seeds the final table with one row from last month, runs the Aliter job twice in a child JVM and
 * checks that the first run appends and the second overwrites. The test table ends with one copy
 * of the four feed rows, and each run leaves its own stat row.
 */
package com.sa.edwexternal

import com.sa.edwexternal.SparkChild._
import java.io.File
import java.time.LocalDate
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class AvgRsrvsLfForBusnsAliterTest extends InFolder {
  @Test def loadsCurrentMonthAndReplacesItOnRerun(): Unit = {
    val today = LocalDate.now()
    setUp(dir)
    // Last month's rows in the final table end at ROW_ID 6, so this month's go on from 7.
    sql(dir, s"""insert into $Db.$FinalTable select 'M9', 1, 'X', 'L', 1.0, 1.0, '99', '0', 'G9', '1', current_date,
      current_date, current_date, current_timestamp, 6, 'PLCY', cast(:prev as int)""", "prev" -> yyyymm(today.minusMonths(1)))
    def aliter() = run(dir, "com.sa.edwexternal.Avg_Rsrvs_LF_For_Busns_Aliter",
      Seq(dir + "/", dir + "/", new File(root, "src/main/resources") + "/", "asl.csv", "ytc01x.txt", "avg_rsrvs_columns.txt",
        Db, TestTable, FinalTable, StatTable, "aliter.log"), Seq("spark.sql.storeAssignmentPolicy=LEGACY"))
    val (first, firstOut) = aliter()
    // The child's stdout is the failure message, so a nonzero exit shows what the job printed.
    assertEquals(firstOut, 0, first)
    assertTrue(firstOut.contains("It's an Append mode"))
    val (second, secondOut) = aliter()
    assertEquals(secondOut, 0, second)
    assertTrue(secondOut.contains("It's an Overwrite mode"))

    val (written, stat) = tables(dir, TestTable)
    assertEquals(Expected, written.map(joined))
    // The IDs are still 7 to 10 after the rerun, so the second run did not number on from the
    // first run's rows.
    assertEquals(Seq("7", "8", "9", "10"), written.map(_(14)))
    val monthEnd = today.withDayOfMonth(today.lengthOfMonth)
    written.foreach(r => assertEquals(Seq(today.withDayOfMonth(1).toString, monthEnd.toString, yyyymm(today)), dates(r)))
    assertEquals(Seq.fill(2)(Seq("INGESTION", "3", "4", "4")), stat.map(s => Seq(s(2), s(6), s(7), s(8))))
  }
}
