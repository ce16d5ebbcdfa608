package com.ibm.bluspark.api;

import com.google.protobuf.ByteString;
import com.ibm.bluspark.api.internal.LruMap;
import com.ibm.bluspark.api.message.BluSparkMessage;
import com.ibm.bluspark.api.message.BluSparkMessage.Message;
import com.ibm.bluspark.api.message.BluSparkMessage.QueryMessage;
import com.ibm.bluspark.common.ConfigurationReader;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;


import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluSparkClient {
	static final String CLIENT_VERSION = "1.0";
	
	private static final Logger logger = LoggerFactory.getLogger(BluSparkClient.class);

	final AtomicInteger REQUEST_ID = new AtomicInteger();

	final LruMap<Long, BluSparkMessage.Message> 	echoRequests = new LruMap<Long, BluSparkMessage.Message>(10);

	private final ServerAddress	serverAddress;

	private EventLoopGroup 			workerGroup 	= null;
	private ChannelFuture 			channelFuture 	= null;
	private Channel 				channel 		= null;

	// this is coming from the connect ack and we'll need it later
	private String 					dbLocale 		= null;
	private int						retCode			= 0;
	private String 					retErrorMessage = null;

	private ConcurrentHashMap<Long, ResponseQueue>	responseQueueMap = new ConcurrentHashMap<Long, ResponseQueue>();

	@Override
	public String toString() {
		return serverAddress.toString();
	}

	public BluSparkClient(ServerAddress serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * Gets the next auto-incremented request ID
	 * Atomic so it will be threadsafe
	 *
	 * @return Next requestId auto-incremented
	 */
	public int consumeNextRequestId() {
		return REQUEST_ID.incrementAndGet();
	}

	/**
	 * Put a response queue into the hashmap
	 *
	 * @param queue queue collecting the replies
	 * @param requestId id of the request the queue belongs to
	 */
	public void putResponseQueue(ResponseQueue queue, long requestId) {
		assert(!responseQueueMap.containsKey(requestId)) : "ResponseQueue for " +
				"messageId " + requestId + "already exists";
		responseQueueMap.put(requestId, queue);
	}

	/**
	 * Remove a response queue from the hashmap
	 *
	 * @param messageId id of the request the queue belongs to
	 * @return the removed queue
	 */
	public ResponseQueue removeResponseQueue(Long messageId) {
		assert(responseQueueMap.containsKey(messageId)) : "ResponseQueue for " +
				"messageId " + messageId + "doesn't exist";
		return responseQueueMap.remove(messageId);
	}

	/**
	 * Return the iterator for the response queues
	 *
	 * @return iterator over all registered response queues
	 */
	public Iterator<ResponseQueue> responseQueueIterator() {
		return responseQueueMap.values().iterator();
	}

	/**
	 * Set the db locale
	 *
	 * @param dbLocale
	 */
	synchronized void setDbLocale(String dbLocale) {
		this.dbLocale = dbLocale;
	}

	/**
	 * Set the return code
	 * @param retCode
	 */
	synchronized void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	/**
	 * Set the error message
	 *
	 * @param retErrorMessage
	 */
	synchronized void setErrorMessage(String retErrorMessage) {
		this.retErrorMessage = retErrorMessage;
	}

	/**
	 * Push the Protobuf message to the queue of the request it responds to,
	 * or discard it if no such queue exists
	 *
	 * @param message the reply received from the server
	 * @throws InterruptedException If the BlockingQueue.put() method is interrupted.
	 */
	synchronized void push(BluSparkMessage.Message message) throws InterruptedException {
		ResponseQueue queue = responseQueueMap.get(message.getResponseTo());
		if (queue == null) {
			logger.warn("Discarding response to message {} : {} ", message.getResponseTo(), message.toString());
		}
		else {
			queue.replyQueue.put(message);
		}
	}

	/**
	 * Create a new MessageBuilder
	 *
	 * @return builder carrying the next request id
	 */
	BluSparkMessage.Message.Builder MessageBuilder() {
		long requestId = consumeNextRequestId();
		return BluSparkMessage.Message.newBuilder().setRequestId(requestId);
	}

	/**
	 * Create a new MessageBuilder
	 *
	 * @param type message type
	 * @return builder carrying the next request id and the given type
	 */
	BluSparkMessage.Message.Builder MessageBuilder(Message.Type type) {
		return MessageBuilder().setType(type);
	}

	/**
	 * Connect to BluSpark
	 *
	 * @param serverAddress ServerAddress is the ServerAddress object of the server we're connecting to
	 */
	static public BluSparkClient connect(ServerAddress serverAddress) {
		BluSparkClient client = new BluSparkClient(serverAddress);
		try {
			client.connect();
		} catch(Throwable t) {
			client.close();
			throw t;
		}
		return client;
	}

	/**
	 * Convenience method that wraps ServerAddress object
	 *
	 * @param server
	 * @throws UnknownHostException 
	 */
	static public BluSparkClient connect(String server) throws UnknownHostException {
		return connect(new ServerAddress(server));
	}

	public void connect() {
		workerGroup = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(workerGroup);
			b.channel(NioSocketChannel.class);
			b.option(ChannelOption.SO_KEEPALIVE, true);
			b.option(ChannelOption.AUTO_READ, false);
			b.option(ChannelOption.TCP_NODELAY, true);
			b.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline p = ch.pipeline();
					
					SslContext sslCtx = SslContextBuilder.forClient().build();
					// the peer's host name is checked against the server's certificate
					InetSocketAddress peer = serverAddress.getSocketAddress();
					SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), peer.getHostString(), peer.getPort());
					SSLParameters sslParameters = sslHandler.engine().getSSLParameters();
					sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					sslHandler.engine().setSSLParameters(sslParameters);
		            p.addFirst(sslHandler);

					p.addLast(new LoggingHandler("ClientIncoming", LogLevel.INFO));
					p.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,Integer.MAX_VALUE,0,4,-4,0,false)); // frames by the little-endian length prefix, which counts itself
					p.addLast(new LoggingHandler("After FrameLength Decode", LogLevel.DEBUG));
					p.addLast("protobufDecoder", new MessageDecoder());
					p.addLast(new BluSparkClientHandler(BluSparkClient.this));
					p.addFirst(new LoggingHandler("ClientOutgoing", LogLevel.INFO)); // on the socket side of TLS: it logs only encrypted bytes
					p.addLast("frameProtobufEncoder", new MessageEncoder());
				}
			});

			// Start the connection attempt.
			channelFuture = b.connect(serverAddress.getSocketAddress()).sync();
			channel = channelFuture.channel();
			
			Message.Builder builder = MessageBuilder(Message.Type.CONNECT);
		    builder.getConnectBuilder().setClientVersion(CLIENT_VERSION);
		    builder.getConnectBuilder().setUser(ConfigurationReader.clientUser());
		    builder.getConnectBuilder().setPasswd(ConfigurationReader.clientPassword());

			Message message = builder.build();
			channel.writeAndFlush(message);
			channel.read();
			synchronized (this) {
				try {
					// the CONNECT_ACK may have been handled already; a wake-up before it is waited out
					long deadline = System.currentTimeMillis() + 60000;
					for (long left = deadline - System.currentTimeMillis(); dbLocale == null && left > 0; left = deadline - System.currentTimeMillis()) {
						wait(left);
					}
				} catch (InterruptedException ie) {
					if (dbLocale==null) {
						Thread.currentThread().interrupt();
						throw new BluSparkException(1,ie);
					}
				}
				if (dbLocale==null) {
					throw new BluSparkException(1,"Timeout: Not Connected");
				}
				if (retCode != 0) {
					throw new BluSparkException(retCode, retErrorMessage);
				}
				logger.info("CONNECTED!");
				channel.read();
			}
		} catch (InterruptedException error) {
			throw new BluSparkException(1,error);
		}
	}
	
	public BluSparkResult request(String sql) {
		return request(sql, 0, null, 0, 0, -1);
	}
	
	public BluSparkResult request(String sql, long transactionId) {
		return request(sql, 0, null, 0, 0, transactionId);		
	}
	
	public BluSparkResult request(String sql, int payloadType, byte[] payload, long transactionId) {
		return request(sql, payloadType, payload, 0, payload==null?0:payload.length, transactionId);
	}
	
	public synchronized BluSparkResult request(String sql, int payloadType, byte[] payload, int offset, long transactionId)
	{
		return request(sql, payloadType, payload, offset, payload.length-offset, transactionId);
	}

	public synchronized BluSparkResult request(String sql, int payloadType, byte[] payload, int offset, int length, long transactionId)
	{
		byte[] b = payload;
		if (offset != 0) {
			b = new byte[payload.length-offset];
		}
		Message.Builder builder = MessageBuilder(Message.Type.QUERY);
		QueryMessage.Builder queryBuilder = builder.getQueryBuilder().setSql(sql).setTransactionId(transactionId);
		if (payload != null) {
			queryBuilder.setPayloadType(payloadType).setPayload(ByteString.copyFrom(payload, offset, length));
		}
		BluSparkResult result = new BluSparkResult(this, builder.getRequestId());
		channel.writeAndFlush(builder.build());
		channel.read();
		return result;
	}

	public synchronized BluSparkResult close(long transactionId)
	{
		Message.Builder builder = MessageBuilder(Message.Type.QUERY_CANCEL);
		builder.getQueryBuilder().setTransactionId(transactionId);
		BluSparkResult result = new BluSparkResult(this, builder.getRequestId());
		channel.writeAndFlush(builder.build());
		channel.read();
		return result;
	}

	public void readAndFlushChannel() {
		channel.flush();
		channel.read();
	}

	private BluSparkResult sendAndReceiveResult(long requestId, Message message) {
		BluSparkResult result = new BluSparkResult(this, requestId);
		channel.writeAndFlush(message);
		channel.read();  // autoread is off, so request the next read explicitly
		return result;
	}

	public void closeHandle(long iteratorHandle) {
	}
	
	public synchronized BluSparkResult ping(byte[] payload) {
		Message.Builder builder = MessageBuilder(Message.Type.ECHO);
		builder.getEchoBuilder().setPayload(ByteString.copyFrom(payload)).setNanoTime(new Date().getTime() * 1000000L);
		Message message = builder.build();
		echoRequests.put(message.getRequestId(), message);
		return sendAndReceiveResult(builder.getRequestId(), message);
	}

	public synchronized BluSparkResult requestZooKeeperInfo() {
		Message.Builder builder = MessageBuilder(Message.Type.CLIENT_ZOOKEEPER_INFO);
		Message message = builder.build();
		return sendAndReceiveResult(builder.getRequestId(), message);
	}
	
	public void close() {
		workerGroup.shutdownGracefully();
		try {
			if (channel != null) {
				channel.closeFuture().sync();
			}
		} catch (InterruptedException error) {
			throw new BluSparkException(1,error);
		}
	}
}
