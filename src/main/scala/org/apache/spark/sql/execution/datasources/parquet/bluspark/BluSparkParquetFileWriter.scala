/*
 * Writes rows to one Parquet file, taking either external Rows or Spark internal rows. The
 * constructor stores the row schema and three format flags in the given configuration before the
 * writer is built from it. External Rows go through one reused SettableInternalRow, which converts
 * each field to its internal form only when the write support reads it. Call close to finish the
 * file, and deleteFile to remove it.
 */
package org.apache.spark.sql.execution.datasources.parquet.bluspark

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.column.ParquetProperties.WriterVersion
import org.apache.parquet.hadoop.metadata.CompressionCodecName
import org.apache.parquet.hadoop.{ParquetFileWriter, ParquetWriter}

import org.apache.spark.sql.catalyst.CatalystTypeConverters
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.execution.datasources.parquet.{ParquetSchemaConverter, ParquetWriteSupport}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row

/**
  * Writes rows to a parquet file, accepting both external rows and rows in Spark's internal
  * type system [[org.apache.spark.sql.catalyst.InternalRow]].
  */
class BluSparkParquetFileWriter(file: Path, dataSchema: StructType, conf: Configuration) {
  private val internalRow = new SettableInternalRow(dataSchema)
  private val writeSupport = new ParquetWriteSupport()

  // The write support reads this schema from conf, so it must be set before the writer is
  // constructed.
  conf.set(ParquetWriteSupport.SPARK_ROW_SCHEMA, ParquetSchemaConverter.checkFieldNames(dataSchema).json)
  conf.setBoolean(SQLConf.PARQUET_BINARY_AS_STRING.key, SQLConf.PARQUET_BINARY_AS_STRING.defaultValue.get)
  conf.setBoolean(SQLConf.PARQUET_INT96_AS_TIMESTAMP.key, SQLConf.PARQUET_INT96_AS_TIMESTAMP.defaultValue.get)
  conf.setBoolean(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key, SQLConf.PARQUET_WRITE_LEGACY_FORMAT.defaultValue.get)

  private val codecName = CompressionCodecName.SNAPPY
  /**
   * 64 * 1024 * 1024 = 67,108,864 bytes per row group; the page size below is 1,048,576 bytes.
   */
  private val blockSize = 64 * 1024 * 1024
  private val pageSize = 1 *  1024 * 1024
  private val dictionaryPageSize = pageSize
  private val enableDictionary = true
  private val validating = false
  private val writerVersion = WriterVersion.PARQUET_2_0

  /**
   * OVERWRITE mode replaces any file already at the path instead of failing.
   */
  private val writer = new ParquetWriter[InternalRow](
    file,
    ParquetFileWriter.Mode.OVERWRITE,
    writeSupport,
    codecName,
    blockSize,
    pageSize,
    dictionaryPageSize,
    enableDictionary,
    validating,
    writerVersion,
    conf)

  def writeRow(row: Row): Unit = {
    // The single wrapper is repointed at each new Row, so it only ever reflects the latest call.
    internalRow.setNewRow(row)

    writer.write(internalRow)
  }

  def writeInternalRow(row: InternalRow): Unit = {
    writer.write(row)
  }

  def close(): Unit = writer.close()

  def deleteFile(): Unit = {
    val fs = file.getFileSystem(conf)
    // Non-recursive delete, because the path names a single file.
    fs.delete(file, false)
  }
}

/**
  * Helper internal row class for easier conversion external types to Spark internal types
  */
class SettableInternalRow(val schema: StructType) extends GenericInternalRow {
  /**
   * Stays null until setNewRow is called; genericGet needs it set.
   */
  var row: Row = _
  override val numFields: Int = schema.size

  /**
   * Strings, dates, timestamps, decimals and nested arrays, maps and structs are converted to
   * Catalyst form; for example, a String becomes a UTF8String and a java.sql.Date becomes an Int
   * day count. Other types are returned unchanged.
   */
  override protected def genericGet(ordinal: Int): Any = {
    val value = row.get(ordinal)
    val dataType = schema(ordinal).dataType

    dataType match {
      case ArrayType(_, _) => CatalystTypeConverters.convertToCatalyst(value)
      case MapType(_, _,_ ) => CatalystTypeConverters.convertToCatalyst(value)
      case StructType(_) => CatalystTypeConverters.convertToCatalyst(value)
      case StringType => CatalystTypeConverters.convertToCatalyst(value)
      case DateType => CatalystTypeConverters.convertToCatalyst(value)
      case TimestampType => CatalystTypeConverters.convertToCatalyst(value)
      case DecimalType() => CatalystTypeConverters.convertToCatalyst(value)
      // User-defined types fail here at read time, not when the row is set.
      case _: UserDefinedType[_] =>
        throw new RuntimeException("UserDefinedType is not supported in BLUSpark!")
      case _ =>
        value
    }
  }

  /**
   * A new wrapper is made so that a later setNewRow on this one does not change the copy; an unset
   * row gives an empty wrapper.
   */
  override def copy(): GenericInternalRow = {
    if (row == null) {
      new SettableInternalRow(schema)
    } else {
      val newRow = new SettableInternalRow(schema)
      newRow.setNewRow(row.copy())
      newRow
    }
  }

  def setNewRow(anotherRow: Row): Unit = {
    row = anotherRow
  }
}
