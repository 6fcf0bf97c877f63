package com.solbevo.vdi.lmv.natter.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Pass-through handler that logs, at trace level, the traffic of a channel under the channel's
 * name, pushed on the NDC while each event is logged. The name can be changed once the channel
 * is known (e.g. when it becomes active).
 */
public class NDCLoggingHandler extends ChannelDuplexHandler {

	private static final Logger logger = Logger.getLogger(NDCLoggingHandler.class);

	private volatile String name;

	public NDCLoggingHandler(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		log("READ", msg);
		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		log("WRITE", msg);
		ctx.write(msg, promise);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		log("INACTIVE", null);
		ctx.fireChannelInactive();
	}

	private void log(String event, Object msg) {
		if (!logger.isTraceEnabled()) {
			return;
		}
		NDC.push(name);
		try {
			if (msg instanceof ByteBuf) {
				logger.trace(event + ": " + ((ByteBuf) msg).readableBytes() + " bytes");
			} else {
				logger.trace(event + (msg == null ? "" : ": " + msg.getClass().getSimpleName()));
			}
		} finally {
			NDC.pop();
		}
	}
}
