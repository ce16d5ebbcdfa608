package com.ibm.bluspark.datasource

import org.apache.spark.sql.catalyst.expressions.MutableValue
import java.nio.charset.Charset
import org.apache.spark.unsafe.types.UTF8String

/**
 * Class representing a variable length array (Varchar, Text, etc) that is mutable so it can be re-used.
 * The MutableValues are used in the SpecificMutableRow and other places with similar semantics to boxed
 * objects for primitives.
 * 
 * The APIs of this class are intended for internal use by Spark SQL.
 */
final class MutableVarchar extends MutableValue {
  /**
   * Holds the raw UTF-8 bytes. Boxing decodes them again on each call.
   */
  var value: Array[Byte] = _

  override def boxed: Any = if (isNull) null else {
    // Convert bytes to a UTF8String
    val v = new String(value, Charset.forName("UTF-8"))
    UTF8String.fromString(v)
  }

  override def update(v: Any) {
    isNull = false
    value = v.asInstanceOf[Array[Byte]]
  }

  override def copy() = {
    val newCopy = new MutableVarchar
    newCopy.isNull = this.isNull 
    // The copy shares the same byte array. Changing its contents shows through both values.
    newCopy.value = this.value
    newCopy
  }
}
