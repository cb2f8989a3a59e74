/*
 * Reads a table into Spark, one partition per hash range. The relation takes its schema from the
 * caller or from a query that returns no rows. buildScan gives a VerticaRDD the partitions the
 * relation holds and a SELECT of the table. Each task connects to its partition's host and adds a
 * range filter when the partition has a segmentation expression. The task turns each JDBC row into
 * an internal row through value, so needConversion is false and the RDD is only cast to RDD[Row].
 */
package com.nortebex.spark.datasource

import java.sql.{ResultSet, Types}
import java.util.Properties

import scala.collection.JavaConverters._

import org.apache.spark.{Partition, SparkContext, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SQLContext}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.sources.{BaseRelation, TableScan}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import com.nortebex.spark.s2v.S2VUtils
import com.nortebex.spark.seg.{VerticaPartition, VUtil}

/**
 * A table read in parallel, one Spark partition per hash range.
 */
private[nortebex] case class VerticaRelation(host: String, dbname: String, port: Int, table: String,
                                             dbschema: String, parts: Array[Partition], properties: Properties,
                                             userSchema: Option[StructType] = None)
                                            (@transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan {

  /**
   * Rebuilt from properties at each call; the schema query and, through buildScan, every task's
   * connection take their options from this map.
   */
  private def params: Map[String, String] = properties.asScala.toMap

  /** The caller's schema, when given, names the columns read and the types they are read as. */
  override val schema: StructType = userSchema.getOrElse {
    // Connects to this relation's host rather than a partition's node; finally closes the
    // connection even when the metadata query throws.
    val conn = VUtil.getConnection(params, Some(host))
    try {
      // WHERE 1 = 0 returns no rows, so only the metadata is used: labels, JDBC types, precision,
      // scale and nullability. A column counts as nullable unless the driver reports
      // columnNoNulls, so columnNullableUnknown is treated as nullable.
      val md = conn.createStatement().executeQuery(VerticaRelation.select(table, dbschema) + " WHERE 1 = 0").getMetaData
      StructType((1 to md.getColumnCount).map(i => StructField(md.getColumnLabel(i),
        VerticaRelation.sparkType(md.getColumnType(i), md.getPrecision(i), md.getScale(i)),
        md.isNullable(i) != java.sql.ResultSetMetaData.columnNoNulls)))
    } finally {
      VUtil.closeConnection(conn)
    }
  }

  /**
   * The RDD already yields InternalRow values (UTF8String, Decimal, day and microsecond numbers),
   * so Spark must not convert them again; the cast in buildScan relies on this.
   */
  override def needConversion: Boolean = false

  override def buildScan(): RDD[Row] =
    // The select lists the caller's columns when a schema was given and * otherwise, so each row's
    // column order matches schema either way.
    new VerticaRDD(sqlContext.sparkContext, parts, VerticaRelation.select(table, dbschema, userSchema), schema, params)
      .asInstanceOf[RDD[Row]]
}

private[nortebex] object VerticaRelation {

  /**
   * Every identifier goes through quoteIdentifier; an empty dbschema leaves the table name
   * unqualified instead of producing a leading dot.
   */
  def select(table: String, dbschema: String, columns: Option[StructType] = None): String = {
    val utils = new S2VUtils()
    "SELECT " + columns.fold("*")(_.fieldNames.map(utils.quoteIdentifier).mkString(", ")) + " FROM " + (if (dbschema.isEmpty) "" else utils.quoteIdentifier(dbschema) + ".") + utils.quoteIdentifier(table)
  }

  /**
   * Codes not listed, such as CHAR, VARCHAR or TIME, fall through to StringType.
   */
  def sparkType(sqlType: Int, precision: Int, scale: Int): DataType = sqlType match {
    case Types.BIT | Types.BOOLEAN => BooleanType
    case Types.TINYINT | Types.SMALLINT => ShortType
    case Types.INTEGER => IntegerType
    case Types.BIGINT => LongType
    case Types.REAL => FloatType
    case Types.FLOAT | Types.DOUBLE => DoubleType
    case Types.NUMERIC | Types.DECIMAL =>
      // A precision outside 1..DecimalType.MAX_PRECISION (38), such as 0, falls back to
      // DecimalType.SYSTEM_DEFAULT. Example: NUMERIC(10,2) gives DecimalType(10, 2).
      if (precision > 0 && precision <= DecimalType.MAX_PRECISION) DecimalType(precision, scale) else DecimalType.SYSTEM_DEFAULT
    case Types.DATE => DateType
    case Types.TIMESTAMP | Types.TIMESTAMP_WITH_TIMEZONE => TimestampType
    case Types.BINARY | Types.VARBINARY | Types.LONGVARBINARY => BinaryType
    case _ => StringType
  }

  /** Column i of the current row, in Spark's internal form, or null. */
  def value(rs: ResultSet, i: Int, dataType: DataType): Any = {
    // The getter follows the Spark type, not the column's JDBC type, so a caller's schema can read
    // an INT column as LongType through getLong.
    val v: Any = dataType match {
      case BooleanType => rs.getBoolean(i)
      case ShortType => rs.getShort(i)
      case IntegerType => rs.getInt(i)
      case LongType => rs.getLong(i)
      case FloatType => rs.getFloat(i)
      case DoubleType => rs.getDouble(i)
      case _: DecimalType => rs.getBigDecimal(i)
      case DateType => rs.getDate(i)
      case TimestampType => rs.getTimestamp(i)
      case BinaryType => rs.getBytes(i)
      case _ => rs.getString(i)
    }
    // wasNull must be checked after the getter, because primitive getters give 0 or false for SQL
    // NULL. Non-null values then take Spark's internal form: a Decimal at the type's precision and
    // scale, days since the epoch for dates, microseconds for timestamps, and UTF8String for text.
    // Numbers, booleans and byte arrays pass through unchanged.
    if (rs.wasNull) null else (dataType, v) match {
      case (d: DecimalType, b: java.math.BigDecimal) => Decimal(b, d.precision, d.scale)
      case (_, d: java.sql.Date) => DateTimeUtils.fromJavaDate(d)
      case (_, t: java.sql.Timestamp) => DateTimeUtils.fromJavaTimestamp(t)
      case (_, s: String) => UTF8String.fromString(s)
      case _ => v
    }
  }
}

/**
 * Reads each partition's hash range from its own node.
 */
private[nortebex] class VerticaRDD(sc: SparkContext, parts: Array[Partition], select: String,
                                   schema: StructType, params: Map[String, String])
  extends RDD[InternalRow](sc, Nil) {

  /**
   * The partitions are returned as the relation was given them, so their count and order are fixed
   * before the scan.
   */
  override protected def getPartitions: Array[Partition] = parts

  override def compute(split: Partition, context: TaskContext): Iterator[InternalRow] = {
    val part = split.asInstanceOf[VerticaPartition]
    val conn = VUtil.getConnection(params, Some(part.host))
    // Closing on task completion, rather than when the iterator runs out, also releases the
    // connection for a task that stops reading early.
    context.addTaskCompletionListener[Unit](_ => VUtil.closeConnection(conn))
    // With an expression e, only rows with lower <= e < upper are read, for example "... WHERE
    // hash(id) >= ? AND hash(id) < ?"; without one, the select runs unfiltered.
    val stmt = conn.prepareStatement(part.segExpr.fold(select)(e => select + " WHERE " + e + " >= ? AND " + e + " < ?"))
    if (part.segExpr.isDefined) {
      // The bounds are BigInt and can reach 2^63, which is beyond Long's range, so they are bound
      // as BigDecimal.
      stmt.setBigDecimal(1, new java.math.BigDecimal(part.lower.bigInteger))
      stmt.setBigDecimal(2, new java.math.BigDecimal(part.upper.bigInteger))
    }
    val rs = stmt.executeQuery()
    val types = schema.fields.map(_.dataType)
    new Iterator[InternalRow] {
      private var fetched = false
      private var more = false
      override def hasNext: Boolean = {
        // fetched records that rs.next() has already run for the current row. next() clears it
        // after reading, so repeated hasNext calls skip no rows.
        if (!fetched) { more = rs.next(); fetched = true }
        more
      }
      override def next(): InternalRow = {
        if (!hasNext) throw new NoSuchElementException
        fetched = false
        // A fresh row is built for each record, so rows handed out earlier are not overwritten by
        // later ones.
        val row = new VerticaDFRow().getDFRow(types)
        for (i <- types.indices) row.update(i, VerticaRelation.value(rs, i + 1, types(i)))
        row
      }
    }
  }
}
