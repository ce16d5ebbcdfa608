package com.ibm.bluspark.example
import org.apache.spark.sql.Row
import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}
import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.common.ConfigurationReader
import com.ibm.bluspark.oltp.OLTPContext
import java.nio.charset.Charset
import scala.concurrent.duration._
import scala.concurrent.Await

object Sprint29RollerTest {

  def main (args: Array[String]) = {
    var createDB = true
    var createDBandTable = false
    var createDBOnly = false
    // With no argument or an unknown one, rows are inserted into an existing ReviewTable.
    // "createTable" opens the existing TWCDB and creates the table first. "createDB" drops and
    // recreates TWCDB, then exits.
    if (args.length == 1) {
      val arg0 = args(0)
      if (arg0.equals("createTable")) {
        println("Create table ReviewTable")
        createDBandTable = true; createDB = false
      }
      else if (arg0.equals("createDB")) {
        println("Create only the DB")
        createDBandTable = true; createDB = true; createDBOnly = true
      }
      else println("Run row inserts only")
    } else {
      println("Run row inserts only")
    }

    val onlyQuery = false
    var txc : OLTPContext = null
    val dbname = "TWCDB"
    val dbnamel = "TWCDB"
    val tbgroupconfig =  "config/default_tablegroup.config"

    ConfigurationReader.setBlusparkUser("admin")
    ConfigurationReader.setBlusparkPassword("<password>")
    ConfigurationReader.setConnectionEndpoints("localhost:5555")

    if (!onlyQuery) {
      if (createDBandTable) {
        if (createDB) {
          try {
            // Errors from the drop are ignored, so creation still proceeds when TWCDB does not
            // exist yet.
            OLTPContext.dropDatabase(dbname)
          }catch {
            case e: Exception => println("######### ERROR in drop DB ########")
          }
          txc = OLTPContext.createDatabase(dbname, dbnamel, tbgroupconfig)
          println(s"\ncreated database $dbname and established OLTP context $txc")
          if (createDBOnly) {
            // Exits before openDatabase and createTable run, so this mode leaves an empty
            // database.
            sys.exit()
          }
        } else {
          txc = new OLTPContext(OLTPContext.getTXContext(dbname))
        }

        val error = txc.openDatabase()
        if (error.isDefined) {
          println("error while opening database: " + error.get)
        }
        else println("database opened successfully")

        // Create table
        println("Creating ReviewTable table...")
        val tableSchema = TableSchema("ReviewTable" ,
          StructType(Array(
            StructField("categoryId", IntegerType, false),
            StructField("productName", StringType, false),
            StructField("boolfield", BooleanType, false),
            StructField("boolfield2", BooleanType, true),
            StructField("duration", IntegerType, false),
            StructField("review", StringType, false),
            StructField("userId", LongType, false)
          )),
          Array(6), Array[Int]())
        println(tableSchema.schema)
        val res = txc.createTable(tableSchema)
        if (res.isDefined) {
          println(s"Error while creating table ${tableSchema.tableName}\n: ${res.get}")
        }
        else println(s"Table ${tableSchema.tableName} successfully created.")
      } else
        txc = new OLTPContext(OLTPContext.getTXContext(dbname))

      val reviewTable = txc.getTable("ReviewTable")
      println("Got the table schema...")
      for (i <- 1 to numBatches) {

        // Rows are built fully before the insert is sent. nextKey keeps counting across batches,
        // so the second batch continues where the first stopped.
        val rowBatch: IndexedSeq[Row] = getRowGeneratorIterator(reviewTable.schema).toIndexedSeq

        // send batch to insert in the background, get a Future[InsertResult]
        println("Inserting a batch ...")
        val future = txc.batchInsertAsync(reviewTable, rowBatch)

        // this is a non blocking operation
        println("... client continues while batches are being inserted ...")

        // get the result of the future
        println("waiting for batch inserts to complete...")
        // Duration.Inf waits with no timeout. The next batch is generated only after this insert
        // finishes.
        val result = Await.result(future, Duration.Inf)
        if (result.failed) {
          println(s"batch insert 1 incomplete: $result")
        }
        else {
          println(s"batch insert 1 complete: $result")
        }
      }
      println(s"Ingested $numBatches batch of $numRowsPerBatch rows")

      // Runs before the SparkContext is created, so the query below does not use the OLTP context.
      OLTPContext.cleanUp()
    }

    // Query
    println("Querying SELECT count(*)  FROM ReviewTable")
    val sc = new SparkContext(new SparkConf()
      .setAppName("String OLAP Test")
      .setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]")))

    val partitionsPerNode = 1
    val sqlContext = new BluSparkSQLContext(sc,dbname, partitionsPerNode)
    println("After the sparkcontext setup")
    sqlContext.openDatabase()
    val t = sqlContext.loadBluTable("ReviewTable")
    t.registerTempTable("ReviewTable")
    println("Starting query...")
    val results = sqlContext.sql("select count(*) from ReviewTable")
    println("Number of rows in ReviewTable")
    results.show(1000)
  }

  val rand = scala.util.Random

  // Upper bound of the random adId values drawn in getRandomLongValue
  var numRowsInner:Int = 100

  // glob variables, adjust to the test needs as well as the table schema!
  val numBatches = 2 // number of batches
  val numRowsPerBatch = 100 // number of rows in a batch
  // This seeds the shared scala.util.Random singleton, which affects every user of it in the JVM.
  // Fields based on the clock are still not reproducible.
  rand.setSeed(0) // Initialize with a fixed seed to get reproducible pseudo random sequences

  def getRandomLongValue(field: String): Long = {
    if (field == "timeShown") {
      System.currentTimeMillis()
    }
    /* Some of the fields have special semantics and are handled differently
       Others just get a random value within some brackets, or any value
     */
    else if (field == "adId") rand.nextInt(numRowsInner)
    else {
      fieldRanges.get(field) match {
        // The result lies in [a, b), for example categoryId (20, 51) gives 20..50. b must be
        // greater than a, or nextInt throws.
        case Some((a, b)) => {
          (rand.nextInt(b - a) + a).toLong
        }
        // Fields without a range get any Int, including negative values, widened to Long.
        case None => rand.nextInt.toLong
      }
    }
  }

  /**
   * This must stay above nextKey, which reads the adId lower bound during object initialisation.
   */
  val fieldRanges = Map("storeId" -> (0, 10000), "adId" -> (0, 100000), "categoryId" -> (20, 51),
    "productName" -> (0, 301), "budget" -> (1000, 1750), "cost" -> (6000, 9000), "userId" -> (0, 1000*1000))

  /*  Next unique adId value, used as primary key */
  var nextKey = fieldRanges("adId")._1.toLong

  /* We now support primitive types, and map and array collection types with elements from primitive types.
     Not supported is struct and nesting.
     We use here a util function to generate more or less random field values, but a bit under control by
     defining value ranges for some of the fields, like categoryId, storeId, and more.
     This allows more realistic grouping and joins than just using a uniform random value generator for everything
 */
 def generateRow(schema: StructType): Row = {
    Row.fromSeq(
      schema.fields.map { f =>
        f.dataType match {
          // Every configured range fits in Int, so toInt does not truncate them.
          case IntegerType => getRandomLongValue(f.name).toInt
          case ByteType => rand.nextInt.toByte
          case FloatType => rand.nextFloat()
          case ShortType => rand.nextInt.toShort
          case DoubleType => rand.nextDouble
          case BooleanType => rand.nextBoolean
          case TimestampType => new java.sql.Timestamp(System.currentTimeMillis)
          case LongType => {
            // A LongType adId takes sequential keys starting at 0, unique only within one run. An
            // IntegerType adId is random instead.
            if (f.name == "adId") {
              val x = nextKey
              nextKey += 1
              x
            }
            else getRandomLongValue(f.name)
          }
          case StringType => {
            // The length is 0..14, so the string can be empty. Alphanumeric characters are ASCII,
            // so the UTF-8 round trip leaves them unchanged.
            val bytes = rand.alphanumeric.take(rand.nextInt(15)).mkString("").getBytes(Charset.forName("UTF-8"))
            new String(bytes)
          }
          case t:ArrayType => {
            t.elementType match {
              case BooleanType => Seq(true,false,true)
              case IntegerType => Seq(1,2,3)
              case DoubleType => Seq(1.0,2.0,3.0)
              case TimestampType => Seq(new java.sql.Timestamp(System.currentTimeMillis))
              case StringType => Seq("s1","s2")
              case _ => throw new Exception("unsupported array element type in requestDataSimulation: " +f)
            }
          }
          case m:MapType => {
            m.keyType match {
              case IntegerType =>
                m.valueType match {
                  case IntegerType => Map(1->1,2->2,3->3)
                  case StringType => Map(1->"s1",2->"s2")
                  case _ => throw new Exception("unsupported array element type in requestDataSimulation: " + f)
                }
              case StringType =>
                m.valueType match {
                  case IntegerType => Map("s1" -> 1, "s2" -> 2, "s3" -> 3)
                  case StringType => Map("s1" -> "s1", "s2" -> "s2")
                  case _ => throw new Exception("unsupported array element type in requestDataSimulation: " + f)
                }
              case _ => throw new Exception("unsupported array element type in requestDataSimulation: " +f)
            }
          }
          // Any unsupported column type throws and aborts the generation of the whole batch.
          case _ => throw new Exception("unsupported type in requestDataSimulation: "+f)
        }
      }
    )
  }

  // returns an iterator that generates random rows using given schema
  def getRowGeneratorIterator(schema: StructType): Iterator[Row] =
    (0 until numRowsPerBatch).map( r => generateRow(schema) ).iterator

}
