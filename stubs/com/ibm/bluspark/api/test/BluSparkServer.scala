/*
 * STAND-IN for the BluSpark engine daemon (blusparkd), which cannot be had here. It is
 * not a query engine: it speaks the daemon's protocol (TLS, length-prefixed protobuf
 * frames) so that the client library and its programs run end to end on this machine.
 * SiQL operators it does not handle get a non-zero return code naming the operator.
 * Its TLS key is stubs/standin-key.p12; clients trust it through
 * -Djavax.net.ssl.trustStore=stubs/standin-trust.p12 (password "bluspark").
 */
package com.ibm.bluspark.api.test

import java.io.FileInputStream
import java.net.InetAddress
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory

import com.google.protobuf.ByteString
import com.ibm.bluspark.api.{ MessageDecoder, MessageEncoder, ServerAddress }
import com.ibm.bluspark.api.message.BluSparkMessage.Message
import com.ibm.bluspark.common.Logging

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.{ Channel, ChannelHandlerContext, ChannelInitializer, EventLoopGroup, SimpleChannelInboundHandler }
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.ssl.SslContextBuilder

/** A failed SiQL request: the return code and message the stand-in replies with. */
class SiQLError(val code: Int, msg: String) extends Exception(msg)

class BluSparkServer(val port: Int, user: String, password: String) extends Logging {

  def this(port: Int) = this(port, "admin", "admin")

  def this() = this(ServerAddress.DEFAULT_PORT)

  private var group: EventLoopGroup = null
  private var channel: Channel = null

  def start(): Unit = {
    val keyStore = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(BluSparkServer.KEY_STORE)
    try keyStore.load(in, BluSparkServer.PASSWORD) finally in.close()
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, BluSparkServer.PASSWORD)
    val sslCtx = SslContextBuilder.forServer(keyManagers).build()

    group = new NioEventLoopGroup()
    channel = new ServerBootstrap().group(group).channel(classOf[NioServerSocketChannel])
      .childHandler(new ChannelInitializer[SocketChannel] {
        override def initChannel(ch: SocketChannel): Unit = {
          ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()))
            .addLast(new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, Int.MaxValue, 0, 4, -4, 0, false))
            .addLast(new MessageDecoder)
            .addLast(new MessageEncoder)
            .addLast(new RequestHandler)
        }
      })
      .bind(InetAddress.getLoopbackAddress, port).sync().channel()
    logInfo(s"engine stand-in listening on ${InetAddress.getLoopbackAddress.getHostAddress}:$port")
  }

  def stop(): Unit = {
    if (channel != null) channel.close().sync()
    if (group != null) group.shutdownGracefully(0, 2, TimeUnit.SECONDS).sync()
  }

  private def reply(request: Message, t: Message.Type): Message.Builder =
    Message.newBuilder().setType(t).setResponseTo(request.getRequestId)

  private class RequestHandler extends SimpleChannelInboundHandler[Message] {

    override def channelRead0(ctx: ChannelHandlerContext, request: Message): Unit = {
      val replies: Seq[Message] = request.getType match {
        case Message.Type.CONNECT =>
          val connect = request.getConnect
          val ack = reply(request, Message.Type.CONNECT_ACK)
          if (connect.getUser == user && connect.getPasswd == password) {
            ack.getConnectAckBuilder.setDbLocale("en_US")
          } else {
            ack.setReturnCode(BluSparkServer.AUTHENTICATION_FAILED).setErrorMessage(s"authentication failed for user ${connect.getUser}")
          }
          Seq(ack.build())
        case Message.Type.ECHO =>
          val now = System.currentTimeMillis() * 1000000L
          Seq(reply(request, Message.Type.ECHO_REPLY).setEchoReply(
            Message.newBuilder().getEchoReplyBuilder.setNanoTime(now)).build())
        case Message.Type.QUERY_CANCEL =>
          Seq(reply(request, Message.Type.QUERY_REPLY).build())
        case Message.Type.QUERY =>
          query(request)
        case other =>
          Seq(reply(request, Message.Type.QUERY_REPLY).setReturnCode(BluSparkServer.UNSUPPORTED)
            .setErrorMessage(s"the engine stand-in does not handle $other requests").build())
      }
      replies.foreach(ctx.write)
      ctx.flush()
    }

    /**
     * Replies under ResponseQueue's end-of-stream rule: one QUERY_REPLY for each stride,
     * then one without a stride that carries the status.
     */
    private def query(request: Message): Seq[Message] = {
      val sql = request.getQuery.getSql
      logInfo(s"SiQL: $sql")
      try {
        val strides = execute(SiQL.parse(sql), request.getQuery.getPayload.toByteArray)
        strides.map(s => reply(request, Message.Type.QUERY_REPLY)
          .setQueryReply(Message.newBuilder().getQueryReplyBuilder.setStride(ByteString.copyFrom(s))).build()) :+
          reply(request, Message.Type.QUERY_REPLY).build()
      } catch {
        case e: SiQLError =>
          logWarning(s"SiQL failed (${e.code}): ${e.getMessage}")
          Seq(reply(request, Message.Type.QUERY_REPLY).setReturnCode(e.code).setErrorMessage(e.getMessage).build())
      }
    }

    override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
      logWarning(s"closing connection: $cause")
      ctx.close()
    }
  }

  /** Runs the statements of one request and returns the strides of its result. */
  private def execute(statements: Seq[Statement], payload: Array[Byte]): Seq[Array[Byte]] = {
    statements.foreach(s => throw new SiQLError(BluSparkServer.UNSUPPORTED, s"the engine stand-in does not evaluate the SiQL operator ${s.op}"))
    Nil
  }
}

object BluSparkServer {
  val AUTHENTICATION_FAILED = 28
  val UNSUPPORTED = 16
  private val KEY_STORE = "stubs/standin-key.p12"
  private val PASSWORD = "bluspark".toCharArray

  /** Arguments: [port [user password]] */
  def main(args: Array[String]): Unit = {
    val port = if (args.length > 0) args(0).toInt else ServerAddress.DEFAULT_PORT
    val server = if (args.length > 2) new BluSparkServer(port, args(1), args(2)) else new BluSparkServer(port)
    server.start()
    println(s"BluSpark engine stand-in listening on port $port")
    Thread.currentThread().join()
  }
}
