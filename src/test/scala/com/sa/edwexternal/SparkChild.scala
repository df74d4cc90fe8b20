package com.sa.edwexternal

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import scala.io.Source

/**
 * Starts the jobs, and the spark-sql stand-in, in a child JVM as stubs/spark-submit does: SparkSubmit in
 * local mode with the flags of stubs/java-options, working in the test's folder, where Spark keeps its
 * Derby metastore and warehouse. The tables are read only after the child that wrote them has ended.
 */
object SparkChild {
  val root: File = new File(".").getCanonicalFile
  val Db = "edwexternal"
  val TestTable = "plcy_averagereserveamts_test"
  val FinalTable = "plcy_averagereserveamts"
  val StatTable = "plcy_run_stat"

  def yyyymm(d: LocalDate): String = f"${d.getYear}%04d${d.getMonthValue}%02d"

  private def read(f: File): String = new String(Files.readAllBytes(f.toPath), UTF_8)

  /** Runs mainClass with args in dir; gives its exit status and what it printed on stdout. */
  def run(dir: File, mainClass: String, args: Seq[String], conf: Seq[String] = Nil): (Int, String) = {
    val cp = Seq(new File(root, "target/classes").getPath, new File(root, "target/test-classes").getPath,
      read(new File(root, "target/classpath.txt")).trim)
    val cmd = Seq(System.getProperty("java.home") + "/bin/java") ++ read(new File(root, "stubs/java-options")).trim.split("\\s+") ++
      Seq("-cp", cp.mkString(File.pathSeparator), "org.apache.spark.deploy.SparkSubmit", "--master", "local[2]") ++
      conf.flatMap(c => Seq("--conf", c)) ++ Seq("--class", mainClass, "spark-internal") ++ args
    val process = new ProcessBuilder(cmd: _*).directory(dir).redirectError(new File(dir, "stderr.log")).start()
    val out = Source.fromInputStream(process.getInputStream, "UTF-8").mkString
    (process.waitFor(), out)
  }

  /** Runs SQL through the spark-sql stand-in and gives the rows printed, split into fields. */
  def sql(dir: File, text: String, params: (String, String)*): Seq[Array[String]] = {
    val (status, out) = run(dir, "stubs.SparkSql", Seq("-e", text) ++ params.flatMap { case (k, v) => Seq("--param", s"$k=$v") })
    assertEquals(out, 0, status)
    out.split("\n").filter(_.nonEmpty).map(_.split("\t", -1)).toSeq
  }

  /** The rows of a reserve table, in ROW_ID order, and the rows of the stat table. */
  def tables(dir: File, reserveTable: String): (Seq[Array[String]], Seq[Array[String]]) = {
    val rows = sql(dir, s"select * from $Db.$reserveTable; select * from $Db.$StatTable")
    (rows.filter(_.length == 17).sortBy(_(14).toInt), rows.filter(_.length == 12))
  }

  /** A new metastore in dir with the tables of the shipped DDL, and the two feeds that the jobs read. */
  def setUp(dir: File): Unit = {
    assertEquals(0, run(dir, "stubs.SparkSql", Seq("-f", new File(root, "src/main/resources/edwexternal_tables.hql").getPath))._1)
    Files.write(new File(dir, "asl.csv").toPath, ("GTAM_NAME,PROGRAM,GROUPNO,ASL,CAUSEOFLOSS,CYCLE_DTTM\n" +
      "AUTO,PA,01,192,BI,2026-11-30 22:00:00\nAUTO,PA,05,211,COLL,2026-11-30 22:00:00\nHOME,HO,07,40,FIRE,2026-11-30 22:00:00\n").getBytes(UTF_8))
    Files.write(new File(dir, "ytc01x.txt").toPath, ("M1\t07\t100\tG1\t12\t10.5\t1.5\nM1\t05\t200\tG1\t24\t20.0\t2.0\n" +
      "M2\t06\t300\tG2\t36\t30.0\t3.0\nM2\t01\t400\tG2\t48\t40.0\t4.0\n").getBytes(UTF_8))
  }

  /** The feed's rows as every job must write them, in ROW_ID order: GROUP, ASL, CAUSEOFLOSS, AVGRSVMETHOD. */
  val Expected = Seq(Seq("01", "192", "BI", "6"), Seq("05", "211", "COLL", "6"), Seq("06", "NULL", "NULL", "6"), Seq("07", "40", "FIRE", "L"))

  /** A reserve table row's GROUP, ASL, CAUSEOFLOSS, AVGRSVMETHOD. */
  def joined(row: Array[String]): Seq[String] = Seq(row(6), row(1), row(2), row(3))

  /** A reserve table row's EFFECTIVE_DATE, EXPIRATION_DATE and ingestion_yyyymm. */
  def dates(row: Array[String]): Seq[String] = Seq(row(11), row(12), row(16))

  def forBusns(dir: File, effDate: LocalDate): (Int, String) = run(dir, "com.sa.edwexternal.Avg_Rsrvs_LF_For_Busns",
    Seq(dir + "/", dir + "/", "asl.csv", "ytc01x.txt", Db, TestTable, FinalTable, StatTable, "for_busns.log", effDate.toString, dir + "/test_table"))

  def load(dir: File): (Int, String) =
    run(dir, "com.sa.edwexternal.Avg_Rsrvs_LF_Load", Seq(Db, TestTable, Db, FinalTable, StatTable, "load.log"))
}

/** A test that runs its child JVMs in a new temporary folder, dir. */
abstract class InFolder {
  private val folder = new TemporaryFolder
  @Rule def tmp: TemporaryFolder = folder
  def dir: File = folder.getRoot
}
