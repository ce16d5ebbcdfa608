/*
 * Wraps an error message string, printed with an "OLTPError: " prefix.
 */
package com.ibm.bluspark.oltp

case class OLTPError(errStr: String) {
  override def toString: String = {
    s"OLTPError: $errStr"
  }
}
