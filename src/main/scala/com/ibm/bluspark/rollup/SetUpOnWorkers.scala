/*
 * Prepares one shard's rollup output. It derives the current-data name from the shard prefix,
 * partition key, offset block ID and roll-up number. It then opens a parquet writer on a
 * dot-prefixed temporary path under the current directory, plus an optional history writer. The
 * returned tuple holds the name prefix, both writers and paths, a bitmap path, and the partition
 * directory when it does not exist yet.
 */
package com.ibm.bluspark.rollup

import com.ibm.bluspark.catalog.TableSchema
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.Row
import org.apache.spark.sql.execution.datasources.parquet.bluspark.BluSparkParquetFileWriter

object SetUpOnWorkers {
    def setupMoveGroomedToOptimized(conf : Configuration,
                                    currentDir : String,
                                    historyDir : String,
                                    shardPrefix : String,
                                    tableSchema: TableSchema,
                                    currentBlockID : Long,
                                    historyBlockID : Long,
                                    deltaBlockId : Int,
                                    rollUpSN : Long,
                                    partitionKey : Row,
                                    needTimeTravel : Boolean,
                                    noUpdate : Boolean,
                                    createPartitionDir : Boolean) : (String, BluSparkParquetFileWriter, Path, Path, BluSparkParquetFileWriter, Path, String) = {

        val fileNameGenerator = new FileNameManager(tableSchema.shardKeySchema)
        val fs = FileSystem.get(conf)

        // History output exists only when time travel is needed and noUpdate is false; otherwise
        // both the path and the writer are null.
        val historyPath = if (!needTimeTravel || noUpdate) null
        else new Path(historyDir, "." + fileNameGenerator.getFileName(shardPrefix, partitionKey, historyBlockID + deltaBlockId, rollUpSN) + ".parquet")
        val writerToHistory = if (!needTimeTravel || noUpdate) null
        else new BluSparkParquetFileWriter(historyPath, tableSchema.schema, conf)

        val currentDirPath = new Path(currentDir)

        // With a partition key and createPartitionDir set, the name sits under a k=v directory;
        // newSubDir is non-null only when that directory is missing.
        val (targetCurrentFileNamePrefix, newSubDir) = if (!createPartitionDir || partitionKey == null)
            (fileNameGenerator.getFileName(shardPrefix, partitionKey, currentBlockID + deltaBlockId, rollUpSN), null)
        else {
            val pathdir = fileNameGenerator.getPartitionDirName(partitionKey)
            // Block IDs are offset by deltaBlockId, e.g. 100 and 3 give t000000000103.
            val fileName = fileNameGenerator.getFileName(shardPrefix, partitionKey, currentBlockID + deltaBlockId, rollUpSN)
            if (fs.exists(new Path(currentDirPath, pathdir)))
                (pathdir + "/" + fileName, null)
            else
                (pathdir + "/" + fileName, pathdir)
        }

        val currentPath = new Path(currentDirPath, FileNameManager.addTemporaryName(targetCurrentFileNamePrefix + ".parquet"))
        // The bitmap gets only a path, never a writer here, and no path at all when noUpdate is
        // set.
        val bitmapPath = if (noUpdate) null else
            new Path(currentDirPath, FileNameManager.addTemporaryName(targetCurrentFileNamePrefix + ".bitmap"))

        val writerToCurrent = new BluSparkParquetFileWriter(currentPath, tableSchema.schema, conf);

        (targetCurrentFileNamePrefix, writerToCurrent, currentPath, bitmapPath, writerToHistory, historyPath, newSubDir)
    }
}
