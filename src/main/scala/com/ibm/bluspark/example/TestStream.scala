/*
 * Declares two empty objects that hold no members or behaviour.
 */
package com.ibm.bluspark.example

object KafkaWordCount {}

object KafkaWordCountProducer {}
