/*
 * Reads Spark internal rows from one Parquet file through the Parquet library's row reader. The
 * constructor first writes the requested schema and three format flags into the caller's Hadoop
 * configuration, and only then builds the reader from it, so those settings must precede the
 * build. Call readInternalRow repeatedly, then close.
 */
package org.apache.spark.sql.execution.datasources.parquet.bluspark

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetReader

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.execution.datasources.parquet.{ParquetReadSupport, ParquetSchemaConverter}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/**
  * Reads rows from a parquet file in Spark's internal type system
  * [[org.apache.spark.sql.catalyst.InternalRow]].
  */
class BluSparkParquetFileReader(file: Path, dataSchema: StructType, conf: Configuration) {
  private val readerSupport = new ParquetReadSupport()

  conf.set(ParquetReadSupport.SPARK_ROW_REQUESTED_SCHEMA, ParquetSchemaConverter.checkFieldNames(dataSchema).json)
  // Each flag is forced to its SQLConf default, overwriting any value the caller already put in
  // conf.
  conf.setBoolean(SQLConf.PARQUET_BINARY_AS_STRING.key, SQLConf.PARQUET_BINARY_AS_STRING.defaultValue.get)
  conf.setBoolean(SQLConf.PARQUET_INT96_AS_TIMESTAMP.key, SQLConf.PARQUET_INT96_AS_TIMESTAMP.defaultValue.get)
  conf.setBoolean(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key, SQLConf.PARQUET_WRITE_LEGACY_FORMAT.defaultValue.get)

  private val reader = ParquetReader.builder[UnsafeRow](readerSupport, file)
    .withConf(conf)
    .build()

  def readInternalRow(): InternalRow = {
    // ParquetReader.read returns null once the file is exhausted, so callers loop until null.
    reader.read()
  }

  def close(): Unit = reader.close()
}
