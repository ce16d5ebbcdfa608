package com.ibm.bluspark.api;

import com.ibm.bluspark.api.message.BluSparkMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes a BluSparkMessage Message into a length prefixed byte stream as specified in the
 * BluSpark Message Protocol.
 *
 */
public class MessageChannelWriter extends ChannelOutboundHandlerAdapter {

    private final static Logger logger = LoggerFactory.getLogger(MessageEncoder.class);
    
    /**
     * OutputStream that adapts netty writes to the Google ProtocolBuffers format
     */
    public class NettyOutputStream extends OutputStream {
    	ChannelHandlerContext ctx;
    	ChannelPromise        promise;
    	InterruptedException  e;
    	public NettyOutputStream(ChannelHandlerContext ctx, ChannelPromise promise) {
    		this.ctx     = ctx;
    		this.promise = promise;
    	}
    	@Override
    	public void write(int b) throws IOException {
    		// queued, not awaited: this runs on the channel's event loop
    		ctx.write(ctx.alloc().buffer(1).writeByte(b));
    	}
		@Override public void close() {}
		public boolean hadException() {
			return e != null;
		}
		public InterruptedException getException() {
			return e;
		}
    }

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
		if (msg instanceof BluSparkMessage.Message) {
			BluSparkMessage.Message message = (BluSparkMessage.Message) msg;
			logger.info("encoding request (type: {})", message.getType());
			// length prefix counts its own 4 bytes
			int length = message.getSerializedSize() + 4;
			ByteBuf buf = ctx.alloc().buffer(4);
	        buf.order(ByteOrder.LITTLE_ENDIAN).writeInt(length);
	        ctx.write(buf);
	        NettyOutputStream nos = new NettyOutputStream(ctx, promise);
	        try {
				message.writeTo(nos);
				// writes complete in order, so the promise completes with the message's last byte
				ctx.write(Unpooled.EMPTY_BUFFER, promise);
			} catch (IOException e) {
				promise.setFailure(e);
			}
	        nos.close();
		} else {
			ctx.write(msg, promise);
		}
	}
}
