/*
 * Turns a textual table description into a ResolvedTableSchema, taken either from a given string
 * or fetched from the engine. getSchema finds the master daemon through the ZooKeeper coordinator
 * and connects a client. It sends a describeTable request, reads the first reply's stride bytes
 * through requestSchema, closes the client and passes the text to SchemaFileParser. The parser
 * builds Spark StructFields from the column entries and turns sharding and primary key names into
 * positions in the column list.
 */
package com.ibm.bluspark.catalog

import java.nio.ByteBuffer
import java.nio.ByteOrder

import com.ibm.bluspark.coordination.Manager
import com.ibm.bluspark.coordination.ZkCoordinator
import com.ibm.bluspark.coordination.ZkUtil
import com.ibm.bluspark.api.BluSparkClient
import com.ibm.bluspark.api.ResponseQueue
import com.ibm.bluspark.api.ServerAddress

import org.apache.spark.sql.types._

import scala.util.{Try, Success, Failure}
import scala.util.parsing.combinator.JavaTokenParsers

object BluSparkCatalog {
  object SchemaFileParser extends JavaTokenParsers {
    def nullIndicator: Parser[Boolean] = """(\[NotNull\]|\[Null\])""".r ^^ {
      // "[Null]" gives true and "[NotNull]" gives false.
      case nn => if (nn == "[Null]") true else false
    }

    def getNullIndicator(nn: Option[Boolean]): Boolean = {
      // A missing marker means the column or element is not nullable.
      nn.getOrElse(false) // elements are not nullable by default
    }

    def simpleType: Parser[(DataType, Boolean)] = ("""(Int[1248]|Boolean|Double|Real|Date|TimeStamp|(Var|FixLen)?String)""".r) ~ (opt(nullIndicator)) ^^ { case tp~nn =>
      (TypeMapping.getSimpleSparkTypeForSchema(tp), getNullIndicator(nn))
    }

    /**
     * The inner type's marker sets containsNull, and the outer marker sets the array's own
     * nullability. For example, "Array(Int4[Null])" gives an ArrayType with containsNull true, in
     * a field that is not nullable.
     */
    def array: Parser[(DataType, Boolean)] = "Array" ~ opt(nullIndicator) ~ "(" ~ generalType ~ ")" ^^{
      case "Array"~nn~"("~tp~")" => (new ArrayType(tp._1, tp._2), getNullIndicator(nn))
    }

    /**
     * With ^? only a key without a null marker is accepted; a "[Null]" key fails with the message
     * from the second function. The value's marker becomes valueContainsNull.
     */
    def map: Parser[(DataType, Boolean)] = "Map" ~ opt(nullIndicator) ~ "(" ~ generalType ~ "," ~ generalType ~ ")" ^? ({
      case "Map"~nn~"("~key~","~value~")" if (!key._2) => (new MapType(key._1, value._1, value._2), getNullIndicator(nn))
    }, {
      case "Map"~_~"("~key~","~_~")" if (key._2) => s"The key $key type of a Map cannot be nullable!"
    } )

    def generalType: Parser[(DataType, Boolean)] = simpleType | array | map

    def column: Parser[StructField] = "Column" ~ ident ~ generalType ^^ {
      case "Column"~name~tp => new StructField(name, tp._1, tp._2)
    }

    def colKey: Parser[String] = "Column" ~ ident ^^ {
      case "Column"~name => name
    }

    /**
     * Only the order keyword is returned; the column name is dropped.
     */
    def inxKey: Parser[String] = "Column" ~ ident ~ """(Ascending|Descending|Unordered|Equality)""".r ^^ {
      case "Column"~name~order => order
    }

    def shardKeys: Parser[List[String]] = "ShardingKey" ~ rep1(colKey) ^^ {
      case "ShardingKey"~skeys => skeys
    }

    /**
     * The UseIndex name is parsed and dropped; only the key column names are kept.
     */
    def pkKeys: Parser[List[String]] = "PrimaryKey" ~ opt("UseIndex" ~ ident ) ~ rep1(colKey) ^^ {
      case "PrimaryKey"~useIdx~pkeys => pkeys
    }

    /**
     * Returns only the key column names; the index name, IndexID and IncludeColumns are parsed but
     * not kept.
     */
    def index: Parser[List[String]] = "Index" ~ ident ~ "IndexID" ~ wholeNumber ~ rep1(colKey) <~
      opt("IncludeColumns" ~ rep1(inxKey)) ^^ {
      case "Index"~idxName~"IndexID"~idxID~idxKeys => idxKeys
    }

    /**
     * BlockSize, BankStrideSize, UseNativeFormat and the index lists must parse but are not stored
     * in the resulting schema.
     */
    def table: Parser[ResolvedTableSchema] = "Table" ~ ident ~ "TableID" ~ wholeNumber ~ "TableGroupName" ~
      ident ~ "TableGroupID" ~ wholeNumber ~ "BlockSize" ~ wholeNumber ~ "BankStrideSize" ~ wholeNumber ~
      opt("UseNativeFormat") ~ rep1(column) ~ opt(shardKeys) ~ opt(pkKeys) ~ opt(rep1(index)) ^^ {
      case "Table"~tableName~"TableID"~tableID~"TableGroupName"~tableGroupName~"TableGroupID"~
        tableGroupID~"BlockSize"~bsize~"BankStrideSize"~bssize~useNativeFormat~fields~skeys~pkeys~idxKeys => {
        // Positions follow column declaration order, not key order. With columns a, b, c and
        // "ShardingKey Column c Column a" this gives List(0, 2). Key names that match no column
        // are silently dropped.
        val shardingColIdx = if (skeys.isDefined) {
          fields.zipWithIndex.filter{ fidx =>
            skeys.get.contains(fidx._1.name)
          }.map(_._2)
        } else {
          List.empty[Int]
        }
        val pkColIdx = if (pkeys.isDefined) {
          fields.zipWithIndex.filter{ fidx =>
            pkeys.get.contains(fidx._1.name)
          }.map(_._2)
        } else {
          List.empty[Int]
        }
        new ResolvedTableSchema(tableName, StructType(fields), shardingColIdx, pkColIdx,
          tableID.toLong, tableGroupName, tableGroupID.toLong)
      }
    }

    /**
     * parseAll needs the whole input to be consumed; any failure becomes a RuntimeException
     * carrying the parser's message.
     */
    def apply(input: String): ResolvedTableSchema = parseAll(table, input) match {
      case Success(result, _) => result
      case failure : NoSuccess => sys.error (failure.msg)
    }
  }
  def getSchemaFromString(schemaStr: String) : ResolvedTableSchema = {
    SchemaFileParser(schemaStr)
  }

  def getSchema(table: String) : ResolvedTableSchema = {
    // Every call builds a new Manager and coordinator to find the current master daemon.
    val zkCoordinator : ZkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()
    val daemon = zkCoordinator.getMasterDaemon()

    // connect to engine
    val hostname = daemon.getHostname
    val port = daemon.getPort
    // A connection failure is captured here and rethrown as a RuntimeException by the Failure case
    // below.
    val clienttry = Try(BluSparkClient.connect(new ServerAddress(hostname, port)))

    clienttry match {
      case Success(client) =>
        // The client is closed on every exit, including a failed request or read.
        val schemaStr = try {
          // get schema
          val siqlString = s"""{describeTable:$table}"""
          val result = client.request(siqlString, 1, Array[Byte](), -1L)

          if (result.errorCode != 0) {
            //throw error
            throw new RuntimeException(result.errMsg)
          }

          // collect schema information
          val responseIterator = result.iterator
          // The bytes are later decoded with the platform default charset through new String.
          val buffer = requestSchema(responseIterator)

          if (buffer == null) {
            throw new RuntimeException("No schema information is received from engine")
          }

          // parse schema string
          new String(buffer.array)
        } finally client.close

        // Parsing runs after the client is closed, so a malformed schema does not hold the
        // connection open.
        SchemaFileParser(schemaStr)

      case Failure(e) =>
        throw new RuntimeException("unable to connect to engine: " + e.getMessage)
    }
  }

  /**
   * Reads only the first reply message and returns null when there is none. The array is sized
   * exactly to the stride, so buffer.array in getSchema holds only the schema bytes.
   */
  def requestSchema(responseIterator: ResponseQueue) : ByteBuffer = {
    if (responseIterator.hasNext) {
      val message = responseIterator.next
      val queryReply = message.getQueryReply
      val buffer = new Array[Byte](queryReply.getStride.size)
      queryReply.getStride.copyTo(buffer, 0)
      val stride = ByteBuffer.wrap(buffer)
      stride.order(ByteOrder.LITTLE_ENDIAN)
      stride
    } else {
      null
    }

  }

}
