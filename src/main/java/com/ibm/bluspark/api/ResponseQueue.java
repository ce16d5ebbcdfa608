package com.ibm.bluspark.api;

import com.ibm.bluspark.api.message.BluSparkMessage.Message;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Collects the replies to one request.
 *
 * End of stream: a QUERY_REPLY that carries a stride and return code 0 holds data and
 * more replies may follow; any other reply ends the stream and carries its status. A
 * reply that is not a QUERY_REPLY (an echo or ZooKeeper info reply) is also data.
 */
public class ResponseQueue {
	final BlockingQueue<Message> replyQueue = new LinkedBlockingQueue<Message>();

	private final BluSparkClient client;
	private final long requestId;
	/** data replies taken off replyQueue and not handed out yet */
	private final LinkedList<Message> pending = new LinkedList<Message>();
	/** the reply that ended the stream */
	private Message status = null;
	private boolean closed = false;

	public ResponseQueue(BluSparkClient client, long requestId) {
		this.client = client;
		this.requestId = requestId;
		client.putResponseQueue(this, requestId);
	}

	public static boolean isData(Message reply) {
		return reply.getType() != Message.Type.QUERY_REPLY
				|| (reply.getReturnCode() == 0 && reply.getQueryReply().hasStride());
	}

	public static boolean endsStream(Message reply) {
		return reply.getType() != Message.Type.QUERY_REPLY || !isData(reply);
	}

	private void accept(Message reply) {
		if (status != null) {
			return;
		}
		if (isData(reply)) {
			pending.add(reply);
		}
		if (endsStream(reply)) {
			status = reply;
		}
	}

	public synchronized boolean hasNext() throws InterruptedException {
		while (pending.isEmpty() && status == null) {
			accept(replyQueue.take());
		}
		return !pending.isEmpty();
	}

	public synchronized Message next() throws InterruptedException {
		if (!hasNext()) {
			throw new NoSuchElementException("End of stream");
		}
		return pending.removeFirst();
	}

	private synchronized Message status() {
		try {
			while (status == null) {
				accept(replyQueue.take());
			}
		} catch (InterruptedException e) {
			throw new BluSparkException(1, e);
		}
		return status;
	}

	public int errorCode() {
		return status().getReturnCode();
	}

	public String errMsg() {
		return status().getErrorMessage();
	}

	public synchronized boolean hasStatus() {
		Message reply;
		while (status == null && (reply = replyQueue.poll()) != null) {
			accept(reply);
		}
		return status != null;
	}

	public synchronized void close() {
		if (!closed) {
			closed = true;
			client.removeResponseQueue(requestId);
		}
	}
}
