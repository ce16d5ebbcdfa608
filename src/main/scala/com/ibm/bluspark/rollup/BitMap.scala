package com.ibm.bluspark.rollup

import java.io.EOFException

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import scala.collection.mutable.MutableList

/**
 * Bit index 0 is the most significant bit of the first long, so position p lives in long p/64 at
 * offset p%64 from the left.
 */
object BitMap {
  val bufferSize = 4096
  val allOnes: Long = 0xffffffffffffffffL
  val allZerosButLast: Long = 0x0000000000000001L
  val allZerosButFirst: Long = 0x8000000000000000L
  val allZeros: Long = 0x0000000000000000L
  
  /**
   * For each position in the long, provides a bit mask with that position (and only that position)
   * equal to zero. Can be used to set any position to 0.
   */
  val zeroMasksForPos = (0 until 64) map { i =>
    // The ends are special-cased because the JVM uses only the low six bits of a shift count, so
    // shifting by 64 leaves the value unchanged. For i=1: 0x8000... | 0x3fff... clears only bit 1.
    val highBits = if (i == 0) allZeros else allOnes << (64-i)
    val lowBits = if (i == 63) allZeros else allOnes >>> (i+1)
    highBits | lowBits
  }
  
  def generateAllOnes(file: Path, n: Int, conf: Configuration): Unit = {
    val fileSys = file.getFileSystem(conf)
    // Overwrite is false, so creation fails if the file already exists.
    val outStream = fileSys.create(file, false, bufferSize)
    
    // write (n/64) 0xffffffffffffffff longs
    (0 until n/64) foreach { _ => outStream.writeLong(allOnes) }
    
    // write (n%64) 1s followed by 0s
    val remain = n%64
    if(remain != 0)
      // Pads the last long with zeros on the right; n=70 writes one allOnes long, then allOnes <<
      // 58.
      outStream.writeLong(allOnes << (64-remain))
    
    outStream.close()
  }
  
  /* Index (from the left) of the one at position posInL, found by scanning from the right */
  private def find2WithBitCount(l: Long, posInL: Int, popCount: Int): Int = {
    // number of times to shift right
    val bitsToShiftRight = popCount-(posInL+1)
    
    var i=0
    var shiftedL = l
    var numShifts = 0
    
    while(i <= bitsToShiftRight) {
      if((shiftedL & allZerosButLast) != 0) { // a one in the last position
        i += 1
      }
      shiftedL = shiftedL >>> 1
      numShifts += 1
    }
    
    64-numShifts
  }
  
  /* Index (from the left) of the one at position posInL, found by scanning from the left */
  private def findWithBitCount(l: Long, posInL: Int, popCount: Int): Int = {
    // number of ones to pass while shifting left
    val bitsToShiftLeft = posInL+1
    
    var i=0
    var shiftedL = l
    var numShifts = 0
    
    do {
      if((shiftedL & allZerosButFirst) != 0) { // a one in the first position
        i += 1
      }
      shiftedL = shiftedL << 1
      numShifts += 1
    } while(i < bitsToShiftLeft)
    
    numShifts-1
  }
  
  /**
   * posInL must be strictly ascending and each entry below the number of ones in l, or the loop
   * never ends. Returns offsets from the left; l=0xA000000000000000 with posInL=Seq(1) gives 2.
   */
  private def findMultipleIndexesWithBitCount(l: Long, posInL: Seq[Int], popCount: Int): Array[Int] = {
    assert(posInL.size > 0)
    val ret = new Array[Int](posInL.size)
    var posI = 0
    
    // number of times to shift left
    var bitsToShiftLeft = posInL(posI)+1
    var i=0
    var shiftedL = l
    var numShifts = 0
    
    do {
      if((shiftedL & allZerosButFirst) != 0) { // a one in the first position
        i += 1
      }
      
      if(i == bitsToShiftLeft) { // found index
        ret(posI) = numShifts
        if(posI < posInL.size-1) {
          posI += 1
          bitsToShiftLeft = posInL(posI)+1
        }
      }
      
      shiftedL = shiftedL << 1
      numShifts += 1
    } while(i < bitsToShiftLeft)
    
    ret
  }
  
  def indexesOfOnes(l: Long, targetList: MutableList[Int]): MutableList[Int] = {
    // The caller's list is cleared and refilled so it can be reused across calls.
    targetList.clear()
    var shiftedL = l
    
    for(i <- 0 until 64) {
      if((shiftedL & allZerosButFirst) != 0) { // a one in the first position
        targetList += i
      }
      shiftedL = shiftedL << 1
    }
    
    targetList
  }

  def setBitToZero(l: Long, index: Int): Long = {
    l & zeroMasksForPos(index)
  }
  
  /**
   * indexes must be ascending absolute bit positions; an earlier one yields a negative offset and
   * the mask lookup throws. Indexes past the end of the file are ignored. Index 70 clears offset 6
   * of the second long.
   */
  def setZeros(inFile: Path, outFile: Path, indexes: Seq[Int], conf: Configuration): Unit = {
    val fileSys = inFile.getFileSystem(conf)
    val inStream = fileSys.open(inFile, bufferSize)
    val outStream = try fileSys.create(outFile, false, bufferSize) catch { case e: Exception => inStream.close(); throw e }
    
    var endOfFile = false
    var i=0 // current index in indexes
    val list = MutableList[Int]()
    
    for(bitOffset <- Iterator.from(0,64) takeWhile (_ => !endOfFile)) {
      try {
        // read inFile
        val l = inStream.readLong()
        if(i >= indexes.size) {
          outStream.writeLong(l)
        } else {
          // building the list of relative indexes
          while(i < indexes.size && bitOffset+64 > indexes(i)) {
            list += indexes(i)-bitOffset
            i += 1
          }

          var newL = l
          list foreach { index =>
            newL = newL & zeroMasksForPos(index)
          }
          list.clear()
          
          outStream.writeLong(newL)
        }
      } catch {
        case e: EOFException => {
          endOfFile = true
        }
        case e: Exception => {
          inStream.close()
          outStream.close()
          throw e
        }
      }
    }
    
    inStream.close()
    outStream.close()
  }
  
  /**
   * indexes count ones, not bits: k means the k-th set bit (0-based) across the file. If the first
   * long holds 3 ones, index 4 clears the second one of the next long.
   */
  def setZerosWithBitCount(inFile: Path, outFile: Path, indexes: Seq[Int], conf: Configuration): Unit = {
    val fileSys = inFile.getFileSystem(conf)
    val inStream = fileSys.open(inFile, bufferSize)
    val outStream = try fileSys.create(outFile, false, bufferSize) catch { case e: Exception => inStream.close(); throw e }
    
    var i=0 // current cumulative onesInL
    var endOfFile = false
    var indexPos=0 // current index in indexes
    val list = MutableList[Int]()
    
    while(!endOfFile) {
      try {
        // read inFile
        val l = inStream.readLong()
        var newL = l
        val onesInL = java.lang.Long.bitCount(l)
        
        if(indexPos >= indexes.size) {
          outStream.writeLong(newL)
        } else {
          // building the list of relative indexes
          while(indexPos < indexes.size && i+onesInL > indexes(indexPos)) {
            list += indexes(indexPos)-i
            indexPos += 1
          }
          
          // if list is empty, then findMultipleIndexesWithBitCount fails, so we only call it if there are indexes to be flipped
          if(list.nonEmpty) {
            val indexesInL = findMultipleIndexesWithBitCount(l, list, onesInL)
            list.clear()

            indexesInL foreach { indexInL =>
              newL = newL & zeroMasksForPos(indexInL)
            }
          }
          
          outStream.writeLong(newL)
        }
        
        i += onesInL
      } catch {
        case e: EOFException => {
          endOfFile = true
        }
        case e: Exception => {
          inStream.close()
          outStream.close()
          throw e
        }
      }
    }
    
    inStream.close()
    outStream.close()
  }
}

class BitMapReader(path: Path, fileSys: org.apache.hadoop.fs.FileSystem) {
  val inStream = fileSys.open(path, BitMap.bufferSize)
  var endOfFile = false
  var numBitsRead = 0

  /**
   * The first read past the end returns (true, 0L) without counting bits; any later call throws.
   */
  def readNextLong(): (Boolean, Long) = {
    if(endOfFile) {
      throw new EOFException("end of file reached!")
    }
    
    var l = 0L
    
    try {
      l = inStream.readLong()
    } catch {
      case e: EOFException => {
        endOfFile = true
      }
      case e: Exception => throw e
    }

    if(!endOfFile) {
      numBitsRead += 64
    }
    
    (endOfFile, l)
  }
  
  def eof() = endOfFile
  def getNumBitsRead() = numBitsRead
  
  def close() = inStream.close()
}

class BitMapWriter(path: Path, fileSys: org.apache.hadoop.fs.FileSystem) {
  val outStream = fileSys.create(path, false, BitMap.bufferSize)
  
  def writeLong(l: Long) = outStream.writeLong(l)
  
  def close() = outStream.close()
}
