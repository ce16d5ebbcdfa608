package com.ibm.bluspark.api;

import java.net.InetSocketAddress;

/**
 * Host and port of a BluSpark daemon.
 */
public class ServerAddress {
	public static int DEFAULT_PORT = 10001;

	private final String host;
	private final int port;

	public ServerAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * @param hostAndPort "host" or "host:port"; without a port the DEFAULT_PORT is used
	 */
	public ServerAddress(String hostAndPort) {
		int colon = hostAndPort.lastIndexOf(':');
		this.host = colon < 0 ? hostAndPort : hostAndPort.substring(0, colon);
		this.port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(hostAndPort.substring(colon + 1));
	}

	public InetSocketAddress getSocketAddress() {
		return new InetSocketAddress(host, port);
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
