package com.solbevo.horizon.sg.xpe.lib.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

public class TaskThreadExecutor {

  @Getter
  private ExecutorService executor;

  public synchronized ExecutorService createExecutor() {
    // Each call replaces the held executor with a new 20-thread pool.
    this.executor = Executors.newFixedThreadPool(20);
    return executor;
  }
}
