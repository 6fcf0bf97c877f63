package com.solbevo.vdi.provider.hyperv.powershell.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVConstants;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVSyncExecutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Internal class running scripts synchronously in a persistent PowerShell
 * process, communicating over its standard input and output.
 *
 */
class HVPSSession implements IHVSyncExecutor, Closeable {

	private static final Logger log = Logger.getLogger(HVPSSession.class);
	/**
	 * Used as the poll timeout, the queue settle delay, the pause before the marker and the pause
	 * in close.
	 */
	private int waitMilliSecs = 300;
	private Thread readerThread = null;
	private Process process = null;
	private BufferedWriter writer = null;
	/**
	 * Written by close() on the caller's thread and read by the reader thread.
	 */
	private volatile boolean shutdown = false;
	/**
	 * Bounded to 100 lines. When it is full, the reader thread blocks in put() and stops draining
	 * PowerShell's output until executeScriptRaw polls again.
	 */
	private final LinkedBlockingQueue<String> responseQueue = new LinkedBlockingQueue<>(100);

	private static class ResponseCollector {

		private final StringBuilder jsonBuffer = new StringBuilder();
		private final long endTime;
		private int braceCount = 0;
		private boolean inJson = false;
		private int lineCount = 0;
		private boolean scriptEchoSeen = false;
		private boolean markerSeen = false; // set when our marker line appears
		private final String executionMarker;

		ResponseCollector(long timeoutMillis, String executionMarker) {
			this.endTime = System.currentTimeMillis() + timeoutMillis;
			this.executionMarker = executionMarker;
		}

		void addLine(String line) {
			lineCount++;
		}

		boolean processLine(String line) {
			String trimmed = line.trim();

			// Only a line starting with { or [ begins collection; text lines before it are
			// ignored.
			if (!inJson && isJsonStart(trimmed)) {
				startJson();
			}

			// Once JSON has started, every later line that is not skipped is appended trimmed and
			// with no separator. For example, {"a": then 1} becomes {"a":1}.
			if (inJson) {
				return appendAndCheckJsonComplete(trimmed);
			}

			return false;
		}

		private boolean isJsonStart(String trimmed) {
			return !trimmed.isEmpty() && (trimmed.startsWith("{") || trimmed.startsWith("["));
		}

		private void startJson() {
			inJson = true;
			jsonBuffer.setLength(0);
			braceCount = 0;
		}

		private boolean appendAndCheckJsonComplete(String trimmed) {
			jsonBuffer.append(trimmed);

			int openBraces = countChar(trimmed, '{');
			int closeBraces = countChar(trimmed, '}');
			int openBrackets = countChar(trimmed, '[');
			int closeBrackets = countChar(trimmed, ']');

			// Braces and brackets share one counter. For example, {"a":[1,2]} gives 1-1 + 1-1 = 0,
			// so the document is complete on that line.
			braceCount += (openBraces - closeBraces) + (openBrackets - closeBrackets);

			// JSON complete when braces balance and not empty
			if (braceCount == 0 && jsonBuffer.length() > 0) {
				return true;
			}
			return false;
		}

		String getJsonResult() {
			return jsonBuffer.toString();
		}

		String getFinalResult() {
			log.debug("JSON buffer content: " + jsonBuffer.toString());
			if (jsonBuffer.length() > 0) {
				log.debug("Returning incomplete JSON buffer: " + jsonBuffer.toString());
				return jsonBuffer.toString();
			}
			log.warn("No JSON found in script output after " + lineCount + " lines.");
			return null;
		}

		// helper to check if this line is our marker indicating script
		// completion
		boolean checkAndMarkIfMyMarker(String line) {
			// This is a substring match, so a line with other text around the marker still counts.
			if (line.contains(executionMarker)) {
				markerSeen = true;
				return true;
			}
			return false;
		}

		boolean isMarkerSeen() {
			return markerSeen;
		}

		boolean isTimeout() {
			return System.currentTimeMillis() >= endTime;
		}

		boolean isScriptEchoSeen() {
			return scriptEchoSeen;
		}

		void markScriptEchoSeen() {
			this.scriptEchoSeen = true;
		}

		private static int countChar(String str, char ch) {
			int count = 0;
			for (char c : str.toCharArray()) {
				if (c == ch) {
					count++;
				}
			}
			return count;
		}
	}

	public void initialize() throws ProviderException {
		if (process != null) {
			log.warn("PowerShell process already initialized.");
			return;
		}

		try {
			// Start PowerShell process
			ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass");
			// Stderr is merged into stdout, so error text reaches the queue and can match the
			// broken-session patterns.
			pb.redirectErrorStream(true);
			process = pb.start();

			// Check if the process started successfully
			if (!process.isAlive()) {
				throw new ProviderException("Failed to start PowerShell process.", null);
			}

			// Initialize the writer
			writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));

			// Start a thread to read from the PowerShell process output
			readerThread = new Thread(() -> {
				// Ends on end of stream, on shutdown (checked only between lines), or when
				// interrupted while the queue is full.
				try (BufferedReader r = new BufferedReader(
						new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					// Read lines from the process output
					while (!shutdown && (line = r.readLine()) != null) {
						line = line.trim();
						if (line.isEmpty()) {
							continue;
						}

						try {
							responseQueue.put(line);
						} catch (InterruptedException ie) {
							log.debug("Reader thread interrupted");
							Thread.currentThread().interrupt();
							break;
						}
					}
				} catch (IOException e) {
					// Destroying the process during close makes readLine fail, so errors are
					// logged only while not shutting down.
					if (!shutdown) {
						log.error("Error in reader thread", e);
					}
				} finally {
					log.debug("Reader thread exiting.");
				}
			}, "ps-worker-reader");

			// Set the reader thread as a daemon thread
			readerThread.setDaemon(true);

			// Start the reader thread
			readerThread.start();

			// Configure UTF-8 encoding for the PowerShell process
			configureUtf8Encoding();

			log.info("PowerShell process initialized successfully.");

		} catch (ProviderException e) {
			cleanupFailedInitialization();
			throw e;
		} catch (IOException e) {
			// Cleanup any partially initialized resources
			cleanupFailedInitialization();
			// Cleanup resets process to null, so a later initialize() is not stopped by the
			// already-initialized guard.
			throw new ProviderException("Failed to initialize PowerShell process", e.getCause());
		} catch (Exception e) {
			// Handle other unexpected exceptions
			cleanupFailedInitialization();
			throw new ProviderException("Unexpected error during PowerShell initialization", e.getCause());
		}
	}

	private void cleanupFailedInitialization() {
		closeQuietly(writer, "writer");
		destroyProcess();
		readerThread = null;
	}

	private void configureUtf8Encoding() {
		// The encoding is set to UTF-8 without BOM ($false) to match the Java reader and writer.
		// Each statement has its own try/catch so one failure does not skip the others.
		String utf8EncodingInit = "try { [Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false } "
				+ "catch {}; " + "try { $OutputEncoding = [Console]::OutputEncoding } catch {}; "
				+ "try { [Console]::InputEncoding = New-Object System.Text.UTF8Encoding $false } catch {}";
		try {
			writer.write(utf8EncodingInit);
			writer.newLine();
			writer.flush();
		} catch (IOException e) {
			// Non-fatal: PowerShell will still work but might have encoding issues
			log.warn("Failed to configure UTF-8 encoding for PowerShell process", e);
		}
	}

	@Override
	public synchronized JsonElement executeScript(String script) throws ProviderException {
		return executeScriptAndParseJson(script, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Executes the given PowerShell script using the persistent PowerShell
	 * process. This method sends the script to the PowerShell process via
	 * standard input and waits for a response. The response is expected to be
	 * in JSON format.
	 *
	 * @param script
	 *            The PowerShell script to be executed.
	 * @return The JSON response from the PowerShell script execution.
	 * @throws ProviderException
	 *             if the PowerShell process is not initialized or if the
	 *             script execution fails.
	 */
	public synchronized String executeScriptRaw(String script) throws ProviderException {
		return executeScriptRaw(script, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Executes a PowerShell script with a configurable timeout but performs a final drain 
	 * period after the script completes to capture all output from noisy scripts.
	 *
	 * @param script PowerShell script to execute
	 * @param timeoutMillis Maximum execution time in milliseconds
	 * @return Raw script output as string, or whatever was collected when the timeout expired
	 * @throws ProviderException If the process is not initialized, the script cannot be sent
	 *             or the session is broken
	 */
	public synchronized String executeScriptRaw(String script, long timeoutMillis) throws ProviderException {
		if (process == null) {
			throw new ProviderException("PowerShell process not initialized. Call initialize() first.", null);
		}

		// A blank script is never written to the process. executeScriptAndParseJson turns this
		// null into a null result.
		if (script == null || script.trim().isEmpty()) {
			log.error("Script is null or empty, returning null.");
			return null;
		}
		// Create a unique marker for this execution
		String executionMarker = "__END_OF_SCRIPT__-" + UUID.randomUUID();

		// Clearing before writing keeps lines from a previous call out of this call's result.
		clearResponseQueue();
		// Write all commands to pipe with the unique marker
		writeScriptAndMarker(script, executionMarker);

		ResponseCollector collector = new ResponseCollector(timeoutMillis, executionMarker);
		long postMarkerDeadline = Long.MAX_VALUE;

		// The loop ends on the first of: overall timeout, thread interruption, balanced JSON, a
		// broken-session line, or the post-marker drain window expiring.
		while (!collector.isTimeout() && !Thread.currentThread().isInterrupted()) {
			String line = pollLine();
			log.trace("Line [{}]: {}", new Object[] { collector.lineCount, line });
			if (line == null) {
				// The drain deadline is checked only when a poll comes back empty. Steady output
				// after the marker keeps collection going until the JSON balances or the overall
				// timeout hits.
				if (collector.isMarkerSeen() && System.currentTimeMillis() >= postMarkerDeadline) {
					log.debug("Post-marker drain window expired, stopping collection.");
					break;
				}
				continue;
			}
			collector.addLine(line);

			// This check runs before marker and JSON handling, so a matching line aborts the call
			// even in the middle of a JSON document.
			if (isSessionBrokenLine(line)) {
				log.warn("Broken WinRM session detected in output: {}", new Object[] { line });
				throw new ProviderException("WinRM session is broken and must be recreated: " + line, null);
			}

			// The marker line itself is never fed to the JSON collector.
			if (collector.checkAndMarkIfMyMarker(line)) {
				postMarkerDeadline = System.currentTimeMillis() + POST_MARKER_DRAIN_MS;
				continue;
			}

			if (shouldSkipLine(line, collector)) {
				continue;
			}
			if (collector.processLine(line)) {
				return collector.getJsonResult();
			}
		}
		// Reached on timeout or after the drain window. Returns whatever JSON was buffered,
		// balanced or not, or null if none was seen.
		return collector.getFinalResult();
	}

	@Override
	public boolean isConnected() throws ProviderException {
		return isInitialized();
	}

	/**
	 * Checks if the PowerShell process is initialized and alive.
	 *
	 * @return true if the PowerShell process is initialized and alive, false otherwise.
	 */
	public boolean isInitialized() {
		return process != null && process.isAlive();
	}

	/**
	 * Sets the wait time in milliseconds for reading responses from the
	 * PowerShell process.
	 *
	 * @param waitMilliSecs
	 *            The wait time in milliseconds.
	 */
	public void setWaitMilliSecs(int waitMilliSecs) {
		this.waitMilliSecs = waitMilliSecs;
	}

	/**
	 * Executes the given PowerShell script and parses the JSON response.
	 *
	 * @param script
	 *            The PowerShell script to be executed.
	 * @return The JSON response as a JsonElement.
	 * @throws ProviderException
	 *             if the script execution fails or the response is invalid.
	 */
	public JsonElement executeScriptAndParseJson(String script) throws ProviderException {
		return executeScriptAndParseJson(script, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Executes the given PowerShell script and parses the JSON response with a custom timeout.
	 *
	 * @param script The PowerShell script to be executed.
	 * @param timeoutMillis Maximum execution time in milliseconds.
	 * @return The JSON response as a JsonElement.
	 * @throws ProviderException if the script execution fails or the response is invalid.
	 */
	public JsonElement executeScriptAndParseJson(String script, long timeoutMillis) throws ProviderException {
		String output = executeScriptRaw(script, timeoutMillis);
		if (output == null || output.isEmpty()) {
			log.debug("Output is null or empty, returning null");
			return null;
		}

		try {
			JsonElement parsed = JsonParser.parseString(output);
			return parsed;
		} catch (Exception e) {
			throw new ProviderException("Invalid JSON response from PowerShell script.", e.getCause());
		}
	}

	/**
	 * Close the PowerShell session and clean up resources.
	 */
	@Override
	public synchronized void close() {
		log.debug("Shutting down PowerShell executor...");
		shutdown = true;

		// Clean up resources
		waitForReaderThreadCompletion();
		closeQuietly(writer, "writer");
		destroyProcess();

		log.info("PowerShell executor closed successfully");
	}

	/**
	 * Polls a line from the response queue with a timeout.
	 *
	 * @return The line read from the response queue, or null if interrupted or timed out.
	 */
	private String pollLine() {
		// A null result means either no line within waitMilliSecs or a failed poll; the caller
		// treats both as idle.
		try {
			return responseQueue.poll(waitMilliSecs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			log.debug("Interrupted while polling responseQueue.");
			Thread.currentThread().interrupt();
		} catch (Exception ie) {
			// Any other exception while polling
			log.error("Exception while polling responseQueue.", ie);
		}
		return null;
	}

	/**
	 * Determines if the given line should be skipped during response collection.
	 *
	 * @param line The line read from the response queue.
	 * @param collector The ResponseCollector instance to track state.
	 * @return true if the line should be skipped, false otherwise.
	 */
	private boolean shouldSkipLine(String line, ResponseCollector collector) {
		// Skip initial script echo lines (only check at the beginning)
		if (!collector.isScriptEchoSeen() && (line.startsWith("PS C:") || line.startsWith("PS >"))) {
			// Only the first prompt line sets the echo flag. Later prompt lines are still dropped
			// by isNoiseLine.
			collector.markScriptEchoSeen();
			return true;
		}
		String trimmed = line.trim();

		if (isNoiseLine(line, trimmed)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the response queue before executing a new script to avoid processing stale responses.
	 */
	private void clearResponseQueue() {
		// The queue is drained, then the method waits waitMilliSecs, then drains again. This
		// catches lines the reader thread was still delivering. Together with the pause in
		// writeScriptAndMarker, each call costs at least two waits, 600 ms at the default 300.
		responseQueue.drainTo(new ArrayList<>());
		// Allow some time for any stale responses to arrive
		safeSleep(waitMilliSecs);
		// Clear again after waiting
		responseQueue.drainTo(new ArrayList<>());
	}

	/**
	 * Writes the given script and execution marker to the PowerShell process.
	 *
	 * @param script The PowerShell script to be executed.
	 * @param executionMarker The unique marker to indicate the end of script output.
	 * @throws ProviderException If writing to the process fails.
	 */
	private void writeScriptAndMarker(String script, String executionMarker) throws ProviderException {
		try {
			// Write the script
			writer.write(script);
			writer.newLine();
			writer.flush();

			// wait a bit before sending the marker
			safeSleep(waitMilliSecs);

			// Write all script commands followed by the marker.
			writer.write("Write-Host \"" + executionMarker + "\"");
			writer.newLine();
			writer.flush();
		} catch (IOException e) {
			log.error("Failed to write script to PowerShell process", e.getCause());
			throw new ProviderException("Failed to send script to PowerShell", e.getCause());
		}
	}

	/**
	 * Safely sleeps for the specified duration in milliseconds.
	 *
	 * @param millis The duration to sleep in milliseconds.
	 */
	private void safeSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			log.error("Interrupted during sleep", e);
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.error("Ignoring exception during sleep", e);
		}
	}

	/**
	 * Checks if the given line is noise and should be ignored.
	 *
	 * @param line    The original line read from the process.
	 * @param trimmed The trimmed version of line.
	 * @return true if the line is noise and should be ignored; false otherwise.
	 */
	private boolean isNoiseLine(String line, String trimmed) {
		// Matching is by substring. A real output line containing any of these texts is dropped as
		// well.
		return trimmed.isEmpty() || line.contains("Windows PowerShell") || line.contains("Copyright (C)")
				|| line.contains("Install the latest") || line.contains("https://aka.ms/") || line.startsWith("PS C:")
				|| line.startsWith("PS >");
	}

	/**
	 * Helper method to close a closeable resource safely.
	 *
	 * @param closeable    The closeable resource to close.
	 * @param resourceName The name of the resource for logging purposes.
	 */
	private void closeQuietly(Closeable closeable, String resourceName) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				log.error("Error closing " + resourceName, e.getCause());
			}
		}
		writer = null; // Clear the reference
	}

	/**
	 * Destroys the PowerShell process if one exists.
	 */
	private void destroyProcess() {
		if (process != null) {
			try {
				process.destroy();
			} catch (Exception e) {
				log.error("Error destroying process", e.getCause());
			}
			process = null;
		}
	}

	/**
	 * Interrupts the reader thread if one exists.
	 */
	private void interruptThread() {
		if (readerThread != null) {
			try {
				readerThread.interrupt();
			} catch (Exception e) {
				log.error("Error interrupting reader thread", e.getCause());
			}
		}
	}

	private void waitForReaderThreadCompletion() {
		// A reader blocked in readLine may not see the shutdown flag. It then ends when
		// destroyProcess closes its stream.
		if (readerThread == null || !readerThread.isAlive()) {
			return;
		}

		safeSleep(waitMilliSecs);

		try {
			log.debug("Waiting for reader thread to exit...");
			// Together with the sleep above, close waits up to waitMilliSecs + 1000 ms for the
			// reader thread.
			readerThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		if (readerThread.isAlive()) {
			log.warn("Reader thread did not exit in time, interrupting.");
			interruptThread();
		}

		readerThread = null;
	}

	private boolean isSessionBrokenLine(String line) {
		if (line == null) {
			return false;
		}

		String normalized = line.toLowerCase(Locale.ROOT);
		// Matching is locale-independent; patterns must be lower case to match.
		return HVConstants.CONNECTION_LOSS_PATTERNS.stream().anyMatch(normalized::contains);
	}

	private static final long DEFAULT_TIMEOUT_MILLIS = 15000L;
	/**
	 * Time to keep reading after the marker for output that arrives late.
	 */
	private static final long POST_MARKER_DRAIN_MS = 2000L;
}
