package com.pelremex.myapplication.gpsdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's one pool of background threads for printer work. */
public class ThreadPool {
    private static final ThreadPool instance = new ThreadPool();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool getInstantiation() {
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
