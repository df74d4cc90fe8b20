/*
 * Runs Load on an empty test table, where it exits 0 and prints NO Records. After For_Busns has
 * filled the test table, it checks that Load copies the four rows to the final table and writes
 * one CURATION stat row.
 */
package com.sa.edwexternal

import com.sa.edwexternal.SparkChild._
import java.time.LocalDate
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class AvgRsrvsLfLoadTest extends InFolder {
  @Test def copiesTestTableIntoFinalAfterSkippingEmptySource(): Unit = {
    val today = LocalDate.now()
    setUp(dir)
    val (emptyStatus, emptyOut) = load(dir)
    assertEquals(emptyOut, 0, emptyStatus)
    assertTrue(emptyOut.contains("NO Records"))

    assertEquals(0, forBusns(dir, today)._1)
    val (status, out) = load(dir)
    assertEquals(out, 0, status)
    assertTrue(out.contains("JOB COMPLETED SUCCESSFULLY"))

    // The stat table also holds the For_Busns INGESTION row, which the CURATION filter below
    // drops.
    val (written, stat) = tables(dir, FinalTable)
    assertEquals(Expected, written.map(joined))
    written.foreach(r => assertEquals(yyyymm(today), r(16)))
    // The empty run wrote no stat row: the only CURATION row is the second run's.
    assertEquals(Seq(Seq("Average_Reserves_LF_Load", "0", "4", "4", yyyymm(today))),
      stat.filter(_(2) == "CURATION").map(s => Seq(s(0), s(6), s(7), s(8), s(10))))
  }
}
