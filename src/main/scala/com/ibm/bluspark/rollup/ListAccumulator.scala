/*
 * Gathers strings from Spark tasks into one list. add appends a task's list, and merge
 * concatenates another ListAccumulator's buffer but throws for any other accumulator type. value
 * returns an immutable snapshot of everything gathered so far.
 */
package com.ibm.bluspark.rollup

import org.apache.spark.util.AccumulatorV2

import scala.collection.mutable.ArrayBuffer

class ListAccumulator extends AccumulatorV2[List[String], List[String]] {

    val arrBuffer = new ArrayBuffer[String]()

    override def isZero: Boolean = arrBuffer.isEmpty

    override def add(list: List[String]): Unit = arrBuffer ++= list

    override def merge(other: AccumulatorV2[List[String], List[String]]): Unit = {
        other match {
            case o: ListAccumulator => {
                arrBuffer ++= o.arrBuffer
            }
            case _ => throw new RuntimeException(s"cannot merge ListAccumulator with ${other.getClass}")
        }
    }

    override def reset(): Unit = arrBuffer.clear()

    override def copy(): AccumulatorV2[List[String], List[String]] = {
        val ret = new ListAccumulator()
        ret.arrBuffer ++= arrBuffer
        ret
    }

    override def value: List[String] = arrBuffer.toList
}
