/*
 * Loads one monthly average-reserves feed into a Hive table and then records run statistics for
 * it. A colon-prefixed column-names file sets the headers for the group CSV, the tab-separated
 * feed and the target table. The feed is left-joined to the CSV on its group number. Each row gets
 * a running ROW_ID that continues from the previous month's highest ID, a reserve method from
 * AvgRsvMthd, and date and source columns. The result is written to the current yyyyMM partition,
 * appending if that month is empty and overwriting otherwise, and one stat row is then appended.
 */
package com.sa.edwexternal

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.expressions.Window
import java.text.SimpleDateFormat
import java.util.Calendar

object Avg_Rsrvs_LF_For_Busns_Aliter {
  
  // Groups 01, 05 and 06 use reserve method "6"; every other group uses "L"
  def AvgRsvMthd(s_group: String): String = {
    if (  s_group == "01" |  s_group == "05" |  s_group == "06" ) 
      return "6"
    else "L"
  }  
  def main(argus: Array[String]) {
    try{
      val argCnt = argus.length
      println("[INFO]  NUMBER OF ARGUEMENTS PASSED " + argCnt)
      println("[INFO]  Spark Environment Setup....")
      // Hive support is needed because every target, count and stat query below works on DB.table
      // names through the metastore.
      val spark = SparkSession.builder().appName("Avg_Rsrvs_LF_For_Busns_Aliter").enableHiveSupport.getOrCreate()
      import spark.implicits._
      val sc = spark.sparkContext
      sc.setLogLevel("ERROR")
      // Eleven positional arguments are required; fewer throws ArrayIndexOutOfBoundsException,
      // which the catch block turns into exit code 1.
      val Src_CSV_Path = argus(0)
      val Avg_TXT_Path = argus(1)
      val Src_CLM_Path = argus(2)
      val Src_CSV_File = argus(3)
      val Avg_TXT_File = argus(4)
      val Src_CLM_File = argus(5)
      val TargetDB = argus(6)
      val TargetTable = argus(7)
      val TargetFinal = argus(8)
      val StatTable = argus(9)
      val LogFilePath = argus(10)
      println("[INFO]  Spark submit arguments read completed....")
      println("[INFO]  Spark and Hive Configuration Setup....")
      spark.conf.set("hive.exec.dynamic.partition", "true")
      spark.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
      spark.conf.set("hive.support.concurrency", "true")
      val year = Calendar.getInstance().get(Calendar.YEAR).toString()
      val curr_dateTime = Calendar.getInstance().getTime()
      val mthFormat = new SimpleDateFormat("MM")
      val tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
      val mm = mthFormat.format(curr_dateTime)
      val ing_date = tsFormat.format(curr_dateTime)
      val s_ingestion_dttm = ing_date
      val start_tm = System.currentTimeMillis()
      val st_time = tsFormat.format(curr_dateTime)
      val s_start_time = st_time
      println("[INFO]  Current date and time calculation completed....")
      val SourceCSV = Src_CSV_Path.concat(Src_CSV_File)
      val AverageTXT = Avg_TXT_Path.concat(Avg_TXT_File)
      val SourceCLM = Src_CLM_Path.concat(Src_CLM_File)
      val TargetTbl = TargetDB.concat("." + TargetTable)
      val TargetFnl = TargetDB.concat("." + TargetFinal)
      val TargetStat = TargetDB.concat("." + StatTable)
      println("[INFO]  --------------------------------- JOB DETAILS - START ----------------------------------")
      println("[INFO]  SOURCE CSV FILE   : " + SourceCSV)
      println("[INFO]  AVERAGE TXT FILE  : " + AverageTXT)
      println("[INFO]  SOURCE CLM FILE   : " + SourceCLM)
      println("[INFO]  TARGET TST DB/TBL : " + TargetTbl)
      println("[INFO]  TARGET FNL DB/TBL : " + TargetFnl)
      println("[INFO]  STAT DB/TBL       : " + TargetStat)
      println("[INFO]  --------------------------------- JOB DETAILS - END  -----------------------------------")
      println("[INFO]  Processing Average Reserves Monthly File YTC01X Starts....")
      println("[INFO]  ........")
      println("[INFO]  Reading the Column Names File for the Average Reserves Feed....")
      // Each line is expected to look like "CSV:a,b,c", "TXT:..." or "TBL:...". A matching prefix
      // with no colon throws on index 1.
      val cols_FILE = sc.textFile(SourceCLM)
      println("[INFO]  Separating the Column Names for each of CSV, TXT and TABLE....")
      // Several lines with the same prefix are joined with commas in collected order and then
      // split again, so one list may span lines.
      val cols_CSV = cols_FILE.filter(x => x.split(":")(0) == "CSV").map(x => x.split(":")(1)).collect.mkString(",").split(",")
      val cols_TXT = cols_FILE.filter(x => x.split(":")(0) == "TXT").map(x => x.split(":")(1)).collect.mkString(",").split(",")
      val cols_TBL = cols_FILE.filter(x => x.split(":")(0) == "TBL").map(x => x.split(":")(1)).collect.mkString(",").split(",")
      println("[INFO]  Getting Number of columns from the Average Reserves TXT File....")
      val cols_TXT_num = cols_TXT.length
      println("[INFO]  Reading the CSV file which has ASL_CAUSEOFLOSS_Combinations and Creating a Dataframe....")
      // Header and inferred types come from the file, but toDF below replaces every header with
      // cols_CSV. Its count must equal the file's column count or toDF fails.
      val asl_CSV = spark.read.format("csv").option("header", "true").option("inferSchema", "true").option("ignoreLeadingWhiteSpace", "true").option("ignoreTrailingWhiteSpace", "true").option("sep", ",").load(SourceCSV)
      val asl_CSV_DF = asl_CSV.toDF(cols_CSV: _*)      
      println("[INFO]  Reading the Monthly Average Reserves (YTC01X) File and Creating RDD....")
      val mfeed_TXT = sc.textFile(AverageTXT)
      println("[INFO]  Creating a dataframe from the Monthly Reserves File and giving a Schema to it....")
      val mfeed_TXT_DF = mfeed_TXT.toDF("_tmp")
      // Each line is split on tabs and only the first cols_TXT_num fields are kept as
      // col0..colN-1, so any extra trailing fields are dropped. toDF then renames them to the TXT
      // names in order.
      val mfeed_DF_tmp = mfeed_TXT_DF.withColumn("temp", split(col("_tmp"), "\\t")).select(
                     (0 until cols_TXT_num).map(i => col("temp").getItem(i).as(s"col$i")): _*)
      val mfeed_DF = mfeed_DF_tmp.toDF(cols_TXT: _*)
      println("[INFO]  Joining the Monthly Reserves File with CSV by GROUPNO to get ASL, CAUSEOFLOSS....")
      // A left join keeps every feed row. Unmatched groups get null CSV columns, and a GROUP that
      // matches k CSV rows yields k rows.
      val AvgDF1 = mfeed_DF.join(asl_CSV_DF,mfeed_DF("GROUP") === asl_CSV_DF("GROUPNO"),"left")
      println("[INFO]  Generating all Date and YYYYMM values required for Table load....")
      // All run dates come from one Spark query: first and last day of the current month, and this
      // and last month as yyyyMM.
      val dt_qry = """select current_date() as run_date,
                        current_timestamp() as run_dttm,
                        date_format(current_date,'yyyy-MM-01') as start_date,
                        last_day(current_date) as end_date,
                        date_format(current_date,'yyyyMM') as curr_yyyymm,
                        date_format(add_months(current_date,-1),'yyyyMM') as prev_yyyymm"""
      val all_dates_DF = spark.sql(dt_qry)
      // A collected Row prints as "[a,b,...]". The regex strips the brackets, and pipes too,
      // leaving a comma list for the split by position below.
      val all_dates = all_dates_DF.select("run_date", "run_dttm", "start_date", "end_date", "curr_yyyymm", "prev_yyyymm").collect().mkString(",").replaceAll("""[\[|\]]""", "")
      // Positions follow the select order: 0 run_date, 1 run_dttm, 2 start_date, 3 end_date, 4
      // curr_yyyymm, 5 prev_yyyymm.
      val effectivedate = all_dates.split(",")(2)
      val expirationdate = all_dates.split(",")(3)
      val ingestiondate = all_dates.split(",")(0)
      val loaddts = all_dates.split(",")(1)
      val curr_yyyymm = all_dates.split(",")(4).toInt
      val prev_yyyymm = all_dates.split(",")(5).toInt
      println("[INFO]  Getting the max rowid of the previous load and increment it for Current Load....")
      // coalesce turns an empty previous-month partition into 0, so the first load numbers rows
      // from 1.
      val prev_cnt_qry = "select coalesce(max(row_id),0) as row_id from "  + TargetFnl + " where ingestion_yyyymm = " + prev_yyyymm
      val prev_cnt = spark.sql(prev_cnt_qry).rdd.map(r => r(0)).collect.mkString("").toInt
      val pre_cnt = prev_cnt + 1      
      println("[INFO]  Generating rowid and adding the column to the Dataframe....")
      // Partitioning by a literal puts every row in one window, so ROW_ID runs pre_cnt..prev_cnt+N
      // over the whole frame ordered by GROUP. Rows sharing a GROUP get no fixed order among themselves.
      val wdw = Window.partitionBy(lit(pre_cnt)).orderBy("GROUP")
      // row_number starts at 1, so with last month's maximum at 500 and three rows this month,
      // ROW_ID comes out as 501, 502, 503.
      val AvgDF4 = AvgDF1.withColumn("ROW_ID", row_number().over(wdw) + prev_cnt)      
      println("[INFO]  Generating AVGRSVMETHOD and adding the column to the Dataframe....")
      // AvgRsvMthd takes a String, so a null GROUP from the feed reaches it as null and gets "L".
      val AvgRsvMthdUDF = udf(AvgRsvMthd _)
      val AvgDF5 = AvgDF4.withColumn("AVGRSVMETHOD", AvgRsvMthdUDF(AvgDF4("GROUP")))
      println("[INFO]  Adding all the date, timestamp, source system columns to the Dataframe....")
      val AvgDF6 = AvgDF5.withColumn("EFFECTIVE_DATE", lit(effectivedate)).withColumn("EXPIRATION_DATE", lit(expirationdate)).withColumn("INGESTION_DATE", lit(ingestiondate)).withColumn("LOAD_DTS", lit(loaddts)).withColumn("SOURCE_SYSTEM",lit("PLCY"))      
      println("[INFO]  Selecting and Renaming the columns per table before load....")
      // The TBL list picks and orders the output columns. Each name must exist in AvgDF6 or select
      // fails, and this order is what insertInto will match by position.
      val cols_TABLE = cols_TBL.map(name => col(name))
      val AvgDF = AvgDF6.select(cols_TABLE: _*)
      // Caching lets the count and the write below reuse the joined, numbered rows rather than
      // rereading both files.
      AvgDF.persist(StorageLevel.MEMORY_ONLY)
      println("[INFO]  Cache completed....")
      val s_run_name = "Average_Reserves_LF_Busns"
      val s_run_status = "SUCCESSFUL"
      val s_layer_name = "INGESTION"
      println("[INFO]  Stat Assignments completed....")
      // Set before the first action here, so it applies to the window and later queries, not to
      // the earlier collect calls.
      spark.conf.set("spark.sql.shuffle.partitions", "100")
      val s_asl_csv_cnt = asl_CSV_DF.count()
      val s_ytc_src_cnt = AvgDF.count()
      println("[INFO]  Getting Monthly Reserves file Count completed....")
      println("[INFO]  Adding partition column to the Dataframe before Load....")
      // Added as the last column because insertInto maps columns by position and a partition
      // column has to come last.
      val AvgDFWPC = AvgDF.withColumn("ingestion_yyyymm", lit(curr_yyyymm))
      println("[INFO]  Check to decide if its a Fresh load(Append) or Reload(Overwrite) for current month....")
      val load_cnt_qry = "select count(*) as tgt_cnt from " + TargetTbl + " where ingestion_yyyymm = " + curr_yyyymm
      val load_cnt = spark.sql(load_cnt_qry).rdd.map(r => r(0)).collect.mkString("").toInt
      // A count of 0 for this month means a first load. Any rows already there mean a rerun, which
      // uses Overwrite instead of Append.
      val wmode = if (load_cnt == 0) {"Append"} else {"Overwrite"}
      println("[INFO]  It's an " + wmode + " mode on the current partition " + curr_yyyymm)
      println("[INFO]  Getting number of Dataframe partitions....")
      val AvgDFP_part_cnt = AvgDFWPC.rdd.partitions.length  
      println("[INFO]  Loading the Dataframe in to the Target Table....")
      // Up to 10 input partitions are written through 2 tasks and more through 5, which caps the
      // number of ORC files per load.
      if (AvgDFP_part_cnt <= 10){
         AvgDFWPC.coalesce(2).write.format("orc").mode(wmode).insertInto(TargetTbl)
         println("[INFO]  Table loaded with fewer than 10 partitions....")         
      } else {
         AvgDFWPC.coalesce(5).write.format("orc").mode(wmode).insertInto(TargetTbl)
         println("[INFO]  Table loaded with greater than 10 partitions....")         
      }
      println("[INFO]  Loading Target Table Completed....")
      println("[INFO]  Getting the Target Table count After the Load....")
      // Recounted after the write so the stat row shows what the table holds, not what the
      // DataFrame produced.
      val tgt_cnt_qry = "select count(*) as tgt_cnt from " + TargetTbl + " where ingestion_yyyymm = " + curr_yyyymm
      val s_avg_tgt_cnt = spark.sql(tgt_cnt_qry).rdd.map(r => r(0)).collect.mkString("")
      println("[INFO]  Assigning values and Inserting run stats in to the Stat Table....")
      val ed_dateTime = Calendar.getInstance().getTime()
      val ed_time = tsFormat.format(ed_dateTime)
      val s_end_time = ed_time
      // Elapsed time is measured from start_tm, taken before the column file was read.
      val run_time = System.currentTimeMillis() - start_tm
      val millis = (run_time % 1000).toString()
      val second = ((run_time/1000) % 60).toString()
      val minute = (((run_time/(1000*60)) % 60)).toString()
      val hour = (((run_time/(1000*60*60)) % 24)).toString()
      // The parts are not zero-padded. For 3,725,042 ms: millis 42, seconds 3725 % 60 = 5, minutes
      // 62 % 60 = 2, hour 1, giving "1:2:5.42".
      val s_total_run_time = Array(hour, minute, second).mkString(":").concat(".").concat(millis)
      val s_description = LogFilePath
      val statVal = List(s_run_name,s_ingestion_dttm,s_layer_name,s_start_time,s_end_time,s_total_run_time,s_asl_csv_cnt,s_ytc_src_cnt,s_avg_tgt_cnt,s_run_status,curr_yyyymm,s_description)
      // The record is joined and later split on commas, so every field, including the log path in
      // s_description, must contain no comma to keep its position.
      val statList = statVal.mkString(",")
      val statRDD = sc.parallelize(List(statList))
      // Fields 6, 7, 8 and 10 are parsed back to Int, so counts above Int.MaxValue would throw
      // NumberFormatException here.
      val statF = statRDD.map(rec => { val stf = rec.split(","); (stf(0).toString,stf(1).toString,stf(2).toString,stf(3).toString,stf(4).toString,stf(5).toString,stf(6).toInt,stf(7).toInt,stf(8).toInt,stf(9).toString,stf(10).toInt,stf(11).toString) })    
      val statDF = statF.toDF("run_name","ingestion_dttm","layer_name","start_time","end_time","total_run_time","asl_csv_cnt","ytc_src_cnt","avg_tgt_cnt","run_status","run_yyyymm","description")
      // Column order in statDF must match the stat table's column order, because insertInto is
      // positional.
      statDF.write.format("orc").mode("Append").insertInto(TargetStat)
      println("[INFO]  Stat Table row successfully inserted with counts....")
      println("[INFO]  JOB COMPLETED SUCCESSFULLY IN " + (run_time / 1000) + " SECOND(S)")
      // Released before sys.exit, which ends the driver with status 0.
      AvgDF.unpersist()  
      sys.exit(0)
    }
    
    catch {
      // FileNotFoundException is a subclass of IOException, so it must come first to get its own
      // message. Throwable stays last as the catch-all.
      case e : java.io.FileNotFoundException => println("[ERROR]  File Not Found....")
                                    println(e)
                                    sys.exit(1)
      case e : java.lang.ArrayIndexOutOfBoundsException => println("[ERROR]  Array out of bounds Exception Occured....")
                                    println(e)
                                    sys.exit(1)
      case e : java.io.IOException => println("[ERROR]  IO Exception Occured....")
                                    println(e)
                                    sys.exit(1)  
      case e : org.apache.spark.SparkException => println("[ERROR]  Spark Exception Occured....")
                                    println(e)
                                    sys.exit(1)
      // Each handler prints the exception and exits with status 1, so any caught failure ends the
      // job with a nonzero code.
      case e : java.util.NoSuchElementException => println("[ERROR]  NoSuchElementException check for arguments passed are correct....")
                                    println(e)
                                    sys.exit(1)
      case e : org.apache.hadoop.hive.ql.metadata.HiveException => println("[ERROR]  Hive Expception Occured while Loading the Table....")
                                    println(e)
                                    sys.exit(1)
      case e : Throwable => println("[ERROR]  Throwable Exception....")
                                    println(e)
                                    sys.exit(1)
    }
  }
  }
