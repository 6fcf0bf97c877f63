package com.solbevo.vdi.lmv.natter.natter;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A NATTER request on its way to a target: the message is sent down the first connection the
 * ConnectionIterator gives; when that sub-request fails (no connection, refused, closed or timed
 * out) the next connection is tried, until one answers, the connections run out or the overall
 * timeout passes. The outcome is either a response or a fault.
 */
public class NatterRequest {

	private static final Logger logger = Logger.getLogger(NatterRequest.class);

	/**
	 * Runs timeouts and retries, so neither happens on a connection's I/O thread.
	 */
	static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "NatterRequestScheduler");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Told once when a request ends, whatever the outcome.
	 */
	public static interface CompletionListener {
		void requestCompleted(NatterRequest request);
	}

	/**
	 * Timing of one attempt to send the request down one connection. The connection marks each
	 * stage as it is reached.
	 */
	public static class SubRequestTelemetryImpl implements Telemetry.SubRequestTelemetry {
		private final String target;
		private volatile Outcome outcome = Outcome.InProgress;
		private volatile long startTime;
		private volatile long connectedTime;
		private volatile long sentTime;
		private volatile long completedTime;
		private volatile long serverProcessingInterval;

		public SubRequestTelemetryImpl(String target) {
			this.target = target;
			this.startTime = System.currentTimeMillis();
		}

		public void markConnected() {
			connectedTime = System.currentTimeMillis();
		}

		public void markSent() {
			sentTime = System.currentTimeMillis();
		}

		/**
		 * @param serverProcessingMillis time the server reported for processing, or 0
		 */
		public void markCompleted(long serverProcessingMillis) {
			serverProcessingInterval = serverProcessingMillis;
			completedTime = System.currentTimeMillis();
			outcome = Outcome.Completed;
		}

		public void markFailed() {
			completedTime = System.currentTimeMillis();
			outcome = Outcome.Failed;
		}

		@Override
		public String getTarget() {
			return target;
		}

		@Override
		public Outcome getOutcome() {
			return outcome;
		}

		@Override
		public long getTotalInterval() {
			return completedTime == 0 ? 0 : completedTime - startTime;
		}

		@Override
		public long getConnectionInterval() {
			return connectedTime == 0 ? 0 : connectedTime - startTime;
		}

		@Override
		public long getSendInterval() {
			return sentTime == 0 || connectedTime == 0 ? 0 : sentTime - connectedTime;
		}

		@Override
		public long getServerProcessingInterval() {
			return serverProcessingInterval;
		}

		@Override
		public long getStartTime() {
			return startTime;
		}

		@Override
		public long getConnectedTime() {
			return connectedTime;
		}

		@Override
		public long getSentTime() {
			return sentTime;
		}

		@Override
		public long getCompletedTime() {
			return completedTime;
		}
	}

	private final String name;
	private final ConnectionIterator connections;
	private final NatterMessage request;
	private final boolean longRunning;
	private final long maxTimeoutMillis;
	private final long subTimeoutMillis;
	private final boolean secure;

	private final List<Telemetry.SubRequestTelemetry> subTelemetries = new CopyOnWriteArrayList<Telemetry.SubRequestTelemetry>();
	private NatterMessage response;
	private Throwable fault;
	private boolean started = false;
	private boolean done = false;
	private long startTime;
	private long completedTime;
	private SendableConnection currentConnection;
	private String currentCid;
	private SubRequestTelemetryImpl currentTelemetry;
	private ScheduledFuture<?> overallTimeout;
	private CompletionListener listener;

	/**
	 * @param name name of the request, for logging (usually its message type)
	 * @param connections the connections leading to the target
	 * @param request the message to send
	 * @param longRunning when true an attempt, once sent, waits for the overall timeout instead of
	 *        the sub-request timeout
	 * @param maxTimeoutMillis overall time allowed for the request
	 * @param subTimeoutMillis time allowed for one attempt; 0 or less means the overall timeout
	 * @param secure whether the request may only travel over SSL connections
	 */
	public NatterRequest(String name, ConnectionIterator connections, NatterMessage request, boolean longRunning,
			long maxTimeoutMillis, long subTimeoutMillis, boolean secure) {
		this.name = name;
		this.connections = connections;
		this.request = request;
		this.longRunning = longRunning;
		this.maxTimeoutMillis = maxTimeoutMillis;
		this.subTimeoutMillis = subTimeoutMillis;
		this.secure = secure;
	}

	public String getName() {
		return name;
	}

	public NatterMessage getRequest() {
		return request;
	}

	public String getTarget() {
		return connections == null ? null : connections.getTarget();
	}

	public boolean isLongRunning() {
		return longRunning;
	}

	public boolean isSecure() {
		return secure;
	}

	/**
	 * @return the response, or null while in progress or when the request failed
	 */
	public synchronized NatterMessage getResponse() {
		return response;
	}

	/**
	 * @return why the request failed (TimeoutException when the overall timeout passed), or null
	 */
	public synchronized Throwable getFault() {
		return fault;
	}

	public synchronized boolean isDone() {
		return done;
	}

	/**
	 * @return the timing of the request and each attempt, or null before it started
	 */
	public synchronized Telemetry.NatterRequestTelemetry getTelemetry() {
		if (!started) {
			return null;
		}
		final long total = (done ? completedTime : System.currentTimeMillis()) - startTime;
		final List<Telemetry.SubRequestTelemetry> subs = new ArrayList<Telemetry.SubRequestTelemetry>(subTelemetries);
		return new Telemetry.NatterRequestTelemetry() {
			@Override
			public long getTotalInterval() {
				return total;
			}

			@Override
			public List<Telemetry.SubRequestTelemetry> getSubRequestTelemetries() {
				return subs;
			}
		};
	}

	/**
	 * Starts sending the request. A request starts once; later calls are ignored.
	 * 
	 * @param completionListener told when the request ends, may be null
	 */
	public void start(CompletionListener completionListener) {
		synchronized (this) {
			if (started) {
				return;
			}
			started = true;
			listener = completionListener;
			startTime = System.currentTimeMillis();
			overallTimeout = scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					finish(null, new TimeoutException("Request " + name + " to " + getTarget() + " timed out after "
							+ maxTimeoutMillis + "ms"), true);
				}
			}, maxTimeoutMillis, TimeUnit.MILLISECONDS);
		}
		sendToNextConnection();
	}

	/**
	 * Ends the request if it is still in progress; its fault is then a CancellationException.
	 */
	public void cancel() {
		finish(null, new CancellationException("Request " + name + " cancelled"), true);
	}

	/**
	 * Tries connections until one accepts the request or there are none left.
	 */
	private void sendToNextConnection() {
		while (true) {
			SendableConnection connection;
			synchronized (this) {
				if (done) {
					return;
				}
				connection = connections == null ? null : connections.nextConnection();
				if (connection == null) {
					// The fault of the last attempt explains the failure better, if there was one.
					Throwable cause = fault != null ? fault
							: new NoConnectionsAvailableException("No connections available for " + getTarget());
					finishLocked(null, cause);
					break;
				}
			}
			SubRequestTelemetryImpl telemetry = new SubRequestTelemetryImpl(connection.getName());
			subTelemetries.add(telemetry);
			try {
				String cid = connection.sendRequestPrepare(this, attemptTimeout(), secure, telemetry);
				synchronized (this) {
					if (done) {
						connection.cancelRequest(cid);
						return;
					}
					currentConnection = connection;
					currentCid = cid;
					currentTelemetry = telemetry;
				}
				connection.sendRequestExecute(cid);
				return;
			} catch (IllegalStateException | IllegalArgumentException e) {
				telemetry.markFailed();
				synchronized (this) {
					if (!done) {
						fault = e;
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Request " + name + " could not be sent down " + connection.getName() + ": " + e.getMessage());
				}
			}
		}
		notifyListener();
	}

	private synchronized long attemptTimeout() {
		long remaining = Math.max(1, maxTimeoutMillis - (System.currentTimeMillis() - startTime));
		if (longRunning || subTimeoutMillis <= 0) {
			return remaining;
		}
		return Math.min(subTimeoutMillis, remaining);
	}

	/**
	 * Called by a connection when the response to an attempt arrived.
	 */
	void subRequestCompleted(String cid, NatterMessage natterResponse) {
		synchronized (this) {
			if (done || cid == null || !cid.equals(currentCid)) {
				return;
			}
		}
		finish(natterResponse, null, false);
	}

	/**
	 * Called by a connection when an attempt failed; the next connection is then tried.
	 */
	void subRequestFailed(String cid, Throwable cause) {
		synchronized (this) {
			if (done || cid == null || !cid.equals(currentCid)) {
				return;
			}
			if (currentTelemetry != null && currentTelemetry.getOutcome() == Telemetry.SubRequestTelemetry.Outcome.InProgress) {
				currentTelemetry.markFailed();
			}
			fault = cause;
			currentConnection = null;
			currentCid = null;
			currentTelemetry = null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Request " + name + " attempt failed, trying next connection: " + cause);
		}
		scheduler.execute(new Runnable() {
			@Override
			public void run() {
				sendToNextConnection();
			}
		});
	}

	private void finish(NatterMessage natterResponse, Throwable cause, boolean cancelCurrent) {
		SendableConnection toCancel;
		String cidToCancel;
		synchronized (this) {
			if (done) {
				return;
			}
			toCancel = cancelCurrent ? currentConnection : null;
			cidToCancel = currentCid;
			if (cancelCurrent && currentTelemetry != null) {
				currentTelemetry.markFailed();
			}
			finishLocked(natterResponse, cause);
		}
		if (toCancel != null && cidToCancel != null) {
			toCancel.cancelRequest(cidToCancel);
		}
		notifyListener();
	}

	private void finishLocked(NatterMessage natterResponse, Throwable cause) {
		done = true;
		completedTime = System.currentTimeMillis();
		response = natterResponse;
		// A response clears the fault of any earlier failed attempt.
		fault = natterResponse != null ? null : cause;
		currentConnection = null;
		currentCid = null;
		currentTelemetry = null;
		if (overallTimeout != null) {
			overallTimeout.cancel(false);
		}
	}

	private void notifyListener() {
		CompletionListener l;
		synchronized (this) {
			l = listener;
			listener = null;
		}
		if (l != null) {
			l.requestCompleted(this);
		}
	}

	@Override
	public String toString() {
		return "NatterRequest[" + name + " -> " + getTarget() + "]";
	}
}
