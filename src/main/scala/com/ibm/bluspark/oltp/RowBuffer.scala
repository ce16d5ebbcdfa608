package com.ibm.bluspark.oltp

import com.ibm.bluspark.catalog.TableSchema
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer that contains one or more rows, to be sent to bluspark.
 */
class RowBuffer(tableSchema: TableSchema, val bufferSize: Int = 1024*1024) {

  /**
   * A heap buffer is used because compact and the send read its backing array directly.
   */
  val buff: ByteBuffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.nativeOrder())

  // Initialize gap head and tail
  private var gapHead = OLTPContext.InternalRowSerializer(tableSchema).fixVarHeaderSize
  private var gapTail = bufferSize

  // Number of rows contained in the buffer
  private var nRows = 0

  // Actual size the buffer, which may be less than bufferSize after compaction
  private var realSize = bufferSize

  // Type flags
  def nullFlagConst: Long = 0x0200
  def mapFlagConst: Long = 0x0400 // map type flag
  def arrayFlagConst: Long = 0x0800 // array type flag
  def repeatFlagConst: Long = 0x0100 // repeat type flag

  private def getFlag(inputCode: Long, flag: Long): Boolean = {
    (inputCode & flag) != 0
  }

  // returns (column type, null flag, repeat flag, increment)
  private def getType(i: Int, buff: Array[Long]): (DataType, Boolean, Boolean, Int) = {
    val inputCode = buff(i)

    val nullFlag = getFlag(inputCode, nullFlagConst)
    val arrayFlag = getFlag(inputCode, arrayFlagConst)
    val mapFlag = getFlag(inputCode, mapFlagConst)
    val repeatFlag = getFlag(inputCode, repeatFlagConst)

    var increment = 1

    // Must mask off the flags before using switch.
    val code = inputCode & ~(nullFlagConst | arrayFlagConst | mapFlagConst | repeatFlagConst)

    code match {
      // Note: In all of these cases for scalar types, increment is 1 because the repeat type code is only for
      // Array and Map, else it is 0
      case 0x01 => // bytetype
        (ByteType, nullFlag, false, increment)
      case 0x0E => // Boolean
        (BooleanType, nullFlag, false, increment)
      case 0x2 => // Short
        (ShortType, nullFlag, false, increment)
      case 0x3 => // Integer
        (IntegerType, nullFlag, false, increment)
      case 0x4 => //Long
        (LongType, nullFlag, false, increment)
      case 0x9 => //Float
        (FloatType, nullFlag, false, increment)
      case 0x0A => //Double
        (DoubleType, nullFlag, false, increment)
      case 0x6 => // Date
        (DateType, nullFlag, false, increment)
      case 0x08 => // Timestamp
        (TimestampType, nullFlag, false, increment)
      case 0x0C => // String
        (StringType, nullFlag, false, increment)
      case 0x0D => // This is for the array and map types and also used when the repeat type is on

        // Array Type
        if (arrayFlag) {

          // Read the repeat type code that follows the array type code.
          val (_, _, outRepeatFlag, repeatIncrement) = getType(i + 1, buff)

          // Only validate the repeat type.
          if (!outRepeatFlag) {
            sys.error(s"Non-repeatable flag for Array type")
          }

          // increment counts the type codes consumed. An array of Int is three codes, namely
          // array, repeat and Int, so it returns 3. Nested arrays and maps add the codes of their
          // element types through the recursion.
          increment += repeatIncrement

          // Get the element type
          val (elementType, outNullFlag, _ , increment2) = getType(i + increment, buff)

          increment += increment2

          (DataTypes.createArrayType(elementType, outNullFlag), nullFlag, true, increment)
        } else if (mapFlag) { // Map Type

          val (_, _, outRepeatFlag, repeatIncrement) = getType(i + increment, buff)

          if (!outRepeatFlag) {
            sys.error(s"Non-repeatable flag for Map type")
          }

          increment += repeatIncrement

          // Get the key type
          val (keyType, outNullFlag, _, increment2) = getType(i + increment, buff)

          // A map key must not carry the null flag. The value's null flag becomes
          // valueContainsNull, just as an array element's flag becomes containsNull.
          if (outNullFlag) {
            sys.error(s"unsupported nullability for Map key type")
          }

          increment += increment2

          // Get the value type
          val (valueType, outNullFlag2, _, increment3) = getType(i + increment, buff)

          increment += increment3

          (DataTypes.createMapType(keyType, valueType, outNullFlag2), nullFlag, true, increment)
        } else if (repeatFlag) { // Repeat flag
          (IntegerType, nullFlag, true, increment)
        } else {
          sys.error(s"unsupported data type $inputCode")
        }
      case _ =>
        sys.error(s"unsupported data type $code")
    }
  }

  // Returns whether the type in question is for part of a group type (or array, ie the "elements" are not becoming columns
  def isGroupType(dt: DataType): Boolean = {
    dt match {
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
  }

  def printPayload(payload: Array[Byte]) = {
    var offset = 0
    for (b <- payload) {
      if ((offset % 16) == 0) printf("%08x ", offset)
      // Masking with 0xff keeps negative bytes from sign-extending, so -1 prints as ff rather than
      // ffffffff.
      printf(" %02x", b.toInt & 0xff)

      offset += 1
      if ((offset % 16) == 0) print("\n")
    }
    if ((offset % 16) > 0) print("\n")
  }

  // helper to print null indicator
  // returns true if it is null and prints it; otherwise returns false.
  def printNullIndicator(buff: ByteBuffer, offset: Int, nullable : Boolean): Boolean = {
    if (nullable) {
      // Any non-zero byte means null. Non-nullable columns have no indicator byte, so nothing is
      // read for them.
      val nullIndicator = buff.get(offset)
        if (nullIndicator != 0) {
          print ("<True Null value> ")
          return true
        }
        else
          print ("<False Null value> ")
        }
    return false
  }

  // This method moves buff's position, so it must not be called concurrently with other methods
  // that expect a certain position, like rb.add
  def printTransBuff(buff : ByteBuffer): Unit = {

    // Go To the start of the buffer
    buff.position(0)

    // The header layout is the total size as a long at 0, the fixed size as a long at 8, then ints
    // for the field name length, row count and type code count, followed by the codes, the levels
    // and the names.
    val totalSize = buff.getLong
    println("TotalSize: " + totalSize)
    // Must be long at position 8 bytes into buffer
    val fixSize = buff.getLong
    println("FixedTotalSize: " + fixSize)

    // The size, in bytes, of the field name list part.
    val fieldNameListLenSize = buff.getInt
    println("FieldNameListLenSize: " + fieldNameListLenSize)

    // Number of rows (tuples) in the buffer.
    val nRows = buff.getInt
    println("#rows: " + nRows)

    // Number of columns (attributes) in each row.
    var nCols = buff.getInt
    println("#columns: " + nCols)

    // Must be long
    val varSize = buff.getLong(fixSize.toInt + 8 + 8)
    println("VarTotalSize: " + varSize)
    
    assert(totalSize == fixSize + 8 + varSize + 8) // +8's for fix size and var size, respectively.

    // One 8-byte type code per column.
    val datatypes = new Array[Long](nCols)
    for (i <- 0 to nCols - 1) {
      datatypes(i) = buff.getLong
      print ("\t<Type code " + java.lang.Long.toHexString(datatypes(i)) + ">")
    }
    println()

    // The type level indicates the level for the corresponding type code
    // 0 level means the field is a real Blink Column
    // non zero level means the field is part of complex type, such as Array, Map.
    // In case of groups (Arrays, Maps), the first type code is that of the entire array
    val typeLevels = new Array[Short](nCols)
    var topLevelCount = 0

    for (i <- 0 to nCols - 1) {
      typeLevels(i) = buff.getShort
      // just the number of top-level columns - the real columns.
      if (typeLevels(i) == 0) topLevelCount += 1
      print( "\t<Type level " + typeLevels(i) + ">")
    }
    println()
    println("Found this many real column types = " + topLevelCount)
    assert(topLevelCount > 0)

    // The header's column count counts type codes, not columns. Each getType call below consumes a
    // whole nested type, so this loop yields exactly one type per level-0 code.
    val numTypeCodes = nCols
    nCols = topLevelCount

    // Now we have everything to construct the schema from the buffer.
    val cols = new Array[DataType](nCols)
    var nullFlags = new Array[Boolean](nCols)

    var dataTypePos = 0
    var newDataTypePos = 0
    while (dataTypePos < numTypeCodes) {
      val (colType, nullFlag, _, increment) = getType(dataTypePos, datatypes)
      cols(newDataTypePos) = colType
      nullFlags(newDataTypePos) = nullFlag
      print("\t<"+cols(newDataTypePos) + " nullflag " + nullFlag + ">")
      dataTypePos += increment
      newDataTypePos += 1
    }
    println()

    // Now we have to get the field name list
    // The fieldnameListLen is only the length of the list of names.
    val fieldNameList = new Array[Byte] (fieldNameListLenSize)
    buff.get(fieldNameList)

    println("Read fieldnameList for this many characters " + fieldNameListLenSize)

    // Compute the offsets of each value and its null indicator within a row.
    var offset = 0
    val columnPairs = cols.zip(nullFlags)
    val colOffsets = columnPairs.map{ f =>
      val (width, _) = OLTPContext.InternalRowSerializer(tableSchema).getWidthAlignmentForType(f._1)

      val isGroupTypeFlag = isGroupType(f._1)

      var nullOffset = offset;
      // Note all the group types will have offsets to their var data sections so they will not add to the
      // size of the fixed space
      if (isGroupTypeFlag) {
        nullOffset = offset
        if (f._2) offset += 1  // add space for null indicator for the group type pointer
      }

      // If a nullable Int has width w, its value is at 0, its null byte at w, and the next column
      // starts at w + 1.
      val retOffset = offset
      offset += width

      if (!isGroupTypeFlag) {
        nullOffset = offset
        if (f._2) offset += 1   // add space for null indicator for the type
      }

      (retOffset, nullOffset)
    }

    val rowSize = offset

    // Now we have all the types, we can get the rows.
    for (currentRow <- 0 to nRows - 1) {
      val start = buff.position()
      // We should be at position for fixed type data
      for (i <- 0 to nCols - 1) {
        // This is where we print values
        cols(i) match {
          case ByteType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print( "\t" + buff.get(start + colOffsets(i)._1))
            }
          case BooleanType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              val booleanValue = if (buff.get(start + colOffsets(i)._1) != 0) true else false
              print("\t" + booleanValue)
            }
          case ShortType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getShort(start + colOffsets(i)._1))
            }
          case IntegerType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getInt(start + colOffsets(i)._1))
            }
          case LongType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getLong(start + colOffsets(i)._1))
            }
          case FloatType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getFloat(start + colOffsets(i)._1))
            }
          case DoubleType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getDouble(start + colOffsets(i)._1))
            }
          case DateType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getInt(start + colOffsets(i)._1))
            }
          case TimestampType =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              print("\t" + buff.getLong(start + colOffsets(i)._1))
            }
          case StringType =>
            if (!printNullIndicator(buff,start + colOffsets(i)._2, nullFlags(i))) {
              // For strings the value is the offset into the var data.
              val p = buff.getLong(start + colOffsets(i)._1)

              // Var data Len field is 8 bytes.
              buff.position((p + totalSize + 8).toInt)
              val len = buff.getInt
              val bytes = new Array[Byte](len)
              buff.get(bytes)
              val str = UTF8String.fromBytes(bytes)
              print("\t" + str + " (" + p + ")")
            }
          case ArrayType(_,_) =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
            // For arrays the value is the offset into the var data.
              val p = buff.getLong(start + colOffsets(i)._1)
            // Var data Len field is 8 bytes + the base position
              buff.position((p + totalSize + 8).toInt)
              // The number of elements in the array
              val numElements = buff.getInt
              print(" <Array numelement " + numElements + "< ")
              print(" >EndArray> ")
            }
          case MapType(_,_,_) =>
            if (!printNullIndicator(buff, start + colOffsets(i)._2, nullFlags(i))) {
              // For maps the value is the offset into the var data.
              val p = buff.getLong(start + colOffsets(i)._1)
              // Var data Len field is 8 bytes + the base position
              buff.position((p + totalSize + 8).toInt)
              // The number of elements in the map
              val numElements = buff.getInt
              print(" <Map numelement " + numElements + "< ")
              print(" >Map> ")
            }
        }
      }
      println()
      // Reading a string, array or map moves the position into the var area, so each row restarts
      // from its own start plus rowSize rather than from wherever the last read left off.
      buff.position(start + rowSize)
    }
  }

  // Call this method to recycle the buffer
  def clear(): Unit = {

    // Only the pointers and counters are reset. Old bytes stay in the array and are overwritten by
    // later rows.
    gapHead = OLTPContext.InternalRowSerializer(tableSchema).fixVarHeaderSize
    gapTail = bufferSize

    // Reset other counters too
    nRows = 0
    realSize = bufferSize

  }

  // Return how many bytes of space are still available in the buffer
  // 8 bytes are subtracted for the var data len field.
  def availableSpace(): Int = gapTail - gapHead - 8

  private def setGap(newGapHead: Int, newGapTail: Int): Unit = {
    gapHead = newGapHead
    gapTail = newGapTail
  }

  // Return the current gap as (head, tail)
  def gap(): (Int, Int) = (gapHead, gapTail)

  // Note: invariant about buff position will not hold. User of method must reset buffer position to 0 in order to actually
  // send the contents.
  def add(row: Row, shardHash: Int): Unit = {

    // The serializer writes the row into this buffer and returns the new gap. nRows changes only
    // if that call returns normally.
    val (head, tail) = OLTPContext.InternalRowSerializer(tableSchema).generateFixVarPayloadForRow(row, shardHash, this)
    setGap(head, tail)

    nRows += 1
  }

  // Return the number of rows (tuples) in the buffer
  def getNumRows(): Int = {
    nRows
  }

  // Return the buffer size (of valid data)
  def size(): Int = {
    // After a compaction, only bytes 0 until realSize are sent.
    realSize
  }

  // need to compact only when we will get some good space back
  private def needToCompact(): Boolean = !(availableSpace <= math.min(.1 * bufferSize, 5 * 1024))

  // Take the head and tail parts of var area and compact them
  // after this gapTail is gapHead + 8 and indicates the
  // start of var data area
  private def compact(): Unit = {
    // realSize only drops below bufferSize after a compaction and is reset by clear, so this guard
    // keeps a buffer from being compacted twice between clears.
    if (realSize >= bufferSize) {
      // pack to front the segments separated by gap
      val arr = buff.array()
      // The var data sits at the tail end, from gapTail to bufferSize; it is copied to just after
      // the 8-byte var length slot at gapHead.
      System.arraycopy(arr, gapTail, arr, gapHead + 8, bufferSize - gapTail)
      // With bufferSize 1048576, gapHead 2000 and gapTail 1040000, 8576 bytes move to offset 2008
      // and realSize becomes 1048576 - 1038000 + 8 = 10584, which is 2008 + 8576.
      realSize = bufferSize - (gapTail - gapHead) + 8
      gapTail = gapHead + 8
    }
  }

  // Prepare this buffer to send to bluspark
  def prepareToSend(): Unit = {
    // Compaction runs before the headers are generated, so generateFixVarHeaders sees the final
    // gap and realSize.
    if (needToCompact) compact()
    OLTPContext.InternalRowSerializer(tableSchema).generateFixVarHeaders(this)
  }

}
