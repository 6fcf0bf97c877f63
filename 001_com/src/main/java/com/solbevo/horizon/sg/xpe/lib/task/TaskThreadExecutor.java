package com.solbevo.horizon.sg.xpe.lib.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

public class TaskThreadExecutor {

  @Getter
  private ExecutorService executor;

  public synchronized ExecutorService createExecutor() {
    // Each call shuts down the previously held executor (already submitted
    // tasks still run) and replaces it with a new 20-thread pool.
    if (this.executor != null) {
      this.executor.shutdown();
    }
    this.executor = Executors.newFixedThreadPool(20);
    return executor;
  }
}
