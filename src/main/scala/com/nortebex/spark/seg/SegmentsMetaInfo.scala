package com.nortebex.spark.seg

import java.sql.Connection

/**
 * One node's share of the hash space: [lower, upper), read from host.
 */
private[nortebex] case class Segment(host: String, lower: BigInt, upper: BigInt)

/**
 * Finds how a table is segmented over the UP nodes.
 */
private[nortebex] trait SegmentsMetaInfo {

  /** HASH values lie in [0, 2^63). */
  val hashSpace: BigInt = BigInt(2).pow(63)

  /**
   * The nodes' segments, ordered by node name and reached through ipMap, and the segmentation
   * expression of the table's super projection, None when the table is not segmented.
   */
  def initSegInfo(connect: Option[String] => Connection, table: String, schema: String,
                  ipMap: Option[Map[String, String]]): (Seq[Segment], Option[String]) = {
    val conn = connect(None)
    try {
      val stmt = conn.prepareStatement("SELECT segment_expression FROM v_catalog.projections " +
        "WHERE projection_schema ILIKE ? AND anchor_table_name ILIKE ? AND is_super_projection AND is_segmented")
      stmt.setString(1, if (schema.isEmpty) "public" else schema)
      stmt.setString(2, table)
      val rs = stmt.executeQuery()
      val segExpr = if (rs.next()) Option(rs.getString(1)) else None
      stmt.close()

      val nodes = conn.createStatement().executeQuery(
        "SELECT node_address FROM v_catalog.nodes WHERE node_state = 'UP' ORDER BY node_name")
      var addresses = Vector[String]()
      while (nodes.next()) addresses :+= nodes.getString(1)
      nodes.close()

      val n = addresses.size
      val segments = addresses.zipWithIndex.map { case (address, i) =>
        Segment(ipMap.flatMap(_.get(address)).getOrElse(address), hashSpace * i / n, hashSpace * (i + 1) / n)
      }
      (segments, segExpr)
    } finally {
      conn.close()
    }
  }
}
