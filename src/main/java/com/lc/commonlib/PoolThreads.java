/*
 * Hands out shared executors for the whole process. Three are built when the class loads: a fixed
 * pool of three threads for network work, a single thread for disk work, and one that posts tasks
 * to the main looper. Two more are built on the first call to their getter, under a lock on
 * PoolThreads.class: a five-thread general pool and a three-thread scheduled pool. Callers get the
 * same instance on every later call.
 */
package com.lc.commonlib;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*************************************************
 * Description: 线程池类
 **************************************************/
public class PoolThreads {
    /**
     * Marked volatile so that the unlocked null check in getThreadPool sees a fully constructed
     * holder once another thread has assigned it.
     */
    private static volatile ThreadPool mNormalThreadPoolProxy = null;

    private static final NetIOExecutor NET_IO_EXECUTOR = new NetIOExecutor();
    private static final DiskIOExecutor DISK_IO_EXECUTOR = new DiskIOExecutor();
    private static final MainExecutor MAIN_EXECUTOR = new MainExecutor();

    private static ScheduledExecutorService mTimerSchedus = null;

    // 处理磁盘读写的线程池
    public static Executor getDiskIOExecutor() {
        return DISK_IO_EXECUTOR;
    }

    // 在主线程执行任务
    public static Executor getMainExecutor() {
        return MAIN_EXECUTOR;
    }

    // 处理网络请求的线程池
    public static Executor getNetIOExecutor() {
        return NET_IO_EXECUTOR;
    }

    /**
     * The first caller builds the ThreadPool holder inside the lock, and the second null check
     * stops a racing caller from building a second one. Every call returns the executor inside
     * that one holder.
     */
    public static ThreadPoolExecutor getThreadPool() {
        if (mNormalThreadPoolProxy == null) {
            synchronized (PoolThreads.class) {
                if (mNormalThreadPoolProxy == null) {
                    mNormalThreadPoolProxy = new ThreadPool();
                }
            }
        }

        return mNormalThreadPoolProxy.mExecutor;
    }

    public static ScheduledExecutorService getTimerSchedues() {
        if (mTimerSchedus == null) {
            synchronized (PoolThreads.class) {
                if (mTimerSchedus == null) {
                    // Three core threads, each named by ThreadTimerPool; delayed and periodic
                    // tasks wait in the pool's own queue.
                    mTimerSchedus = new ScheduledThreadPoolExecutor(3, new ThreadTimerPool());
                }
            }
        }

        return mTimerSchedus;
    }

    // 线程池类
    private static final class ThreadPool {
        /**
         * Core and maximum are both 5, so the pool never grows past five threads; further tasks
         * wait in the queue.
         */
        private int mCorePoolSize = 5;
        private int mMaximumPoolSize = 5;
        ThreadPoolExecutor mExecutor;

        public ThreadPool() {
            initThreadPoolExecutor();
        }

        private void initThreadPoolExecutor() {
            // Only the constructor calls this private method, and mExecutor is still null at that
            // point, so a new executor is always built.
            if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
                synchronized (ThreadPool.class) {
                    if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
                        // The keep-alive only affects threads above the core size; since core
                        // equals maximum here, it never ends a thread.
                        long mKeepAliveTime = 3000;
                        TimeUnit mUnit = TimeUnit.MILLISECONDS;
                        // Created without a capacity, so the deque is effectively unbounded;
                        // submissions are rejected, and silently dropped by DiscardPolicy, only
                        // once the executor has been shut down.
                        BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingDeque<>();
                        ThreadFactory mThreadFactory = Executors.defaultThreadFactory(); // 默认线程工厂
                        RejectedExecutionHandler mAbortPolicy = new ThreadPoolExecutor.DiscardPolicy(); // 被拒绝的任务直接丢弃

                        mExecutor = new ThreadPoolExecutor(mCorePoolSize, mMaximumPoolSize, mKeepAliveTime, mUnit, mWorkQueue, mThreadFactory, mAbortPolicy);
                    }
                }
            }
        }
    }

    private static final class ThreadTimerPool implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            // The name carries the creation time in milliseconds, so threads created in the same
            // millisecond share a name.
            String threadName = "Thread-Name-Timer:" + System.currentTimeMillis();
            return new Thread(runnable, threadName);
        }
    }

    private static final class NetIOExecutor implements Executor {
        private final ExecutorService executorService;

        public NetIOExecutor() {
            // Three threads over an unbounded queue; at most three network tasks run at once.
            executorService = Executors.newFixedThreadPool(3);
        }

        @Override
        public void execute(@NonNull Runnable runnable) {
            executorService.execute(runnable);
        }
    }

    private static final class DiskIOExecutor implements Executor {
        private final ExecutorService executorService;

        public DiskIOExecutor() {
            // A single worker runs disk tasks one at a time in submission order.
            executorService = Executors.newSingleThreadExecutor();
        }

        @Override
        public void execute(@NonNull Runnable runnable) {
            executorService.execute(runnable);
        }
    }

    private static final class MainExecutor implements Executor {
        private Handler mhandle = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable runnable) {
            // Posting queues the task behind pending main-thread messages, so it runs later even
            // when execute is called on the main thread.
            mhandle.post(runnable);
        }
    }
}
