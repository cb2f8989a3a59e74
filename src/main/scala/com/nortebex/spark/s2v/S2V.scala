/*
 * Saves a DataFrame into a table through HDFS files and a staging table. save validates the
 * options and checks the frame, then returns early when the target exists under SaveMode.Ignore.
 * Under Append it creates a missing target first. It writes the frame as ORC or Parquet under the
 * job's HDFS folder, COPYs the files into the staging table with NO COMMIT and compares the
 * rejected share with the tolerance. The Overwrite drop, the target creation and the insert from
 * staging happen only after that check passes, and updateStatus records the outcome and commits.
 * finally removes the temp tables and HDFS files whatever happened.
 */
package com.nortebex.spark.s2v

import java.sql.Connection

import org.apache.log4j.Logger
import org.apache.spark.sql.{DataFrame, SaveMode}

/**
 * Saves a DataFrame into a table: the DataFrame is written to HDFS as ORC or Parquet,
 * COPY loads the files into a staging table, and the staged rows then go into the target in one
 * transaction. The job's row in the status table records the outcome.
 */
private[nortebex] class S2V {

  def save(df: DataFrame, parameters: Map[String, String], mode: SaveMode): Unit = {
    val log = Logger.getLogger(getClass.getName)
    val utils = new S2VUtils()
    val spark = df.sparkSession
    // The temp folder given to validateUserOptions is spark.local.dir when that is set, and
    // otherwise the JVM's java.io.tmpdir.
    val tmpdir = spark.conf.getOption("spark.local.dir").getOrElse(System.getProperty("java.io.tmpdir"))
    val params = utils.validateUserOptions(parameters, mode, tmpdir)
    utils.verifyVerticaIsReachable(params)
    val nodes = utils.getVerticaNodeIPs(params)
    val conf = spark.sparkContext.hadoopConfiguration

    val (passed, messages) = utils.setupChecks(df, df.dtypes, conf, df.schema, nodes, params)
    // This throw happens before the try, so the cleanup in finally does not run for it.
    if (!passed) {
      throw new Exception("ERROR: S2V.save(): setup checks failed: " + messages.toString)
    }

    // targetExists follows the target through the steps: it is set true once Append creates the
    // table and false once Overwrite drops it, and it decides at the end whether to create the
    // table.
    var targetExists = utils.tableExists(params("table"), nodes, params)
    if (targetExists && mode == SaveMode.Ignore) {
      log.info("S2V.save(): table " + params("dbschema") + "." + params("table") + " exists, SaveMode.Ignore: nothing saved.")
      return
    }
    val schema = utils.quoteIdentifier(params("dbschema")) + "."
    val target = schema + utils.quoteIdentifier(params("table"))
    val staging = schema + utils.quoteIdentifier(params("staging_table"))
    // Option(...) catches only a null value, which selects the DDL built from the frame's schema;
    // an absent key would make params(...) throw.
    val createTarget = Option(params("target_table_ddl"))
      .getOrElse(utils.buildCreateTableStatement(params("table"), df.schema, params))
    // Under Append a missing target is created before any load, so it stays in place even when the
    // load later fails the tolerance check.
    if (!targetExists && mode == SaveMode.Append) {
      if (!utils.updateTable(createTarget, nodes, params)) {
        throw new Exception("ERROR: S2V.save(): could not create table " + target)
      }
      targetExists = true
    }

    var conn: Connection = null
    try {
      if (!utils.createTempTables(df.schema, nodes, params)) {
        throw new Exception("ERROR: S2V.save(): could not create the temp tables of job " + params("job_name"))
      }
      val fileformat = params("fileformat").toLowerCase
      // Files go to hdfs_url/job_name, with any trailing slash of hdfs_url removed; num_partitions
      // sets the repartition count and so the number of writers.
      df.repartition(params("num_partitions").toInt).write.format(fileformat)
        .save(params("hdfs_url").stripSuffix("/") + "/" + params("job_name"))

      conn = utils.getConnectionToVerticaHost(params("host"), nodes, params)
      val stmt = conn.createStatement()
      var loaded = 0L
      var rejected = 0L
      // When no files exist, COPY is skipped and loaded and rejected stay 0, which gives a failed
      // share of 0.
      if (utils.checkHDFSFilesExist(conf, params)) {
        // COPY reads through web_hdfs_url when one is given, and through hdfs_url otherwise;
        // globPattern selects the format's files inside the job folder.
        val url = (if (params("web_hdfs_url").nonEmpty) params("web_hdfs_url") else params("hdfs_url")).stripSuffix("/") +
          "/" + params("job_name") + "/" + utils.globPattern(fileformat)
        val rejects = schema + utils.quoteIdentifier(params("rejects_table"))
        // executeUpdate's count is taken as the number of rows loaded; the rejected rows are
        // counted from the rejects table next.
        loaded = stmt.executeUpdate("COPY " + staging +
          Option(params("copy_column_list")).fold("")(" (" + _ + ")") +
          " FROM " + utils.quoteLiteral(url) + " ON ANY NODE " + fileformat.toUpperCase +
          " REJECTED DATA AS TABLE " + rejects + " NO COMMIT")

        // The whole rejects table is counted, and then at most log_rejected_rows_sample_size of
        // its rows are logged as warnings.
        val count = stmt.executeQuery("SELECT count(*) FROM " + rejects)
        if (count.next()) rejected = count.getLong(1)
        count.close()
        val sample = conn.prepareStatement("SELECT rejected_data, rejected_reason FROM " + rejects + " LIMIT ?")
        sample.setInt(1, params("log_rejected_rows_sample_size").toInt)
        val rs = sample.executeQuery()
        while (rs.next()) log.warn("S2V.save(): rejected row: " + rs.getString(1) + " reason: " + rs.getString(2))
        rs.close()
      }
      // The share of rows refused, from 0 to 1. Example: 3 loaded and 1 rejected gives 1 / 4 =
      // 0.25; with nothing loaded or rejected the share is 0 rather than a division by zero.
      val failed = if (loaded + rejected == 0) 0.0 else rejected.toDouble / (loaded + rejected)
      log.info("S2V.save(): rows loaded=" + loaded + ", rejected=" + rejected + ", failed share=" + failed)

      // The comparison is strict, so a share equal to the tolerance passes: 0.25 is saved under a
      // tolerance of 0.25 and refused under 0.2. The failure is written to the status table before
      // the throw.
      if (failed > params("failed_rows_percent_tolerance").toDouble) {
        updateStatus(conn, params, success = false, failed)
        throw new Exception("ERROR: S2V.save(): failed rows share " + failed + " exceeds failed_rows_percent_tolerance=" +
          params("failed_rows_percent_tolerance") + "; rejected rows are in " + params("dbschema") + "." + params("rejects_table"))
      }
      // The old target is dropped only after the tolerance check, so a refused Overwrite leaves it
      // intact; CASCADE also drops objects that depend on it.
      if (targetExists && mode == SaveMode.Overwrite) {
        stmt.executeUpdate("DROP TABLE " + target + " CASCADE")
        targetExists = false
      }
      // Creates the target whenever it is absent at this point: after an Overwrite drop, or in a
      // mode other than Append when it did not exist.
      if (!targetExists) stmt.executeUpdate(createTarget)
      // SELECT * copies by column position, so the staging columns must be in the same order as
      // the target's.
      stmt.executeUpdate("INSERT INTO " + target + " SELECT * FROM " + staging)
      updateStatus(conn, params, success = true, failed)
      log.info("S2V.save(): job " + params("job_name") + " saved into " + target)
    } finally {
      // Runs on success and failure alike: the connection is closed first, then the job's temp
      // tables are dropped and its HDFS files deleted.
      if (conn != null) conn.close()
      utils.dropTempTables(nodes, params)
      utils.deleteHDFSFiles(conf, params)
    }
  }

  /**
   * Marks the job's row in the status table done, with its outcome, and commits the transaction.
   */
  private def updateStatus(conn: Connection, params: Map[String, String], success: Boolean, failed: Double): Unit = {
    val utils = new S2VUtils()
    // The row is found by job_name. all_done is always set true, and percent_failed_rows takes the
    // share as a fraction from 0 to 1.
    val stmt = conn.prepareStatement("UPDATE " + utils.quoteIdentifier(params("dbschema")) + "." +
      utils.quoteIdentifier(params("status_table")) + " SET all_done = ?, success = ?, percent_failed_rows = ? WHERE job_name = ?")
    stmt.setBoolean(1, true)
    stmt.setBoolean(2, success)
    stmt.setDouble(3, failed)
    stmt.setString(4, params("job_name"))
    stmt.executeUpdate()
    stmt.close()
    // Commits the connection's open transaction, which on the success path includes the insert
    // into the target.
    conn.commit()
  }
}
