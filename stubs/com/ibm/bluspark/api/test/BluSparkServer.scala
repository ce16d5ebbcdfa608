/*
 * STAND-IN for the BluSpark engine daemon (blusparkd), which cannot be had here. It is
 * not a query engine: it speaks the daemon's protocol (TLS, length-prefixed protobuf
 * frames) so that the client library and its programs run end to end on this machine.
 * SiQL operators it does not handle get a non-zero return code naming the operator.
 * Like blusparkd it registers and activates itself as daemon `port` in ZooKeeper when
 * zookeeper.connectionString is set (and leaves on stop), and answers CLIENT_ZOOKEEPER_INFO from ZooKeeper.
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

import scala.collection.JavaConverters._
import scala.util.Try

import com.google.protobuf.ByteString
import com.ibm.bluspark.api.{ MessageDecoder, MessageEncoder, ServerAddress }
import com.ibm.bluspark.api.message.BluSparkMessage.{ ClientZooKeeperInfo, Message, ZKNodeMsg }
import com.ibm.bluspark.common.{ ConfigurationReader, Logging }
import com.ibm.bluspark.coordination.{ Curator, DaemonRegistryImpl, Manager, ShardImpl, ZkCoordinator }

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.{ Channel, ChannelHandlerContext, ChannelInitializer, EventLoopGroup, SimpleChannelInboundHandler }
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.ssl.SslContextBuilder

class BluSparkServer(val port: Int, user: String, password: String) extends Logging {

  def this(port: Int) = this(port, "admin", "admin")

  def this() = this(ServerAddress.DEFAULT_PORT)

  private var group: EventLoopGroup = null
  private var channel: Channel = null
  /** ZooKeeper, where the stand-in is registered; null without zookeeper.connectionString */
  private var coordinator: ZkCoordinator = null
  private var curator: Curator = null
  private var engine: StandInEngine = null

  def start(): Unit = try {
    if (Try(ConfigurationReader.zkEnsembleString).isSuccess) {
      coordinator = new Manager().getDirectZKCoordinator()
      val registry = coordinator.getDaemonRegistry()
      if (!coordinator.getDaemons().exists(_.getId == port))
        registry.registerDaemon(BluSparkServer.HOST, port, ConfigurationReader.sharedDatabasePathPrefix, port)
      registry.activateDaemon_(BluSparkServer.HOST, port)
      curator = new Curator(ConfigurationReader.zkEnsembleString)
    }
    engine = new StandInEngine(port, ConfigurationReader.sharedDatabasePathPrefix,
      Option(curator).map(c => (c, coordinator.getShardRegistry())))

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
  } catch {
    case e: Exception =>
      stop()
      throw e
  }

  /** Stops serving and leaves the cluster: its daemon node goes from ZooKeeper. */
  def stop(): Unit = {
    if (curator != null && curator.hasNode(DaemonRegistryImpl.SERVERS + "/server" + port))
      curator.deleteRecursively(DaemonRegistryImpl.SERVERS + "/server" + port)
    if (coordinator != null) coordinator.release()
    if (curator != null) curator.closeClient()
    coordinator = null
    curator = null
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
        case Message.Type.CLIENT_ZOOKEEPER_INFO if coordinator != null =>
          Seq(reply(request, Message.Type.CLIENT_ZOOKEEPER_INFO).setClientZooKeeperReply(zooKeeperInfo()).build())
        case other =>
          Seq(reply(request, Message.Type.QUERY_REPLY).setReturnCode(SiQLError.UNSUPPORTED)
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
        val strides = engine.execute(SiQL.parse(sql), request.getQuery.getPayload.toByteArray)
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

  /** The daemons, databases, table groups and shards that ZooKeeper holds. */
  private def zooKeeperInfo(): ClientZooKeeperInfo = {
    val zk = new Manager().getDirectZKCoordinator()
    try {
      val info = ClientZooKeeperInfo.newBuilder()
      val master = Try(zk.getMasterDaemon().getId).toOption
      zk.getDaemons().foreach { d =>
        info.addNodes(ZKNodeMsg.newBuilder().setHostname(d.getHostname).setDpath(d.getDPath).setIsActive(d.isActive)
          .setPort(d.getPort).setNodeID(d.getId).setIsLeader(master.contains(d.getId)))
      }
      zk.getDatabases().foreach { db =>
        val dbMsg = info.addDatabasesBuilder().setName(db.getName).setSharedPath(db.getSharedPath)
        db.getTableGroups().foreach { tg =>
          val tgMsg = dbMsg.addTablegroupsBuilder().setName(tg.getName).setTablegroupID(tg.getName.toInt)
          tg.getShards.foreach { shard =>
            tgMsg.addShardsBuilder().setShardID(shard.getShardId).setLeaderNodeID(shard.asInstanceOf[ShardImpl].getRawLeader)
              .addAllReplicaNodeIDs(shard.getReplicas().map(d => Int.box(d.getId)).asJava)
          }
        }
      }
      info.build()
    } finally zk.release()
  }

}

object BluSparkServer {
  val HOST = "localhost"
  val AUTHENTICATION_FAILED = 28
  private val KEY_STORE = "stubs/standin-key.p12"
  private val PASSWORD = "bluspark".toCharArray

  /** Arguments: [port [user password]] */
  def main(args: Array[String]): Unit = {
    val port = if (args.length > 0) args(0).toInt else ServerAddress.DEFAULT_PORT
    val server = if (args.length > 2) new BluSparkServer(port, args(1), args(2)) else new BluSparkServer(port)
    server.start()
    sys.addShutdownHook(server.stop())
    println(s"BluSpark engine stand-in listening on port $port")
    Thread.currentThread().join()
  }
}
