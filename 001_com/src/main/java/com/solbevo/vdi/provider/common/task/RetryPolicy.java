package com.solbevo.vdi.provider.common.task;

import java.time.Duration;
import java.util.Objects;

import lombok.Getter;

/**
 * <b>RetryPolicy</b> defines the retry behavior for a task submitted to the framework.
 *
 * <p>It controls how many times a task will be retried after failure, the delay between retries,
 * and whether the delay should follow an exponential backoff strategy.
 */
@Getter
public class RetryPolicy {
  /**
   * The factories pass their maxRetries argument into this field; noRetry stores 0 here.
   */
  private final int maxAttempts;
  private final Duration retryDelay;
  private final boolean exponentialBackoff;
  private final Duration maxBackoffDelay;

  private RetryPolicy(Builder builder) {
    this.maxAttempts = builder.maxAttempts;
    this.retryDelay = builder.retryDelay;
    this.exponentialBackoff = builder.exponentialBackoff;
    this.maxBackoffDelay = builder.maxBackoffDelay;
  }

  /**
   * Calculates the delay before the next retry attempt number.
   *
   * @param attemptNumber the attempt number (1-based)
   * @return the delay before the next retry
   */
  public Duration calculateDelay(int attemptNumber) {
    // With fixed delay, every attempt waits retryDelay, whatever its number.
    if (!exponentialBackoff) {
      return retryDelay;
    }

    long baseDelayMs = retryDelay.toMillis();
    // Example: base 1s gives 1s for attempt 1, 2s for attempt 2 and 4s for attempt 3. Attempt
    // numbers of 1 or less give the base delay.
    long exponentialDelayMs = baseDelayMs * (1L << Math.max(0, attemptNumber - 1));
    // Example: base 1s with a 5s cap gives 5s for attempt 4 instead of 8s.
    long cappedDelayMs = Math.min(exponentialDelayMs, maxBackoffDelay.toMillis());

    return Duration.ofMillis(cappedDelayMs);
  }

  //
  // =============== Factory Methods ===============
  //

  /**
   * Creates a RetryPolicy that never retries.
   *
   * @return a RetryPolicy with 0 max retries
   */
  public static RetryPolicy noRetry() {
    return RetryPolicy.builder().retryDelay(Duration.ZERO).maxAttempts(0).build();
  }

  /**
   * Creates a RetryPolicy with fixed delay between retries.
   *
   * @param maxRetries maximum number of retries
   * @param delay delay between retries
   * @return a RetryPolicy configured for fixed-interval retries
   */
  public static RetryPolicy fixedDelay(int maxRetries, Duration delay) {
    // maxBackoffDelay is set to delay, but it is ignored while exponentialBackoff is false.
    return RetryPolicy.builder()
        .maxAttempts(maxRetries)
        .retryDelay(delay)
        .exponentialBackoff(false)
        .maxBackoffDelay(delay)
        .build();
  }

  /**
   * Creates a RetryPolicy with exponential backoff between retries.
   *
   * @param maxRetries maximum number of retries
   * @param base base delay between retries
   * @param maxDelay maximum delay between retries
   * @return a RetryPolicy configured for exponential backoff
   */
  public static RetryPolicy exponential(int maxRetries, Duration base, Duration maxDelay) {
    return RetryPolicy.builder()
        .maxAttempts(maxRetries)
        .retryDelay(base)
        .exponentialBackoff(true)
        .maxBackoffDelay(maxDelay)
        .build();
  }

  /**
   * Creates a new Builder for RetryPolicy.
   *
   * @return Builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  //
  // =============== Builder ===============
  //

  public static class Builder {
    /**
     * Defaults are 3 attempts, 1s fixed delay and a 1 minute cap that applies only with backoff.
     */
    private int maxAttempts = 3;
    private Duration retryDelay = Duration.ofSeconds(1);
    private boolean exponentialBackoff = false;
    private Duration maxBackoffDelay = Duration.ofMinutes(1);

    /**
     * Zero is allowed; only negative values are rejected.
     */
    public Builder maxAttempts(int retries) {
      if (retries < 0)
        throw new IllegalArgumentException("maxAttempts cannot be negative");
      this.maxAttempts = retries;
      return this;
    }

    public Builder retryDelay(Duration delay) {
      this.retryDelay = Objects.requireNonNull(delay, "retryDelay cannot be null");
      return this;
    }

    public Builder exponentialBackoff(boolean enabled) {
      this.exponentialBackoff = enabled;
      return this;
    }

    public Builder maxBackoffDelay(Duration maxDelay) {
      this.maxBackoffDelay = Objects.requireNonNull(maxDelay, "maxRetryDelay cannot be null");
      return this;
    }

    /**
     * The check runs at build(), so setter order does not matter. A negative maxBackoffDelay is
     * rejected only with backoff on, and retryDelay's sign is not checked.
     */
    public RetryPolicy build() {
      if (exponentialBackoff && maxBackoffDelay.isNegative()) {
        throw new IllegalArgumentException("maxRetryDelay must be >= 0");
      }
      return new RetryPolicy(this);
    }
  }
}
