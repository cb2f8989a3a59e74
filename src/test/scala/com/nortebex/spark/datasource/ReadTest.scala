/*
 * Reads through the data source a 41-row table with seven column types: 40 generated rows and one
 * row of all nulls. The tests check that a parallel read returns each row once with values in the
 * right Spark types. They also check that a caller's schema selects and retypes columns, that the
 * ip map redirects node connections, and that bad options are refused.
 */
package com.nortebex.spark.datasource

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import com.nortebex.spark.TestEnv._

object ReadTest {
  /**
   * Row i has id i, name item<i>, price i * 1.25 and ok true for even i. Its day is 2024-01-01
   * plus i days, at is 10:00 plus i hours, and data is the single byte i.
   */
  @BeforeClass def table(): Unit = {
    sql("DROP TABLE IF EXISTS read_items",
      "CREATE TABLE read_items (id INT, name VARCHAR(20), price NUMERIC(10,2), ok BOOLEAN, day DATE, at TIMESTAMP, data BYTEA)",
      "INSERT INTO read_items SELECT i, 'item' || i, i * 1.25, i % 2 = 0, DATE '2024-01-01' + i, " +
        "TIMESTAMP '2024-01-01 10:00:00' + i * INTERVAL '1 hour', decode(lpad(to_hex(i), 2, '0'), 'hex') FROM generate_series(1, 40) i",
      "INSERT INTO read_items VALUES (NULL, NULL, NULL, NULL, NULL, NULL, NULL)")
  }
}

class ReadTest {
  private def read(extra: (String, String)*) =
    spark.read.format(format).options(options ++ Map("table" -> "read_items") ++ extra).load()

  @Test def readsEveryRowOnceInParallel(): Unit = {
    val df = read("numPartitions" -> "4")
    assertEquals(4, df.rdd.getNumPartitions)
    val rows = df.collect()
    // 41 rows together with 40 distinct ids means each row arrives exactly once, the null row
    // included.
    assertEquals(41, rows.length)
    assertEquals((1 to 40).toSet, rows.filterNot(_.isNullAt(0)).map(_.getInt(0)).toSet)
    // Row 3 traced: price 3 * 1.25 = 3.75, ok false because 3 is odd, day 2024-01-04, at 13:00,
    // and data the byte 3.
    val r = rows.find(r => !r.isNullAt(0) && r.getInt(0) == 3).get
    assertEquals("item3", r.getString(1))
    assertEquals(new java.math.BigDecimal("3.75"), r.getDecimal(2))
    assertFalse(r.getBoolean(3))
    assertEquals(java.sql.Date.valueOf("2024-01-04"), r.getDate(4))
    assertEquals(java.sql.Timestamp.valueOf("2024-01-01 13:00:00"), r.getTimestamp(5))
    assertArrayEquals(Array[Byte](3), r.getAs[Array[Byte]](6))
    assertTrue(rows.exists(r => r.toSeq.forall(_ == null)))
  }

  @Test def readsWithTheCallersSchema(): Unit = {
    // The caller's schema names two of the seven columns and reads id, an INT column, as LongType,
    // so the row comes back as Row(7L, "item7").
    val st = StructType(Seq(StructField("id", LongType), StructField("name", StringType)))
    val df = spark.read.format(format).schema(st).options(options ++ Map("table" -> "read_items")).load()
    assertEquals(st, df.schema)
    assertEquals(41, df.count())
    assertEquals(Set(Row(7L, "item7")), df.filter("id = 7").collect().toSet)
  }

  @Test def readsEachNodeThroughTheIpMap(): Unit = {
    // All three node addresses map to one reachable address; the second map sends them to an
    // address where nothing listens, so the read fails with a connection error.
    val reachable = "127.0.1.1->127.0.0.3,127.0.1.2->127.0.0.3,127.0.1.3->127.0.0.3"
    assertEquals(41, read("ipmap" -> reachable).count())
    val unreachable = reachable.replace("->127.0.0.3", "->127.0.0.9")
    assertTrue(failure(read("ipmap" -> unreachable).count()).contains("Connection"))
  }

  @Test def refusesBadOptions(): Unit = {
    assertTrue(failure(spark.read.format(format).options(options).load()).contains("Option 'table' not specified"))
    // 200 partitions need more sessions per node than MaxClientSessions allows, so the read is
    // refused.
    assertTrue(failure(read("numPartitions" -> "200")).contains("numPartitions per node exceeds MaxClientSessions"))
  }
}
