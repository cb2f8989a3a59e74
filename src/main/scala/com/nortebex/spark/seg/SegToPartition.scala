package com.nortebex.spark.seg

import org.apache.spark.Partition

/**
 * A Spark partition that reads, from host, the rows whose segExpr lies in [lower, upper); with
 * no segExpr it reads the whole table.
 */
private[nortebex] case class VerticaPartition(index: Int, host: String, segExpr: Option[String],
                                              lower: BigInt, upper: BigInt) extends Partition

/**
 * Splits a table's segments into Spark partitions.
 */
private[nortebex] trait SegToPartition {

  /**
   * Spreads numPartitions over the segments, each getting at least one, and cuts each
   * segment's range evenly, so that the partitions cover every segment exactly once.
   */
  def generatePartitions(numPartitions: Int, segments: Seq[Segment], segExpr: Option[String]): Array[Partition] = {
    if (segExpr.isEmpty) {
      return Array(VerticaPartition(0, segments.head.host, None, 0, 0))
    }
    val n = segments.size
    val total = math.max(numPartitions, n)
    val pieces = segments.zipWithIndex.flatMap { case (seg, i) =>
      val k = total / n + (if (i < total % n) 1 else 0)
      val width = seg.upper - seg.lower
      (0 until k).map(j => (seg.host, seg.lower + width * j / k, seg.lower + width * (j + 1) / k))
    }
    pieces.zipWithIndex.map { case ((host, lower, upper), index) =>
      VerticaPartition(index, host, segExpr, lower, upper): Partition
    }.toArray
  }
}
