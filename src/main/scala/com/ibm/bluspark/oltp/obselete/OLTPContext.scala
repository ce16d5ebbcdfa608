package com.ibm.bluspark.oltp.obselete

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

import scala.collection.mutable

// TODO should this be singleton?
// Or are distinct instances OK
class OLTPContext(val txMode: OLTPContext.TXMode.TXMode /*, TODO: what params?*/) {

	def insert(table: TableSchema, row: Row): Option[OLTPError] = {
		// TODO: 1. check if row schema is subset of table schema (both name & type)
		// 2. Use table to get sharding keys and provide it to connection pool to get the connection
		// 3. Convert the row to Insert SQL statement preserving type info
		// 4. Get the connection for the IP & port from the connection pool
		// 5. Send the request
		// 6. 	- wait for ACK/ return promise
		// 7. return None on success or else the correct error object
		None
	}

	def batchInsert(table: TableSchema, rows: Iterator[Row]): Option[OLTPError] = {
		// TODO: 1. check if row schema is subset of table schema (both name & type)
		// 2. Use table to get sharding keys and provide it to connection pool to get the connection
		// 3. Convert the rows to a single Insert SQL statement preserving type info
		// 4. Get the connection for the IP & port from the connection pool
		// 5. Send the request
		// 6. 	- wait for ACK/ return promise
		// 7. return None on success or else the correct error object
		None
	}

	// TODO: is "Any" OK for value type
	// TODO: should the additionalCondition be a Seq[String] for example:
	// delete(table, Seq(“id = 1”, “surname = ‘smith’”...)) and internally
	// we can convert to Set[Predicate] and extract info about sharding etc.
	def delete(table: TableSchema, addionalCondition: String,
	           shardingKey: Row = Row.empty): Option[OLTPError] = {
		// TODO: create delete statement and send request
		None
	}

	/**
	 * updatedValues maps a column name to its new value. shardingKey defaults to an empty Row, as
	 * in delete and get.
	 */
	def update(table: TableSchema, addionalCondition: String,
	           updatedValues: mutable.Map[String,Any], shardingKey: Row = Row.empty): Option[OLTPError] = {
		// TODO: create update statement and send request
		None
	}

	// TODO: should this return an Iterator or some other thing representing RowSet
	def get(table: TableSchema, addionalCondition: String, projectedCols: Seq[String],
	        shardingKey: Row = Row.empty): Either[ClosableIterator[Row], OLTPError] = {
		// TODO: create select statement and send request
		null
	}

	def commit(): Option[OLTPError] = {
		// TODO: if txMode is AUTO_COMMIT then NOP
		// else ensure all participating nodes commit or abort if any one fails
		Option.empty
	}

	def abort(): Option[OLTPError] = {
		// TODO: Ensure all participating nodes abort
		Option.empty
	}

}

object OLTPContext {
	/**
	 * One map shared by every context on the companion object, keyed by table name. It is a plain
	 * mutable.Map, so concurrent writers need outside locking.
	 */
	val schemaCache = mutable.Map[String, StructType]()

	// TODO: look up the table's schema
	def getTable(tablename: String): TableSchema = null

	/**
	 * TXMode.TXMode is the type alias the constructor takes; the only two values are AUTO_COMMIT
	 * and EXPLICIT_COMMIT.
	 */
	object TXMode extends Enumeration {
		type TXMode = Value
		val AUTO_COMMIT, EXPLICIT_COMMIT = Value
	}
	import TXMode._
	/**
	 * Every call builds a fresh context, so the only state contexts share is schemaCache.
	 */
	def getTXContext(txMode: TXMode): OLTPContext = new OLTPContext(txMode)
}
