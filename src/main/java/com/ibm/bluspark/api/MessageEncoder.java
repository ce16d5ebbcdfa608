/*
 * Writes each outgoing Message as two buffers, a 4-byte little-endian length and then the
 * serialized bytes, matching the framing that the decoder reads.
 */
package com.ibm.bluspark.api;

import com.ibm.bluspark.api.message.BluSparkMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageEncoder extends MessageToMessageEncoder<BluSparkMessage.Message> {

    private final static Logger logger = LoggerFactory.getLogger(MessageEncoder.class);
    
	@Override
	protected void encode(ChannelHandlerContext ctx, BluSparkMessage.Message msg, List<Object> out) throws Exception {
		logger.info("encoding request (type: {})", msg.getType());
		// length prefix counts its own 4 bytes
		int length = msg.getSerializedSize() + 4;
		ByteBuf buf = ctx.alloc().buffer(4).order(ByteOrder.LITTLE_ENDIAN);
        buf.writeInt(length);
		// A 28-byte message is sent with prefix 32; the prefix goes into out first so it is
		// written ahead of the body.
		out.add(buf);
		out.add(Unpooled.wrappedBuffer(msg.toByteArray()));
	}
}
