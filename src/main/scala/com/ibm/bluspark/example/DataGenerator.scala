/*
 * Produces random Spark SQL rows for a given schema. generateRows calls generateRow once per row,
 * and generateRow picks each value by the field's data type. For long, integer, date and timestamp
 * fields it asks getRandomLongValue, which chooses by field name between fixed values, the current
 * time and the bounded ranges in fieldRanges. All randomness comes from one shared time-seeded
 * generator, and long keybucket fields draw from a counter kept across calls.
 */
package com.ibm.bluspark.example
import java.sql.Timestamp
import org.apache.spark.sql.types._

import java.nio.charset.Charset

import org.apache.spark.sql.Row
import com.ibm.bluspark.rollup.Roller
import java.sql.Date

object DataGenerator {
  val rand = scala.util.Random
  rand.setSeed(System.currentTimeMillis)

  /**
   * Exclusive upper bound for keybucket values drawn by getRandomLongValue; with 100, keys fall in
   * 0 to 99.
   */
  var numRowsInner = 100
  val fieldRanges = Map[String, (Long, Long)](
      "eventid" -> (0L, 10000L),
      "keybucket" -> (0L, 100000L),
      "timebucket" -> (0L, 1000000L),
      "userId" -> (0L, 10000L),
      "categoryId" -> (0L, 5L),
      "date" -> (0L, 2524608000000L), // Jan 1 1970 -> Jan 1 2050
      "timestamp" -> (0L, 2524608000000L)
      )

  def getRandomLongValue(field: String): Long = {
    field match {
      case Roller.beginTimeField => System.currentTimeMillis()
      case Roller.endTimeField | Roller.prevTSNField => 0L
      case "timeShown" => System.currentTimeMillis()
      case "keybucket" => rand.nextInt(numRowsInner)
      case _ => {
        fieldRanges.get(field) match {
          // The lower bound is inclusive and the upper is exclusive, so categoryId with (0, 5)
          // yields 0 to 4.
          case Some((lo, hi)) => Math.abs(rand.nextLong()) % (hi - lo) + lo
          case None => rand.nextLong()
        }
      }
    }
  }
  
  /**
   * Starts at the keybucket lower bound, 0, and grows by one for each long keybucket value, so
   * successive rows get 0, 1, 2 and so on.
   */
  var nextKey = fieldRanges.get("keybucket").get._1
  
  def generateRow(schema: StructType): Row = {
    val fields = schema.fields.map { f => {
      f.dataType match {
        case IntegerType => getRandomLongValue(f.name).toInt
        case ByteType => rand.nextInt.toByte
        case FloatType => rand.nextFloat
        case ShortType => rand.nextInt.toShort
        case DoubleType => rand.nextDouble
        case TimestampType => new Timestamp(getRandomLongValue("timestamp"))
        case DateType => new Date(getRandomLongValue("date"))
        // A nullable boolean is null when nextInt is a multiple of five, about one value in five.
        case BooleanType => if (f.nullable && rand.nextInt%5==0) null else rand.nextBoolean
        case LongType => ( f.name match {
            case "keybucket" => { 
              val value = nextKey; nextKey+=1; value}
            case _ =>  getRandomLongValue(f.name)} )
        case StringType =>
          val bytes = rand.alphanumeric.take(rand.nextInt(15)).mkString("").getBytes(Charset.forName("UTF-8"))
          new String(bytes)
        case ArrayType(IntegerType, _) => {
          val n = rand.nextInt(5) + 1
          for (i <- 1 to n) yield rand.nextInt
        }
        case MapType(IntegerType, LongType, _) => {
          val n = rand.nextInt(5) + 1
          val list = for (i <- 1 to n) yield (rand.nextInt,  rand.nextLong)
          list.toMap
        }
        case _ => throw new Exception("unsupported type in requestDataSimulation: " + f)
      }
    }
    }
    Row.fromSeq(fields)
  }

  def generateRows(schema: StructType, numRows: Int): Seq[Row] = (0 until numRows).map(i => generateRow(schema))
}
