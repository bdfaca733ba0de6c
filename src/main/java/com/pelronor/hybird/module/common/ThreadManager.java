/*
 * Holds one process-wide cached thread pool. execute runs each task on an idle pooled thread or on
 * a new one, with no queue limit.
 */
package com.pelronor.hybird.module.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The modules' one shared worker pool.
 */
public class ThreadManager {

    private static final ThreadManager instance = new ThreadManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadManager getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
