package com.nortebex.spark.seg

import java.sql.{Connection, DriverManager}
import java.util.Properties

import com.nortebex.spark.s2v.S2VUtils

/**
 * Connection and catalog helpers for reading a table.
 */
private[nortebex] object VUtil {

  /**
   * Parses a user ip map "a->b,c->d" the way the save path does; None when none is given.
   */
  def getIpMap(ipMapStr: Option[String]): Option[Map[String, String]] =
    ipMapStr.map(s => new S2VUtils().extractOptionalIpMap(Map("ipmap" -> s)))

  /**
   * Connects to the given host, or to the host option when None.
   */
  def getConnection(parameters: Map[String, String], host: Option[String]): Connection = {
    Class.forName("com.nortebex.jdbc.Driver").newInstance
    val props = new Properties()
    props.setProperty("user", parameters.getOrElse("user", ""))
    props.setProperty("password", parameters.getOrElse("password", ""))
    val url = "jdbc:vertica://" + host.getOrElse(parameters("host")) + ":" +
      parameters.getOrElse("port", "5433").trim + "/" + parameters("db")
    DriverManager.getConnection(url, props)
  }

  /**
   * node_address -> export_address of the UP nodes.
   */
  def getMapFromNodesTable(conn: Connection): Map[String, String] = {
    val rs = conn.createStatement().executeQuery(
      "SELECT node_address, export_address FROM v_catalog.nodes WHERE node_state = 'UP'")
    var map = Map[String, String]()
    while (rs.next()) map += (rs.getString(1) -> rs.getString(2))
    rs.close()
    map
  }

  def closeConnection(conn: Connection): Unit = if (conn != null) conn.close()

  /**
   * True when MaxClientSessions covers the partitions that each node serves.
   */
  def checkMaxSessions(conn: Connection, numPartitions: Int, numNodes: Int): Boolean = {
    val stmt = conn.prepareStatement("SELECT current_value FROM CONFIGURATION_PARAMETERS WHERE parameter_name = ?")
    stmt.setString(1, "MaxClientSessions")
    val rs = stmt.executeQuery()
    val max = if (rs.next()) rs.getInt(1) else 0
    stmt.close()
    max >= math.ceil(numPartitions.toDouble / numNodes)
  }
}
