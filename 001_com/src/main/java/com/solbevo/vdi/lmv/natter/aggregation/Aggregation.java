package com.solbevo.vdi.lmv.natter.aggregation;

import com.solbevo.vdi.lmv.natter.natter.NatterRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A group of NatterRequests sent together; the aggregation is complete when every request has
 * ended (answered or failed). It can be waited for, or report to a callback.
 */
public class Aggregation implements NatterRequest.CompletionListener {

	private static final Logger logger = Logger.getLogger(Aggregation.class);

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "NatterAggregationTimer");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Told once, when every request has ended or the timeout passed first.
	 */
	public static interface AggregationCompletedCallback {
		void aggregationCompleted(boolean timedOut);
	}

	private final String name;
	private final List<NatterRequest> requests = new ArrayList<NatterRequest>();
	private CountDownLatch outstanding;
	private boolean started = false;
	private AggregationCompletedCallback callback;
	private ScheduledFuture<?> timeout;

	public Aggregation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a request; requests are added before the aggregation starts.
	 */
	public synchronized void addRequest(NatterRequest request) {
		if (started) {
			throw new IllegalStateException("Aggregation " + name + " already started");
		}
		if (request != null) {
			requests.add(request);
		}
	}

	public synchronized List<NatterRequest> getRequests() {
		return new ArrayList<NatterRequest>(requests);
	}

	/**
	 * Starts every request; wait for them with await().
	 */
	public void start() {
		List<NatterRequest> toStart;
		synchronized (this) {
			if (started) {
				return;
			}
			started = true;
			outstanding = new CountDownLatch(requests.size());
			toStart = new ArrayList<NatterRequest>(requests);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Aggregation " + name + " starting " + toStart.size() + " requests");
		}
		for (NatterRequest request : toStart) {
			request.start(this);
		}
	}

	/**
	 * Starts every request and tells the callback when all have ended, or when the timeout passes.
	 * An aggregation without requests completes at once.
	 */
	public void start(AggregationCompletedCallback completedCallback, long timeoutMillis) {
		synchronized (this) {
			this.callback = completedCallback;
			timeout = timer.schedule(new Runnable() {
				@Override
				public void run() {
					complete(true);
				}
			}, timeoutMillis, TimeUnit.MILLISECONDS);
		}
		start();
		synchronized (this) {
			if (outstanding.getCount() > 0) {
				return;
			}
		}
		complete(false);
	}

	/**
	 * Waits for every request to end.
	 * 
	 * @return true when all ended, false when the timeout passed first
	 */
	public boolean await(long timeoutMillis) throws InterruptedException {
		CountDownLatch latch;
		synchronized (this) {
			if (!started) {
				throw new IllegalStateException("Aggregation " + name + " not started");
			}
			latch = outstanding;
		}
		return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void requestCompleted(NatterRequest request) {
		CountDownLatch latch;
		synchronized (this) {
			latch = outstanding;
		}
		latch.countDown();
		if (latch.getCount() == 0) {
			complete(false);
		}
	}

	private void complete(boolean timedOut) {
		AggregationCompletedCallback cb;
		synchronized (this) {
			cb = callback;
			callback = null;
			if (timeout != null) {
				timeout.cancel(false);
			}
		}
		if (cb != null) {
			cb.aggregationCompleted(timedOut);
		}
	}

	/**
	 * Cancels every request still in progress.
	 */
	public void cancel() {
		for (NatterRequest request : getRequests()) {
			request.cancel();
		}
	}
}
