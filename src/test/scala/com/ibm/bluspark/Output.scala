package com.ibm.bluspark

import java.io.{ ByteArrayOutputStream, PrintStream }

object Output {
  /** What `body` prints on standard output. */
  def of(body: => Unit): String = {
    val out = new ByteArrayOutputStream()
    val old = System.out
    System.setOut(new PrintStream(out, true))
    try Console.withOut(System.out)(body) finally System.setOut(old)
    out.toString
  }
}
