/*
 * Turns each frame cut by the length-field decoder into one protobuf Message. The frame still
 * begins with its 4-byte little-endian length, which is read here and not passed to the parser.
 */
package com.ibm.bluspark.api;

import com.google.protobuf.CodedInputStream;
import com.ibm.bluspark.api.message.BluSparkMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDecoder extends MessageToMessageDecoder<ByteBuf> {
	private final static Logger logger = LoggerFactory.getLogger(MessageDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> objs) throws Exception {
    	try {
        	logger.info("decoding response");
    		ByteBuf buf = frame.order(ByteOrder.LITTLE_ENDIAN);
    		long streamedLength = buf.readUnsignedInt();
    		logger.debug("response length = {}", Long.toHexString(streamedLength));
        	// the length prefix counts its own 4 bytes
        	long msgSize = streamedLength - 4L;
        	CodedInputStream input = CodedInputStream.newInstance(new ByteBufInputStream(buf));
        	// A prefix of 32 leaves 28 bytes of message, and the limit stops the parse there.
        	input.pushLimit((int) msgSize);
        	objs.add(BluSparkMessage.Message.parseFrom(input)); // then we decode our message from what is left
    	} catch (Exception e) {
    		// The stack trace is printed and the exception rethrown, so Netty still passes it down
    		// the pipeline to exceptionCaught.
    		e.printStackTrace(System.err);
    		throw e;
    	}
    }
}
