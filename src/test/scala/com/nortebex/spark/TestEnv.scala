package com.nortebex.spark

import java.io.File
import java.sql.DriverManager

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.spark.sql.SparkSession

/**
 * What the tests share in their JVM: Spark on local[2], an in-process HDFS, and the stand-in
 * database started by stubs/start-db.sh.
 */
object TestEnv {
  val format = "com.nortebex.spark.datasource"
  val options = Map("host" -> "127.0.0.1", "db" -> "testdb", "user" -> "dbadmin", "password" -> "")

  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").appName("tests")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").getOrCreate()

  lazy val hdfs: MiniDFSCluster = {
    val conf = new Configuration()
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/minidfs").getAbsolutePath)
    val cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build()
    cluster.getFileSystem.mkdirs(new Path("/s2v"))
    cluster
  }

  /** The save options: the database's, the HDFS folder, and the table. */
  def saveOptions(table: String): Map[String, String] =
    options ++ Map("table" -> table, "hdfs_url" -> ("hdfs://localhost:" + hdfs.getNameNodePort + "/s2v"), "numPartitions" -> "2")

  private def postgres() = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5433/testdb", "dbadmin", "")

  /** Runs statements straight on PostgreSQL. */
  def sql(statements: String*): Unit = {
    val conn = postgres()
    try statements.foreach(s => conn.createStatement().execute(s)) finally conn.close()
  }

  /** The rows of a query straight on PostgreSQL. */
  def query(q: String): Seq[Seq[Any]] = {
    val conn = postgres()
    try {
      val rs = conn.createStatement().executeQuery(q)
      val n = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getObject)).toList
    } finally conn.close()
  }

  /** The message of what body throws, with those of its causes. */
  def failure(body: => Any): String =
    try { body; throw new AssertionError("expected a failure") }
    catch { case e: Exception => Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).map(_.toString).mkString(" / ") }
}
