/*
 * Builds and parses the names of rolled-up data files. Zero-padded block IDs and roll-up sequence
 * numbers are joined with a shard prefix and optional partition values, giving names such as
 * prefix.t<12 digits>.r<16 digits>. The companion object reads the block ID or bitmap prefix back
 * out of such names. It also hides a file by dot-prefixing its base name, undoes that, and gives a
 * path relative to an ancestor.
 */
package com.ibm.bluspark.rollup

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

class FileNameManager(partKeySchema: StructType) extends Serializable {
    /**
     * Scratch buffer shared by every padding method; each one clears it first and returns a new
     * string, so calls on one instance must not interleave.
     */
    val strBuilder = new StringBuilder

    def getShardIDString(shardID : Int) : String = {
        strBuilder.clear()
        val shardStr = shardID.toString
        strBuilder.append("000000")
        // Overwrites the rightmost digits of the zero template, e.g. shard 42 gives 000042.
        strBuilder.replace(6 - shardStr.size, 6, shardStr)
        strBuilder.toString
    }

    def getBlockIDString(blockID : Long) : String = {
        strBuilder.clear()
        strBuilder.append("000000000000")
        val blockIDStr = blockID.toString
        // Same left-padding at width 12, e.g. block 42 gives 000000000042; extractBlockID depends
        // on this fixed width.
        strBuilder.replace(12 - blockIDStr.size, 12, blockIDStr)
        strBuilder.toString
    }

    def getRollUpSNString(rollUpSN : Long) : String = {
        strBuilder.clear()
        strBuilder.append("0000000000000000")
        val rollUpSNStr = rollUpSN.toString
        // Width 16 here, e.g. roll-up 7 gives 0000000000000007.
        strBuilder.replace(16 - rollUpSNStr.size, 16, rollUpSNStr)
        strBuilder.toString
    }

    /**
     * Joins the key's values by position with dots, e.g. (5, us) gives 5.us.
     */
    def getPartitionString(partKey : Row) : String = (for (i <- 0 until partKey.size) yield partKey.get(i).toString).mkString(".")

    def getFileListFileName(shardPrefix :String, rollUpSN : Long) : String = {
        s"${shardPrefix}.r${getRollUpSNString(rollUpSN)}.filelist"
    }

    def getFileName(shardPrefix : String, blockID : Long, rollUpSN : Long) : String = {
        // Example: prefix s, block 42, roll-up 7 gives s.t000000000042.r0000000000000007.
        s"${shardPrefix}.t${getBlockIDString(blockID)}.r${getRollUpSNString(rollUpSN)}"
    }

    def getGroomFileName(shardPrefix : String, blockID : Long) : String = {
        s"${shardPrefix}.t${getBlockIDString(blockID)}"
    }

    def getPartitionDirName(partKey : Row) : String =
        (for (i <- 0 until partKey.size) yield partKeySchema(i).name + "=" + partKey.get(i).toString).mkString("/")

    def getFileName(shardPrefix : String, partKey : Row, blockID : Long, rollUpSN : Long): String = {
        // A null key falls back to the same name without the partition segment.
        if (partKey == null)
            return getFileName(shardPrefix, blockID, rollUpSN)
        s"${shardPrefix}.${getPartitionString(partKey)}.t${getBlockIDString(blockID)}.r${getRollUpSNString(rollUpSN)}"
    }

    def getFileName(shardPrefix : String, partString : String, blockID : Long, rollUpSN : Long): String = {
        if (partString == null)
            return getFileName(shardPrefix, blockID, rollUpSN)
        s"${shardPrefix}.${partString}.t${getBlockIDString(blockID)}.r${getRollUpSNString(rollUpSN)}"
    }

    def getBitMapNameFromParquetName(parquetFile : String, rollUpSN : Long) : String = {
        // Keeps everything before the last .r and appends the new roll-up number, turning a
        // parquet name into its bitmap name for that roll-up.
        FileNameManager.extractBitmapPrefix(parquetFile) +
            s".r${getRollUpSNString(rollUpSN)}"
    }

    def getBitMapNameFromPrefix(prefix : String, rollUpSN : Long) : String = {
        prefix + s".r${getRollUpSNString(rollUpSN)}"
    }
}

object FileNameManager extends Serializable {
    def extractBitmapPrefix(parquetFile: String) : String = {
        val i = parquetFile.lastIndexOf(".r")
        parquetFile.substring(0, i)
    }

    private val partitionStartIndex = 8

    private val partitionReverseStartIndex = 40

    def extractPartitionValueString(fname : String) : String = {
        val i = fname.lastIndexOf("/")
        // Takes the base name after the last slash and drops its first 8 and last 40 characters.
        fname.substring(i + 1 + partitionStartIndex, fname.length - partitionReverseStartIndex)
    }

    def extractBlockID(fileName: String): Long = {
        val i = fileName.lastIndexOf(".t")
        // Reads exactly the 12 characters after the last .t, so the name must use the padded block
        // ID.
        fileName.substring(i + 2, i + 2 + 12).toLong
    }

    def addTemporaryName(pathStr: String) : String = {
        val index = pathStr.lastIndexOf("/")
        // Dot-prefixes the base name, e.g. a/b/c.parquet becomes a/b/.c.parquet; with no slash the
        // whole string gets the dot.
        pathStr.substring(0, index + 1) + "." + pathStr.substring(index + 1)
    }

    def removeTemporyName(pathStr: String): String = {
        val index = pathStr.lastIndexOf("/")
        // Accepts only names with a dot after the last slash, as made by addTemporaryName, and
        // removes that dot.
        assert (pathStr(index + 1) == '.')
        pathStr.substring(0, index + 1) + pathStr.substring(index + 2)
    }

    def pathDiff(ancesterPath: Path, descendantPath: Path) : String = {
        val ancester = ancesterPath.toUri.getPath
        val descendant = descendantPath.toUri.getPath
        assert (descendant.length > ancester.length &&
            descendant.startsWith(ancester),
            s"${ancester} is not a prefix of ${descendant}")
        // The extra character skips the separator, e.g. /t and /t/x/y give x/y.
        descendant.substring(ancester.length + 1)
    }
}
