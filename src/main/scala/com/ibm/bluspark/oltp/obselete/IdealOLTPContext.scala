package com.ibm.bluspark.oltp.obselete

import org.apache.spark.sql.{Column, Row}

import scala.collection.mutable

// TODO should this be singleton?
// Or are distinct instances OK
class IdealOLTPContext(val txMode: OLTPContext.TXMode.TXMode) {

	/**
	 * Like every method here, this takes a TableSchema rather than a name, so callers resolve
	 * tables through OLTPContext.getTable first.
	 */
	def insertRow(table: TableSchema, row: Row): Option[OLTPError] = {
		// TODO: use the connection pool to get connection objects
		// TODO: convert row to insert statement and
		Option.empty
	}

	def insertRows(table: TableSchema, rows: Iterator[Row]): Option[OLTPError] = {
		// TODO: use the connection pool to get connection objects
		// TODO: convert all rows to a single insert statement and
		Option.empty
	}

	// TODO: can condition be String or a construct from where clause
	def delete(table: TableSchema, condition: String): Option[OLTPError] = {
		// TODO: use the connection pool to get connection objects
		// TODO: get "set of nodes" on which delete has to be executed and
		Option.empty
	}

	/**
	 * delete, update and get each have String and Column overloads. A bare null condition matches
	 * neither one better and fails to compile as ambiguous.
	 */
	def delete(table: TableSchema, condition: Column): Option[OLTPError] = {
		// TODO: convert Column condition to string condition and invoke corresponding method
		Option.empty
	}

	// TODO: abstraction for update (col, new value) pairs
	def update(table: TableSchema, condition: String,
	           updatedValues: mutable.Map[String,Column]): Option[OLTPError] = {
		// TODO: use the connection pool to get connection objects
		// TODO: get "set of nodes" on which update has to be executed and
		Option.empty
	}

	def update(table: TableSchema, condition: Column,
	           updatedValues: mutable.Map[String,Column]): Option[OLTPError] = {
		// TODO: convert Column condition to string condition and invoke corresponding method
		Option.empty
	}

	// TODO: should this return an Iterator or some other thing representing RowSet
	def get(table: TableSchema, condition: String,
	        projectedCols: Seq[String]): Either[ClosableIterator[Row], OLTPError] = {
		null
	}

	def get(table: TableSchema, condition: Column,
	        projectedCols: Seq[String]): Either[ClosableIterator[Row], OLTPError] = {
		// TODO: convert Column condition to string condition and invoke corresponding method
		null
	}

	def commit(): Option[OLTPError] = {
		// TODO: explicitly commit if txMode is EXPLICIT_COMMIT, else NOP
		Option.empty
	}

	def abort(): Option[OLTPError] = {
		// TODO: abort the transaction (whether EXPLICIT_COMMIT or AUTO_COMMIT)
		Option.empty
	}

}
