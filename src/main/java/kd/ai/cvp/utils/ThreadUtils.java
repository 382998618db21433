/*
 * Holds one fixed pool of 4 threads, created at class load and shared by every caller of get.
 */
package kd.ai.cvp.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 模块共用的线程池。
 */
public class ThreadUtils {

    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("cvp-mservice", 4);

    public static ThreadPool get() {
        return POOL;
    }
}
