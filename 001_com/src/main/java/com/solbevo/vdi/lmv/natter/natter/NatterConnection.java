/*
 * Sends requests to one server over a Netty client channel and matches each response to its
 * request by a "cid" header. Sending takes two steps: sendRequestPrepare registers a Pending under
 * a fresh cid, and sendRequestExecute starts connecting if needed, arms a timer and writes the
 * message once connected. A request ends in exactly one of three ways: responseReceived, fail or
 * cancelRequest. Each of these first removes the cid from the shared pending map, so whichever
 * runs first wins and the others find nothing. A failed connect or a closed channel sets failed
 * and fails every executed request; after that isAlive is false and prepare refuses new requests.
 */
package com.solbevo.vdi.lmv.natter.natter;

import com.solbevo.vdi.lmv.natter.util.NDCLoggingHandler;
import com.solbevo.vdi.logger.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;

/**
 * A client connection to a NatterServer, down which NatterRequests are sent. Each request sent
 * carries its own "cid" header; the server's response with the same cid completes it. Requests
 * still waiting when the connection closes, or when their timeout passes, fail.
 */
public class NatterConnection implements SendableConnection {

	private static final Logger logger = Logger.getLogger(NatterConnection.class);

	/**
	 * Static, so it is shared by all connections. Cids stay unique even when two connections share
	 * a name; for example, the 42nd cid on connection "ep1" is "ep1-42".
	 */
	private static final AtomicLong cidCounter = new AtomicLong(0);

	/**
	 * A prepared request, waiting to be executed or for its response.
	 */
	private static class Pending {
		private final NatterRequest request;
		private final long timeoutMillis;
		private final NatterRequest.SubRequestTelemetryImpl telemetry;
		/**
		 * Set once, under this Pending's monitor, in sendRequestExecute; failAll fails only
		 * entries where it is set.
		 */
		private boolean executed = false;
		/**
		 * Null until sendRequestExecute schedules it; each path that ends the request cancels it
		 * when it is present.
		 */
		private ScheduledFuture<?> timer;

		private Pending(NatterRequest request, long timeoutMillis, NatterRequest.SubRequestTelemetryImpl telemetry) {
			this.request = request;
			this.timeoutMillis = timeoutMillis;
			this.telemetry = telemetry;
		}
	}

	private final NatterConnectionFactory factory;
	private final InetSocketAddress address;
	private final Object sslOption;
	private final String name;
	/**
	 * Keyed by cid and reached from the caller, the Netty I/O thread and the scheduler thread.
	 */
	private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();

	/**
	 * Guarded by this; it is null until startup, which uses it to connect at most once.
	 */
	private ChannelFuture connectFuture;
	/**
	 * Neither flag is ever reset, so a connection is never reused once it is dead.
	 */
	private volatile boolean shutdown = false;
	private volatile boolean failed = false;

	NatterConnection(NatterConnectionFactory factory, InetSocketAddress address, Object sslOption, String name) {
		this.factory = factory;
		this.address = address;
		this.sslOption = sslOption;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	/**
	 * @return true when the connection is encrypted
	 */
	public boolean isSecure() {
		// Follows the factory's settings, not whether a handshake has happened.
		return factory.getSslEngineFactory() != null;
	}

	/**
	 * Starts connecting to the server; requests executed meanwhile are sent once connected.
	 */
	public synchronized void startup() {
		// Repeated calls do nothing. After shutdown, connectFuture stays null, which
		// sendRequestExecute reports as shut down.
		if (connectFuture != null || shutdown) {
			return;
		}
		Bootstrap b = new Bootstrap();
		b.group(factory.getWorkerGroup());
		b.channel(NioSocketChannel.class);
		b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) factory.getConnectTimeoutMillis());
		b.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline p = ch.pipeline();
				p.addLast("loggingHandler", new NDCLoggingHandler(name));
				SSLEngineFactory sslEngineFactory = factory.getSslEngineFactory();
				if (sslEngineFactory != null) {
					SSLEngine engine = sslEngineFactory.getClientEngine(sslOption);
					engine.setUseClientMode(true);
					SslHandler sslHandler = new SslHandler(engine);
					sslHandler.setHandshakeTimeoutMillis(sslEngineFactory.getHandshakeTimeout());
					p.addLast("ssl", sslHandler);
				}
				// SSL sits before framing so frames are split on decrypted bytes; frames longer
				// than the factory's maximum message size are rejected.
				p.addLast("frameDecoder", new DelimiterBasedFrameDecoder(factory.getMaxMessageSize(), Delimiters.nulDelimiter()));
				p.addLast("natterMessageDecoder", new NatterMessageCodecs.Decoder());
				p.addLast("natterMessageEncoder", new NatterMessageCodecs.Encoder());
				p.addLast("handler", new ClientHandler());
			}
		});
		connectFuture = b.connect(address);
		connectFuture.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture f) {
				if (!f.isSuccess()) {
					logger.warn("Natter connection " + name + " to " + address + " failed: " + f.cause());
					failed = true;
					failAll(f.cause());
					return;
				}
				// Registered only after a successful connect; any later close marks the connection
				// dead and fails the executed requests.
				f.channel().closeFuture().addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture closed) {
						failed = true;
						failAll(new RemoteConnectionClosedException());
					}
				});
			}
		});
	}

	/**
	 * @return false once the connection failed, closed or was shut down
	 */
	public boolean isAlive() {
		if (shutdown || failed) {
			return false;
		}
		ChannelFuture f;
		synchronized (this) {
			f = connectFuture;
		}
		// Still connecting counts as alive.
		return f == null || !f.isDone() || (f.isSuccess() && f.channel().isActive());
	}

	/**
	 * Closes the connection; requests still waiting fail.
	 */
	public void initiateShutdown() {
		ChannelFuture f;
		synchronized (this) {
			// Set under the same lock that startup checks, so startup never connects after this.
			shutdown = true;
			f = connectFuture;
		}
		if (f != null) {
			f.channel().close();
		}
		// Entries not yet executed are skipped; executing one afterwards throws because
		// connectFuture is either null or closed.
		failAll(new RemoteConnectionClosedException());
	}

	@Override
	public String sendRequestPrepare(NatterRequest request, long timeoutMillis, boolean secure) throws IllegalStateException {
		return sendRequestPrepare(request, timeoutMillis, secure, new NatterRequest.SubRequestTelemetryImpl(name));
	}

	@Override
	public String sendRequestPrepare(NatterRequest request, long timeoutMillis, boolean secure,
			NatterRequest.SubRequestTelemetryImpl telemetry) throws IllegalStateException {
		if (!isAlive()) {
			throw new IllegalStateException("Natter connection " + name + " is not alive");
		}
		if (secure && !isSecure()) {
			throw new IllegalStateException("Natter connection " + name + " is not secure");
		}
		// The entry is only registered here; nothing is sent. The caller must then execute or
		// cancel the cid, or the entry stays in the map.
		String cid = name + "-" + cidCounter.incrementAndGet();
		pending.put(cid, new Pending(request, timeoutMillis, telemetry));
		return cid;
	}

	@Override
	public void sendRequestExecute(final String cid) throws IllegalArgumentException, IllegalStateException {
		final Pending p = pending.get(cid);
		if (p == null) {
			throw new IllegalArgumentException("Unknown request " + cid + " on natter connection " + name);
		}
		// If two calls execute the same cid, only the first gets past this block.
		synchronized (p) {
			if (p.executed) {
				throw new IllegalStateException("Request " + cid + " already executed");
			}
			p.executed = true;
		}
		startup();
		ChannelFuture f;
		synchronized (this) {
			f = connectFuture;
		}
		// Null only when shutdown kept startup from connecting.
		if (f == null) {
			pending.remove(cid);
			throw new IllegalStateException("Natter connection " + name + " is shut down");
		}
		// The timer starts at execute time, so it covers connecting, writing and waiting for the
		// response. If the entry is already gone, fail does nothing.
		p.timer = NatterRequest.scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				fail(cid, new TimeoutException("No response from " + name + " within " + p.timeoutMillis + "ms"));
			}
		}, p.timeoutMillis, TimeUnit.MILLISECONDS);

		// forConnection gives the message new maps, so the cid header and the callback's entries
		// never reach the request's own message.
		final NatterMessage message = p.request.getRequest().forConnection(name);
		message.getHeaders().put("cid", cid);
		// Netty runs this listener right away if the connect has already finished.
		f.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture connected) {
				// The startup listener's failAll may fail this cid as well; only the first removal
				// reaches the request.
				if (!connected.isSuccess()) {
					fail(cid, connected.cause());
					return;
				}
				p.telemetry.markConnected();
				connected.channel().writeAndFlush(message).addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture written) {
						if (written.isSuccess()) {
							p.telemetry.markSent();
						} else {
							fail(cid, written.cause());
						}
					}
				});
			}
		});
	}

	@Override
	public void cancelRequest(String cid) {
		// The request is not told of the cancel, and the telemetry is left as it is.
		Pending p = pending.remove(cid);
		if (p != null && p.timer != null) {
			p.timer.cancel(false);
		}
	}

	private void fail(String cid, Throwable cause) {
		// Removing the entry first ensures that a timeout, a write failure and a response cannot
		// all report the same request.
		Pending p = pending.remove(cid);
		if (p == null) {
			return;
		}
		if (p.timer != null) {
			p.timer.cancel(false);
		}
		p.telemetry.markFailed();
		p.request.subRequestFailed(cid, cause);
	}

	private void failAll(Throwable cause) {
		// Iterates over a copy of the keys and looks each one up again, because entries may be
		// removed concurrently.
		List<String> cids = new ArrayList<String>(pending.keySet());
		for (String cid : cids) {
			Pending p = pending.get(cid);
			// Requests not yet executed are left for their owner to execute or cancel; executing
			// them then fails on the dead channel.
			if (p != null && p.executed) {
				fail(cid, cause);
			}
		}
	}

	private void responseReceived(NatterMessage response) {
		String cid = response.getHeaders().get("cid");
		// Responses with no cid, or whose request has already timed out or been cancelled, are
		// dropped.
		Pending p = cid == null ? null : pending.remove(cid);
		if (p == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Natter connection " + name + " dropped a response for unknown request " + cid);
			}
			return;
		}
		if (p.timer != null) {
			p.timer.cancel(false);
		}
		// Server processing time in milliseconds from "tel-spt". For example, "15" gives 15, while
		// a missing or unparsable value gives 0.
		long serverMillis = 0;
		String spt = response.getHeaders().get("tel-spt");
		if (spt != null) {
			try {
				serverMillis = Long.parseLong(spt);
			} catch (NumberFormatException e) {
				logger.debug("Invalid tel-spt header: " + spt);
			}
		}
		p.telemetry.markCompleted(serverMillis);
		p.request.subRequestCompleted(cid, response);
	}

	/**
	 * Hands each response to the request waiting for it.
	 */
	private class ClientHandler extends SimpleChannelInboundHandler<NatterMessage> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, NatterMessage msg) {
			responseReceived(msg);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			logger.warn("Natter connection " + name + " failed, closing: " + cause);
			Channel channel = ctx.channel();
			// Closing the channel fires the close listener, which fails every executed request
			// still waiting.
			channel.close();
		}
	}

	@Override
	public String toString() {
		return "NatterConnection[" + name + " -> " + address + "]";
	}
}
