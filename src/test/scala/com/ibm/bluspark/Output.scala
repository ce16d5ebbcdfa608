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

  /**
   * Starts a program's main in a JVM of its own, in `dir` (where it finds its bluspark.conf),
   * with the JDK 17 and Spark settings of the tests; the process and what it prints, as it does.
   */
  def startProgram(dir: File, options: Seq[String], main: String, args: String*): Program = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val properties = Seq("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "spark.storage.memoryMapThreshold",
      "spark.sql.parquet.enableVectorizedReader", "spark.sql.hive.metastore.sharedPrefixes")
      .map(p => s"-D$p=${System.getProperty(p)}")
    val command = Seq(java, "-cp", System.getProperty("java.class.path")) ++ System.getProperty("jdk17.opens").split(" ") ++
      properties ++ options ++ (main +: args)
    val process = new ProcessBuilder(command: _*).directory(dir).redirectErrorStream(true).start()
    val out = new StringBuffer()
    val reader = new Thread(new Runnable {
      def run(): Unit = scala.io.Source.fromInputStream(process.getInputStream).getLines().foreach(l => out.append(l).append('\n'))
    })
    reader.setDaemon(true)
    reader.start()
    Program(process, out, reader)
  }

  case class Program(process: Process, out: StringBuffer, reader: Thread) {
    /** Waits for the program to end; its exit code and output. */
    def finish(): (Int, String) = {
      val code = process.waitFor()
      reader.join()
      (code, out.toString)
    }
  }

  /** Runs a program's main in a JVM of its own, for programs that exit; its exit code and output. */
  def ofProgram(main: String, args: String*): (Int, String) = {
    startProgram(new File("."), Nil, main, args: _*).finish()
  }

  /** Waits, up to a minute, until `done` holds. */
  def await(what: String)(done: => Boolean): Unit = {
    val end = System.currentTimeMillis() + 60000
    while (!done) {
      if (System.currentTimeMillis() > end) throw new AssertionError(s"timed out waiting for $what")
      Thread.sleep(250)
    }
  }
}
