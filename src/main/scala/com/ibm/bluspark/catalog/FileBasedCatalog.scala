/*
 * Reads a table's schema file from an engine database directory and parses it into a
 * ResolvedTableSchema. getSchema builds the file path and joins the file's lines with spaces. It
 * then hands the text to SchemaFileParser, whose table rule combines the column, type,
 * sharding-key and primary-key rules. Column types nest through generalType, so arrays and maps
 * may contain each other. Key column names are resolved to column positions.
 */
package com.ibm.bluspark.catalog

import org.apache.spark.sql.types._

import scala.io.Source
import scala.util.parsing.combinator._

object FileBasedCatalog {
  // parser for schema files
  object SchemaFileParser extends JavaTokenParsers {
    /**
     * Yields true only for "[Null]"; "[NotNull]" yields false.
     */
    def nullIndicator = """(\[NotNull\]|\[Null\])""".r ^^ ( _ == "[Null]")

    /**
     * An absent indicator means not nullable.
     */
    def getNullIndicator(nn: Option[Boolean]) = if (nn.isDefined) {
      nn.get
    } else {
      false // default
    }

    /**
     * TypeMapping maps the matched name to a Spark type, so "Int4[Null]" gives that type paired
     * with true.
     */
    def simpleType = """(Int[1248]|Boolean|Double|Real|Date|TimeStamp|(Var|FixLen)?String)""".r ~ opt(nullIndicator) ^^ {
      case tp ~ nn => (TypeMapping.getSimpleSparkTypeForSchema(tp),
        getNullIndicator(nn)
      )
    }

    /**
     * The element's flag becomes containsNull, so "Array(Double[Null])" gives a non-nullable array
     * whose containsNull is true.
     */
    def array: Parser[(DataType, Boolean)] = "Array" ~ opt(nullIndicator) ~ "(" ~ generalType ~ ")" ^^ {
      case _ ~ nn ~ _ ~ elementType ~ _ => (ArrayType(
        elementType._1,
        elementType._2),
        getNullIndicator(nn)
      )
    }

    /**
     * ^? fails the parse with the message below when the key type is marked nullable; the value's
     * flag becomes valueContainsNull.
     */
    def map: Parser[(DataType, Boolean)] = "Map" ~ opt(nullIndicator) ~ "(" ~ generalType ~ "," ~ generalType ~ ")" ^? ({
      case _ ~ nn ~ _ ~ keyType ~ _ ~ valueType ~ _ if !keyType._2 => (MapType(
        keyType._1,
        valueType._1,
        valueType._2), getNullIndicator(nn)
      )
    }, {
      case _ ~ _ ~ _ ~ key ~ _ ~ _ ~ _ if key._2 =>
        s"The key ${key} type of a Map cannot be nullable!"
    } )

    /**
     * array and map declare their types explicitly because they and generalType refer to each
     * other.
     */
    def generalType: Parser[(DataType, Boolean)] = simpleType | array | map

    def column = "Column" ~ ident ~ generalType ^^ {
      case _ ~ name ~ dType => StructField(name, dType._1, dType._2)
    }

    def colKey = "Column" ~ ident ^^ {
      case _ ~ name =>
        name
    }

    /**
     * rep1 requires at least one key column.
     */
    def shardKeys = "ShardingKey" ~ rep1(colKey) ^^ {
      case _ ~ keys => keys
    }

    def pkKeys = "PrimaryKey" ~ rep1(colKey) ^^ {
      case _ ~ keys => keys
    }

    // table parser
    def table =
      "Table" ~ ident ~                      // table name
        "TableID" ~ wholeNumber ~            // table id
        "TableGroupName" ~ ident ~           // table group name
        "TableGroupID" ~ wholeNumber ~       // table group id
        "BlockSize" ~ wholeNumber ~          // block size
        "BankStrideSize" ~ wholeNumber ~     // bank stride size
        opt("UseNativeFormat") ~             // ignored
        rep1(column) ~                       // columns
        opt(shardKeys) ~                     // sharding key
      opt(pkKeys) ^^ {                       // primary key
        // Block size, bank stride size and the native-format flag are parsed but discarded.
        case _ ~ tableName ~             // table name
          _ ~ tableID ~                  // table id
          _ ~ tableGroupName ~           // table group name
          _ ~ tableGroupID ~             // table group id
          _ ~ _ ~                        // block size
          _ ~ _ ~                        // bank stride size
          _ ~                            // ignored
          fields ~                       // columns
          skeys ~                        // sharding key
          pkeys => {                     // primary key

          // Indices follow column order, not key order: with columns a, b, c and "ShardingKey
          // Column c Column a" the result is List(0, 2); names matching no column are left out.
          val shardingColIdx = if (skeys.isDefined){
            (fields.zipWithIndex filter {x =>
              val (field, index) = x
              skeys.get.contains(field.name)
            }) map {
              case (_, found) => found
            }
          } else {
            List(); // empty list
          }

          val pkColIdx = if (pkeys.isDefined) {
            (fields.zipWithIndex filter {x =>
              val (field, index) = x
              pkeys.get.contains(field.name)
            }) map {
              case (_, found) => found
            }
          } else {
            List(); // empty list
          }

          // wholeNumber accepts an optional minus sign and digits, so toLong throws only on values
          // outside the Long range.
          new ResolvedTableSchema(tableName, StructType(fields),
            shardingColIdx, pkColIdx,
            tableID.toLong, tableGroupName, tableGroupID.toLong)
        }
      }

    /**
     * parseAll requires the whole input to match, and any failure is raised as a RuntimeException
     * with the parser message.
     */
    def apply(input: String): ResolvedTableSchema = parseAll(table, input) match {
      case Success(result, _) => result
      case failure : NoSuccess => scala.sys.error(failure.msg)
    }
  }

  def getSchema(engineDBPath: String, table: String) : ResolvedTableSchema = {
    // Avoids a doubled slash when the base path already ends in one; an empty path throws on last.
    val path = engineDBPath.last match {
      case '/' =>
        engineDBPath + "tables/" + table + "/schema.dat"
      case _ =>
        engineDBPath + "/tables/" + table + "/schema.dat"
    }
    // read the whole file as one line

    val source = Source.fromFile(path)
    // The source is closed even if reading fails.
    val schemaStr = try source.getLines().mkString(" ") finally source.close()
    SchemaFileParser(schemaStr)
  }


}
