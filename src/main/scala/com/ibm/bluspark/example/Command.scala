/*
 * Pairs a label with a deferred block that runs only when executed.
 */
package com.ibm.bluspark.example

case class Command(label: String)(op: => Unit) {
  /**
   * The by-name op is re-evaluated on every call, never cached.
   */
  def execute() { op }
}
