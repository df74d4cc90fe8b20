/*
 * Copies every row of a Hive source table into a Hive target table, then appends one
 * run-statistics row to a stat table in the target database. Six positional arguments name the
 * source database and table, the target database and table, the stat table, and a log file path.
 * The code reads the source, counts it, and ends with exit code 0 without writing anything if the
 * count is zero. Otherwise it writes ORC through insertInto, counts the target's current-month
 * partition, and builds the stat row from timings and counts. Any exception is printed and ends
 * the process with exit code 1.
 */
package com.sa.edwexternal
// Common/Misc Imports
import java.util.Calendar
import java.util.NoSuchElementException
import java.text.SimpleDateFormat
import java.io.FileNotFoundException
import java.io.IOException
import org.apache.hadoop.hive.ql.metadata.HiveException

/**
 * Single entry point; all work runs inside one try block so each listed failure maps to exit code
 * 1.
 */
object Avg_Rsrvs_LF_Load {
  def main(argus: Array[String]): Unit = {

    try {

      // Argument count
      val argCnt = argus.length
      println("[INFO]  NUMBER OF ARGUEMENTS PASSED " + argCnt)

    // Spark Environment Setup
    println("[INFO]  Spark Environment Setup....")
    import org.apache.spark.sql.SparkSession
    import org.apache.spark.storage._

    val spark = SparkSession
      .builder()
      .appName("Avg_Rsrvs_LF_Load")
      .enableHiveSupport()
      .getOrCreate()
    val sc = spark.sparkContext
    sc.setLogLevel("ERROR")
    import spark.implicits._

    // Variables from Argument Vector
    val SourceDB    =  argus(0)
    // Arguments are read strictly by position, so fewer than six raises
    // ArrayIndexOutOfBoundsException, handled by the catch below.
    val SourceTable =  argus(1)
    val TargetDB    =  argus(2)
    val TargetTable =  argus(3)
    val StatTable   =  argus(4)
    val LogFilePath =  argus(5)

    println("[INFO]  Spark submit arguments read completed....")

    println("[INFO]  Spark and Hive Configuration Setup....")
    // Spark and Hive Context Configuration for Dynamic Partitioning
    spark.conf.set("hive.exec.dynamic.partition", "true")
    // Nonstrict mode lets insertInto take every partition column's value from the data itself
    // rather than from a static spec.
    spark.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
    spark.conf.set("hive.support.concurrency", "true")

    // Date Formatters
    val curr_year = Calendar.getInstance().get(Calendar.YEAR).toString
    // One captured instant feeds the ingestion timestamp, the start time and the month, so all
    // three agree.
    val curr_dateTime = Calendar.getInstance.getTime
    val mthFormat = new SimpleDateFormat("MM")
    val tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    val curr_month = mthFormat.format(curr_dateTime)

    val ing_date = tsFormat.format(curr_dateTime)
    val s_ingestion_dttm = ing_date                   // Stat

    // Start Time for Run Time Calculation
    val start_tm = System.currentTimeMillis()
    val st_time = tsFormat.format(curr_dateTime)
    val s_start_time = st_time                       // Stat

    // Year and two-digit month are joined as text and parsed to an int of the form yyyymm. It is
    // matched against ingestion_yyyymm and stored as run_yyyymm.
    val curr_yyyymm = (curr_year + curr_month).toInt

    println("[INFO]  Current date and time calculation completed....")

    // Source and Target Tables with Database Name
    val SourceTbl = SourceDB.concat(s".$SourceTable")
    // Qualified names take the form db.table; the stat table always lives in the target database.
    val TargetTbl = TargetDB.concat(s".$TargetTable")
    val TargetStat = TargetDB.concat(s".$StatTable")

    // Displays job properties/parameters
    println("[INFO]  --------------------------------- JOB DETAILS - START ----------------------------------")
    println("[INFO]  SOURCE DB/TBL   : " + SourceTbl)
    println("[INFO]  TARGET DB/TBL   : " + TargetTbl)
    println("[INFO]  STAT DB/TBL     : " + TargetStat)
    println("[INFO]  --------------------------------- JOB DETAILS - END  -----------------------------------")

    println("[INFO]  Loading Average Reserves table process Starts....")
    println("[INFO]  ........")
    println(s"[INFO]  Selecting the current month partition from the table plcy_averagereserveamts_test....")
    val avg_qry = s"""select * from $SourceTbl"""
    // The whole source table is read; the query has no month filter.
    val avgDF = spark.sql(avg_qry)

    println(s"[INFO]  Check to decide if its a Fresh load(Append) or Reload(Overwrite) for current month on Target Table....")
        val load_cnt_qry = s"""select count(*) as tgt_cnt from $TargetTbl where ingestion_yyyymm = $curr_yyyymm"""
        // count(*) yields a single row with one value, which is collected, joined to a string and
        // parsed back to an int.
        val load_cnt = spark.sql(load_cnt_qry).rdd.map(r => r(0)).collect.mkString("").toInt

    val wmode = "Overwrite"

    println(s"[INFO]  It's an $wmode mode on the current partition $curr_yyyymm")

    println(s"[INFO]  Getting the total record count from the table plcy_averagereserveamts_test....")
    // This count decides the empty-source exit and becomes ytc_src_cnt in the stat row.
    val test_cnt = avgDF.count().toInt

    spark.conf.set("spark.sql.shuffle.partitions","100")
    //caching with persist as df is used couple of times
    avgDF.persist(StorageLevel.MEMORY_ONLY)

    println("[INFO]  Cache completed....")

    // Stat Assignments
    val s_run_name = "Average_Reserves_LF_Load"
    val s_run_status = "SUCCESSFUL"
    val s_layer_name = "CURATION"

    println("[INFO]  Stat Assignments completed....")

    if (test_cnt == 0) {
      println("[INFO]  Table plcy_averagereserveamts_test has NO Records for Current Month....")
      println("[INFO]  Job Ends Successfully as No Records in Table plcy_averagereserveamts_test for the Month....")
      avgDF.unpersist()                                                     // Clearing Cache
      sys.exit(0)
    }
    else{
      println("[INFO]  Table plcy_averagereserveamts_test has Records and Starts for Loading....")

      val s_asl_csv_cnt = 0
      val s_ytc_src_cnt = test_cnt       // Source count for Stat

      println("[INFO]  Assigned the total count from Table plcy_averagereserveamts_test for Stat....")
      println("[INFO]  Getting number of Dataframe partitions....")

      val avgDFP_part_cnt = avgDF.rdd.partitions.length

      println("[INFO]  Loading the Dataframe in to the Target Table....")

      // Output file count is chosen from the source partition count: 10 or fewer partitions
      // coalesce to 2 writers, more than 10 coalesce to 5. For example, 12 partitions gives 5
      // files per write.
      if (avgDFP_part_cnt <= 10) {
        // insertInto matches columns by position, not by name, so the source column order must
        // equal the target's.
        avgDF.coalesce(2).write.format("orc").mode(wmode).insertInto(TargetTbl)
        println("[INFO]  Table loaded with fewer than 10 partitions....")
      } else {
        avgDF.coalesce(5).write.format("orc").mode(wmode).insertInto(TargetTbl)
        println("[INFO]  Table loaded with greater than 10 partitions....")
      }

      println("[INFO]  Loading Target Table Completed....")
      println("[INFO]  Getting the Target Table count After the Load....")

      val tgt_cnt_qry = s"""select count(*) as tgt_cnt from $TargetTbl where ingestion_yyyymm = $curr_yyyymm"""
      // Post-load row count for the current month's partition, recorded as avg_tgt_cnt.
      val s_avg_tgt_cnt = spark.sql(tgt_cnt_qry).rdd.map(r => r(0)).collect.mkString("").toInt

      println("[INFO]  Assigning values and Inserting run stats in to the Stat Table....")

      // End Timestamp for Run Time Calculation
      val ed_dateTime = Calendar.getInstance.getTime

      val ed_time = tsFormat.format(ed_dateTime)
      val s_end_time = ed_time                         // Stat

      // Calculating Job Run Time
      val run_time = System.currentTimeMillis() - start_tm
      // Elapsed milliseconds are split into h:m:s.ms with no zero padding. For example, 3723045 ms
      // gives 45 ms, 3 s, 2 min and 1 h, written as "1:2:3.45". Hours wrap at 24.
      val millis: String = (run_time % 1000).toString
      val second: String = ((run_time / 1000) % 60).toString
      val minute: String = ((run_time / (1000 * 60)) % 60).toString
      val hour: String = ((run_time / (1000 * 60 * 60)) % 24).toString
      val s_total_run_time = hour.concat(":").concat(minute).concat(":").concat(second).concat(".").concat(millis)

      val s_description = LogFilePath                  // Stat

      // Twelve values in the stat table's column order; asl_csv_cnt is always 0 and run_status is
      // always SUCCESSFUL on this path.
      val statVal = List(s_run_name, s_ingestion_dttm, s_layer_name, s_start_time, s_end_time, s_total_run_time, s_asl_csv_cnt, s_ytc_src_cnt, s_avg_tgt_cnt, s_run_status, curr_yyyymm, s_description)
      // The values are joined with commas here and split again below, so each field's position is
      // decided by comma count.
      val statList = statVal.mkString(",")

      val statRDD = sc.parallelize(List(statList))
      // Fields 6, 7, 8 and 10 are parsed back to Int so the DataFrame columns get integer types;
      // the others stay strings.
      val statF = statRDD.map(rec => {
        val stf = rec.split(",")
        (   stf(0).toString,
            stf(1).toString,
            stf(2).toString,
            stf(3).toString,
            stf(4).toString,
            stf(5).toString,
            stf(6).toInt,
            stf(7).toInt,
            stf(8).toInt,
            stf(9).toString,
            stf(10).toInt,
            stf(11).toString
        )
      })

      // Column names label the tuple positions; the Append write below then inserts this single
      // row by position into the stat table.
      val statDF = statF.toDF("run_name", "ingestion_dttm", "layer_name", "start_time", "end_time", "total_run_time", "asl_csv_cnt", "ytc_src_cnt", "avg_tgt_cnt", "run_status", "run_yyyymm", "description")

      // Insert Stat data into the Stat table
      statDF.write.format("orc").mode("Append").insertInto(TargetStat)

      println("[INFO]  Stat Table row successfully inserted with counts....")
      // Whole seconds only, from integer division of the elapsed milliseconds.
      println("[INFO]  JOB COMPLETED SUCCESSFULLY IN "+ run_time / 1000 + " SECOND(S)")

      avgDF.unpersist()             // Clearing Cache

      sys.exit(0)

    }
  } catch {
    // Handlers are tried in order. FileNotFoundException must precede IOException, its supertype,
    // and the Throwable case catches whatever the others miss.
    case e: FileNotFoundException => println("[ERROR]  File Not Found....")
      println(e)
      sys.exit(1)
    case e: ArrayIndexOutOfBoundsException => println("[ERROR]  Array out of bounds Exception Occured....")
      println(e)
      sys.exit(1)
    case e: IOException => println("[ERROR]  IO Exception Occured....")
      println(e)
      sys.exit(1)
    case e: org.apache.spark.SparkException => println("[ERROR]  Spark Exception Occured....")
      println(e)
      sys.exit(1)
    case e: NoSuchElementException => println("[ERROR]  NoSuchElementException check for arguments passed are correct....")
      println(e)
      sys.exit(1)
    case e: HiveException => println("[ERROR]  Hive Expception Occured while Loading the Table....")
      println(e)
      sys.exit(1)
    case e: Throwable => println("[ERROR]  Throwable Exception....")
      println(e)
      sys.exit(1)
  }
  }
}
