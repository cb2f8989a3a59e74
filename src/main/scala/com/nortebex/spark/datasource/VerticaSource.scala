/*
 * Builds Spark relations over a Vertica table for reads and hands DataFrame writes to S2V. Both
 * read paths take the node IP map from the "ipmap" option or, failing that, from the nodes table.
 * They then get segment info and a segmentation expression from initSegInfo and split them into
 * numPartitions partitions for VerticaRelation. Only the schema-less read path checks the
 * partition count against MaxClientSessions. The write path saves the data and returns a
 * placeholder relation that carries the DataFrame's schema.
 */
package com.nortebex.spark.datasource

import java.sql.Connection
import java.util.Properties

import org.apache.spark.sql._
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._
import com.nortebex.spark.s2v._
import com.nortebex.spark.seg.{SegmentsMetaInfo, SegToPartition, VUtil}

/**
 * Expose Vertica data from a table as a DataFrame in Spark,
 * and allow existing DataFrame to be saved to a Vertica table.
 *
 */
private[nortebex] class DefaultSource extends RelationProvider
  with SchemaRelationProvider with CreatableRelationProvider
  with SegmentsMetaInfo with SegToPartition {

  /**
   * Create a DataFrame for the given parameters
   */
  def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    // The sys.error default is evaluated by name, so it throws only when the key is absent.
    val host = parameters.getOrElse("host", sys.error("Option 'host' not specified"))
    val dbname = parameters.getOrElse("db", sys.error("Option 'db' not specified"))
    val table = parameters.getOrElse("table", sys.error("Option 'table' not specified")).trim()
    // Defaults are 4 partitions and port 5433; a non-numeric value makes toInt throw
    // NumberFormatException.
    val numPartitions = parameters.getOrElse("numPartitions", "4").trim().toInt
    val port = parameters.getOrElse("port", "5433").trim().toInt

    val ipMapStr: Option[String]  = parameters.get("ipmap")
    var ipMap: Option[Map[String,String]] = VUtil.getIpMap(ipMapStr)
    val schema = parameters.getOrElse("dbschema", "").trim

    val properties = new Properties()
    // Every option, including host and table, is copied into the properties handed to the
    // relation.
    parameters.foreach(kv => properties.setProperty(kv._1, kv._2))

    // ipMap is an Option, so its size is 0 only when it is None. In that case the map is read from
    // the nodes table over a short-lived connection that the finally block closes even if the
    // query fails.
    if (ipMap.size == 0) {
      val conn: Connection = VUtil.getConnection(parameters, None)
      try {
        ipMap = Option(VUtil.getMapFromNodesTable(conn))
      } finally {
        VUtil.closeConnection(conn)
      }
    }

    // The function lets initSegInfo open its own connections, passing a host choice h through to
    // VUtil.getConnection.
    val (segInfo, segExpr) = initSegInfo(h => VUtil.getConnection(parameters, h),table, schema, ipMap)

    // make sure the partitions per node fit within MaxClientSessions
    val conn2: Connection = VUtil.getConnection(parameters, None)
    try {
      // When the check fails, require throws IllegalArgumentException with this message, and the
      // finally block still closes the connection.
      require(VUtil.checkMaxSessions(conn2, numPartitions, segInfo.size),
                "numPartitions per node exceeds MaxClientSessions")
    } finally {
       VUtil.closeConnection(conn2)
    }

    val parts = generatePartitions(numPartitions, segInfo, segExpr)

    // Return the relation for the table
    VerticaRelation(host, dbname, port, table, schema, parts, properties)(sqlContext)

  }

  /*
 * Create the relation for the given parameters and schema
 */
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String], userSchema: StructType): BaseRelation = {

    val host = parameters.getOrElse("host", sys.error("Option 'host' not specified"))
    val dbname = parameters.getOrElse("db", sys.error("Option 'db' not specified"))
    val table = parameters.getOrElse("table", sys.error("Option 'table' not specified")).trim()
    val port = parameters.getOrElse("port", "5433").trim.toInt
    val numPartitions = parameters.getOrElse("numPartitions", "4").trim().toInt

    val ipMapStr: Option[String] = parameters.get("ipmap")
    var ipMap: Option[Map[String, String]] = VUtil.getIpMap(ipMapStr)

    // This path uses the same nodes-table fallback as the schema-less read.
    if (ipMap.size == 0) {
      val conn: Connection = VUtil.getConnection(parameters, None)
      try {
        ipMap = Option(VUtil.getMapFromNodesTable(conn))
      } finally {
        VUtil.closeConnection(conn)
      }
    }

    val schema = parameters.getOrElse("dbschema", "").trim

    val (segInfo, segExpr) = initSegInfo(h => VUtil.getConnection(parameters, h),table, schema, ipMap)

    val parts = generatePartitions(numPartitions, segInfo, segExpr)
    val properties = new Properties()
    parameters.foreach(kv => properties.setProperty(kv._1, kv._2))

    // Return the relation for the table
    VerticaRelation(host, dbname, port, table, schema, parts, properties, Some(userSchema))(sqlContext)
  }

  def createRelation(
      sqlContext: SQLContext,
      saveMode: SaveMode,
      parameters: Map[String, String],
      data: DataFrame): BaseRelation = {

    // This local case class only satisfies the BaseRelation return type and reads no data.
    case class DummyRelation(sqlContext: SQLContext, schema: StructType) extends BaseRelation

    val s2v = new S2V()
    // How existing table data is treated depends on how S2V.save handles the given saveMode.
    s2v.save(data, parameters, saveMode)
    // return a pseudo relation
    return new DummyRelation(sqlContext, data.schema)
  }
}
