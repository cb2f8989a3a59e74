package com.nortebex.spark.datasource

import org.apache.spark.sql.types._
import org.apache.spark.sql.catalyst.expressions.SpecificInternalRow

/*
 * Builds an internal row for the given column types
 */

private[nortebex] class VerticaDFRow {
  /**
   * One typed slot per entry of columnTypes, in the same order.
   */
  def getDFRow(columnTypes: Array[DataType]): SpecificInternalRow = {
    new SpecificInternalRow(columnTypes)
  }
}
