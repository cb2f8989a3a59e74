/*
 * Saves DataFrames through the data source and checks the result by reading back, either through
 * the data source or directly from PostgreSQL with TestEnv's sql and query. The tests cover each
 * save mode, both file formats and the WebHDFS path, COPY column lists and the failed-rows
 * tolerance. They also cover option and type checks that refuse a save. One test confirms that a
 * save records success in the status table and leaves no temp tables or HDFS files behind.
 */
package com.nortebex.spark.s2v

import java.sql.{Date, Timestamp}

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, Row, SaveMode}
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test

import com.nortebex.spark.TestEnv._

class SaveTest {
  /**
   * An explicit schema keeps types such as ByteType and all-null columns as given, rather than
   * inferred.
   */
  private def frame(schema: StructType, rows: Row*): DataFrame =
    spark.createDataFrame(spark.sparkContext.parallelize(rows), schema)

  /**
   * saveOptions adds the table, the test HDFS folder and numPartitions to the shared options;
   * extra entries override them.
   */
  private def save(df: DataFrame, table: String, mode: SaveMode, extra: (String, String)*): Unit =
    df.write.format(format).options(saveOptions(table) ++ extra).mode(mode).save()

  private def read(table: String): Array[Row] =
    spark.read.format(format).options(options ++ Map("table" -> table)).load().collect()

  private val pairs = StructType(Seq(StructField("id", IntegerType), StructField("name", StringType)))

  @Test def overwritesWithEveryTypeInOrc(): Unit = {
    // A target with an unrelated column exists first, so Overwrite must drop it and recreate it
    // with the frame's twelve columns.
    sql("DROP TABLE IF EXISTS save_types", "CREATE TABLE save_types (old INT)")
    val schema = StructType(Seq(ByteType, ShortType, IntegerType, LongType, FloatType, DoubleType, DecimalType(10, 2),
      StringType, BooleanType, DateType, TimestampType, BinaryType).zipWithIndex.map { case (t, i) => StructField("c" + i, t) })
    // Three rows: ordinary values, edge values (Long.MaxValue, 1e300, an apostrophe in text, an
    // empty byte array), and twelve nulls.
    val values = Seq[Row](
      Row(1.toByte, 2.toShort, 3, 4L, 0.5f, 6.25, new java.math.BigDecimal("7.50"), "eight", true,
        Date.valueOf("2024-02-29"), Timestamp.valueOf("2024-03-01 12:34:56.789"), Array[Byte](9, 10)),
      Row(-1.toByte, -2.toShort, -3, Long.MaxValue, -1.5f, 1e300, new java.math.BigDecimal("-12345678.99"), "o'neil", false,
        Date.valueOf("1999-12-31"), Timestamp.valueOf("1999-12-31 23:59:59"), Array[Byte]()),
      Row(Seq.fill(12)(null): _*))
    save(frame(schema, values: _*), "save_types", SaveMode.Overwrite)

    // Both sides are mapped the same way: every integer width to Long and Float to Double, so the
    // check does not depend on the width each column reads back as. Byte arrays become Seqs
    // because arrays compare by reference.
    def plain(v: Any): Any = v match {
      case n: Byte => n.toLong
      case n: Short => n.toLong
      case n: Int => n.toLong
      case f: Float => f.toDouble
      case b: Array[Byte] => b.toSeq
      case other => other
    }
    val back = read("save_types").map(_.toSeq.map(plain)).toSet
    assertEquals(values.map(_.toSeq.map(plain)).toSet, back)

    // The latest status row for this table must show all_done, success and a failed share of 0.0.
    assertEquals(Seq(Seq(true, true, 0.0)), query("SELECT all_done, success, percent_failed_rows FROM \"S2V_JOB_STATUS_USER_DBADMIN\" " +
      "WHERE target_table_name = 'save_types' ORDER BY start_time DESC LIMIT 1"))
    // No temp tables for the table may remain and the HDFS folder must be empty, which shows that
    // the cleanup in finally ran.
    assertEquals(Seq(Seq(0L)), query("SELECT count(*) FROM v_catalog.tables WHERE table_name ILIKE 'S2V_TEMP_TABLE_save_types%'"))
    assertEquals(0, hdfs.getFileSystem.listStatus(new Path("/s2v")).length)
  }

  @Test def appendsInParquetThroughWebHdfs(): Unit = {
    // The table is dropped first, so the first Append must create it before loading.
    sql("DROP TABLE IF EXISTS save_append")
    // Two of the three nodes are down, so a connection to either goes on to the third.
    save(frame(pairs, Row(1, "a"), Row(2, "b")), "save_append", SaveMode.Append, "fileformat" -> "parquet",
      "ipmap" -> "127.0.1.1->127.0.0.9,127.0.1.2->127.0.0.9")
    // The second Append finds the table and loads through WebHDFS; the null name checks that nulls
    // survive Parquet.
    save(frame(pairs, Row(3, "c"), Row(4, null)), "save_append", SaveMode.Append, "fileformat" -> "parquet",
      "web_hdfs_url" -> ("webhdfs://localhost:" + hdfs.getNameNode.getHttpAddress.getPort + "/s2v"))
    assertEquals(Set(Row(1, "a"), Row(2, "b"), Row(3, "c"), Row(4, null)), read("save_append").toSet)
  }

  @Test def errorIfExistsFailsAndIgnoreLeavesTheTable(): Unit = {
    sql("DROP TABLE IF EXISTS save_exists", "CREATE TABLE save_exists (id INT, name VARCHAR(10))", "INSERT INTO save_exists VALUES (1, 'a')")
    val df = frame(pairs, Row(2, "b"))
    // ErrorIfExists must fail on the existing table and Ignore must return without touching it, so
    // only the original row remains.
    assertTrue(failure(save(df, "save_exists", SaveMode.ErrorIfExists)).contains("SaveMode.ErrorIfExists"))
    save(df, "save_exists", SaveMode.Ignore)
    assertEquals(Set(Row(1, "a")), read("save_exists").toSet)
  }

  @Test def refusedRowsAreHeldAgainstTheTolerance(): Unit = {
    sql("DROP TABLE IF EXISTS save_rejects", "CREATE TABLE save_rejects (id INT, name VARCHAR(5))", "INSERT INTO save_rejects VALUES (0, 'old')")
    // "much too long" exceeds VARCHAR(5) and is rejected, giving a share of 1 / 4 = 0.25. That is
    // above 0.2, so the save fails and only the old row remains.
    val df = frame(pairs, Row(1, "ok"), Row(2, "much too long"), Row(3, "fine"), Row(4, "good"))
    assertTrue(failure(save(df, "save_rejects", SaveMode.Append, "failed_rows_percent_tolerance" -> "0.2"))
      .contains("exceeds failed_rows_percent_tolerance"))
    assertEquals(Set(Row(0, "old")), read("save_rejects").toSet)
    // At a tolerance of 0.25 the equal share passes, because the check is strictly greater, and
    // the three good rows are appended.
    save(df, "save_rejects", SaveMode.Append, "failed_rows_percent_tolerance" -> "0.25")
    assertEquals(Set(Row(0, "old"), Row(1, "ok"), Row(3, "fine"), Row(4, "good")), read("save_rejects").toSet)
  }

  @Test def copiesThroughAColumnList(): Unit = {
    sql("DROP TABLE IF EXISTS save_columns", "CREATE TABLE save_columns (id INT, label VARCHAR(30))")
    val schema = StructType(Seq(StructField("id", IntegerType), StructField("a", StringType), StructField("b", StringType)))
    save(frame(schema, Row(1, "x", "y"), Row(2, "p", "q")), "save_columns", SaveMode.Append,
      "copy_column_list" -> "id, a FILLER VARCHAR(10), b FILLER VARCHAR(10), label AS (a || '-' || b)")
    assertEquals(Set(Row(1, "x-y"), Row(2, "p-q")), read("save_columns").toSet)
  }

  @Test def refusesBadOptionsAndFrames(): Unit = {
    val df = frame(pairs, Row(1, "a"))
    def refusal(table: String, extra: (String, String)*): String = failure(save(df, table, SaveMode.Overwrite, extra: _*))
    // Dropping host from the options must be refused.
    assertTrue(failure(df.write.format(format).options(saveOptions("t") - "host").save()).contains("option 'host' not provided"))
    // The tolerance range excludes both 1.5 and -0.5.
    assertTrue(refusal("save_refused", "failed_rows_percent_tolerance" -> "1.5").contains("must be a number within range"))
    assertTrue(refusal("save_refused", "failed_rows_percent_tolerance" -> "-0.5").contains("must be a number within range"))
    assertTrue(refusal("save_refused", "fileformat" -> "avro").contains("fileformat : avro is not supported"))
    assertTrue(refusal("save_refused", "hdfs_url" -> "file:///tmp").contains("hdfs_url scheme should be 'hdfs'"))
    // With all three nodes mapped to an unreachable address, the temp tables cannot be created.
    assertTrue(refusal("save_refused", "ipmap" -> "127.0.1.1->127.0.0.9,127.0.1.2->127.0.0.9,127.0.1.3->127.0.0.9")
      .contains("could not create the temp tables"))
    val arrays = frame(StructType(Seq(StructField("xs", ArrayType(IntegerType)))), Row(Seq(1)))
    assertTrue(failure(save(arrays, "save_refused", SaveMode.Overwrite)).contains("does not support ArrayType"))
    // None of the refused saves may leave a target table behind.
    assertEquals(Seq(Seq(0L)), query("SELECT count(*) FROM v_catalog.tables WHERE table_name = 'save_refused'"))
  }
}
