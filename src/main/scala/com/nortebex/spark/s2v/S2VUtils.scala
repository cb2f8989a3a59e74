/*
 * Turns the options of a DataFrame write into one params map and then does the Vertica and HDFS
 * work around a load driven by that map. validateUserOptions runs first: it checks the raw
 * options, fills in defaults and derives per-job names such as the job name and the staging,
 * commit and status table names; every later method reads only those params keys. Connections come
 * from getConnectionToVerticaHost, which tries hosts in ring order from a preferred one, and
 * updateTable and tableExists open a new connection for each statement and close it afterwards.
 * setupChecks and the HDFS helpers vet the target before writing, the type mappers turn the
 * DataFrame schema into Vertica DDL or an Avro JSON schema, and createTempTables and
 * dropTempTables put up and take down the tables of one job.
 */
package com.nortebex.spark.s2v

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet, Statement, Timestamp}

import org.apache.spark.sql.types._
import org.apache.hadoop.fs._
import org.apache.hadoop.conf.Configuration
import java.net.URI
import java.util.{ Properties, Calendar }
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.log4j.Logger
import org.apache.log4j.Level
import scala.collection.mutable.StringBuilder
import scala.math.min
import scala.util.Random
import scala.util.control.Breaks._

  // Holds no fields, so each method works only from its arguments and the database or file system
  // it reaches; being Serializable lets an instance travel inside Spark closures to executors.
  private[nortebex] class S2VUtils extends java.io.Serializable{

    /**
      * Validates all options provided by user in their call to df.write.format("com.nortebex.spark.datasource").option(<HERE>)
      * Validates required options, and if not present, throws error.
      * Validates failed_rows_percent_tolerance option.
      */
    def validateUserOptions(userSuppliedOptions: Map[String, String], mode: SaveMode, sparktmpdir: String ) : Map[String,String] = {

      // Returns a new immutable map built from copies of the trimmed values, so
      // userSuppliedOptions itself is not changed; any violation throws IllegalArgumentException
      // before anything is returned.
      val log = Logger.getLogger(getClass.getName)

      // First pass: keys are lower-cased and trimmed, and values are trimmed, so 'Table ' and
      // 'table' end up under the same key; if two supplied keys normalise to the same string, the
      // pair the foreach visits last is the one kept.
      val useroptions = scala.collection.mutable.Map[String,String]()
      userSuppliedOptions.foreach {
        case (k,v) => {
          // A null key or value stops validation at once with an exception; nothing supplied
          // before it is kept.
          if (k == null) {
            throw new IllegalArgumentException("ERROR: S2VUtils.validateUserOptions(): option 'unknown' cannot be null.")
          }
          else if (v == null) {
            throw new IllegalArgumentException("ERROR: S2VUtils.validateUserOptions(): option '" + k + "' cannot be null.")
          }
          else if (k != null && v != null) {
            val key = k.toLowerCase.trim
            val value = v.trim
            // A value made only of spaces trims to length 0 and is rejected, for example host='
            // '; this check runs before the tolerance parse, so an empty tolerance fails here
            // first.
            if (key.equals("password") == false)           {  //  password can be length 0
              if (value.length < 1) {
                throw new IllegalArgumentException("ERROR: S2VUtils.validateUserOptions(): option for '" + key + "'is an empty string.")
              }
            }

            // The tolerance must parse as a Double and lie in [0, 1], both ends included by the
            // comparison below: '0.05' and '1' pass, '1.5' and '-0.1' throw, and 'abc' is logged
            // by the catch and then rejected by the same throw.
            if (key.equals("failed_rows_percent_tolerance")) {
              var convertedOk = false
              var percent:Double = -1.0
              try {
                percent = value.toDouble
                convertedOk = true
              }
              catch {
                case nfe: NumberFormatException => {
                  log.error("ERROR: S2VUtils.validateUserOptions(): option '" + key + "' with value '" + value + "' for 'failed_rows_percent_tolerance' could not convert to number: " + nfe)
                }
              }
              if (convertedOk == false || percent < 0 || percent > 1) {
                throw new IllegalArgumentException("ERROR: S2VUtils.validateUserOptions(): option '" + value + "' for 'failed_rows_percent_tolerance' must be a number within range (0.0,1.0].")
              }
            }
            // Stored in normalised form; later lookups such as useroptions.getOrElse("dbschema",
            // ...) depend on the lower-cased key.
            useroptions.put(key,value)
          }
        }
      }

      // Only keys put into this second map reach the rest of the connector, so a user option that
      // is not copied by name below is dropped from the returned params.
      val options = scala.collection.mutable.Map[String,String]()

      //  validate 1st class params:  table,db,user,password,host
      var requiredOptions = List("table","db","user","password","host")
      // Each required key is copied as given; the first missing one throws, naming all five
      // required keys in the message.
      requiredOptions.foreach( key => {
        if (useroptions.contains(key)) {
          options.put(key,useroptions(key))
        }
        else {
          throw new IllegalArgumentException("ERROR: S2VUtils.validateUserOptions(): option '" + key + "' not provided in options. Required options are in the following list:" + requiredOptions.toString)
        }
      })


      // 'S2V_job' plus the absolute value of a random Long, for example S2V_job123456; it keeps
      // the temp table names and the HDFS job directory apart between saves.
      val randJobName = "S2V_job" + Random.nextLong().abs.toString
      options.put("job_name", randJobName)

      // One status table per user name, upper-cased: user 'alice' gives S2V_JOB_STATUS_USER_ALICE,
      // so every job by that user adds rows to the same table.
      options.put("status_table", "S2V_JOB_STATUS_USER_" + options("user").toUpperCase)
      var len = options("table").length
      // When no dbschema is given the schema is 'public'; every SQL statement in this class
      // qualifies its table names with this value.
      options.put("dbschema", useroptions.getOrElse("dbschema", "public"))

      // Only the first 30 characters of the target name go into the temp names: table 'sales' with
      // job S2V_job42 gives S2V_TEMP_TABLE_sales_S2V_job42_STAGING, and a 40-character name is cut
      // to 30 before the suffix.
      options.put("staging_table", ("S2V_TEMP_TABLE_" + options("table").substring(0, min(30, len)) + "_" + options("job_name") + "_STAGING"))
      options.put("commit_table", ("S2V_TEMP_TABLE_" + options("table").substring(0, min(30, len)) + "_"  +  options("job_name") + "_COMMITS"))
      options.put("last_committer_table", ("S2V_TEMP_TABLE_" + options("table").substring(0, min(30, len)) + "_"  + options("job_name") + "_LASTCOMMITTER"))
      // The rejects name has no S2V_TEMP_TABLE_ prefix, and dropTempTables does not drop it.
      options.put("rejects_table", options("table").substring(0, min(30, len)) + "_" + options("job_name") + "_REJECTS" )

      // getNodeIPsFromVertica and verifyVerticaIsReachable connect through this key alone, with no
      // fallback hosts.
      options.put("primary_ip", useroptions.getOrElse("host",""))   // initial host to try to connect to.
      useroptions.get("ipmap").foreach(options.put("ipmap", _))       // read by extractOptionalIpMap only when given.
      // Used as the port in every JDBC URL built by getConnectionToVerticaHost; 5433 is what a
      // save gets when no port option is given.
      options.put("port", useroptions.getOrElse("port", "5433")) // Vertica port
      // All values stay Strings, and numeric and boolean ones are parsed only where they are read,
      // such as toBoolean on debug or toLong on strlen, so debug='yes' passes here and throws
      // later at that parse.
      options.put("debug", useroptions.getOrElse("debug", "false"))
      options.put("avrocodec", useroptions.getOrElse("avrocodec", "null"))       //  null or snappy.
      options.put("small_data", useroptions.getOrElse("small_data","false"))
      options.put("autocommit","false")                             //always false.
      options.put("batch_size", useroptions.getOrElse("batch_size","100000"))
      options.put("max_batch_size", useroptions.getOrElse("max_batch_size", "1000000"))
      // The temporary directory falls back to the sparktmpdir argument that the caller passes in.
      options.put("tmpdir", useroptions.getOrElse("tmpdir", sparktmpdir))
      // With no hdfs_url the value is empty; URI.create("") has a null scheme, so setupChecks then
      // reports a scheme error.
      options.put("hdfs_url", useroptions.getOrElse("hdfs_url",""))                //  hdfs://<namenode>:<port>/<path> where the files are written.
      // An empty web_hdfs_url makes setupChecks skip all of its webhdfs checks.
      options.put("web_hdfs_url", useroptions.getOrElse("web_hdfs_url",""))             // optional webhdfs://<namenode>:<port>/<path>.
      var EMPTYCOUNT = -1                                         //  how Last_Committer table designates it has not yetbeen updated with row count yet.
      // Stored as the string '-1'; createTempTables seeds the last-committer row with it and the
      // status row turns it into -1.0 for percent_failed_rows.
      options.put("empty_count", EMPTYCOUNT.toString)
      options.put("log_rejected_rows_sample_size", useroptions.getOrElse("log_rejected_rows_sample_size","10"))
      // The default tolerance of 0.0 is kept when the option is absent, since validation only ran
      // for supplied keys.
      options.put("failed_rows_percent_tolerance", useroptions.getOrElse("failed_rows_percent_tolerance","0.0"))
      // strlen sets the VARCHAR length for string columns in getVerticaTypeFromSparkType; the
      // default 1024 gives VARCHAR(1024).
      options.put("strlen", useroptions.getOrElse("strlen", "1024"))
      options.put("fileformat", useroptions.getOrElse("fileformat", "orc"))    // orc or parquet

      // The mode is kept as a plain string, and other methods compare it by exact text, such as
      // "Append" in createTempTables and "ErrorIfExists" in setupChecks.
      val saveMode: String = mode match {
        case SaveMode.Append       =>  "Append"
        case SaveMode.Overwrite    =>  "Overwrite"
        case SaveMode.ErrorIfExists =>  "ErrorIfExists"
        case SaveMode.Ignore      =>  "Ignore"
        case any  => throw new IllegalArgumentException("ERROR: S2V.save():  SaveMode=" + mode.toString + " is not supported.  " +
          " Please choose one of 'SaveMode.Append',"  +
          " 'SaveMode.Overwrite', SaveMode.Ignore',or 'SaveMode.ErrorIfExists'.")
      }
      options.put("save_mode", saveMode)

      val numPartitionsDefault = 16
      // The user key is 'numpartitions' with no underscore, while the stored key is
      // 'num_partitions'; setupChecks divides it by the count of UP nodes.
      options.put("num_partitions", useroptions.getOrElse("numpartitions",  numPartitionsDefault.toString))
      // Both target_table_ddl and copy_column_list can be stored with a null value, so a reader
      // must expect null rather than a missing key.
      options.put("target_table_ddl", useroptions.getOrElse("target_table_ddl", null))

      // Allow copy column list. e.g: "col1, col2 FILLER VARCHAR(10), col3, col4 AS (col2 || '-' || col3)"
      options.put("copy_column_list", useroptions.getOrElse("copy_column_list", null))

      //  mask password for the logging print stmts only
      var sb= new StringBuilder
      // The log line lists every option except the password value, which is replaced by MASKED;
      // the order follows the mutable HashMap and is unspecified.
      options.foreach{case(k,v) => if (k.equals("password")) {sb.append(k + "=" + "MASKED")}  else sb.append(k + "=" + v + ", ")   }

      log.info("All user options and S2V options validated ok: " + sb.toString)
      log.info("Unique job name: " + options("job_name") + " will appear in Vertica table: " + options("dbschema") + "." + options("status_table"))
      options.toMap
    }

    /**
     * Wraps the name in double quotes and doubles each inner double quote: my"tab becomes
     * "my""tab", so the name cannot close the quoted identifier early.
     */
    private[nortebex] def quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

    /**
     * Wraps the value in single quotes and doubles each inner quote: O'Brien becomes 'O''Brien';
     * the status-row inserts build their string values this way.
     */
    private[nortebex] def quoteLiteral(value: String): String = "'" + value.replace("'", "''") + "'"

    /**
     * Makes sure the per-user status table exists and adds one row for this job; dfSchema is never
     * read. Each statement runs through updateTable on its own connection, and the result is false
     * if any of them failed.
     */
    def createS2VJobStatusTable(dfSchema: StructType,  nodes:List[String], params: Map[String,String] ) : Boolean = {

      var setupOK = true
      var createStatement:String   = ""
      var comment:String           = ""
      var insertStatement:String   = ""
      val log = Logger.getLogger(getClass.getName)

      var table = params("status_table")
      // This wall-clock text only goes into the table comment; the row itself gets the Timestamp
      // below.
      val jobStartTime = Calendar.getInstance().getTime().toString()

      // Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff, which is
      // placed inside single quotes as the start_time literal.
      val timestamp = new Timestamp(new java.util.Date().getTime())

      createStatement =
        "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) +
          "(target_table_schema VARCHAR(128), " +
          "target_table_name VARCHAR(128), " +
          "save_mode VARCHAR(128), " +
          "job_name VARCHAR(256), " +
          "start_time TIMESTAMPTZ, " +
          "all_done BOOLEAN NOT NULL, " +
          "success BOOLEAN NOT NULL, " +
          "percent_failed_rows DOUBLE PRECISION)"

      comment =
        "COMMENT ON TABLE " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " IS " +
          "'Persistent job status table showing all jobs, serving as permanent record of data loaded from Spark to Vertica. " +
          "Creation time:" + jobStartTime + "'"

      insertStatement =
        "INSERT into " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " VALUES (" +
          quoteLiteral(params("dbschema")) + "," +
          quoteLiteral(params("table")) + ","   +
          quoteLiteral(params("save_mode")) + "," +
          quoteLiteral(params("job_name")) + ","  +
          "'" + timestamp + "',"            +
          "false,false," +             //all_done=false, success=false
          params("empty_count").toDouble.toString  +    //percent_failed_rows=empty_count (-1)
          ")"

      // If tableExists cannot reach Vertica it returns false, so CREATE TABLE IF NOT EXISTS is
      // still issued, and it does no harm when the table is already there.
      if (tableExists(table, nodes, params) == false) {
        log.info("Creating " + table + " now via statement: " + createStatement)
        // &= keeps going after a failure, so every statement is still tried, but a single false
        // leaves the whole result false.
        setupOK &= updateTable(createStatement, nodes, params)
        setupOK &= updateTable(comment, nodes, params)
      }

      setupOK &= updateTable(insertStatement, nodes, params)

      if (setupOK) {
        log.info("createJobStatusTable: created job status table " + params("dbschema") + "." + table)
      }
      else {
        log.error("createJobStatusTable: FAILED to create job status table " + params("dbschema") + "." + table)
      }
      setupOK
    }



    /**
      * Checks possible points of failure before starting to save df to disk:
      *   -that the dbschema exists and Vertica session limits fit num_partitions
      *   -that the "dbschema"."table" does not conflict with an existing table (ErrorIfExists) or view
      *   -that identifier lengths and column types are supported by Vertica
      *   -that the hdfs_url (and optional web_hdfs_url) are valid
      * @return (false, messages) if any check fails, otherwise (true, messages)
      */
    def setupChecks(sampleDf: DataFrame, dtypes:Array[(String, String)], conf: Configuration, dfSchema: StructType, nodes: List[String], params:Map[String,String]) : (Boolean, StringBuffer) = {

      // Failures are gathered instead of thrown: each check sets passed=false and adds text to
      // messages. Any exception, including the deliberate throws below, lands in the final catch,
      // which appends it and skips all later checks.
      var conn: Connection = null
      var stmt: Statement  = null

      var query: String  = ""
      var rs: ResultSet = null

      val log = Logger.getLogger(getClass.getName)
      // Debug raises the level of the whole package logger, a global setting that stays in force
      // for later calls in the same JVM.
      if (params("debug").toBoolean) {
        Logger.getLogger("com.nortebex.spark.s2v").setLevel(Level.DEBUG)
      }

      var passed:Boolean = true
      val messages = new StringBuffer()

      try {

        // params("host") is tried first, and nodes act as fallbacks in ring order.
        conn = getConnectionToVerticaHost(params("host"), nodes, params)
        stmt = conn.createStatement()

				// Check whether Schema exists
        query = "select count(*) from v_catalog.schemata where schema_name ilike ?"

        // Bound as a parameter and compared with ILIKE, so the match ignores case, and % or _ in
        // the schema name act as wildcards.
        val schemaStmt = conn.prepareStatement(query)
        schemaStmt.setString(1, params("dbschema"))
        rs = schemaStmt.executeQuery()
        if (rs.next()) {
          if (rs.getInt("count") == 0) {
            passed = false
            messages.append("Vertica schema '" + params("dbschema") + "' does not exist." +
              ". ")
          }
        }
        rs.close()
        schemaStmt.close()

				// Check whether maxClientSessions is set properly
        var maxClientSessions= 0
        var numVerticaNodes = 0

        // If the parameter row is missing, maxClientSessions stays 0, and the sessions check below
        // then fails for any positive num_partitions.
        query = "SELECT CURRENT_VALUE FROM CONFIGURATION_PARAMETERS WHERE parameter_name='MaxClientSessions'"
				rs = stmt.executeQuery(query)
				if (rs.next()) {
					maxClientSessions = rs.getInt("CURRENT_VALUE")
				}
				rs.close()

        query = "select count(*)  from nodes where node_state='UP'"
				rs = stmt.executeQuery(query)
				if (rs.next()) {
					numVerticaNodes = rs.getInt("count")
				}
				rs.close()

        // Every node must allow ceil(num_partitions / UP nodes) client sessions: 16 partitions on
        // 3 nodes needs 6, so MaxClientSessions of 5 fails. With no UP nodes that case is reported
        // by itself and the ratio is never computed.
        if (numVerticaNodes < 1) {
					passed = false
          messages.append("There are no Vertica nodes with current status = 'UP'.")
        }
				else if (maxClientSessions < math.ceil(params("num_partitions").toDouble / numVerticaNodes.toDouble) ) {
					passed = false
					messages.append("S2V option 'numPartitions'(" + params("num_partitions") + ") divided by the number of Vertica nodes(" + numVerticaNodes + ") equals " + math.ceil(params("num_partitions").toDouble / numVerticaNodes.toDouble).toString + ", which exceeds the current Vertica 'MAX_CLIENT_SESSIONS'(" + maxClientSessions.toString() + ") alotted per Vertica node." + ". ")
				}
        rs.close()


        // Check whether table exists...if it does, throw error message because user indicated to error out.
        var exists = false
        // Only a count of exactly 1 sets exists; the result is used right away for ErrorIfExists
        // and then reset for the view check.
        query = "select count(*) from tables where table_schema ILIKE ? and table_name ILIKE ?"
        val tablesStmt = conn.prepareStatement(query)
        tablesStmt.setString(1, params("dbschema"))
        tablesStmt.setString(2, params("table"))
        rs = tablesStmt.executeQuery()
        if (rs.next()) {
          exists = (rs.getInt("count") == 1)
        }
        rs.close()
        tablesStmt.close()

        // Check for existing table...only ErrorIfExists results in an early error.
        params("save_mode") match  {
          // This throw is caught by the outer catch and becomes passed=false with its message;
          // Append, Overwrite and Ignore go on past this point even when the table exists.
          case "ErrorIfExists"  => {
            if (exists) {
              throw new Exception("ERROR: SaveMode.ErrorIfExists...This table: " + params("dbschema") + "." + params("table") + " exists, which is disallowed.")
            }
          }
          case  _ =>
        }
        // The file format is compared without regard to case, so 'orc', 'ORC' and 'Parquet' pass;
        // any other value throws, and the outer catch turns that into a failed check.
        if (params("fileformat").equalsIgnoreCase("ORC") == false && params("fileformat").equalsIgnoreCase("PARQUET") == false)  {
          throw new Exception("ERROR: Parquet and ORC are supported fileformat. fileformat : " + params("fileformat") + " is not supported.")
        }

        // Check for table name conflicts against existing views.
        exists = false
        // A view with the target name fails the checks in every save mode, not only in Ignore.
        query = "select count(*) from views where table_schema ILIKE ? and table_name ILIKE ?"

        val viewsStmt = conn.prepareStatement(query)
        viewsStmt.setString(1, params("dbschema"))
        viewsStmt.setString(2, params("table"))
        rs = viewsStmt.executeQuery()
        if (rs.next()) {
          exists = (rs.getInt("count") == 1)
        }
        rs.close()
        viewsStmt.close()

        if (exists) {  //Error, table name already used by a view in Vertica
          passed = false
          messages.append("ERROR: SaveMode.Ignore...This table name: " + params("dbschema") + "." + params("table") + " exists as a View in Vertica.  " +
            "Table name provided cannot refer to an existing view in Vertica.")
        }

        //  check for column name lengths (< 128 chars) etc. passed = false and add to messages as needed.
        var s:StructField = null
        var rules = "Please refer to the Identifiers section under SQL Reference Manual in Vertica Documentation for more information"
        // A column name over 128 characters fails the checks; a name with a space only logs a
        // warning, and the checks still pass.
        val iter = dfSchema.iterator
        while (iter.hasNext) {
          s  = iter.next()
          if (s.name.size > 128) {
            passed = false
            messages.append("Error: DataFrame Schema column '" + s.name + "' can be no larger than 128 characters in Vertica, please see: " +
              rules + ". ")
          }
          if (s.name.contains(" ")) {
            log.warn("DataFrame Schema column '" + s.name + "' cannot contain a space, or dataframe " + params("fileformat")  + " writer fails with java.lang.IllegalArgumentException. ")
          }
        }
        // The same 128-character limit applies to the table and schema names, using the same
        // message text.
        if (params("table").size > 128) {
           passed = false
           messages.append("Error: DataFrame Schema column '" + params("table") + "' can be no larger than 128 characters in Vertica, please see: " +
             rules + ". ")
        }
        if (params("dbschema").size > 128) {
           passed = false
           messages.append("Error: DataFrame Schema column '" + params("dbschema") + "' can be no larger than 128 characters in Vertica, please see: " +
             rules + ". ")
         }
        // Flag error on array, map, or struct type.  Binary type is ok
        for (col <- dtypes) {
          // dtypes holds type names as strings such as ('tags', 'ArrayType(StringType,true)'), so
          // a substring test also finds these types nested inside other names.
          val colname = col._1
          val coltype = col._2
          if ( (coltype.contains("ArrayType") == true) ||  ((coltype.contains("MapType") == true)) ||  (coltype.contains("StructType") == true)) {
            passed = false
            messages.append("Error: Vertica currently does not support ArrayType, MapType, StructType; please ensure your DataFrame does not contain any of these types.  Your DataFrame column name '" +
              colname + "' is type: " + coltype)
          }
        }

        //  hdfs_url
        val uri_hdfs = URI.create(params("hdfs_url"))
        // Scala's != compares by equals, so the scheme must be exactly lower-case 'hdfs'; an empty
        // hdfs_url gives a null scheme and is reported here.
        val scheme = uri_hdfs.getScheme()
        if (scheme != "hdfs") {
          passed = false
          messages.append("hdfs_url scheme should be 'hdfs', but user provided:" + uri_hdfs.getScheme() + ". ")
        }
        if (uri_hdfs.getPath().size == 0){
          passed = false
          messages.append("hdfs_url path is not valid, user provided:" + uri_hdfs.getPath() + ". ")
        }

        //  make sure the hdfs_url path exists.
        val (pathExists, msg) = HDFSPathExists(conf, params)
        if (pathExists == false) {
          passed = false
          messages.append(msg)
        }

        //  web_hdfs_url
        if (params("web_hdfs_url").size > 0) {
          // Only checked when a webhdfs URL is given: its scheme must be 'webhdfs', and its host
          // and path must equal those of hdfs_url, so the two URLs may differ in port.
          val uri_webhdfs = URI.create(params("web_hdfs_url"))
          val scheme = uri_webhdfs.getScheme()
          if (scheme != "webhdfs") {
            passed = false
            messages.append("web_hdfs_url scheme should be 'webhdfs', but user provided:" + uri_webhdfs.getScheme() + ". ")
          }
          if (uri_webhdfs.getPath().size == 0){
            passed = false
            messages.append("web_hdfs_url path is not valid, user provided:" + uri_webhdfs.getPath() + ". ")
          }
          if (uri_hdfs.getHost() != uri_webhdfs.getHost() ) {
            passed = false
            messages.append("Hosts for HDFS and WEBHDFS are different: " + uri_hdfs.getHost() + " and " + uri_webhdfs.getHost() + ". ")
          }
          if (uri_hdfs.getPath() != uri_webhdfs.getPath() ) {
            passed = false
            messages.append("Paths for HDFS and WEBHDFS are different: " + uri_hdfs.getPath() + " and " + uri_webhdfs.getPath() + ". "   )
          }
        }

        // Check temp table is not being appended.
        if (params("save_mode").equals("Append")) {
          // For Append, a target that is a temporary table fails; no row found means isTemp stays
          // false and the check passes.
          query = " select is_temp_table as t from v_catalog.tables where table_name=? and table_schema=?"
          val tempStmt = conn.prepareStatement(query)
          tempStmt.setString(1, params("table"))
          tempStmt.setString(2, params("dbschema"))
          rs = tempStmt.executeQuery()
          var isTemp = false
          if (rs.next()) {
            isTemp = rs.getBoolean("t")
          }
          rs.close()
          tempStmt.close()
          if (isTemp == true) {
            passed = false
            messages.append(" Cannot append to a temporary table: " + params("dbschema") + "." + params("table"))
          }
        }
      }
      catch {
        // Throwable is caught, so errors as well as exceptions end up as a failed result instead
        // of escaping to the caller.
        case e : Throwable => {
          log.debug("ERROR during SETUP CHECKS.")
          passed = false
          messages.append(e.toString)
        }
      }
      finally {
        // The connection is closed on every path, including after a check has thrown part way
        // through.
        if (stmt != null) {stmt.close()}
        if (conn != null) {conn.close()}
      }

      (passed, messages)
    }


    /**
      * Called from SetupChecks.
      * @return true if HDFS directory already exists, otherwise return false.
      */
    def HDFSPathExists(conf: Configuration, params :scala.collection.immutable.Map[String,String]) : (Boolean, String) = {
      // exists is true only when fs.exists says so; a missing directory or an exception leaves it
      // false, with an explanation in message. An existing path returns an empty message.
      var exists = false
      var message = ""

      val uri = URI.create(params("hdfs_url"))
      val fs = FileSystem.get(uri,conf)
      val p = new Path(uri.getScheme, uri.getAuthority, uri.getPath.stripSuffix("/"))

      try {
        if (fs.exists(p) == true) {
          exists = true
        }
        else {
          message += ("HDFS path provided does not exist.  Path=" + p.toString)
        }
      }
      catch {
        case e: Exception => {
          message += e.toString
        }
      }
      (exists, message)
    }

    /**
      * Returns glob pattern for fileformat.
      * Used when looking for existence of supplied fileformat.
      */
    def globPattern(ff: String): String = { if (ff.toLowerCase.equals("orc")) "*.orc" else "*.parquet"  }

    /**
      * Checks for files matching the fileformat glob under <hdfs_url>/<job_name>.
      * returns true if the files exist, false if they don't
      */
    def checkHDFSFilesExist(conf:Configuration, params :scala.collection.immutable.Map[String,String]) : Boolean = {

      val uri = URI.create(params("hdfs_url"))
      val fs = FileSystem.get(uri,conf)
      val path = new Path(uri.getScheme, uri.getAuthority, uri.getPath )
      val job = new Path(path, params("job_name"))
      val p = new Path(job, globPattern(params("fileformat")))

      val statuses = fs.globStatus(p)    // if no files, will return empty array...statuses.length=0
      statuses.length != 0
    }

    /**
      * Attempt to delete the <hdfs_url>/<job_name> directory.
      */
    def deleteHDFSFiles(conf: Configuration, params :scala.collection.immutable.Map[String,String] ) = {
      val log = Logger.getLogger(getClass.getName)

      // The job directory is hdfs_url with any trailing slash removed, then '/' and the job name;
      // it is the same directory that checkHDFSFilesExist globs under.
      val uri = URI.create(params("hdfs_url"))
      val fs = FileSystem.get(uri,conf)
      val p = new Path(uri.getScheme, uri.getAuthority, uri.getPath.stripSuffix("/") + "/" + params("job_name"))

      var deleted = false
      try {
        if (fs.exists(p)) {
          log.info("Attempting to delete HDFS path: " + p.toUri())
          // The delete is recursive, and success is judged by checking again that the path is
          // gone, not by the return value of delete.
          fs.delete(p, true)
          if (fs.exists(p) == false) {
            deleted = true
            log.info("Successfully deleted HDFS path: " + p.toUri())
          }
        }
      }
      catch {
        // Errors are only logged; this method never throws from the delete and returns nothing to
        // the caller.
        case e:Exception => log.warn(e.toString)
      }
      if (deleted == false) {
        log.error("Unable to delete the HDFS path: " + p.toUri())
      }
    }


    //  extractOptionalIpMap(params) will either fill a map[string,string] with the (virtual,physical) pairs provided by user,
    //  or it will return an empty map
    def extractOptionalIpMap(params :scala.collection.immutable.Map[String,String]) : scala.collection.immutable.Map[String,String] = {
      // The DEBUG flag is fixed at false, so the per-pair log line below never prints.
      val DEBUG = false
      var mapProvided = false

      if (params.contains("ipmap")) mapProvided = true
      val mapping = scala.collection.mutable.Map[String,String]()  //will hold (virtual IP, physical IP) pairs
      val log = Logger.getLogger(getClass.getName)

      var split:Array[String] = null
      if (mapProvided == true) {
        // Example: 'a->b, c->d' gives a→b and c→d with both sides trimmed; an entry without
        // exactly one '->' throws, and when a virtual IP repeats, its last mapping wins.
        split = params("ipmap").split(",")
        for (s <- split) {
          val subsplit = s.split("->")
          if (subsplit.length != 2) {
            throw new Exception("ERROR: unable to split your ipmap, try style of \"ip1->ip2,ip3->ip4,...\" please.  You provided:" + s)
          }
          var k = subsplit(0).trim()
          var v = subsplit(1).trim()
          if (DEBUG) log.info("getOptionalIpMap() k=>" + k + "<=   v=>" + v + "<=")
          mapping.put(k,v)
        }
      }

      // Without an ipmap option the result is an empty immutable map, and getVerticaNodeIPs then
      // keeps every public IP from Vertica.
      if (mapProvided == true) mapping.toMap else Map[String,String]()         //convert to immutable map
    }


    //  getNodeIPsFromVertica() creates(privIP, pubIP) map from Vertica v_catalog.nodes info
    //
    def getNodeIPsFromVertica(params:scala.collection.immutable.Map[String,String]) : scala.collection.mutable.Map[String,String] = {
      val log = Logger.getLogger(getClass.getName)
      if (params("debug").toBoolean) {
        Logger.getLogger("com.nortebex.spark.s2v").setLevel(Level.DEBUG)
      }

      log.debug("getNodeIPsFromVertica: params(primary_ip)=" + params("primary_ip"))

      val ipmap = scala.collection.mutable.Map[String,String]()
      var conn: Connection = null
      var stmt: Statement  = null

      try {
        // The empty node list means only primary_ip is tried.
        conn = getConnectionToVerticaHost(params("primary_ip"), List[String](), params)
        stmt = conn.createStatement()

        // Only nodes in state UP are listed; each private node_address maps to its export_address.
        var query=
          "SELECT " +
            "node_address AS privIP, " +
            "export_address AS pubIP " +
            "FROM v_catalog.nodes " +
            "where node_state='UP'"

        val rs = stmt.executeQuery(query)
        while (rs.next()) {
          // update overwrites, so two rows with the same node_address leave only the last one.
          ipmap.update(rs.getString("privIP"), rs.getString("pubIP"))
        }
        rs.close()
      }
      catch {
        case e: Exception => {
          log.error("getNodeIPsFromVertica: FAILED to retrieve node IPs from Vertica host:" + params("primary_ip"))
          // Any failure clears the partial result and returns an empty map; getVerticaNodeIPs
          // treats an empty map as fatal.
          ipmap.clear()
        }
      }
      finally {
        if (stmt != null) {stmt.close()}
        if (conn != null) {conn.close()}
      }

      log.debug("getNodeIPsFromVertica: ipmap=" + ipmap.toString)
      ipmap
    }

    //**********************************************************************************
    //  verifyVerticaIsReachable:
    //  simple check:  connect to Vertica and perform simple query "select version()".
    //  throws if unable to connect or query.
    def verifyVerticaIsReachable(params: scala.collection.immutable.Map[String,String]) : Boolean = {

      val logger = Logger.getLogger(getClass.getName)

      var reachable = false
      var conn: Connection = null
      var stmt: Statement  = null

      try {
        // Unlike getNodeIPsFromVertica, a failure here is logged and thrown again, so callers
        // never get false from a failed connection; false only means version() returned no row.
        conn = getConnectionToVerticaHost(params("primary_ip"), List[String](), params)
        stmt = conn.createStatement()
        val query =
          "SELECT " +
            "version()"

        val rs = stmt.executeQuery(query)
        if (rs.next()) {
          reachable = true
        }
        rs.close()
      }
      catch {
        case e: Exception => {
          logger.error("FAILED to query Vertica successfully. Terminating, please verify Vertica is reachable from Spark, and your Vertica params are correct (host, user, password, db).")
          throw e
        }
      }
      finally {
        if (stmt != null) {stmt.close()}
        if (conn != null) {conn.close()}
      }

      reachable
    }

    // gets all Vertica nodes IPs, public facing, returns as a list that can be used for round robin connection attempts.
    def getVerticaNodeIPs(params: scala.collection.immutable.Map[String,String]) : List[String] = {

      val log = Logger.getLogger(getClass.getName)

      // send query to host provided with user host
      val verticamap = getNodeIPsFromVertica(params)
      // An empty map, whether from an error or from no UP nodes, stops the save with an exception.
      if (verticamap.isEmpty) {
        throw new Exception("ERROR: S2V.save(): Unable to retrieve Vertica node IPs from Vertica host:" + params("primary_ip"))
      }
      val usermap = extractOptionalIpMap(params)

      val finalmap = scala.collection.mutable.Map[String,String]()
      // Example: Vertica reports p1→q1 and p2→q2, and ipmap is 'p1->r1'; the result holds r1 and
      // q2. User entries for unknown private IPs are ignored.
      for ( (privIP, pubIP) <- verticamap) {
        if (usermap.contains(privIP)) {
          finalmap.update(privIP, usermap(privIP))   //use IP provided by user
        }
        else {
          finalmap.update(privIP, pubIP)             //use public IP from Vertica
        }
      }
      log.debug("Vertica node IPs mapping=" + finalmap.toString())
      // Only the public addresses are returned, in HashMap order; two nodes mapped to the same
      // address both stay in the list.
      finalmap.values.toList
    }


    /**
      * issue DDL/DML against Vertica via JDBC:
      * CREATE TABLE <table>...
      * CREATE TABLE <temptable>
      * INSERT INTO <status>
      * DROP TABLE...
      *
      * If error with "create " statements, determine if it is "already exists" type error. This is OK.
      * If error with "drop " statements, determine if it is "does not exist" type error.  This is OK.
      * Other errors return false.
      *
      * @return true on success, false on failure.
      */
    def updateTable(updateStatement: String, nodes: List[String], params: Map[String,String] ): Boolean = {
      var success = false
      var conn: Connection = null
      var stmt: Statement  = null

      try {
        // A random node is the preferred host on each call, which spreads statements over the
        // cluster; an empty nodes list makes Random.nextInt throw, and the catch below turns that
        // into false.
        conn = getConnectionToVerticaHost(nodes(Random.nextInt(nodes.length)), nodes, params)
        stmt = conn.createStatement()
        stmt.executeUpdate(updateStatement)
        // The connection has AutoCommit off, so this commit is what makes the change take effect
        // before the connection closes.
        conn.commit()
        success=true
      }
      catch {
        case e :Throwable => {
          // Both tests are on lower-cased text: a CREATE failing with 'already exists' counts as
          // success, as does a DROP failing with 'does not exist'. Any other error, including a
          // connection failure, returns false without logging.
          if (updateStatement.toLowerCase.contains("create ") && e.toString.toLowerCase().contains("already exists"))  success=true
          if (updateStatement.toLowerCase.contains("drop ") && e.toString.toLowerCase().contains("does not exist")) success=true
        }
      }
      finally {
        if (stmt != null) {stmt.close()}
        if (conn != null) {conn.close()}
      }
      success
    }

    /**
      * Returns true for the Spark types known to the connector; throws for anything else.
      */
    def isSupportedType(x: Any) : Boolean = x match {
      // Bare names such as ArrayType, MapType and StructType match the companion objects; real
      // column types of those kinds are matched by the _: cases further down.
      case ArrayType => true
      case BinaryType => true
      case BooleanType => true
      case ByteType => true
      case CalendarIntervalType => true
      case DateType => true
      case DecimalType.SYSTEM_DEFAULT => true
      case DecimalType.USER_DEFAULT => true
      case DoubleType => true
      case FloatType => true
      case IntegerType => true
      case LongType => true
      case NullType => true
      case ShortType => true
      case StringType => true
      case TimestampType => true
      case MapType => true
      case StructType => true
      case StructField => true
      case _:ArrayType => true
      case _:MapType => true
      case _:StructType => true
      case _:StructField => true
      // So the method never returns false: a type that is neither listed nor a decimal throws
      // instead.
      case _ =>  {
        // other DecimalType precisions/scales are accepted by name
        if (!x.toString.toLowerCase.contains("decimaltype")) {
          throw new Exception("ERROR: S2VUtils.isSupportedType(): type not found" + x.toString)
        }
        else
          true
      }
    }

    /**
     * Maps one Spark column type to Vertica DDL text; DecimalType gives bare DECIMAL here because
     * buildCreateTableStatement adds the precision afterwards. A type that isSupportedType rejects
     * throws before the match is reached.
     */
    def getVerticaTypeFromSparkType(sparkType: org.apache.spark.sql.types.DataType, strlen:Long, debug: Boolean) : String = {

      val log = Logger.getLogger(getClass.getName)
      if (debug) {
        Logger.getLogger("com.nortebex.spark.s2v").setLevel(Level.DEBUG)
      }

      if (isSupportedType(sparkType)) {
        log.debug("getVerticaTypeFromSparkType: SUPPORTEDTYPE")
      }
      else {
        log.debug("getVerticaTypeFromSparkType: UNSUPPORTED TYPE.")
      }

      if (isSupportedType(sparkType) == false) {
        throw new Exception("ERROR: S2VUtils.getVerticaTypeFromSparkType(): type not found" + sparkType.toString)
      }

      var verticaType = sparkType match {
        case ByteType => "TINYINT"
        case ShortType => "SMALLINT"
        case DoubleType => "DOUBLE PRECISION"
        case FloatType => "FLOAT"
        case BinaryType => "VARBINARY(65000)"
        case NullType => "null"
        case BooleanType => "BOOLEAN"
        case DateType => "DATE"
        case TimestampType => "TIMESTAMP"
        case CalendarIntervalType  => "INTERVAL"
        case StringType => {
          // strlen 1024 gives VARCHAR(1024), 100000 gives LONG VARCHAR(100000), and anything above
          // 32000000 is capped at LONG VARCHAR(32000000).
          val size = min(strlen,32000000)      //  (32MB)
          var vtype = "VARCHAR"
          if (size > 65000)  vtype = "LONG VARCHAR"             //(32MB)
          vtype + "(" +  size + ")"
        }
        case IntegerType => "INTEGER"    //  (32-bit)
        case LongType => "BIGINT"        //  (64-bit)
        case _:DecimalType => "DECIMAL"  //  same as NUMERIC
        // Array, map and struct types pass isSupportedType and land here as VARBINARY(65000).
        case _ =>  "VARBINARY(65000)"
      }
      log.debug("getVerticaTypeFromSparkType: type=" + sparkType.toString() + "; verticaType=" + verticaType)
      verticaType
    }

    /**
     * Gives the Avro primitive name used by convertDFSchemaToJSONSchema: dates, timestamps,
     * decimals and intervals travel as strings, ByteType as bytes, and ShortType is widened to
     * int.
     */
    def getAvroTypeFromSparkType(sparkType: org.apache.spark.sql.types.DataType, debug: Boolean) : String = {
      val log = Logger.getLogger(getClass.getName)
      if (debug) {
        Logger.getLogger("com.nortebex.spark.s2v").setLevel(Level.DEBUG)
      }
      if (isSupportedType(sparkType) == false) {
        throw new Exception("ERROR: S2VUtils.getAvroTypeFromSparkType(): type not found" + sparkType.toString)
      }
      sparkType match {
        case BinaryType => "bytes"
        case BooleanType => "boolean"
        case ByteType => "bytes"
        case CalendarIntervalType => "string"
        case DateType => "string"
        case _:DecimalType => "string"
        case DoubleType => "double"
        case FloatType => "float"
        case IntegerType => "int"
        case LongType => "long"
        case NullType => "null"
        case ShortType => "int"
        case StringType => "string"
        case TimestampType => "string"
        // Nested types such as arrays, maps and structs fall through to bytes, with a debug note.
        case _ => {
          log.debug("S2VUtils.getAvroTypeFromSparkType(): avro type not found: " + sparkType.toString() + ". Converting to bytes for avro encoding.")
          "bytes"
        }
      }
    }

    //  used in creating target table only
    def buildCreateTableStatement(tableName:String, dfSchema: StructType, params: Map[String,String] ): String = {
      var log = Logger.getLogger(getClass.getName)
      if (params("debug").toBoolean) {
        Logger.getLogger("com.nortebex.spark.s2v").setLevel(Level.DEBUG)
      }

      val sb = new StringBuilder()
      // Schema and table are quoted separately, so a dot inside either name stays part of that
      // name.
      sb.append("CREATE table " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(tableName) + " (")

      var s:StructField = null
      var first = true
      var iter = dfSchema.iterator
      while (iter.hasNext) {
        s  = iter.next()
        log.debug("buildCreateTableStatement(): colname=\"" + s.name + "\"" + "; type=" + s.dataType + "; nullable=" + s.nullable)
        // The separator goes before every column except the first, so the list has no trailing
        // comma.
        if (first == false) {
          sb.append(",\n")
        }
        first = false
        sb.append(quoteIdentifier(s.name) + " ")
        var decimalQualifier=""

        //need to extract precision and scale from Spark dataType like "DecimalType(10,3)"
        if (s.dataType.toString.contains("DecimalType")) {
          var p = """DecimalType\((\d+)\)""".r
          if (s.dataType.toString.matches(p.toString)) {

            val p(prec) = s.dataType.toString
            decimalQualifier = "(" + prec + ")"
          }

          var ps = """DecimalType\((\d+),(\d+)\)""".r
          if (s.dataType.toString.matches(ps.toString)) {
            val ps(prec,sc) = s.dataType.toString
            decimalQualifier = "(" + prec + "," + sc + ")"
          }
        }

        val col = getVerticaTypeFromSparkType(s.dataType, params("strlen").toLong, params("debug").toBoolean ) + decimalQualifier

        sb.append(col)
        // Non-nullable Spark fields become NOT NULL columns; nullable fields get no constraint.
        if (s.nullable == false) sb.append(" NOT NULL")
      }
      // The new table takes the privileges of its schema through INCLUDE SCHEMA PRIVILEGES.
      sb.append(")  INCLUDE SCHEMA PRIVILEGES ")
      log.debug("buildCreateTableStatement: " + sb.toString())
      sb.toString
    }



    /**
      * Gets called by many other methods.  Returns connection from driver, or an executor.
      *
      * returns a connection to a valid Vertica host from the list of nodes provided.
      * preferredhost will be first in list tried.
      * @throws exception if cannot connect to any host
      */
    def getConnectionToVerticaHost(preferredHost: String, nodes: List[String], params: Map[String,String]) : Connection =  {

      val DEBUG = false
      var log = Logger.getLogger(getClass.getName)

      val driverName = "com.nortebex.jdbc.Driver"
      val myProp = new Properties()
      myProp.put("user",params("user"))
      myProp.put("password",params("password"))
      // AutoCommit is set to false in the connection properties and again through setAutoCommit
      // below, so every caller has to commit its own changes.
      myProp.put("AutoCommit",false.asInstanceOf[java.lang.Boolean])

      var vNodes = List[String]()

      // The preferred host is added in front only when it is not already listed, so no host
      // appears twice; with nodes [a,b,c], preferring b tries b, c, a, and preferring d tries d,
      // a, b, c.
      if (nodes.contains(preferredHost)) {
        vNodes = nodes
      }
      else {
        vNodes = preferredHost :: nodes
      }

      // try to connect to starthost, stop at the first connection obtained.
      var connectionString =""
      var conn:Connection = null
      var host = ""
      val startIndex = vNodes.indexOf(preferredHost)
      var index = startIndex

      breakable {
        for (i <- 0 to vNodes.length - 1) {
            // The modulo wraps the ring, so each host is tried once, beginning at the preferred
            // one.
            index = (startIndex + i) % vNodes.length
            host = vNodes(index)
            connectionString = "jdbc:vertica://" + host + ":" + params("port") + "/" + params("db")
            if (DEBUG) log.info("getVerticaConnection: trying host:" + host + ". connection_string=" + connectionString + "\n")

            try {
              // The driver class is loaded again on every attempt; a load failure is caught and
              // logged like a failed connection, and the loop moves on.
              Class.forName(driverName).newInstance
              conn = DriverManager.getConnection(connectionString, myProp)
              conn.setAutoCommit(false)
              conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED)
            }
            catch {
              case e: Exception =>
                log.error("ERROR: Could not connect to Vertica: " + e.toString)
              // After logging, the next host in ring order is tried.
            }

            // The first connection that opens ends the loop; later hosts are never tried.
            if (conn != null) {
              break
            }
        }
      }

      // The exception lists every host that was tried, in ring order.
      if (conn == null) {
        throw new Exception("ERROR: S2VUtils.getConnectionToVerticaHost(): FATAL ERROR. cound not get connection to any host in list:'" + vNodes.toString + "'.")
      }
      conn
    }

    /**
      *   Check to see if table="schema.tablename" already exists in Vertica.
      */
    def tableExists(table:String, nodes:List[String], params: Map[String,String]): Boolean = {

      var exists = false
      val log = Logger.getLogger(getClass.getName)

      // table is a bare name matched within params("dbschema") using ILIKE, so case is ignored and
      // only a count of exactly 1 counts as existing.
      var query = "select count(*) from v_catalog.tables where table_schema ILIKE ? and table_name ILIKE ?"
      var conn: Connection = null
      var stmt: PreparedStatement = null
      try {
        // Any error, such as no reachable host, is logged and read as the table being absent.
        conn = getConnectionToVerticaHost(nodes(Random.nextInt(nodes.length)), nodes, params)
        stmt = conn.prepareStatement(query)
        stmt.setString(1, params("dbschema"))
        stmt.setString(2, table)
        val rs = stmt.executeQuery()
        if (rs.next()) {
          exists = (rs.getInt("count") == 1)
        }
      }
      catch {
        case e: Throwable => {
          log.error("tableExists() error occurred.  Message=" + e)
        }
      }
      finally {
        if (stmt != null) {stmt.close()}
        if (conn != null) {conn.close()}
      }
      exists
    }


    /**
    Returns json important for avro, for example:
    {
      "namespace": "SparkVerticaConnector.avro",
      "type": "record",
      "name": "TempAvroFile",
      "fields": [
        {"name":"col1", "type":["string", "null"]},
        {"name":"col2", "type":"double"}
      ]
    }
      */
    def convertDFSchemaToJSONSchema(dfSchema: StructType, params: Map[String,String] ): String = {

      val log = Logger.getLogger(getClass.getName)
      if (params("debug").toBoolean) {
        Logger.getLogger("com.nortebex.spark.s2v").setLevel(Level.DEBUG)
      }

      val sb = new StringBuilder()
      val namespace = "SparkVerticaConnector.avro"
      val name = "TempAvroFile"

      sb.append("{\n")
      sb.append("  \"namespace\": " + "\""   + namespace + "\"" + ", \n")
      sb.append("  \"type\": \"record\",\n")
      sb.append("  \"name\": \"" + name + "\"" + ", \n")
      sb.append("  \"fields\": [")

      var first = true
      // Fields keep the DataFrame column order; a comma goes before each field except the first,
      // so the list stays valid JSON.
      dfSchema.foreach( col => {
        if (first == false) sb.append(",")
        first = false
        sb.append("\n    ")
        sb.append("{\"name\":\"" + col.name + "\", ")

        sb.append("\"type\":")

        //add union to null type if col.nullable=true
        if (col.nullable) {
          // For nullable columns the real type is listed first in the union and "null" second.
          sb.append("[\"" + getAvroTypeFromSparkType(col.dataType, params("debug").toBoolean) + "\", " + "\"null\"]")
        }
        else {
          sb.append("\"" + getAvroTypeFromSparkType(col.dataType, params("debug").toBoolean) + "\"")
        }
        sb.append("}")
      })

      sb.append("\n  ]\n}")
      log.debug("convertDFSchemaToJSONSchema((): " + sb.toString)
      sb.toString
    }

    /**
     * Creates four tables in a fixed order: staging, last-committer, the persistent status table,
     * then commit. A failure does not stop later statements; the result is the AND of all of them.
     */
    def createTempTables(dfSchema: StructType, nodes: List[String], params: Map[String,String] ) : Boolean = {

      var setupOK=true
      var table   = ""
      var createStatement:String   = ""
      var comment:String           = ""
      var insertStatement:String   = ""

      val log = Logger.getLogger(getClass.getName)
      log.info("createTempTables(): creating all temp tables now...")


      table = params("staging_table")

      // For Append, the staging table copies the existing target's layout with LIKE, so loaded
      // rows match the target's columns; other modes build it from the DataFrame schema.
      if (params("save_mode") == "Append") {
        createStatement = "CREATE table " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " like " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(params("table")) + " INCLUDE SCHEMA PRIVILEGES"
      }
      else {
        createStatement = buildCreateTableStatement(table, dfSchema, params)
      }

      comment =
        "COMMENT ON TABLE " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " " +
          "IS 'Spark data loader temp table, can be dropped after load completes. Start Time:" + Calendar.getInstance().getTime().toString() + "'"

      setupOK &= updateTable(createStatement, nodes, params)
      setupOK &= updateTable(comment, nodes, params)

      if (setupOK) {
        log.info("createTempTables(): created temp table " + params("dbschema") + "." + table)
      }
      else {
        log.error("createTempTables(): FAILED to create table " + params("dbschema") + "." + table)
      }


      //  create 1-row temp table with 1 column and value = empty_count (-1).
      table = params("last_committer_table")

      // No IF NOT EXISTS here; if the table is already there, updateTable still counts the
      // 'already exists' error as success.
      createStatement =
        "CREATE TABLE " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + "(partition_number INTEGER NOT NULL)"

      comment =
        "COMMENT ON TABLE " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " " +
          "IS 'Spark data loader temp table, can be dropped after load completes. Start Time:" + Calendar.getInstance().getTime().toString() + "'"

      // The single row starts as empty_count (-1), the value that means no partition has committed
      // yet.
      insertStatement =
        "INSERT into " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " VALUES (" +
          params("empty_count") +
          ")"

      setupOK &= updateTable(createStatement, nodes, params)
      setupOK &= updateTable(comment, nodes, params)
      setupOK &= updateTable(insertStatement, nodes, params)

      if (setupOK) {
        log.info("createTempTables(): created temp table " + params("dbschema") + "." + table)
      }
      else {
        log.error("createTempTables(): FAILED to create table " + params("dbschema") + "." + table)
      }


      //NOTE: above is temp table.  Below is persistent table.

      //  persistent job status table: created only if it doesn't already exist, then one row is inserted for this job
      //  (all_done=false, success=false, percent_failed_rows=empty_count).
      table = params("status_table")
      // Same statements as createS2VJobStatusTable, so each run of this method adds a fresh status
      // row for the job.
      val jobStartTime = Calendar.getInstance().getTime().toString()
      val timestamp = new Timestamp(new java.util.Date().getTime())

      createStatement =
        "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + "(target_table_schema VARCHAR(128), " +
          "target_table_name VARCHAR(128), " +
          "save_mode VARCHAR(128), " +
          "job_name VARCHAR(256), " +
          "start_time TIMESTAMPTZ, " +
          "all_done BOOLEAN NOT NULL, " +
          "success BOOLEAN NOT NULL, " +
          "percent_failed_rows DOUBLE PRECISION)"

      comment =
        "COMMENT ON TABLE " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " IS " +
          "'Persistent job status table showing all jobs, serving as permanent record of data loaded from Spark to Vertica. " +
          "Creation time:" + jobStartTime + "'"

      insertStatement =
        "INSERT into " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " VALUES (" +
          quoteLiteral(params("dbschema")) + "," +
          quoteLiteral(params("table")) + ","   +
          quoteLiteral(params("save_mode")) + "," +
          quoteLiteral(params("job_name")) + ","  +
          "'" + timestamp + "',"            +
          "false,false," +             //all_done=false, success=false
          params("empty_count").toDouble.toString() +    //percent_failed_rows=empty_count (-1)
          ")"

      //create only if it doesn't already exist.
      if (tableExists(table, nodes, params) == false) {
        setupOK &= updateTable(createStatement, nodes, params)
        setupOK &= updateTable(comment, nodes, params)
      }

      setupOK &= updateTable(insertStatement, nodes, params)

      if (setupOK) {
        log.info("createTempTables(): created temp table " + params("dbschema") + "." + table)
      }
      else {
        log.error("createTempTables(): FAILED to create table " + params("dbschema") + "." + table)
      }

      table = params("commit_table")

      // The ENABLED unique constraint on partition_number makes Vertica reject a second row for
      // the same partition.
      createStatement =
        "CREATE TABLE " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + "(partition_number INTEGER NOT NULL, " +
          "committed_row_count INTEGER NOT NULL, " +
          "total_rows INTEGER NOT NULL, " +
          "done BOOLEAN NOT NULL, " +
          "constraint s2vconst unique(partition_number) ENABLED)"

      comment =
        "COMMENT ON TABLE " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " " +
          "IS 'Spark data loader temp table, can be dropped after load completes. Start Time:" + Calendar.getInstance().getTime().toString() + "'"

      setupOK &= updateTable(createStatement, nodes, params)
      setupOK &= updateTable(comment, nodes, params)

      if (setupOK) {
        log.info(
          "createTempTables(): created temp tables " +
            " (1)" + params("dbschema") + "." + params("staging_table") + "," +
            " (2)" + params("status_table") + "," +
            params("commit_table") + "," +
            " (3)" + params("last_committer_table")
        )
      }
      else {
        log.error(
          "createTempTables(): FAILED to create tables " +
            " (1)" + params("dbschema") + "." + params("staging_table") + "," +
            " (2)" + params("status_table") + "," +
            params("commit_table") + "," +
            " (3)" + params("last_committer_table")
        )
      }
      setupOK
    }

    /**
      * drops staging, last_committer, and commit temp tables.  does not drop status_table (leave permanent record)
      */
    def dropTempTables(nodes: List[String], params: Map[String,String]) = {

      // Drops the staging, last-committer and commit tables, in that order; the status table and
      // the rejects table are never dropped. Failures are only logged, and the method returns
      // nothing.
      var table   = ""
      var dropStatement = ""

      val log = Logger.getLogger(getClass.getName)

      table = params("staging_table")
      // IF EXISTS makes dropping an absent table succeed, and CASCADE also removes objects that
      // depend on the table.
      dropStatement = "DROP TABLE IF EXISTS " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " CASCADE"

      if (updateTable(dropStatement, nodes, params)) {
        log.info("dropTempTables(): successfully dropped temp table " + params("dbschema") + "." + table)
      }
      else {
        log.error("dropTempTables(): FAILED to drop table " + params("dbschema") + "." + table)
      }

      table = params("last_committer_table")
      dropStatement = "DROP TABLE IF EXISTS " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " CASCADE"

      if (updateTable(dropStatement, nodes, params)) {
        log.info("dropTempTables(): successfully dropped temp table " + params("dbschema") + "." + table)
      }
      else {
        log.error("dropTempTables(): FAILED to drop table " + params("dbschema") + "." + table)
      }

      // Drop the commit table last.
      var dropped = true
      // The commit table is the last of the three dropped; its result is logged the same way as
      // the other two.
      table = params("commit_table")
      dropStatement = "DROP TABLE IF EXISTS " + quoteIdentifier(params("dbschema")) + "." + quoteIdentifier(table) + " CASCADE"

      dropped &= updateTable(dropStatement, nodes, params)

      if (dropped) {
        log.info("dropTempTables(): successfully dropped temp table " + params("dbschema") + "." + table)
      }
      else {
        log.error("dropTempTables(): FAILED to drop table " + params("dbschema") + "." + table)
      }

    }

  }       //Class S2VUtils
