package com.ibm.bluspark

import java.io.{ ByteArrayOutputStream, File, PrintStream }

object Output {
  /** What `body` prints on standard output. */
  def of(body: => Unit): String = {
    val out = new ByteArrayOutputStream()
    val old = System.out
    System.setOut(new PrintStream(out, true))
    try Console.withOut(System.out)(body) finally System.setOut(old)
    out.toString
  }

  /** Runs a program's main in a JVM of its own, for programs that exit; its exit code and output. */
  def ofProgram(main: String, args: String*): (Int, String) = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val properties = Seq("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "spark.storage.memoryMapThreshold")
      .map(p => s"-D$p=${System.getProperty(p)}")
    val command = Seq(java, "-cp", System.getProperty("java.class.path")) ++ System.getProperty("jdk17.opens").split(" ") ++
      properties ++ (main +: args)
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val out = scala.io.Source.fromInputStream(process.getInputStream).mkString
    (process.waitFor(), out)
  }
}
