package com.ibm.bluspark.catalog

import com.ibm.bluspark.catalog.TypeMapping._
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

/**
  * Encapsulates the schema of a Table
  * @param tableName - Name of the table
  * @param schema - Schema of the dataframe
  * @param shardingColumns - Columns (Fields) in the StructType that uniquely describe the sharding key. These should
  *                        be the 0 indexed positions of the Columns
  * @param pkColumns - Columns (Fields) in the StructType that uniquely describe the primary key. These should be the
  *                  0 indexed positions of the Columns
  */
class TableSchema(val tableName:String,
                  val schema:StructType,
                  val shardingColumns:Seq[Int],
                  val pkColumns:Seq[Int]) extends Serializable {
  //the sharding key must be a subset of the primary key
  if (pkColumns.nonEmpty && !shardingColumns.toSet.subsetOf(pkColumns.toSet))
    // Without a primary key any sharding key is accepted; order and duplicates are ignored by the
    // set comparison.
    throw new IllegalArgumentException("sharding key is not a subset of a primary key")

  def toSiQLTableSchema = stringifySchema("toSiQL")

  override def toString = stringifySchema("toString")

  // kind "toSiQL" renders column types as BluSpark types, anything else uses the Spark data type
  private def stringifySchema(kind : String) : String = {
    val cols = for (f <- schema) yield
      s"Column ${f.name} ${if (kind == "toSiQL") getBluSparkTypeForSchema(f.dataType, f.nullable) else f.dataType}"

    val sb = new StringBuilder(s"Table $tableName\n")
    sb.append(cols.mkString("\n"))

    if (shardingColumns.nonEmpty) {
      sb.append("\nShardingKey\n")
      sb.append(shardingColumns.map(idx => s"Column ${schema(idx).name}").mkString(" "))
    }

    if (pkColumns.nonEmpty) {
      sb.append("\nPrimaryKey\n")
      sb.append(pkColumns.map(idx => s"Column ${schema(idx).name}").mkString(" "))
    }

    sb.toString()
  }

  def computeShard(row:Row) = {
    // Equal sharding values give equal hashes; the Int may be negative and is not reduced to a
    // shard count here. With no sharding columns every row hashes alike.
    val shardingRow = Row.fromSeq(shardingColumns.map(i => row.get(i)))
    shardingRow.hashCode()
  }

  def getShardKey(row:Row) : Row = Row.fromSeq(shardingColumns.map(i => row.get(i)))

  def getPrimaryKey(row:Row) : Row = Row.fromSeq(pkColumns.map(i => row.get(i)))

  /**
    * Get the sharding key from an InternalRow
    */
  def getShardKey(row:InternalRow) : Row = {
    // Values keep Spark's internal form (e.g. UTF8String for strings), so keys from this overload
    // need not equal those from the Row overload.
    val seq = row.toSeq(schema)
    Row.fromSeq(shardingColumns.map(i => seq(i)))
  }

  /**
    * Get the primary key from an InternalRow
    */
  def getPrimaryKey(row:InternalRow) : Row = {
    val seq = row.toSeq(schema)
    Row.fromSeq(pkColumns.map(i => seq(i)))
  }

  /**
   * Kept in schema order; with no primary key every column counts as non-key.
   */
  private val nonKeyCols = for (i <- 0 until schema.size if !pkColumns.contains(i)) yield i

  private val nonShardKeyCols = for (i <- 0 until schema.size if !shardingColumns.contains(i)) yield i

  def getNonPrimaryKeyColumns(row: Row) : Row = Row.fromSeq(nonKeyCols.map(i => row.get(i)))

  /**
   * Key schemas follow the order given in the index lists; an index outside the schema fails here,
   * at construction.
   */
  val primaryKeySchema = StructType(pkColumns.map(i => schema(i)))

  val nonPrimaryKeyColsSchema = StructType(nonKeyCols.map(i => schema(i)))

  val nonShardKeyColsSchema = StructType(nonShardKeyCols.map(i => schema(i)))

  val shardKeySchema = StructType(shardingColumns.map(i => schema(i)))
}

object TableSchema extends Serializable {
  def apply(tableName:String,
            schema:StructType,
            shardingColumns:Seq[Int],
            pkColumns:Seq[Int]): TableSchema = {
    new TableSchema(tableName, schema, shardingColumns, pkColumns)
  }
}
