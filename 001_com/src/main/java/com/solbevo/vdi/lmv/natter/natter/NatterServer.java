package com.solbevo.vdi.lmv.natter.natter;

import com.solbevo.vdi.lmv.natter.util.NDCLoggingHandler;
import com.solbevo.vdi.lmv.natter.util.SpyHandler;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;

/**
 * The NatterServer class implements a Netty-based TCP server
 * that receives and processes NATTER requests from clients.
 * The server can be started up and shutdown as required.
 * SSL encrypted connections are also supported.
 */
public class NatterServer {

	private static final Logger logger = Logger.getLogger(NatterServer.class);

	/**
	 * Future return interface for sending a response for a processed
	 * NatterMessage request.
	 */
	public static interface NatterResponseFuture {

		/**
		 * Respond with the specified message.
		 * 
		 * @param response
		 */
		void respond(NatterMessage response);

		/**
		 * Respond with an error.
		 * 
		 * @param cause
		 */
		void fail(Throwable cause);
	}

	/**
	 * A callback interface used by the NatterServer for dealing with NATTER messages.
	 */
	public static interface NatterMessageProcessor {

		/**
		 * Processes the NatterMessage request. If this request expects a response the specified
		 * responseFuture is passed. A response can then be sent either via a call to respond(message)
		 * to return a success response or to fail(throwable) to return an error condition.
		 * 
		 * The response can be sent synchronously during this call or asynchronously after the call returns.
		 * Note that to avoid blocking the NIO threads the respond() or fail() methods of the responseFuture
		 * should be called on a separate worker thread (given a long running process handling the request).
		 * 
		 * If the responseFuture is null no response is expected.
		 * 
		 * 
		 * @param message
		 * @param responseFuture
		 * @param attachment will be null if there is no NatterConnectionSSLAdapter
		 */
		void processNatterMessage(NatterMessage message, NatterResponseFuture responseFuture, Object attachment);
	}

	/**
	 * Exception thrown by a NatterConnectionSSLAdapter if the peer client is disallowed.
	 */
	public static class NatterInvalidPeerException extends Exception {
		private static final long serialVersionUID = 1L;

		public NatterInvalidPeerException(String message) {
			super(message);
		}
	}

	/**
	 * A callback for authenticating incoming connections, and also for adapting incoming connections.
	 * validateSSLSession() is called for the first request on the connection.
	 * The object returned will be passed to NatterMessageProcessor.processNatterMessage() for any
	 * subsequent requests on this channel.
	 *
	 * validateSSLSession() can perform any authorisation checks. To force a connection close on
	 * invalid connections NatterInvalidPeerException can be thrown.
	 */
	public static interface NatterConnectionSSLAdapter {
		Object validateSSLSession(SSLSession sslSession) throws NatterInvalidPeerException;
	}

	protected final InetSocketAddress listenAddress;
	protected final NatterMessageProcessor processor;
	protected final NatterConnectionSSLAdapter channelSSLAdapter;
	protected final SSLEngineFactory sslEngineFactory;
	protected final ChannelGroup openChannels;

	private EventLoopGroup bossGroup = null;
	private EventLoopGroup workerGroup = null;
	protected boolean externalGroups = false;

	/**
	 * Per-channel slot for the adapter's result. While it is null the adapter is called again, so
	 * an adapter that returns null is re-run on every request.
	 */
	private static final AttributeKey<Object> attachmentKey = AttributeKey.<Object> valueOf("attachment");

	/**
	 * Shared by all servers in the process, so each server's channel group gets a distinct name.
	 */
	protected static AtomicInteger serverNumber = new AtomicInteger(0);

	protected boolean enableSpying = false;
	protected boolean spyLongOutput = false;

	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes. Read each time an accepted channel's pipeline is built,
	 * so changing it only affects channels accepted afterwards.
	 */
	protected int maxMessageSize = 3 * 1024 * 1024;

	/**
	 * Creates a new NatterServer binding to the specified listenAddress, and passing requests to the
	 * specified processor.
	 * 
	 * sslEngineFactory, if not null, will be used to set up an encrypted connection.
	 * channelSSLAdapter, if not null, will be called to validate the SSLSession for each new connection,
	 * and can also return an arbitrary Object with will be passed to any NatterMessageProcessor.processNatterMessage()
	 * calls for any request on this channel.
	 * 
	 * @param listenAddress
	 * @param processor
	 * @param channelSSLAdapter optional hook for channel SSL authorisation, not used if null, value promoted in callbacks
	 * @param sslEngineFactory optional factory for setting up SSL connections, not used if null
	 */
	public NatterServer(InetSocketAddress listenAddress, NatterMessageProcessor processor, NatterConnectionSSLAdapter channelSSLAdapter,
			SSLEngineFactory sslEngineFactory) {
		this.listenAddress = listenAddress;
		this.processor = processor;
		this.channelSSLAdapter = channelSSLAdapter;
		this.sslEngineFactory = sslEngineFactory;
		// Holds the listening channel and every accepted channel, so shutdown() can close them all
		// in one call.
		openChannels = new DefaultChannelGroup("NatterServer-" + serverNumber.incrementAndGet(), GlobalEventExecutor.INSTANCE);
	}



	/**
	 * Channel handler for use by the pipeline that deals with processing received NatterMessage requests on
	 * an incoming connection.
	 * 
	 * The actual processing of the request is handed off to the processor that is represented by the
	 * processor variable, which is the NatterMessageProcessor passed to the enclosing NatterServer
	 * constructor.
	 */
	public static class ServerHandler extends SimpleChannelInboundHandler<NatterMessage> {

		protected NatterMessageProcessor processor;
		protected final NatterConnectionSSLAdapter channelAuthenticator;
		protected final ChannelGroup openChannels;
		/**
		 * Static, so ids are unique across every handler and server in the process.
		 */
		protected static final AtomicLong channelId = new AtomicLong(0);

		/**
		 * Stays UNKNOWN until channelActive runs, so earlier exceptions are logged under this
		 * name.
		 */
		protected String name = "UNKNOWN";

		public ServerHandler(NatterMessageProcessor processor, NatterConnectionSSLAdapter channelAuthenticator, ChannelGroup openChannels) {
			this.processor = processor;
			this.channelAuthenticator = channelAuthenticator;
			this.openChannels = openChannels;

		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			Channel channel = ctx.channel();
			// For example, the seventh accepted channel gets "Channel-7-" followed by its remote
			// address.
			name = "Channel-" + channelId.incrementAndGet() + "-" + channel.remoteAddress();

			// Every push must be matched by a pop on this thread; the finally block keeps the NDC
			// balanced if a step throws.
			NDC.push(name);
			try {
				// Relies on the name given in initPipeline; renaming that handler leaves it
				// labelled "NEW-CHANNEL".
				ChannelHandler loggingHandler = ctx.pipeline().get("loggingHandler");
				if (loggingHandler != null && loggingHandler instanceof NDCLoggingHandler) {
					((NDCLoggingHandler) loggingHandler).setName(name);
				}

				if (logger.isTraceEnabled()) {
					logger.trace("Channel opened");
				}

				openChannels.add(ctx.channel());
			}
			finally {
				NDC.pop();
			}

			// Logged after the pop, so this line carries no channel name.
			if (logger.isDebugEnabled()) {
				logger.debug("Channel connected");
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			if (logger.isDebugEnabled()) {
				logger.debug("Channel disconnected");
			}
		}

		@Override
		public void channelRead0(ChannelHandlerContext ctx, NatterMessage natterMessage) throws Exception {
			Channel channel = ctx.channel();

			Object attachment = channel.attr(attachmentKey).get();

			// Validation is deferred to the first request, not done on connect. It needs the
			// "ssl" handler, so it is skipped when no SSLEngineFactory was supplied.
			SslHandler sslHandler = ctx.pipeline().get(SslHandler.class);
			if (channelAuthenticator != null && attachment == null && sslHandler != null) {
				SSLSession sslSession = sslHandler.engine().getSession();
				try {
					attachment = channelAuthenticator.validateSSLSession(sslSession);
					channel.attr(attachmentKey).set(attachment);
				}
				catch (NatterInvalidPeerException ipe) {
					logger.warn("Channel authorisation failed, closing: peer=" + channel.remoteAddress().toString() + " - " + ipe.getMessage());
					// The rejected message never reaches the processor, and no error response is
					// sent.
					channel.close();
					return;
				}
			}

			// The cid header correlates the response with the request; the cast expects a String
			// value.
			final String cid = natterMessage.getHeaders().get("cid");

			try {

				/**
				 * A response future is only supplied when the request carries a cid.
				 */
				NatterResponseFuture nrf = null;
				// Without a cid the processor receives a null future, and any response it might
				// send is dropped.
				if (cid != null) {
					nrf = new NatterResponseFuture() {
						// Taken when the request arrives, so tel-spt measures the processing time
						// until the response is sent.
						protected long startTime = System.currentTimeMillis();

						@Override
						public void respond(NatterMessage response) {
							sendResponse(response);
						}

						@Override
						public void fail(Throwable t) {
							logger.warn("NatterMessageProcessor could not process message: " + t, t);
							NatterMessage errorResponse = makeErrorMessage(cid, "InternalServerError", "Request could not be processed: "
									+ t.getMessage());
							sendResponse(errorResponse);
						}

						protected void sendResponse(NatterMessage response) {
							// For example, a start at 1000 ms and a send at 1250 ms gives "250".
							response.getHeaders().put("tel-spt", String.valueOf(System.currentTimeMillis() - startTime));
							// May be called from any thread; Netty hands the write over to the
							// channel's event loop.
							channel.writeAndFlush(response);
						}
					};
				}

				// Only exceptions thrown synchronously reach the catch below; failures after this
				// returns must go through fail().
				processor.processNatterMessage(natterMessage, nrf, attachment);
			}
			catch (Exception e) {
				logger.warn("NatterMessageProcessor failed: " + e, e);
				// Sent even when cid is null, in which case the error carries a null cid header.
				NatterMessage natterResponse = makeErrorMessage(cid, "InternalServerError", "Request processor failed: " + e.getMessage());
				ctx.channel().writeAndFlush(natterResponse);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			NDC.push(name);
			try {
				// Decoder errors, such as a frame over maxMessageSize, also end up here and close
				// the channel without an error response.
				logger.warn("Connection failed, closing channel: " + ctx.channel().localAddress() + ": " + cause, cause);

				Channel channel = ctx.channel();
				if (channel != null) {
					channel.close();
				}
			}
			finally {
				NDC.pop();
			}
		}
	}

	/**
	 * Create a Natter error response message using the specified parameters.
	 * 
	 * @param cid the correlationId to return
	 * @param faultId the fault id for the error
	 * @param faultMessage the fault message
	 * @return the error NatterMessage for sending as the response
	 */
	protected static NatterMessage makeErrorMessage(String cid, String faultId, String faultMessage) {
		Map<String, String> headers = new HashMap<String, String>();
		Map<String, Object> body = new HashMap<String, Object>();

		headers.put("type", "ErrorResponse");
		// cid may be null here; the header is then present with a null value.
		headers.put("cid", cid);
		body.put("faultId", faultId);
		body.put("faultMessage", faultMessage);
		return new NatterMessage(headers, body);
	}

	/**
	 * Starts up the server.
	 * 
	 * @return the actual port that the server is listening on.
	 * @throws UnknownHostException
	 */
	public synchronized int startup() throws UnknownHostException {
		return startup(null, null, null);
	}

	/**
	 * Starts up the server using the specified eventLoopGroups, both of which must be
	 * non null if this is to be used in "external" mode, and must NOT be shutdown until
	 * after this server is shutdown. If either is null this is ignored and thus normal
	 * "private" mode will be used, and the event loops will be closed at shutdown.
	 * 
	 * @param bossGroup
	 * @param workerGroup
	 * @return the actual port that the server is listening on.
	 * @throws UnknownHostException 
	 */
	public synchronized int startup(EventLoopGroup bossGroup, EventLoopGroup workerGroup) throws UnknownHostException {
		return startup(bossGroup, workerGroup, null);
	}

	/**
	 * Starts up the server using the specified eventLoopGroups, both of which must be
	 * non null if this is to be used in "external" mode, and must NOT be shutdown until
	 * after this server is shutdown. If either is null this is ignored and thus normal
	 * "private" mode will be used, and the event loops will be closed at shutdown.
	 * 
	 * @param bossGroup
	 * @param workerGroup
	 * @param attachment passed to the SSLEngineFactory when creating the server SSL engine
	 * @return the actual port that the server is listening on.
	 * @throws UnknownHostException 
	 */
	public synchronized int startup(EventLoopGroup bossGroup, EventLoopGroup workerGroup, final Object attachment) throws UnknownHostException {
		// Both groups are needed for external mode; if either is null, both are ignored and
		// private groups are created.
		if (bossGroup != null && workerGroup != null) {
			this.bossGroup = bossGroup;
			this.workerGroup = workerGroup;
			this.externalGroups = true;
		}
		else {
			// A single boss thread accepts connections; the worker group uses Netty's default
			// thread count.
			this.bossGroup = new NioEventLoopGroup(1);
			this.workerGroup = new NioEventLoopGroup();
			this.externalGroups = false;
		}

		ServerBootstrap b = new ServerBootstrap();
		b.group(this.bossGroup, this.workerGroup);
		b.channel(NioServerSocketChannel.class);
		// Runs once per accepted connection, so each connection gets its own SSLEngine and handler
		// instances.
		b.childHandler(new ChannelInitializer<SocketChannel>() {

			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				initPipeline(ch);
			}

			protected void initPipeline(SocketChannel ch) throws Exception {
				ChannelPipeline p = ch.pipeline();

				// Added first, so with SSL it sees the encrypted bytes.
				p.addLast("loggingHandler", new NDCLoggingHandler("NEW-CHANNEL"));

				if (sslEngineFactory != null) {
					logger.debug("Listening with SSL");
					// A new engine per channel, because the factory contract forbids sharing an
					// engine between pipelines.
					SSLEngine engine = sslEngineFactory.getServerEngine(attachment);
					// Forces server mode even if the factory returned a client-mode engine.
					engine.setUseClientMode(false);
					SslHandler sslHandler = new SslHandler(engine);
					sslHandler.setHandshakeTimeoutMillis(sslEngineFactory.getHandshakeTimeout());
					p.addLast("ssl", sslHandler);
				}
				else {
					logger.debug("Not listening with SSL");
				}

				if (enableSpying) {
					// Placed after the SslHandler, so it sees decrypted traffic.
					p.addLast("spy", new SpyHandler().setLongOutput(spyLongOutput));
				}
				// Messages are NUL-terminated; the decoder must follow the SslHandler because it
				// needs plaintext.
				p.addLast("frameDecoder", new DelimiterBasedFrameDecoder(maxMessageSize, Delimiters.nulDelimiter()));
				p.addLast("natterMessageDecoder", new NatterMessageCodecs.Decoder());
				p.addLast("natterMessageEncoder", new NatterMessageCodecs.Encoder());

				// A new handler per channel, because ServerHandler keeps per-channel state in
				// name.
				p.addLast("handler", new ServerHandler(processor, channelSSLAdapter, openChannels));

				if (logger.isDebugEnabled()) {
					logger.debug("Server pipeline: " + p.names());
				}
			}
		});

		ChannelFuture f = null;
		try {
			// A bind failure is only logged; f stays null, which leads to the else branch below.
			f = b.bind(listenAddress).sync();
			// Added so that shutdown() also closes the listening socket.
			openChannels.add(f.channel());
		}
		catch (Exception e1) {
			logger.error("Error in NatterServer.startup(): bootstrap.bind().sync(): ", e1);
		}

		SocketAddress sa = f != null ? f.channel().localAddress() : null;
		if (sa instanceof InetSocketAddress) {
			// If listenAddress has port 0, this is the port that was actually assigned.
			int port = ((InetSocketAddress) sa).getPort();

			if (logger.isDebugEnabled()) {
				logger.debug("Listening on: " + port);
			}

			return port;
		}
		else {
			logger.warn("Failed to start server, unexpected local socket address: " + sa);
			// Only private groups are shut down; external groups stay running.
			shutdownEventLoopGroups();
			throw new UnsupportedOperationException("Unexpected socket address type: " + sa);
		}
	}

	/**
	 * Shuts down the server and all associated open channels.
	 */
	public synchronized void shutdown() {
		logger.info("Server shutdown requested...");

		try {
			if (logger.isDebugEnabled()) {
				for (Channel channel : openChannels) {
					logger.debug("Open channel: " + channel + ", active=" + channel.isActive() + ", open=" + channel.isOpen());
				}
			}

			/*
			 * Only closes the listening socket and accepted open channels,
			 * it does not shut down any EventLoopGroups.
			 */
			try {
				// Waits for the close before the event loops are shut down, so the close work can
				// still run on them.
				openChannels.close().awaitUninterruptibly();
			}
			catch (Exception e1) {
				String message = "Failed whilst closing server channels: " + e1;

				logger.warn(message);
				if (logger.isDebugEnabled()) {
					logger.debug(message, e1);
				}
			}
			
			shutdownEventLoopGroups();
		}
		finally {
			logger.info("Server shutdown complete");
		}
	}

	/**
	 * Before any startup the groups are null; the resulting exception is caught and logged.
	 */
	private void shutdownEventLoopGroups() {
		try {
			// External groups belong to the caller, who must shut them down after this server.
			if (!this.externalGroups) {

				// Not awaited, so shutdown() can return before the loop threads have stopped.
				workerGroup.shutdownGracefully();
				bossGroup.shutdownGracefully();
			}
		}
		catch (Exception e) {
			String message = "Failed whilst closing EventLoopGroups: " + e;

			logger.warn(message);
			if (logger.isDebugEnabled()) {
				logger.debug(message, e);
			}
		}
	}

	/**
	 * Check whether spying on messages is currently enabled.
	 * @return enabled
	 */
	public boolean isEnableSpying() {
		return enableSpying;
	}

	/**
	 * Set whether spying on messages going through this server is enabled
	 * or not. A spy just dumps out one liner logs of the traffic.
	 * 
	 * Spying must be set before startup.
	 * 
	 * @param enableSpying, true to enable
	 * @return the server
	 */
	public NatterServer setEnableSpying(boolean enableSpying) {
		// Read in initPipeline, so it only applies to channels accepted afterwards.
		this.enableSpying = enableSpying;
		return this;
	}

	/**
	 * Check whether a long (full message) is being output in the spy.
	 * @return spyLongOutput state
	 */
	public boolean isSpyLongOutput() {
		return spyLongOutput;
	}

	/**
	 * Cause spy output to generate a long messaging (including full message body).
	 * 
	 * Must be set before startup, and requires setEnableSpying to have been called
	 * to be used.
	 * 
	 * @param spyLongOutput
	 */
	public void setSpyLongOutput(boolean spyLongOutput) {
		// Only has an effect while spying is enabled, and only on channels accepted afterwards.
		this.spyLongOutput = spyLongOutput;
	}

	/**
	 * Get the maximum message size that the server will accept according
	 * to the netty DelimiterBasedFrameDecoder.
	 * 
	 * @return the maxMessageSize
	 */
	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	/**
	 * Set the maximum allowed message size for the server, must be called before startup.
	 * Passed to the netty DelimiterBasedFrameDecoder.
	 * 
	 * @param maxMessageSize
	 * @return the server
	 */
	public NatterServer setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
		return this;
	}

}
