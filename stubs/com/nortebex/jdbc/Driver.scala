// Stand-in for the clustered database's JDBC driver, for the tests and the example (see README):
// it hands jdbc:vertica://host:port/db connections to PostgreSQL's driver at the same host, port
// and database, rewrites only the DDL of this project that PostgreSQL lacks, and performs COPY
// itself from ORC or Parquet files read through Hadoop's FileSystem.
package com.nortebex.jdbc

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.nio.{ByteBuffer, ByteOrder}
import java.sql.{Connection, DriverPropertyInfo, SQLException, Statement, Timestamp}
import java.time.{Instant, LocalDate}
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.ql.exec.vector._
import org.apache.orc.OrcFile
import org.apache.orc.TypeDescription.Category
import org.apache.parquet.example.data.Group
import org.apache.parquet.hadoop.ParquetReader
import org.apache.parquet.hadoop.example.GroupReadSupport
import org.apache.parquet.schema.LogicalTypeAnnotation.{DateLogicalTypeAnnotation, DecimalLogicalTypeAnnotation, StringLogicalTypeAnnotation}
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName

class Driver extends java.sql.Driver {
  if (Driver.registered.compareAndSet(false, true)) java.sql.DriverManager.registerDriver(this)

  private val postgres = new org.postgresql.Driver()

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith("jdbc:vertica:")

  override def connect(url: String, info: Properties): Connection = if (!acceptsURL(url)) null else {
    val conn = postgres.connect("jdbc:postgresql:" + url.stripPrefix("jdbc:vertica:"), info)
    Driver.wrap(classOf[Connection], conn) { (m, args) =>
      m.getName match {
        case "prepareStatement" =>
          args(0) = Driver.rewrite(args(0).toString)
          m.invoke(conn, args: _*)
        case "createStatement" =>
          val stmt = m.invoke(conn, args: _*).asInstanceOf[Statement]
          Driver.wrap(classOf[Statement], stmt) { (sm, sargs) =>
            sargs.headOption match {
              case Some(sql: String) => Driver.Copy.findFirstMatchIn(sql) match {
                case Some(c) if sm.getName == "executeUpdate" =>
                  // Only COPY text matching Copy in full, sent through executeUpdate on a plain
                  // Statement, is performed here; the real driver's database accepts many other
                  // COPY forms, and in this stub any other COPY goes to PostgreSQL as written.
                  Int.box(Driver.copy(conn, c.group(1), c.group(2), c.group(3).replace("''", "'"), c.group(4), c.group(5)))
                case _ =>
                  sargs(0) = Driver.rewrite(sql)
                  sm.invoke(stmt, sargs: _*)
              }
              case _ => sm.invoke(stmt, sargs: _*)
            }
          }
        case _ => m.invoke(conn, args: _*)
      }
    }
  }

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array()
  override def getMajorVersion: Int = 1
  override def getMinorVersion: Int = 0
  override def jdbcCompliant(): Boolean = false
  override def getParentLogger: java.util.logging.Logger = java.util.logging.Logger.getLogger("com.nortebex.jdbc")
}

object Driver {
  private val registered = new AtomicBoolean()

  private val Copy = ("(?is)^\\s*COPY\\s+(\\S+)\\s*(?:\\((.*)\\))?\\s+FROM\\s+'((?:[^']|'')*)'\\s+ON ANY NODE\\s+" +
    "(ORC|PARQUET)\\s+REJECTED DATA AS TABLE\\s+(\\S+)\\s+NO COMMIT\\s*$").r
  private val Filler = "(?is)(\\S+)\\s+FILLER\\s+(.+)".r
  private val Computed = "(?is)(\\S+)\\s+AS\\s+(.+)".r

  private def wrap[T](iface: Class[T], target: AnyRef)(handle: (Method, Array[AnyRef]) => AnyRef): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](iface), new InvocationHandler {
      override def invoke(proxy: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
        try handle(m, if (args == null) Array() else args)
        catch {
          case e: InvocationTargetException => throw e.getCause
          case e: java.io.IOException => throw new SQLException(e)
        }
    }).asInstanceOf[T]

  /** The DDL that PostgreSQL writes otherwise; every other statement passes as it is. */
  def rewrite(sql: String): String = if (!sql.trim.toUpperCase.startsWith("CREATE")) sql else sql
    .replaceAll("(?i)\\s*INCLUDE SCHEMA PRIVILEGES", "")
    .replaceAll("(?is)^(\\s*CREATE\\s+TABLE\\s+\\S+)\\s+LIKE\\s+(\\S+)\\s*$", "$1 (LIKE $2)")
    .replaceAll("(?i)\\)\\s+ENABLED\\b", ")")
    .replaceAll("(?i)\\bCONSTRAINT\\s+\\S+\\s+UNIQUE\\b", "UNIQUE") // a PostgreSQL index name is schema-wide
    .replaceAll("(?i)\\bTINYINT\\b", "SMALLINT")
    .replaceAll("(?i)\\bVARBINARY\\s*\\(\\d+\\)", "BYTEA")
    .replaceAll("(?i)\\bLONG VARCHAR\\s*\\(\\d+\\)", "TEXT")

  /** A COPY entry: a column read from the file (cast to its type), or one computed by expr. */
  private case class Entry(name: String, cast: String, expr: String, filler: Boolean)

  /**
   * Loads every file matching url into table, row by row; a row that the database refuses goes
   * to the rejects table instead. Returns the number of rows loaded.
   */
  private def copy(conn: Connection, table: String, columnList: String, url: String, format: String, rejects: String): Int = {
    val st = conn.createStatement()
    // The rejects table gets only these four columns here, whereas the real database's rejects
    // table also carries other columns such as node and session fields.
    st.executeUpdate("CREATE TABLE IF NOT EXISTS " + rejects +
      " (file_name VARCHAR, row_number BIGINT, rejected_data VARCHAR, rejected_reason VARCHAR)")
    val md = st.executeQuery("SELECT * FROM " + table + " WHERE false").getMetaData
    val columns = (1 to md.getColumnCount).map(i => md.getColumnName(i).toLowerCase -> md.getColumnTypeName(i))
    val typeOf = columns.toMap
    val entries = if (columnList == null) columns.map(c => Entry("\"" + c._1 + "\"", c._2, null, filler = false))
      else split(columnList).map {
        case Filler(name, cast) => Entry(name, cast, null, filler = true)
        case Computed(name, expr) => Entry(name, null, expr, filler = false)
        case name => Entry(name, typeOf(name.stripPrefix("\"").stripSuffix("\"").toLowerCase), null, filler = false)
      }
    val inputs = entries.filter(_.expr == null)
    val stored = entries.filterNot(_.filler)
    val insert = conn.prepareStatement("INSERT INTO " + table + " (" + stored.map(_.name).mkString(", ") + ") SELECT " +
      stored.map(e => Option(e.expr).getOrElse(e.name)).mkString(", ") + " FROM (SELECT " +
      inputs.map(e => "CAST(? AS " + e.cast + ") AS " + e.name).mkString(", ") + ") AS src")
    val reject = conn.prepareStatement("INSERT INTO " + rejects + " VALUES (?, ?, ?, ?)")

    val conf = new Configuration()
    val pattern = new Path(url)
    val fs = pattern.getFileSystem(conf)
    var loaded = 0
    for (file <- fs.globStatus(pattern).map(_.getPath); (row, number) <- read(file, format, conf).zipWithIndex) {
      // Each row is inserted on its own under a savepoint, so a refused row is rolled back alone,
      // unlike the real database's COPY, which loads in bulk.
      val savepoint = conn.setSavepoint()
      try {
        row.indices.foreach(i => insert.setString(i + 1, row(i)))
        insert.executeUpdate()
        conn.releaseSavepoint(savepoint)
        loaded += 1
      } catch {
        case e: SQLException =>
          conn.rollback(savepoint)
          reject.setString(1, file.toString)
          reject.setLong(2, number + 1)
          reject.setString(3, row.mkString("|"))
          reject.setString(4, e.getMessage)
          reject.executeUpdate()
      }
    }
    st.close()
    loaded
  }

  /** Splits a column list at the commas outside parentheses and quotes. */
  private def split(list: String): Seq[String] = {
    var depth = 0
    var quoted = false
    val parts = ArrayBuffer(new StringBuilder)
    for (c <- list) {
      if (c == '\'') quoted = !quoted
      if (!quoted && c == '(') depth += 1
      if (!quoted && c == ')') depth -= 1
      if (!quoted && depth == 0 && c == ',') parts += new StringBuilder else parts.last += c
    }
    parts.map(_.toString.trim)
  }

  /** The rows of one file, each value as the text that PostgreSQL reads back, or null. */
  private def read(file: Path, format: String, conf: Configuration): Seq[Array[String]] = {
    val rows = ArrayBuffer[Array[String]]()
    if (format.equalsIgnoreCase("ORC")) {
      val reader = OrcFile.createReader(file, OrcFile.readerOptions(conf))
      val types = reader.getSchema.getChildren
      val batch = reader.getSchema.createRowBatch()
      val records = reader.rows()
      while (records.nextBatch(batch)) {
        for (r <- 0 until batch.size) rows += batch.cols.indices.map(c => orc(batch.cols(c), types.get(c).getCategory, r)).toArray
      }
      records.close()
    } else {
      val reader = ParquetReader.builder(new GroupReadSupport(), file).withConf(conf).build()
      var g = reader.read()
      while (g != null) {
        rows += (0 until g.getType.getFieldCount).map(parquet(g, _)).toArray
        g = reader.read()
      }
      reader.close()
    }
    rows
  }

  private def hex(bytes: Array[Byte]): String = "\\x" + bytes.map("%02x".format(_)).mkString

  private def orc(v: ColumnVector, category: Category, row: Int): String = {
    val r = if (v.isRepeating) 0 else row
    if (!v.noNulls && v.isNull(r)) null else (category, v) match {
      case (Category.BOOLEAN, l: LongColumnVector) => (l.vector(r) != 0).toString
      case (Category.DATE, l: LongColumnVector) => LocalDate.ofEpochDay(l.vector(r)).toString
      case (_, l: LongColumnVector) => l.vector(r).toString
      case (_, d: DoubleColumnVector) => d.vector(r).toString
      case (_, d: DecimalColumnVector) => d.vector(r).toString
      case (_, t: TimestampColumnVector) => t.asScratchTimestamp(r).toString
      case (Category.BINARY, b: BytesColumnVector) => hex(java.util.Arrays.copyOfRange(b.vector(r), b.start(r), b.start(r) + b.length(r)))
      case (_, b: BytesColumnVector) => b.toString(r)
    }
  }

  private def parquet(g: Group, f: Int): String = if (g.getFieldRepetitionCount(f) == 0) null else {
    val t = g.getType.getType(f).asPrimitiveType
    (t.getPrimitiveTypeName, t.getLogicalTypeAnnotation) match {
      case (PrimitiveTypeName.INT96, _) =>
        // Spark's INT96 timestamp: nanoseconds of the day, then the Julian day, little-endian.
        val b = ByteBuffer.wrap(g.getInt96(f, 0).getBytes).order(ByteOrder.LITTLE_ENDIAN)
        val nanos = b.getLong
        Timestamp.from(Instant.ofEpochSecond((b.getInt - 2440588L) * 86400, nanos)).toString
      case (name, d: DecimalLogicalTypeAnnotation) =>
        val unscaled = name match {
          case PrimitiveTypeName.INT32 => java.math.BigInteger.valueOf(g.getInteger(f, 0))
          case PrimitiveTypeName.INT64 => java.math.BigInteger.valueOf(g.getLong(f, 0))
          case _ => new java.math.BigInteger(g.getBinary(f, 0).getBytes)
        }
        new java.math.BigDecimal(unscaled, d.getScale).toPlainString
      case (_, _: DateLogicalTypeAnnotation) => LocalDate.ofEpochDay(g.getInteger(f, 0)).toString
      case (_, _: StringLogicalTypeAnnotation) => g.getString(f, 0)
      case (PrimitiveTypeName.BINARY, _) => hex(g.getBinary(f, 0).getBytes)
      case _ => g.getValueToString(f, 0)
    }
  }
}
