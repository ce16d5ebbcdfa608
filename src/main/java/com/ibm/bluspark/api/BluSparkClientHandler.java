/*
 * Dispatches each decoded server message to the client that owns this pipeline. A CONNECT_ACK
 * stores the connect status and wakes the thread blocked in connect(). An ECHO_REPLY is queued and
 * its round-trip time logged, and any other type goes to the response queue of the request it
 * answers. When the channel goes inactive or an exception is caught, every registered queue gets
 * an error reply.
 */
package com.ibm.bluspark.api;

import com.ibm.bluspark.api.message.BluSparkMessage;
import com.ibm.bluspark.api.message.BluSparkMessage.Echo;
import com.ibm.bluspark.api.message.BluSparkMessage.Message;
import com.ibm.bluspark.api.message.BluSparkMessage.Message.Type;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.math.BigDecimal;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BluSparkClientHandler extends SimpleChannelInboundHandler<Message> {
	
	private final static Logger logger = LoggerFactory.getLogger(BluSparkClientHandler.class);

	private final BluSparkClient client;

    public BluSparkClientHandler(BluSparkClient client) {
    	this.client = client;
    }

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		logger.info("channel active");
    }
	
	protected void channelRead0(ChannelHandlerContext ctx, Message msg) throws Exception {
		messageReceived(ctx, msg);
	}
    
    protected void messageReceived(ChannelHandlerContext ctx, Message message) throws Exception {
    	logger.info("received response {}", message.getType());
		switch(message.getType()) {
		case CONNECT_ACK: {
			String locale = message.getConnectAck().getDbLocale();
			int    returnCode = message.getReturnCode();
			String errMsg     = message.getErrorMessage();
			client.setRetCode(returnCode);
			client.setErrorMessage(errMsg);
			// set last: connect() takes a locale as the sign that the status is in
			client.setDbLocale(locale);
			// connect() waits on the client's own monitor, so notify must hold that same lock; the
			// loop there rechecks the locale, so a notify sent before it starts waiting is not
			// lost.
			synchronized (client) {
				logger.info("notify client of CONNECT_ACK");
				client.notify();
			}
			break;
		}
		case ECHO_REPLY: {
			client.push(message);
			BluSparkMessage.EchoReply echoReply = message.getEchoReply();
			Message request = client.echoRequests.remove(message.getResponseTo());
			Echo echo = request == null ? null : request.getEcho();
			if (echo == null) {
				logger.error("Unable to locate an echo request associated with the echo reply: {}", echoReply);
			} else {
				// Both times are in nanoseconds, and the request's comes from wall-clock
				// milliseconds times 1,000,000, so a delta of 3,000,000 ns divides to 3 ms.
				BigDecimal delta = new BigDecimal(echoReply.getNanoTime() - echo.getNanoTime());
				delta = delta.divide(BigDecimal.valueOf(1000000));
				logger.info("latency = {} ms", delta);
			}
			break;
		}
		default: {
			client.push(message);
	    	break;
		}
		}

		// Auto-read is off on this channel, so without this the next message would not be read.
		ctx.channel().read();
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
   		lostConnection(ctx, "connection to " + client + " lost");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
    {
   		lostConnection(ctx, cause.toString());
    }

    /**
     * Sent in the event of an exception, will put an exception message on all
     * the queues so that they can get a response and not wait forever.
     * @param ctx context of the failed channel
     * @param errorMessage message put into each error reply
     */
    public void lostConnection(ChannelHandlerContext ctx, String errorMessage)
    {
    	Iterator<ResponseQueue> responseQueueIterator = client.responseQueueIterator();

    	while(responseQueueIterator.hasNext()) {
    		ResponseQueue responseQueue = responseQueueIterator.next();
    		Message.Builder builder = Message.newBuilder();
   			// Each reply is a QUERY_REPLY with return code 100 and no responseTo, added straight
   			// to the queue so that a reader blocked on it wakes with an error.
   			int errorCode = 100;
   			builder.setType(Type.QUERY_REPLY).setReturnCode(errorCode).setErrorMessage(errorMessage);
   			responseQueue.replyQueue.add(builder.build());
    	}
		ctx.channel().close();
    }
}
