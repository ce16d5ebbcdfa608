/*
 * Tests the client side of the BluSpark protocol against a BluSparkServer that runs on port 5555
 * for the whole class, with extra servers on 5556 and 5557 for the password and lost-connection
 * cases. The SimpleTest and SimpleClient programs run in this JVM through Output.of, or in a JVM
 * of their own through Output.ofProgram when the exit code matters. The remaining tests drive
 * BluSparkClient, ResponseQueue and the message writers directly. Replies are fed to queues with
 * push, with no network, and the writers are compared on Netty EmbeddedChannels.
 */
package com.ibm.bluspark.api

import java.io.{ ByteArrayOutputStream, File, StringWriter }
import java.net.{ ConnectException, InetAddress, ServerSocket }
import java.nio.file.Files

import com.google.protobuf.ByteString
import com.ibm.bluspark.Output
import com.ibm.bluspark.api.message.BluSparkMessage.Message
import com.ibm.bluspark.api.test.{ BluSparkServer, SiQLError, SimpleTest }
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandler
import io.netty.channel.embedded.EmbeddedChannel
import org.apache.log4j.{ Level, Logger, SimpleLayout, WriterAppender }
import org.testng.Assert._
import org.testng.annotations.{ AfterClass, BeforeClass, Test }

class ClientProtocolTest {
  /**
   * Started once for the class; tests reach it as localhost:5555 or as -p 5555, so the port is
   * repeated as a literal in each of them.
   */
  private val server = new BluSparkServer(5555)

  @BeforeClass def start(): Unit = server.start()

  @AfterClass(alwaysRun = true) def stop(): Unit = server.stop()

  @Test def simpleTestSendsStringsAndFiles(): Unit = {
    val file = File.createTempFile("query", ".siql")
    Files.write(file.toPath, "{c!I8:= gamma:3}".getBytes)
    // The arguments mix an inline query, a second inline query and the path of a query file. The
    // beta and gamma operators are expected in the printout, so both strings and the file's
    // contents must reach the server.
    val out = Output.of(SimpleTest.main(Array("-p", "5555", "{a!I8:= spout:3}{select a}{end}", "{b!I8:= beta:2}", file.getPath)))
    // The test depends on this exact stride length and byte pattern being printed for the first
    // query.
    assertTrue(out.contains("Stridebuffer len = 27") && out.contains("00 00 00 00 00 00 00 00 00 00 01 00"), out)
    Seq("beta", "gamma").foreach(op => assertTrue(out.contains(s"SiQL operator $op"), out))
    assertTrue(out.contains("Finished Processing Queries"), out)
  }

  @Test def simpleTestExitsWhenNoServerListens(): Unit = {
    // Run in a JVM of its own so that its exit code can be read; nothing is expected to listen on
    // 5599.
    val (code, out) = Output.ofProgram(classOf[SimpleTest].getName, "-p", "5599")
    assertEquals(code, 1, out)
    assertTrue(out.contains("Connection refused"), out)
    // called in this JVM, main throws and leaves the JVM running
    try { SimpleTest.main(Array("-p", "5599")); fail("connected to nothing") } catch { case e: ConnectException => }
  }

  @Test def simpleClientPrintsFinalStatus(): Unit = {
    // SimpleClient lives in the default package, out of reach of a named one
    val out = Output.of(Class.forName("SimpleClient").getMethod("main", classOf[Array[String]]).invoke(null, Array[String]()))
    // With no arguments, SimpleClient is expected to end with the UNSUPPORTED code; only the
    // prefix of the error message is checked.
    assertTrue(out.contains(s"Error code = ${SiQLError.UNSUPPORTED}, ErrorMessage = "), out)
  }

  @Test def pingIsAnswered(): Unit = {
    val client = BluSparkClient.connect("localhost:5555")
    try {
      val result = client.ping("hello".getBytes)
      assertEquals(result.iterator().next().getType, Message.Type.ECHO_REPLY)
      assertEquals(result.errorCode(), 0)
    } finally client.close()
  }

  /**
   * Attaches a WriterAppender at INFO to the ClientOutgoing logger. The finally block removes it
   * and sets the level back to null, so later tests log through the inherited level again.
   */
  @Test def connectLogsNoPlainTextCredentials(): Unit = {
    val log = Logger.getLogger("ClientOutgoing")
    val out = new StringWriter()
    val appender = new WriterAppender(new SimpleLayout(), out)
    log.addAppender(appender)
    log.setLevel(Level.INFO)
    try BluSparkClient.connect("localhost:5555").close() finally { log.removeAppender(appender); log.setLevel(null) }
    // Proves that outgoing writes were logged at all, so the next assertion cannot pass on an
    // empty log.
    assertTrue(out.toString.contains("WRITE"), out.toString)
    assertFalse(out.toString.contains("61 64 6d 69 6e"), out.toString) // "admin", the user and the password
  }

  @Test(timeOut = 30000) def connectWaitsOutAWakeUpAndReportsAnInterrupt(): Unit = {
    val silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress) // takes the connection, never answers
    val client = new BluSparkClient(new ServerAddress("localhost", silent.getLocalPort))
    var error: Throwable = null
    var interrupted = false
    val connecting = new Thread(new Runnable {
      def run(): Unit = try client.connect() catch { case e: Throwable => error = e; interrupted = Thread.currentThread().isInterrupted }
    })
    connecting.start()
    Output.await("connect's wait")(connecting.getState == Thread.State.TIMED_WAITING)
    // A notifyAll on the client's monitor is a wake-up with no reply. connect must go back to
    // waiting, which the alive check after 500 ms confirms.
    client.synchronized(client.notifyAll())
    connecting.join(500)
    assertTrue(connecting.isAlive, String.valueOf(error))
    connecting.interrupt()
    connecting.join()
    assertTrue(error.getCause.isInstanceOf[InterruptedException], String.valueOf(error))
    assertTrue(interrupted)
    client.close()
    silent.close()
  }

  /**
   * Writes one ECHO message through each handler on its own EmbeddedChannel and compares all
   * outbound bytes, so both must frame the message identically.
   */
  @Test def channelWriterFramesLikeTheEncoder(): Unit = {
    val message = Message.newBuilder().setType(Message.Type.ECHO).setRequestId(3).build()
    def written(handler: ChannelHandler): (Array[Byte], Boolean) = {
      val channel = new EmbeddedChannel(handler)
      val done = channel.writeAndFlush(message)
      val out = new ByteArrayOutputStream()
      // Drains outbound buffers until readOutbound returns null, copying and releasing each one;
      // anything other than a ByteBuf throws a MatchError.
      Iterator.continually(channel.readOutbound()).takeWhile(_ != null).foreach { case b: ByteBuf =>
        val bytes = new Array[Byte](b.readableBytes)
        b.readBytes(bytes)
        b.release()
        out.write(bytes)
      }
      (out.toByteArray, done.isSuccess)
    }
    val (bytes, done) = written(new MessageChannelWriter)
    assertEquals(bytes, written(new MessageEncoder)._1)
    assertTrue(done)
  }

  /**
   * This server accepts only the password secret, so connect is expected to be refused with
   * AUTHENTICATION_FAILED.
   */
  @Test def wrongPasswordIsRefused(): Unit = {
    val guarded = new BluSparkServer(5556, "admin", "secret")
    guarded.start()
    try {
      BluSparkClient.connect("localhost:5556")
      fail("connected with a wrong password")
    } catch {
      case e: BluSparkException => assertEquals(e.getErrorCode, BluSparkServer.AUTHENTICATION_FAILED)
    } finally guarded.stop()
  }

  /**
   * A null stride leaves the query reply unset. Together with the return code, this is what the
   * queue test uses to mark the final status message.
   */
  private def reply(requestId: Long, code: Int, stride: String): Message = {
    val b = Message.newBuilder().setType(Message.Type.QUERY_REPLY).setResponseTo(requestId).setReturnCode(code)
    if (stride != null) b.getQueryReplyBuilder.setStride(ByteString.copyFromUtf8(stride))
    b.build()
  }

  @Test def queueHandsOutDataThenStatus(): Unit = {
    // Port 1 is never contacted: replies are pushed straight into the client and reach the queue
    // built for the same request ID.
    val client = new BluSparkClient(new ServerAddress("localhost", 1))
    val queue = new ResponseQueue(client, 7)
    client.push(reply(7, 0, "one"))
    client.push(reply(7, 0, "two"))
    assertFalse(queue.hasStatus)
    // Only this reply without a stride gives the queue its status; the two data replies before it
    // stay readable in their order.
    client.push(reply(7, 0, null))
    assertEquals(queue.errorCode(), 0)
    assertEquals(queue.next().getQueryReply.getStride.toStringUtf8, "one")
    assertTrue(queue.hasNext)
    assertEquals(queue.next().getQueryReply.getStride.toStringUtf8, "two")
    assertFalse(queue.hasNext)
    queue.close()

    val failed = new ResponseQueue(client, 8)
    client.push(reply(8, 0, "part"))
    // A nonzero return code ends the query: errorCode reports 5, and this reply's stride is not
    // handed out, so next yields only part.
    client.push(reply(8, 5, "ignored"))
    assertEquals(failed.errorCode(), 5)
    assertEquals(failed.next().getQueryReply.getStride.toStringUtf8, "part")
    assertFalse(failed.hasNext)
  }

  /**
   * Stops the server while a queue still waits on request 99. The lost connection must give error
   * code 100 and end the data; the 30 s timeout catches a queue that waits forever.
   */
  @Test(timeOut = 30000) def lostConnectionEndsWaitingQueue(): Unit = {
    val lost = new BluSparkServer(5557)
    lost.start()
    val client = BluSparkClient.connect("localhost:5557")
    val queue = new ResponseQueue(client, 99)
    lost.stop()
    assertEquals(queue.errorCode(), 100)
    assertFalse(queue.hasNext)
    client.close()
  }
}
