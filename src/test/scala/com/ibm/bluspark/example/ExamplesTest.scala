package com.ibm.bluspark.example

import java.io.StringReader

import com.ibm.bluspark.Output
import com.ibm.bluspark.api.test.{ BluSparkServer, SimpleTest }
import com.ibm.bluspark.oltp.OLTPContext
import org.apache.spark.{ SparkConf, SparkContext, SparkException }
import org.testng.Assert._
import org.testng.annotations.{ AfterClass, AfterMethod, BeforeClass, Test }

/** The example programs against the engine stand-in, run as their users run them. */
class ExamplesTest {
  private var server: BluSparkServer = null

  private def restart(password: String): Unit = {
    if (server != null) {
      OLTPContext.cleanUp()
      server.stop()
    }
    server = new BluSparkServer(5555, "admin", password)
    server.start()
  }

  @BeforeClass def start(): Unit = restart("admin")

  /**
   * Stops the SparkContext a program left running, so that the next one can start its own, and
   * starts the stand-in afresh, without the program's databases.
   */
  @AfterMethod(alwaysRun = true) def cleanUp(): Unit = {
    SparkContext.getOrCreate(new SparkConf().setMaster("local").setAppName("stop")).stop()
    restart("admin")
  }

  @AfterClass(alwaysRun = true) def stop(): Unit = {
    OLTPContext.cleanUp()
    server.stop()
  }

  private def siql(args: String*): Unit = Output.of(SimpleTest.main(("-p" +: "5555" +: args).toArray))

  /** The output of a main that ends in the stand-in's error for the operator it does not evaluate. */
  private def failingOn(operator: String)(main: => Unit): String = {
    var error: SparkException = null
    val out = Output.of(try main catch { case e: SparkException => error = e })
    assertNotNull(error, out)
    assertTrue(error.getMessage.contains(s"SiQL operator $operator"), error.getMessage)
    out
  }

  @Test def sprint20InsertsAndShowsStrings(): Unit = {
    val out = Output.of(Sprint20StringInsertTest.main(Array()))
    assertTrue(out.contains("Ingested 2 batch of 100 rows"), out)
    assertTrue(out.contains("|userId|categoryId|") && out.contains("|boolfield|boolfield2|") && out.contains("only showing top 50 rows"), out)
  }

  @Test def sprint29LatencyScansThenStopsAtCount(): Unit = {
    val out = failingOn("group")(Sprint29LatencyTest.main(Array()))
    assertTrue(out.contains("Executing bypassing spark") && out.contains("Executing SELECT COUNT(*) FROM ReviewTable"), out)
  }

  @Test def sprint29RollerRunsEachMode(): Unit = {
    restart("<password>")
    val (_, created) = Output.ofProgram("com.ibm.bluspark.example.Sprint29RollerTest", "createDB")
    assertTrue(created.contains("created database TWCDB"), created)
    for (mode <- Seq("createTable", "none")) {
      val (code, out) = Output.ofProgram("com.ibm.bluspark.example.Sprint29RollerTest", mode)
      assertTrue(out.contains("batch insert 1 complete: inserted 100 rows"), out)
      assertTrue(out.contains("Starting query...") && out.contains("SiQL operator group"), out)
      assertNotEquals(code, 0)
    }
  }

  @Test def sprint31RunsEachMode(): Unit = {
    val main = "com.ibm.bluspark.example.Sprint31_pkFWW"
    assertTrue(Output.ofProgram(main, "createDB")._2.contains("dropped and created database FWWDB"))
    for (mode <- Seq("createTable", "createDBandTable", "none")) {
      val (code, out) = Output.ofProgram(main, mode)
      assertEquals(code, 0, out)
      assertTrue(out.contains("Row 3 successfully inserted into indexedTab2b"), out)
      assertEquals("\\|   101\\|      true\\|    3\\|".r.findAllIn(out).size, if (mode == "none") 4 else 2, out)
    }
  }

  @Test def sprint16IngestsThenReportsTheJoin(): Unit = {
    siql("config/Sprint16IngestTest.siql")
    val (code, out) = Output.ofProgram("com.ibm.bluspark.example.Sprint16IngestTest")
    assertTrue(out.contains("Ingested 10 rows in Table Ads") && out.contains("Ingested 100 rows in Table AdsShown"), out)
    assertTrue(out.contains("SiQL operator buildHT") && out.contains("EXCEPTION: attempting to exit..."), out)
    assertEquals(code, 1)
  }

  @Test def adsMixTypesReportsTheFilter(): Unit = {
    siql("{dropDataBase:db0s}", "config/adsMixTypesTest.siql")
    val out = failingOn("filter")(adsMixTypesTest.main(Array()))
    assertTrue(out.contains("StructField(c1,TimestampType,true)"), out)
  }

  @Test def testShardingReportsEachStatement(): Unit = {
    val out = Output.of(TestSharding.main(Array()))
    assertEquals("SHARD.*\\] - FAILED".r.findAllIn(out).size, 3, out)
  }

  @Test def generateSiQLTestsRunsToItsSummary(): Unit = {
    siql("config/GenerateSiQLTests.siql")
    val out = Output.of(GenerateSiQLTests.main(Array()))
    assertTrue(out.contains("Number of tests to run = 70"), out)
    assertTrue(out.contains("Number of failed tests = "), out)
  }

  @Test def bluSparkUtilFollowsItsMenu(): Unit = {
    val input = (1 to 8).mkString("\n") + "\n10\nSELECT longCol, stringCol FROM TesterTable\n12\n13\n14\n15\n"
    val out = Output.of(Console.withIn(new StringReader(input))(BluSparkUtil.main(Array())))
    for (done <- Seq("created database PlaygroundDB", "Table TesterTable successfully created.",
      "10/10 successfully inserted into Ads", "batch insert 2 complete: inserted 500 rows", "batch insert complete: inserted 1000 rows",
      "Row 3 successfully inserted into TesterTable", "SiQL operator buildHT", "|userId|categoryId|",
      "|       null|         hello|", "connections in pool", "dropping table TesterTable", "dropping database PlaygroundDB", "exiting..."))
      assertTrue(out.contains(done), done + " in\n" + out)
  }
}
