/*
 * Loads a monthly tab-separated reserves file into a Hive parquet table partitioned by
 * ingestion_yyyymm, then appends one run-statistics row to a stat table. The reserves rows are
 * left-joined by group to a CSV of ASL and cause-of-loss combinations, and each row gets a running
 * ROW_ID, a method code and month dates derived from the effective-date argument. The previous
 * month's rows are read back from the final table, re-dated, and written together with the new
 * rows. All work runs in main as one fixed sequence, and any exception prints a message and ends
 * the process with exit code 1.
 */
package com.sa.edwexternal

import org.apache.spark.sql.functions._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.expressions.Window
import org.apache.spark.storage.StorageLevel
import java.io.FileNotFoundException
import org.apache.spark.SparkException
import java.io.IOException
import java.util.NoSuchElementException
import org.apache.hadoop.hive.ql.metadata.HiveException
import java.text.SimpleDateFormat
import java.util.Calendar

object Avg_Rsrvs_LF_For_Busns {

  /**
   * Exact string match on the group code, so "01", "05" and "06" give "6" while "5", "1" or null
   * give "L"; it runs per row through the UDF built below.
   */
  def AvgRsvMthd (s_group: String) : String = {
  return (s_group match {
                      case "01" | "05" | "06" => "6"
                      case _ => "L" })
  }
  
  /**
   * Arguments are read by position 0 to 10, so fewer than eleven raise
   * ArrayIndexOutOfBoundsException, which the handler at the end catches.
   */
  def main(argus: Array[String]) {
    
    try {
    
    val argCnt = argus.length
    println ("[INFO]  NUMBER OF ARGUEMENTS PASSED " + argCnt)
    
    println("[INFO]  Spark Environment Setup....")
    
    // Hive support is required because the job queries TargetFnl with spark.sql and writes with
    // saveAsTable and insertInto.
    val spark = SparkSession.builder().appName("Avg_Rsrvs_LF_For_Busns").enableHiveSupport().getOrCreate()
    import spark.implicits._ 
    val sc = spark.sparkContext
    
    sc.setLogLevel("ERROR")
    
    val Src_CSV_Path = argus(0).toString
    val Avg_TXT_Path = argus(1).toString
    val Src_CSV_File = argus(2).toString
    val Avg_TXT_File = argus(3).toString
    val TargetDB     = argus(4).toString
    val TargetTable  = argus(5).toString
    val TargetFinal  = argus(6).toString
    val StatTable    = argus(7).toString
    val LogFilePath  = argus(8).toString
    val eff_date     = argus(9).toString
    val table_path     = argus(10).toString
    
    println("[INFO]  Spark submit arguments read completed....")
    
    println("[INFO]  Spark and Hive Configuration Setup....")
    
    // Dynamic, nonstrict partitioning lets the write create ingestion_yyyymm partitions from
    // column values without a static partition spec.
    spark.conf.set("hive.exec.dynamic.partition", "true")
    spark.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
    spark.conf.set("hive.support.concurrency","true")
    
    val year = Calendar.getInstance().get(Calendar.YEAR).toString
    
    // One clock reading feeds both ingestion and start timestamps, so s_ingestion_dttm and
    // s_start_time are the same string.
    val curr_dateTime = Calendar.getInstance().getTime()
    val mthFormat = new SimpleDateFormat("MM")
    val tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    val mth = mthFormat.format(curr_dateTime)
    val ing_date = tsFormat.format(curr_dateTime)
    
    val s_ingestion_dttm = ing_date
    
    // Wall-clock start in milliseconds, subtracted at the end to give the run time.
    val start_tm = System.currentTimeMillis()
    val st_time = tsFormat.format(curr_dateTime)
    val s_start_time = st_time
   
    println("[INFO]  Current date and time calculation completed....")
    //#########################################################################################################################
   // 1. Load Source and Reference files to DataFrame
  //###########################################################################################################################
  
   val SourceCSV = Src_CSV_Path.concat(Src_CSV_File)
   // Paths are joined without adding a separator, so each directory argument must already end with
   // one, e.g. "/in/" + "a.txt" gives "/in/a.txt".
   val AverageTXT = Avg_TXT_Path.concat(Avg_TXT_File)
   // Builds "db.table" names for the Hive queries and writes.
   val TargetTbl = TargetDB.concat("." + TargetTable)
   val TargetFnl = TargetDB.concat("." + TargetFinal)
   val TargetStat = TargetDB.concat("." + StatTable)

     
   println("[INFO]  --------------------------------- JOB DETAILS - START ----------------------------------")
   println("[INFO]  SOURCE CSV FILE   : " + SourceCSV )
   println("[INFO]  AVERAGE TXT FILE  : " + AverageTXT)
   println("[INFO]  TARGET TST DB/TBL : " + TargetTbl )
   println("[INFO]  TARGET FNL DB/TBL : " + TargetFnl )
   println("[INFO]  STAT DB/TBL       : " + TargetStat)
   println("[INFO]  --------------------------------- JOB DETAILS - END  -----------------------------------")
   
   println("[INFO]  Processing Average Reserves Monthly File YTC01X Starts....")
   println("[INFO]  ........")
   println("[INFO]  Reading the CSV file which has ASL_CAUSEOFLOSS_Combinations and Creating a Dataframe....")
   
   // The header row names the columns; GROUPNO, ASL and CAUSEOFLOSS must be present because the
   // join and the later select use them.
   val asl_CSV_DF = spark.read.format("csv").option("header", "true").option("inferSchema", "true").option("ignoreLeadingWhiteSpace","true").option("ignoreTrailingWhiteSpace","true").option("sep", ",").load(SourceCSV)
   
   println("[INFO]  Reading the Monthly Average Reserves (YTC01X) File and Creating RDD....")

   val mfeed_TXT = sc.textFile(AverageTXT)
   
   println("[INFO]  Processing the Monthly Reserves File and Applying data types to it....")
   
   //# TXT FILE STRUCTURE
   //# ------------------
   //#  1 - MCO
   //#  2 - GROUP
   //#  3 - LIMIT
   //#  4 - GLBIGRP
   //#  5 - AGE
   //#  6 - LOSS_RESV
   //#  7 - EXPENSE_RESV 
   
   val mfeed_TXT_RDD = mfeed_TXT.map { rec => val sp = rec.split("\t"); (sp(0).toString, sp(1).toString, sp(2).toString, sp(3).toString, sp(4).toString, sp(5).toDouble, sp(6).toDouble) }
   
   // Each line is split on tabs and must have at least seven fields with numeric sixth and seventh
   // fields; a bad line fails the task at the first action, not at the map.
   println("[INFO]  Creating a dataframe from the Monthly Reserves File and giving a Schema to it....")
   val mfeed_TXT_DF = mfeed_TXT_RDD.toDF("MCO", "GROUP", "LIMIT", "GLBIGRP", "AGE", "LOSS_RESV", "EXP_RESV")
   
   println("[INFO]  Joining the Monthly Reserves File with CSV by GROUPNO to get ASL, CAUSEOFLOSS....")
   // The left join keeps every reserves row, with null ASL and CAUSEOFLOSS when no GROUPNO
   // matches, and repeats a row once per matching CSV row; dropping a column the CSV lacks is
   // ignored.
   val AvgDF1 = mfeed_TXT_DF.join(asl_CSV_DF,mfeed_TXT_DF("GROUP") === asl_CSV_DF("GROUPNO"),"left").drop("GTAM_NAME", "PROGRAM", "GROUPNO", "CYCLE_DTTM")
   
   println("[INFO]  Generating all Date and YYYYMM values required for Table load....")
   
   // Every date is anchored to the first day of eff_date's month: for 2024-03-17, run_date and
   // start_date are 2024-03-01, run_dttm is "2024-03-01 00:00:00", curr_yyyymm 202403, prev_yyyymm
   // 202402, prev_date 2024-02-29 and prev_start_date 2024-02-01.
   val dt_qry = s"""select date_format(date_add(last_day(add_months(date_format(cast('$eff_date' as date),'yyyy-MM-dd'), -1)),1),'yyyy-MM-dd') as run_date,
                        date_format(date_add(last_day(add_months(date_format(cast('$eff_date' as timestamp),'yyyy-MM-dd HH:mm:ss'), -1)),1),'yyyy-MM-dd HH:mm:ss') as run_dttm,
                        date_format(date_add(last_day(add_months(date_format(cast('$eff_date' as date),'yyyy-MM-dd'), -1)),1),'yyyy-MM-dd') as start_date,
                        cast('2099-12-31' as date) as end_date,
                        date_format(date_add(last_day(add_months(date_format(cast('$eff_date' as date),'yyyy-MM-dd'), -1)),1),'yyyyMM') as curr_yyyymm,
                        date_format(date_add(last_day(add_months(date_format(cast('$eff_date' as date),'yyyy-MM-dd'), -2)),1),'yyyyMM') as prev_yyyymm,
                        date_format(last_day(add_months(date_format(cast('$eff_date' as date),'yyyy-MM-dd'), -1)),'yyyy-MM-dd') as prev_date,
                        date_format(date_add(last_day(add_months(date_format(cast('$eff_date' as date),'yyyy-MM-dd'), -2)),1),'yyyy-MM-dd') as prev_start_date"""
 
  val all_dates_DF = spark.sql(dt_qry)
  /**
   * The single result Row prints as "[a,b,...]"; joining and stripping the brackets leaves a comma
   * list whose positions follow this select order, which works because no value contains a comma.
   */
  val all_dates = all_dates_DF.select("run_date", "run_dttm", "start_date", "end_date","curr_yyyymm", "prev_yyyymm","prev_date","prev_start_date").collect().mkString(",").replaceAll("""[\[|\]]""", "")
  
  val effectivedate = all_dates.split(",")(2)
  val expirationdate = all_dates.split(",")(3)
  val ingestiondate = all_dates.split(",")(0)
  val loaddts = all_dates.split(",")(1)
  val curr_yyyymm = all_dates.split(",")(4).toInt
  val prev_yyyymm = all_dates.split(",")(5).toInt
  val prev_date = all_dates.split(",")(6)
  val prev_start_date = all_dates.split(",")(7)
  
  println("[INFO]  Getting the max rowid of the previous load and increment it for Current Load....")
  
  /**
   * Returns 0 when the previous month has no rows, since max over no rows is null; a prior maximum
   * of 500 makes this load start at 501.
   */
  val prev_cnt_qry = s"""select coalesce(max(row_id),0) as row_id from $TargetFnl where ingestion_yyyymm = $prev_yyyymm"""
  val prev_cnt = spark.sql(prev_cnt_qry).rdd.map(r =>r(0)).collect.mkString("").toInt
  /**
   * Used only as the constant window partition key, so its value does not change the numbering.
   */
  val pre_cnt = prev_cnt + 1

  println("[INFO]  Generating rowid and adding the column to the Dataframe....")

  /**
   * Partitioning by a constant puts every row into one window partition. ROW_ID therefore runs
   * pre_cnt..prev_cnt+n over the whole file, ordered by GROUP. Rows with equal GROUP get no fixed
   * order among themselves.
   */
  val wdw = Window.partitionBy(lit(pre_cnt)).orderBy("GROUP")
  val AvgDF4 = AvgDF1.withColumn("ROW_ID", row_number().over(wdw) + prev_cnt)
  
  println("[INFO]  Generating AVGRSVMETHOD and adding the column to the Dataframe....")

  /**
   * Wraps AvgRsvMthd as a Spark UDF over a string column.
   */
  val AvgRsvMthdUDF = udf(AvgRsvMthd _)
 
  val AvgDF5 = AvgDF4.withColumn("METHOD", AvgRsvMthdUDF(AvgDF4.col("GROUP")))
  
  println("[INFO]  Adding all the date, timestamp, source system columns to the Dataframe....")
  
  /**
   * Every row gets the same constant dates; LOAD_DTS parses the "yyyy-MM-dd HH:mm:ss" string
   * produced above.
   */
  val AvgDF6 = AvgDF5.withColumn("EFF_DATE", to_date(lit(effectivedate),"yyyy-MM-dd")).withColumn("EXP_DATE", to_date(lit(expirationdate),"yyyy-MM-dd")).withColumn("ING_DATE", to_date(lit(ingestiondate),"yyyy-MM-dd")).withColumn("LOAD_DTS", to_timestamp(lit(loaddts))).withColumn("SOURCE_SYSTEM", lit("PLCY"))
  
  println("[INFO]  Selecting and Renaming the columns per table before load....")

  /**
   * This column order must match the final table's columns, because the later union pairs columns
   * by position, not by name.
   */
  val AvgDF = AvgDF6.select("MCO", "ASL", "CAUSEOFLOSS", "METHOD", "LOSS_RESV", "EXP_RESV", "GROUP", "LIMIT", "GLBIGRP", "AGE", "ING_DATE", "EFF_DATE", "EXP_DATE", "LOAD_DTS", "ROW_ID", "SOURCE_SYSTEM")
                     .withColumnRenamed("METHOD","AVGRSVMETHOD").withColumnRenamed("GROUP","AVGRSVGRP")
                     .withColumnRenamed("LIMIT","LOSS_CAUSE_LIMIT")
                     .withColumnRenamed("ING_DATE","INGESTION_DATE")
                     .withColumnRenamed("EFF_DATE","EFFECTIVE_DATE")
                     .withColumnRenamed("EXP_DATE","EXPIRATION_DATE") 

  // Cached because AvgDF is both counted and written; partitions that do not fit in memory are
  // recomputed.
  AvgDF.persist(StorageLevel.MEMORY_ONLY)
  
  println("[INFO]  Cache completed....")
  
  val s_run_name = "Average_Reserves_LF_Busns"
  val s_run_status = "SUCCESSFUL"
  val s_layer_name = "INGESTION"
  
  println("[INFO]  Stat Assignments completed....")

// Set before the counts and the write run, so shuffles in those actions use 100 partitions.
spark.conf.set("spark.sql.shuffle.partitions", "100")

val s_asl_csv_cnt = asl_CSV_DF.count()
/**
 * This count is the first action on AvgDF and fills the cache.
 */
val s_ytc_src_cnt = AvgDF.count()
   
 println("[INFO]  Getting Monthly Reserves file Count completed....")
  
 println("[INFO]  Adding partition column to the Dataframe before Load....")
 
 // Every new row is tagged with the current month as its partition value.
 val curr_par_df = AvgDF.withColumn("ingestion_yyyymm", lit(curr_yyyymm))
 
  println("[INFO] Updating the prior month expiration date")
  println(s"select * from ${TargetFnl} where ingestion_yyyymm = ${prev_yyyymm}")
  
  // The number of distinct effective dates in the previous month picks how its rows are re-dated;
  // 0 (no rows) takes the else branch and carries nothing.
  val decider_int = spark.sql(s"select count(distinct effective_date) from $TargetFnl where ingestion_yyyymm=$prev_yyyymm").collect.mkString(",").replaceAll("""[\[|\]]""", "").toInt

  var df_1 = spark.emptyDataFrame
  var df = spark.emptyDataFrame
  var new_df = spark.emptyDataFrame
  var new_final_df = spark.emptyDataFrame

  // With several dates, rows holding the latest effective_date get the prior month's start and end
  // dates, rows holding the earliest are kept as stored, and rows with any date in between are not
  // carried over.
  if(decider_int > 1){
  df_1 = spark.sql(s"select * from ${TargetFnl} where ingestion_yyyymm = ${prev_yyyymm} and effective_date in (select min(effective_date) from ${TargetFnl} where ingestion_yyyymm = ${prev_yyyymm})")
  df = spark.sql(s"select * from ${TargetFnl} where ingestion_yyyymm = ${prev_yyyymm} and effective_date in (select max(effective_date) from ${TargetFnl} where ingestion_yyyymm = ${prev_yyyymm})")
  new_df = df.withColumn("expiration_date", to_date(lit(prev_date),"yyyy-MM-dd")).withColumn("effective_date", to_date(lit(prev_start_date),"yyyy-MM-dd"))
  new_final_df = new_df.union(df_1)
  } else{
  // With one date, every previous-month row is re-dated, e.g. effective 2024-02-01 and expiration
  // 2024-02-29.
  df = spark.sql(s"select * from ${TargetFnl} where ingestion_yyyymm = ${prev_yyyymm}")
  new_final_df = df.withColumn("expiration_date", to_date(lit(prev_date),"yyyy-MM-dd")).withColumn("effective_date", to_date(lit(prev_start_date),"yyyy-MM-dd"))
  }

 val prev_par_df = new_final_df
 
 // age is cast to string and renamed ageofloss on the combined rows, so both months share one type
 // and name.
 val AvgDFWPC = curr_par_df.union(prev_par_df).withColumn("age",$"age".cast("string")).withColumnRenamed("age", "ageofloss")
 
 // Overwrite replaces what the target table held, which is why the carried previous-month rows are
 // written in the same pass as the current ones.
 val wmode = "Overwrite"
 
 println("[INFO]  Getting number of Dataframe partitions....")
 
 val AvgDFP_part_cnt = AvgDFWPC.rdd.partitions.length

 println("[INFO]  Loading the Dataframe in to the Target Table....")
 
 // The partition count only picks the coalesce width: at most 10 input partitions write with 2
 // tasks, more write with 5, which caps the parquet files per ingestion_yyyymm folder.
 if (AvgDFP_part_cnt <= 10)
   {
      AvgDFWPC.coalesce(2).write.format("parquet").partitionBy("ingestion_yyyymm").mode(wmode).options(Map("path" -> table_path)).saveAsTable(TargetTbl)
      println("[INFO]  Table loaded with fewer than 10 partitions....")
   } else 
   { 
      AvgDFWPC.coalesce(5).write.format("parquet").partitionBy("ingestion_yyyymm").mode(wmode).options(Map("path" -> table_path)).saveAsTable(TargetTbl)
      println("[INFO]  Table loaded with greater than 10 partitions....")
   }
 
  println("[INFO]  Loading Target Table Completed....")

  println("[INFO]  Getting the Target Table count After the Load....")

  // Counts the current partition as read back from the written table, not from the DataFrame.
  val tgt_cnt_qry = s"""select count(*) as tgt_cnt from $TargetTbl where ingestion_yyyymm = $curr_yyyymm"""
  val s_avg_tgt_cnt = spark.sql(tgt_cnt_qry).rdd.map(r =>r(0)).collect.mkString("")

  println("[INFO]  Assigning values and Inserting run stats in to the Stat Table....")

  val ed_dateTime = Calendar.getInstance().getTime()
  val ed_time = tsFormat.format(ed_dateTime)
  val s_end_time = ed_time
  // Elapsed time is split into h:m:s.millis without zero padding: 3,725,042 ms gives "1:2:5.42";
  // hours wrap after 24.
  val run_time = System.currentTimeMillis() - start_tm
  val millis = (run_time%1000).toString()
  val second = ((run_time/1000)%60).toString()
  val minute = ((run_time/(1000*60))%60).toString()
  val hour = ((run_time/(1000*60*60))%24).toString()
  val s_total_run_time =  Array(hour, minute, second).mkString(":").concat(".").concat(millis)
  
  //#Log file path
  val s_description = LogFilePath
  
  // The values are joined with commas and split again below, so none may contain a comma, and the
  // three counts must fit in an Int.
  val statVal = List(s_run_name, s_ingestion_dttm, s_layer_name, s_start_time, s_end_time, s_total_run_time, s_asl_csv_cnt, s_ytc_src_cnt, s_avg_tgt_cnt, s_run_status, curr_yyyymm, s_description)
  val statList = statVal.mkString(",")
  
  val statRDD = sc.parallelize(List(statList))
  val statF = statRDD.map { rec => val stf = rec.split(","); (stf(0).toString, stf(1).toString, stf(2).toString, stf(3).toString, stf(4).toString, stf(5).toString, stf(6).toInt, stf(7).toInt, stf(8).toInt, stf(9).toString, stf(10).toInt, stf(11).toString) }
  val statDF = statF.toDF("run_name", "ingestion_dttm", "layer_name", "start_time", "end_time", "total_run_time", "asl_csv_cnt", "ytc_src_cnt", "avg_tgt_cnt", "run_status", "run_yyyymm", "description")
   
  // insertInto matches columns by position, so this tuple order must follow the stat table's
  // column order.
  statDF.write.format("orc").mode("Append").insertInto(TargetStat)
  
  println("[INFO]  Stat Table row successfully inserted with counts....")
    
  println(s"[INFO]  JOB COMPLETED SUCCESSFULLY IN ${run_time / 1000} SECOND(S)")
    
   // Releases the cached rows before the session closes.
   AvgDF.unpersist()
    
  spark.close()

  // Exit code 0 marks success for the calling scheduler.
  sys.exit(0)

  }  catch {
       // FileNotFoundException must come before IOException, its superclass, or this case would
       // never match; Throwable last catches everything else.
       case e: FileNotFoundException => println("[ERROR]  File Not Found....")
                                          println(e)
                                          sys.exit(1)
       case e: ArrayIndexOutOfBoundsException => println("[ERROR]  Array out of bounds Exception Occured....")
                                                 println(e)
                                                 sys.exit(1)
       case e: IOException => println("[ERROR]  IO Exception Occured....")
                              println(e)
                              sys.exit(1)
       case e: SparkException => println("[ERROR]  Spark Exception Occured....")
                                 println(e)
                                 sys.exit(1)
       case e: NoSuchElementException => println("[ERROR]  NoSuchElementException check for arguments passed are correct....")
                                         println(e)
                                         sys.exit(1)
       case e: HiveException => println("[ERROR]  Hive Expception Occured while Loading the Table....")
                                println(e)
                                sys.exit(1)
       case e:Throwable => println("[ERROR]  Throwable Exception....")
                           println(e)
                           sys.exit(1)
}          

}

}
