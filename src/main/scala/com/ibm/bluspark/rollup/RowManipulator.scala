/*
 * Builds copies of Spark rows in which one column is replaced, either the end timestamp or the
 * previous TSN, at the index given to the constructor, and reads a row's begin time. Every other
 * column is copied into the new row, so the input row stays unchanged.
 */
package com.ibm.bluspark.rollup

import Roller._
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._

class RowManipulator(schema: StructType,
                     beginTimeFieldIndex: Int,
                     endTimeFieldIndex: Int,
                     prevTSNFieldIndex: Int ) extends Serializable {

  def getBeginTime(row: Row): TimeStamp = {
    row.getAs[TimeStamp](beginTimeField)
  }

  def assignEndTime(originalRow: Row, ets: TimeStamp): Row = {
    Row.fromSeq(for( i <- 0 until  originalRow.size) yield {
      if (i != endTimeFieldIndex) originalRow.get(i) else ets
    } )
  }

  def assignEndTime(originalRow: InternalRow, ets: TimeStamp): InternalRow = {
    // The fields are read through the schema's types, so the schema must match the row's layout.
    val originalSeq = originalRow.toSeq(schema)
    InternalRow.fromSeq(for( i <- 0 until  originalRow.numFields) yield {
        if (i != endTimeFieldIndex) originalSeq(i) else ets
      } )
  }

  def assignPreTSN(originalRow: Row, tsn: TSN): Row = {
    Row.fromSeq(for( i <- 0 until  originalRow.size) yield {
      if (i != prevTSNFieldIndex) originalRow.get(i) else tsn
    } )
  }
}
