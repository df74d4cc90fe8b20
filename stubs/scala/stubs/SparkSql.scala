// Stand-in for the Hive / spark-sql command line, which no registry serves. It runs the statements
// of a file (-f FILE) or of a string (-e "SQL"), split at ';', through a SparkSession with Hive
// support, and prints each query's rows, fields tab-separated and null as NULL. Each
// --param NAME=VALUE binds the marker :NAME in the statements. Started by stubs/spark-sql.
package stubs

import org.apache.spark.sql.SparkSession
import scala.io.Source

object SparkSql {
  def main(args: Array[String]): Unit = {
    var text = ""
    var params = Map.empty[String, Any]
    args.grouped(2).foreach {
      case Array("-f", file) => val src = Source.fromFile(file); text = src.mkString; src.close()
      case Array("-e", sql) => text = sql
      case Array("--param", p) => val Array(name, value) = p.split("=", 2); params += name -> value
      case other => sys.error("usage: spark-sql (-f FILE | -e SQL) [--param NAME=VALUE ...], not " + other.mkString(" "))
    }
    val spark = SparkSession.builder().appName("spark-sql").enableHiveSupport().getOrCreate()
    spark.sparkContext.setLogLevel("ERROR")
    for (stmt <- text.split(";").map(_.trim) if stmt.nonEmpty) {
      val rows = (if (params.isEmpty) spark.sql(stmt) else spark.sql(stmt, params)).collect()
      rows.foreach(r => println(r.toSeq.map(v => if (v == null) "NULL" else v.toString).mkString("\t")))
    }
    spark.stop()
  }
}
