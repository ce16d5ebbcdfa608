package com.ibm.bluspark.datasource

import org.apache.spark.sql.catalyst.expressions._
import java.nio.ByteBuffer

/**
 * This is an abstract base class that knows how to define a specific variant of a parse method
 * used to take a native buffer and convert it into Spark mutable values.
 */
abstract class GeneratedCodeBaseClass {

  /*
   * Each subclass provides its own specialized parse implementation; returns an Int result
   */
  def parse(values: Array[MutableValue], buffer: ByteBuffer, start: Int) : Int
}
