package com.ibm.bluspark.oltp.obselete

import org.apache.spark.sql.Row

object ConvenienceOLTPOps {

	/**
	 * This takes no OLTPContext, so it is bound to no txMode. It commits or aborts across all
	 * nodes by itself.
	 */
	def shardedBatchInsert(table: TableSchema, rows: Iterator[Row]): Option[OLTPError] = {
		// TODO: 1. check if row schema is subset of table schema (both name & type)
		// 2. Use table to get sharding keys
		// 3. Get the hashing and other info from IDAX
		// 4. Get the connection to all nodes participating for above partition groups
		// 5. Break the rows into sub-batches per node and use batchInsert for each
		// 6. commit if all nodes return success or abort all otherwise
		None
	}
}
