/*
 * Checks that too few arguments make each of the three jobs print the array-bounds error and exit
 * 1. It also checks that AvgRsvMthd in both For_Busns jobs gives 6 for groups 01, 05 and 06 and L
 * otherwise.
 */
package com.sa.edwexternal

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class JobsTest extends InFolder {
  @Test def tooFewArgumentsExitOneAfterError(): Unit =
    for (job <- Seq("Avg_Rsrvs_LF_For_Busns", "Avg_Rsrvs_LF_For_Busns_Aliter", "Avg_Rsrvs_LF_Load")) {
      val (status, out) = SparkChild.run(dir, "com.sa.edwexternal." + job, Seq("only", "two"))
      assertEquals(out, 1, status)
      assertTrue(out, out.contains("[ERROR]  Array out of bounds Exception Occured...."))
    }

  @Test def avgRsvMthdGivesSixForGroups01_05_06AndLOtherwise(): Unit =
    for (method <- Seq[String => String](Avg_Rsrvs_LF_For_Busns.AvgRsvMthd, Avg_Rsrvs_LF_For_Busns_Aliter.AvgRsvMthd)) {
      // A null group gives L, the same as 07.
      assertEquals(Seq("6", "6", "6", "L", "L"), Seq("01", "05", "06", "07", null).map(method))
    }
}
