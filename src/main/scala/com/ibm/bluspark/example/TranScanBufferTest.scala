/*
 * Decodes and prints serialized row buffers for inspection. main serializes sample rows against
 * two schemas, either one row at a time or batched into a RowBuffer through add, and passes each
 * result to printTransBuff. printTransBuff reads the header and the packed column type codes and
 * levels, then rebuilds one Spark DataType per top-level column with getType. It derives each
 * column's value and null-byte offsets from getWidthAlignmentForType and isGroupType, then walks
 * the fixed-size rows, following 8-byte pointers into the variable area and restoring the position
 * after every row because those reads move it.
 */
package com.ibm.bluspark.example

import java.nio.{ByteOrder, ByteBuffer}
import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.oltp.{OLTPContext, RowBuffer}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

object TranScanBufferTest {
  /**
   * Type codes are 64-bit words whose low bits select the base type, while bits 0x100, 0x200,
   * 0x400 and 0x800 mark repeat, nullable, map and array; getType masks all four off before
   * matching.
   */
  def nullFlagConst: Long = 0x200
  def mapFlagConst: Long = 0x400
  def arrayFlagConst: Long = 0x800
  def repeatFlagConst: Long = 0x100

  /**
   * Prints a hex dump of payload, sixteen bytes per line, each line prefixed by the 8-digit hex
   * offset of its first byte; the final newline is added only for a partial last line, so an empty
   * array prints nothing.
   */
  def printPayload(payload : Array[Byte]) : Unit = {
    var offset : Int = 0
    payload.foreach(b => {
      if (offset % 16 == 0) {
        print("%08x ".format(offset))
      }
      // Masking with 0xff prints negative bytes as 00 to ff rather than as sign-extended values.
      print(" %02x".format(b & 0xff))
      offset += 1

      if (offset % 16 == 0){
        print("\n")
      }
    }
    )
    if (offset % 16 > 0){
      print("\n")
    }

  }
  private def getFlag(inputCode: Long, flag: Long) : Boolean = {
    (inputCode & flag) != 0
  }

  /**
   * Decodes the code at index i and returns the Spark type, its nullable bit, whether it counts as
   * repeatable, and how many codes it consumed, so the caller can step to the next column. Arrays
   * and maps span several codes and are decoded recursively: for example [0x80d, 0x10d, 0x203]
   * yields ArrayType(IntegerType, containsNull = true) with increment 3, and a map takes a marker,
   * a key and a value, giving increment 4 for scalar key and value.
   */
  private def getType(i : Int, buff : Array[Long]) : (DataType, Boolean, Boolean, Int) = {
    val inputCode = buff(i)

    val nullFlag = getFlag(inputCode, nullFlagConst)
    val arrayFlag = getFlag(inputCode, arrayFlagConst)
    val mapFlag = getFlag(inputCode, mapFlagConst)
    val repeatFlag = getFlag(inputCode, repeatFlagConst)

    var increment : Int = 1

    val code = inputCode & (~(nullFlagConst | arrayFlagConst | mapFlagConst | repeatFlagConst))
    code match {

      case 0x01 => (ByteType, nullFlag, false, increment)
      case 0x0E => (BooleanType, nullFlag, false, increment)
      case 0x02 => (ShortType, nullFlag, false, increment)
      case 0x03 => (IntegerType, nullFlag, false, increment)
      case 0x04 => (LongType, nullFlag, false, increment)
      case 0x09 => (FloatType, nullFlag, false, increment)
      case 0x0a => (DoubleType, nullFlag, false, increment)
      case 0x06 => (DateType, nullFlag, false, increment)
      case 0x08 => (TimestampType, nullFlag, false, increment)
      case 0x0c => (StringType, nullFlag, false, increment)
      // For base code 0x0d the flag bits pick the shape; a bare repeat flag yields IntegerType
      // marked repeatable, which is the marker the array and map branches require next.
      case 0x0d => if (arrayFlag) {
        val (outType, outNullFlag2, outRepeatFlag, increment2) = getType(i + 1, buff)

        if (!outRepeatFlag) {
          sys.error ("Non-repeatable flag for Array type")
        }
        increment += increment2

        // The element starts after the marker, and its own increment is added, so nested element
        // types are covered by the array's total.
        val elementType = getType(i + increment, buff)
        increment += elementType._4
        (DataTypes.createArrayType(elementType._1, elementType._2), nullFlag, true, increment)
      } else if (mapFlag) {
        val (outType, outNullFlag2, outRepeatFlag, increment2) = getType(i + increment, buff)
        if (!outRepeatFlag)
          sys.error("Non-repeatable flag for Map type")

        increment += increment2
        val keyType = getType(i + increment, buff)
        // A map key must not carry the nullable bit, while the value's bit becomes
        // valueContainsNull.
        if (keyType._2)
          sys.error("unsupported nullability for Map key type")
        increment += keyType._4
        val valueType = getType(i + increment, buff)
        increment += valueType._4

        (DataTypes.createMapType(keyType._1, valueType._1, valueType._2), nullFlag, true, increment)
      } else if (repeatFlag) {
        (IntegerType, nullFlag, true, increment)
      } else {
        // A 0x0d code with none of the array, map or repeat bits is rejected; this message shows
        // the unmasked code, whereas the default case shows the masked one.
        sys.error(s"unsupported data type $inputCode")
      }
      case x => {
        sys.error(s"unsupported data type $code")
      }

    }
  }

  /**
   * Width and total alignment size for given [[DataType]]
   */
  private def getWidthAlignmentForType(dt: DataType): (Int, Int) = dt match {
    // printTransBuff advances row offsets by the width only; strings, arrays and maps take 8 bytes
    // in the fixed row, holding an offset into the variable area.
    case ByteType => (1, 1)
    case BooleanType => (1, 1)
    case ShortType => (2, 2)
    case IntegerType => (4, 4)
    case LongType => (8, 8)
    case FloatType => (4, 4)
    case DoubleType => (8, 8)
    case DateType => (4, 4)
    case TimestampType => (8, 8)
    case StringType => (8, 8)
    case a: ArrayType => (8, 8)
    case m: MapType => (8, 8)
    case _ => sys.error(s"unsupported data type $dt")
  }

  /**
   * Scalar types return false and everything else, including arrays and maps, is a group type,
   * which places its null byte before the value in the row layout.
   */
  def isGroupType(dt:DataType) : Boolean = dt match {
    case ByteType => false
    case BooleanType => false
    case ShortType => false
    case IntegerType => false
    case LongType => false
    case FloatType => false
    case DoubleType => false
    case DateType => false
    case TimestampType => false
    case StringType => false
    case _ => true

  }

  /**
   * Reads the null byte at an absolute offset only for nullable columns and returns true when it
   * is nonzero, printing a marker either way; non-nullable columns never touch the buffer and
   * count as present, and the absolute get leaves the position unchanged.
   */
  def printNullIndicator(buff : ByteBuffer, offset : Int, nullable : Boolean) : Boolean = {
    if (nullable){
      val nullIndicator = buff.get(offset)
      if (nullIndicator !=  0){
        print("<True Null value> ")
        true
      }else {
        print("<False Null value> ")
        false
      }

    }else {
      false
    }
  }

  /**
   * Reads the header sequentially from position 0, so the buffer's byte order must already match
   * the writer's; main wraps its payloads in native order before calling.
   */
  def printTransBuff(buff : ByteBuffer) : Unit = {
    buff.position(0)
    val totalSize = buff.getLong()
    println(s"TotalSize: $totalSize")
    val fixSize = buff.getLong()
    println(s"FixedTotalSize: $fixSize")
    val fieldNameListLenSize = buff.getInt()
    println(s"FieldNameListLenSize: $fieldNameListLenSize")
    val nRows = buff.getInt()
    println(s"#rows: $nRows")
    var nCols = buff.getInt()
    println(s"#columns: $nCols")
    // varSize is read at absolute offset fixSize + 16 without moving the position, so the
    // sequential reads below continue right after the column count.
    val varSize = buff.getLong(fixSize.asInstanceOf[Int] + 8 + 8)
    println(s"VarTotalSize: $varSize")

    // The total must equal the fixed and variable sizes plus two 8-byte fields, and the assert
    // aborts on any mismatch.
    assert(totalSize == 8 + fixSize + varSize + 8)

    val datatypes = new Array[Long](nCols)

    for (i <- 0 until nCols) {
      datatypes(i) = buff.getLong()
      print("\t<Type code " + java.lang.Long.toHexString(datatypes(i)) + ">")
    }
    println()

    val typeLevels = new Array[Short](nCols)

    // instead of number of columns, we get the number of type codes
    // so without ARRAY or MAP, this should give the real column count
    var topLevelCount = 0
    // Level 0 marks a code that begins a top-level column; getType consumes three codes for an
    // array of scalars, so a schema of five scalars plus one such array has eight codes but six
    // columns.
    for (i <- 0 until nCols) {
      typeLevels(i) = buff.getShort()
      if (typeLevels(i) == 0)
        topLevelCount += 1
      print(s"\t<Type level ${typeLevels(i)}>")
    }
    println()
    println(s"Found this many real column types = $topLevelCount")
    assert(topLevelCount > 0)

    val numTypeCodes = nCols
    // From here nCols counts top-level columns, and the decode loop needs getType's increments to
    // group all codes into exactly that many columns.
    nCols = topLevelCount
    val cols : Array[DataType] = new Array[DataType](nCols)
    val nullFlags = new Array[Boolean](nCols)

    var dataTypePos = 0
    var newDataTypePos = 0

    while (dataTypePos < numTypeCodes){
      val (colType, nullFlag, repeatFlag, increment) = getType(dataTypePos, datatypes)
      cols(newDataTypePos) = colType
      nullFlags(newDataTypePos) = nullFlag
      print(s"\t<${cols(newDataTypePos)} nullflag $nullFlag>")
      dataTypePos += increment
      newDataTypePos += 1
    }
    println()

    // The field-name bytes are read only to advance the position, and the first row's fixed data
    // starts right after them.
    val fieldNameList = new Array[Byte](fieldNameListLenSize)
    buff.get(fieldNameList)

    println(s"Read fieldnameList for this many characters $fieldNameListLenSize")

    var offset = 0

    val columnPairs : Array[(DataType, Boolean)] = cols.zip(nullFlags)

    // Packs columns back to back, giving each a value offset and a null-byte offset within the
    // row; scalars put the null byte after the value, group types before it, and the byte is
    // reserved only when nullable. For the first sample schema: a gets value 0 and null 4, b and d
    // get 5 and 13, c gets 21, e gets 23, and q1 gets null 24 and value 25, so rowSize is 33.
    val colOffsets = columnPairs.map { f =>
      val (width, alignment) = getWidthAlignmentForType(f._1)
      val isGroupTypeFlag = isGroupType(f._1)
      var nullOffset = offset
      if (isGroupTypeFlag){
        nullOffset = offset
        if (f._2){
          offset += 1
        }
      }
      val retOffset = offset
      offset += width

      if (!isGroupTypeFlag) {
        nullOffset = offset
        if (f._2) {
          offset += 1
        }
      }
     (retOffset,nullOffset)
    }

    val rowSize : Int = offset

    for (r <- 0 until nRows) {
      // Each row's start is the current position, which the reset at the end of every iteration
      // keeps on a row boundary.
      val start = buff.position()
      for (i <- 0 until nCols) {
        cols(i) match {
          case ByteType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.get(start + colOffsets(i)._1))
          case BooleanType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))){
            val booleanValue = if (buff.get(start + colOffsets(i)._1) == 0 ) false else true
            print ("\t" +  booleanValue)
          }
          case ShortType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.getShort(start + colOffsets(i)._1))
          case IntegerType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.getInt(start + colOffsets(i)._1))
          case LongType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.getLong(start + colOffsets(i)._1))
          case FloatType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.getFloat(start + colOffsets(i)._1))
          case DoubleType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.getDouble(start + colOffsets(i)._1))
          case DateType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.getInt(start + colOffsets(i)._1))
          case TimestampType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i)))
            print ("\t" +  buff.getLong(start + colOffsets(i)._1))
          case StringType => if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))){
            // The slot holds an offset resolved against totalSize + 8, where the string is stored
            // as a 4-byte length followed by that many UTF-8 bytes; the number in parentheses is
            // the raw offset.
            val p = buff.getLong(start + colOffsets(i)._1)
            buff.position((p + totalSize + 8).asInstanceOf[Int])
            val len: Int = buff.getInt
            val bytes = new Array[Byte](len)
            buff.get(bytes)
            val str = org.apache.spark.unsafe.types.UTF8String.fromBytes(bytes)
            print ("\t" +  str + " (" + p + ")")
          }
          // Only the element count is decoded for arrays and maps; their elements are not printed.
          case _: ArrayType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))){
              val p = buff.getLong(start + colOffsets(i)._1)
              buff.position((p + totalSize + 8).asInstanceOf[Int])
              val numElements = buff.getInt()
              print (s" <Array numelement $numElements< ")
              print (" >EndArray> ")
            }
          case _: MapType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))){
              val p = buff.getLong(start + colOffsets(i)._1)
              buff.position((p + totalSize + 8 ).asInstanceOf[Int])
              val numElements = buff.getInt()
              print (s" <Map numelement $numElements< ")
              print (" >Map> ")
            }
        }
      }
      println()
      // Variable-length reads moved the position, so it is set to the next row's start computed
      // from rowSize.
      buff.position(start + rowSize)
    }
  }
  /**
   * Adds the row only when the buffer's available space covers the serializer's fixed portion plus
   * this row's variable portion; otherwise it returns false without calling rowBuff.add, which
   * lets callers detect a full buffer.
   */
  def add(rowBuff : RowBuffer,
          tableSchema : TableSchema,
          row: Row,
          shardHash : Int): Boolean = {
    val varPortionSize = OLTPContext.InternalRowSerializer(tableSchema).varPortitionSize(row)
    if (rowBuff.availableSpace < OLTPContext.InternalRowSerializer(tableSchema).fixPortionSize + varPortionSize) {
      // not enough space
      return false
    }
    rowBuff.add(row, shardHash)
    true
  }
  /**
   * Produces four dumps: single-row payloads for a simple schema and for one with nullable fields,
   * nested arrays and maps, then three-row batches built with add into RowBuffers.
   */
  def main (args : Array[String]) :Unit = {

    val struct = StructType(
      StructField("a", IntegerType, true) ::
        StructField("b", StringType, false) ::
        StructField("d", StringType, false) ::
        StructField("c", ShortType, false) ::
        StructField("e", BooleanType, false) ::
        StructField("q1", ArrayType(IntegerType, true), true) ::
        Nil)
    val schema = new TableSchema("table", struct, Array(0), Array(0))
    val row = Row(1, "hello", "world", 1.asInstanceOf[Short], true, Seq(1,2,3))
    val payload = OLTPContext.InternalRowSerializer(schema).generateTranscanBufferForOneRow(row, schema.computeShard(row))

    printTransBuff(ByteBuffer.wrap(payload).order(ByteOrder.nativeOrder()))

    val struct2 = StructType(
      StructField("a", IntegerType, true) ::
        StructField("b", StringType, true) ::
        StructField("d", StringType, false) ::
        StructField("c", ShortType, true) ::
        StructField("e", BooleanType, true) ::
        StructField("q1", ArrayType(IntegerType, true), true) ::
        StructField("q1", MapType(IntegerType, IntegerType, false), false) ::
        StructField("q2", ArrayType(ArrayType(StringType, false), false), false) ::
        StructField("q2", ArrayType(StringType, true), true) ::
        StructField("q1", MapType(StringType, StringType, true), true) ::
        Nil)
    val schema2 = new TableSchema("table", struct2, Array(0), Array(0))
    val row2 = Row(1, null, "world", null, false, Seq(1,2,3), Map(1 -> 1, 2 -> 2, 3 -> 3), Seq(Seq("aaa","b")), Seq("aaa", "b", null), Map("aaa" -> "bb", "bb" -> "aaa" ))
    val payload2 = OLTPContext.InternalRowSerializer(schema2).generateTranscanBufferForOneRow(row2, schema2.computeShard(row2))
    printTransBuff(ByteBuffer.wrap(payload2).order(ByteOrder.nativeOrder()))

    val batch =  (0 until 3).map(i => Row (i, "hello_" + i, "world_" + i, i.asInstanceOf[Short], false, Seq(1,2,3))).iterator
    val newBuff = new RowBuffer(schema)
    batch.foreach(r => {
      val ret =   add(newBuff, schema, r, schema.computeShard(r))
      // A false return from add aborts the run instead of starting another buffer.
      if (!ret) {
        throw new RuntimeException("cannot added anymore ")
      }
    })
    // prepareToSend runs before printTransBuff reads the buffer from position 0.
    newBuff.prepareToSend
    printTransBuff(newBuff.buff)

    val batch2 =  (0 until 3).map(i => Row (i, null, "world_" + i, null, null, null, Map(1 -> 1, 2 -> 2, 3 -> 3, 4 -> 4), Seq(Seq("aaa","b")), null, null, null)).iterator
    val newBuff2 = new RowBuffer(schema2)
    batch2.foreach(r => {
      val ret =   add(newBuff2, schema2, r, schema2.computeShard(r))
      if (!ret) {
        throw new RuntimeException("cannot added anymore ")
      }
    })
    newBuff2.prepareToSend
    printTransBuff(newBuff2.buff)



  }
}
