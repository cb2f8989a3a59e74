package com.nortebex.spark.example

import org.apache.spark.sql.{SaveMode, SparkSession}

/**
 * Saves a CSV file into a table with this data source and reads the table back.
 * Arguments: the CSV file, then key=value options; mode=<SaveMode> picks the save mode.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("example").getOrCreate()
    val options = args.drop(1).map(_.split("=", 2)).map(kv => kv(0) -> kv(1)).toMap
    val mode = SaveMode.valueOf(options.getOrElse("mode", "Overwrite"))
    val csv = spark.read.option("header", "true").option("inferSchema", "true").csv(args(0))
    csv.write.format("com.nortebex.spark.datasource").options(options - "mode").mode(mode).save()

    val rows = spark.read.format("com.nortebex.spark.datasource").options(options - "mode").load().collect()
    rows.foreach(println)
    println(rows.length + " rows")
    spark.stop()
  }
}
