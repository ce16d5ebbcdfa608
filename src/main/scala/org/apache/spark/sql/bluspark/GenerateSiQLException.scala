/*
 * Unchecked exception type whose message and cause both default to null when omitted.
 */
package org.apache.spark.sql.bluspark

class GenerateSiQLException(message: String = null, cause: Throwable = null)
  extends RuntimeException(message, cause)
