/*
 * Checks generatePartitions on three equal segments of the hash space. For 2, 3 and 7 partitions
 * it must give max(n, 3) pieces indexed from 0 and use every host. The pieces must tile [0, 2^63)
 * with no gaps or empty pieces. Without a segmentation expression there is a single whole-table
 * partition.
 */
package com.nortebex.spark.seg

import org.junit.Assert._
import org.junit.Test

class SegToPartitionTest extends SegToPartition with SegmentsMetaInfo {

  @Test def partitionsCoverTheHashSpaceOnce(): Unit = {
    val segments = (0 until 3).map(i => Segment("node" + i, hashSpace * i / 3, hashSpace * (i + 1) / 3))
    // 7 over 3 segments gives 3, 2 and 2 pieces; a request for 2 is raised to one piece per
    // segment.
    for (numPartitions <- Seq(2, 3, 7)) {
      val parts = generatePartitions(numPartitions, segments, Some("hash(id)")).map(_.asInstanceOf[VerticaPartition])
      assertEquals(math.max(numPartitions, 3), parts.length)
      assertEquals(parts.indices, parts.map(_.index).toSeq)
      assertEquals(Set("node0", "node1", "node2"), parts.map(_.host).toSet)
      val bounds = parts.sortBy(_.lower)
      assertEquals(BigInt(0), bounds.head.lower)
      assertEquals(hashSpace, bounds.last.upper)
      bounds.sliding(2).foreach(p => assertEquals(p(0).upper, p(1).lower))
      assertTrue(parts.forall(p => p.lower < p.upper))
    }
    val whole = generatePartitions(4, segments, None)
    assertEquals(1, whole.length)
    assertEquals(None, whole(0).asInstanceOf[VerticaPartition].segExpr)
  }
}
