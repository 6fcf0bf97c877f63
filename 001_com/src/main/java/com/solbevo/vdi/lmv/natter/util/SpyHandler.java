package com.solbevo.vdi.lmv.natter.util;

import com.solbevo.vdi.logger.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.nio.charset.StandardCharsets;

/**
 * Pass-through handler that logs a one line summary of every chunk of (plaintext) traffic in and
 * out of a channel: its direction, the remote address and its size, and with long output the
 * text itself.
 */
public class SpyHandler extends ChannelDuplexHandler {

	private static final Logger logger = Logger.getLogger(SpyHandler.class);

	private boolean longOutput = false;

	/**
	 * @param longOutput true to log the full text of the traffic
	 * @return this handler
	 */
	public SpyHandler setLongOutput(boolean longOutput) {
		this.longOutput = longOutput;
		return this;
	}

	public boolean isLongOutput() {
		return longOutput;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		spy("<<", ctx, msg);
		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		spy(">>", ctx, msg);
		ctx.write(msg, promise);
	}

	private void spy(String direction, ChannelHandlerContext ctx, Object msg) {
		StringBuilder line = new StringBuilder();
		line.append("SPY ").append(direction).append(' ').append(ctx.channel().remoteAddress());
		if (msg instanceof ByteBuf) {
			ByteBuf buf = (ByteBuf) msg;
			line.append(' ').append(buf.readableBytes()).append(" bytes");
			if (longOutput) {
				// The frame terminator is shown as \0 so each chunk stays on one line.
				line.append(": ").append(buf.toString(buf.readerIndex(), buf.readableBytes(), StandardCharsets.UTF_8)
						.replace("\0", "\\0").replace('\n', ' '));
			}
		} else {
			line.append(' ').append(msg);
		}
		logger.info(line.toString());
	}
}
