package com.ibm.bluspark.oltp.obselete

// TODO: see if this is needed or we can directly scala.Iterator
trait ClosableIterator[T] extends Iterator[T] {
	/**
	 * This is separate from exhausting the iterator: a fully read iterator still needs close.
	 */
	def close(): Unit
}
