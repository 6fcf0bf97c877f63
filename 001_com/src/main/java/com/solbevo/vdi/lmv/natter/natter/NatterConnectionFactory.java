package com.solbevo.vdi.lmv.natter.natter;

import com.solbevo.vdi.logger.Logger;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.InetSocketAddress;

/**
 * Creates client NatterConnections. All connections of one factory share its event loop group,
 * which release() shuts down; connections made with an SSLEngineFactory are encrypted.
 */
public class NatterConnectionFactory {

	private static final Logger logger = Logger.getLogger(NatterConnectionFactory.class);

	private final SSLEngineFactory sslEngineFactory;
	private EventLoopGroup workerGroup;
	private int maxMessageSize = 3 * 1024 * 1024;
	private long connectTimeoutMillis = 20000;

	/**
	 * A factory for plain (unencrypted) connections.
	 */
	public NatterConnectionFactory() {
		this(null);
	}

	/**
	 * @param sslEngineFactory factory for the client SSL engines, or null for plain connections
	 */
	public NatterConnectionFactory(SSLEngineFactory sslEngineFactory) {
		this.sslEngineFactory = sslEngineFactory;
	}

	/**
	 * Creates a connection; it connects when started.
	 * 
	 * @param address the server address
	 * @param sslOption passed to the SSLEngineFactory when creating the client engine
	 * @param name name of the connection (an endpoint id), or null to use the address
	 * @return the connection
	 */
	public NatterConnection createConnection(InetSocketAddress address, Object sslOption, String name) {
		return new NatterConnection(this, address, sslOption, name == null ? String.valueOf(address) : name);
	}

	SSLEngineFactory getSslEngineFactory() {
		return sslEngineFactory;
	}

	synchronized EventLoopGroup getWorkerGroup() {
		if (workerGroup == null) {
			workerGroup = new NioEventLoopGroup();
		}
		return workerGroup;
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public NatterConnectionFactory setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
		return this;
	}

	public long getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}

	public NatterConnectionFactory setConnectTimeoutMillis(long connectTimeoutMillis) {
		this.connectTimeoutMillis = connectTimeoutMillis;
		return this;
	}

	/**
	 * Shuts down the event loop group; connections of this factory stop working. The next
	 * connection started makes a new group.
	 */
	public synchronized void release() {
		if (workerGroup != null) {
			logger.debug("Releasing natter connection factory");
			workerGroup.shutdownGracefully();
			workerGroup = null;
		}
	}
}
