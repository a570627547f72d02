/*
 * Thread helpers for font loading. They provide a single-thread background pool whose threads set
 * their own Android process priority, and an Executor that posts to a Handler. There is also a
 * run-then-reply helper that runs a Callable on an executor and posts its result to the main
 * handler, and a blocking submit that waits with a timeout.
 */
package font;

import android.os.Handler;
import android.os.Process;

import androidx.core.util.Consumer;
import androidx.core.util.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class FontTaskUtils {

    /**
     * The priority is set inside run, on the new thread itself, because Process.setThreadPriority
     * applies to the calling thread.
     */
    private static class PriorityThread extends Thread {
        private final int priority;
        PriorityThread(Runnable runnable, String name, int priority) {
            super(runnable, name);
            this.priority = priority;
        }
        public void run() {
            Process.setThreadPriority(this.priority);
            super.run();
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private String name;
        private int priority;
        NamedThreadFactory(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }
        /**
         * Every thread from this factory gets the same name.
         */
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, name, priority);
        }
    }

    static ThreadPoolExecutor createBackgroundExecutor(String name, int priority, int keepAliveInMs) {
        // With core size 0, a maximum of 1 and an unbounded deque, the queue never fills, so tasks
        // wait for one thread and run in order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveInMs, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), new NamedThreadFactory(name, priority));
        // Lets the single thread exit after keepAliveInMs idle. The keep-alive must be positive,
        // or this call throws IllegalArgumentException.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static class HandlerExecutor implements Executor {
        private final Handler handler;
        HandlerExecutor(Handler handler) {
            this.handler = (Handler) Preconditions.checkNotNull(handler);
        }
        public void execute(Runnable command) {
            // Handler.post returns false when its looper is quitting, and that case becomes
            // RejectedExecutionException.
            if (!this.handler.post((Runnable)Preconditions.checkNotNull(command))) {
                throw new RejectedExecutionException(this.handler + " is shutting down");
            }
        }
    }

    static Executor handlerExecutor(final Handler handler) {
        return new HandlerExecutor(handler);
    }

    private static class CallbackRunnable implements Runnable {
        private Consumer replyCallback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable callable, Consumer replyCallback) {
            this.callable = callable;
            this.replyCallback = replyCallback;
            this.handler = handler;
        }

        private Callable callable;

        @Override
        public void run() {
            // Exceptions from the callable, though not Errors, are swallowed and reply with null.
            // The reply is posted, so the consumer runs on the handler's thread, not on the
            // executor's thread.
            Object result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                // a failed call replies with null
            }

            final Object finalResult = result;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    replyCallback.accept(finalResult);
                }
            });
        }
    }

    /**
     * The reply always goes to MainHandler.getInstance(), whatever executor runs the callable.
     */
    static void executeAndReply(Executor executor, final Callable callable, final Consumer callback) {

        final Handler handler = MainHandler.getInstance();
        executor.execute(new CallbackRunnable(handler, callable, callback));
    }


    /**
     * A timeout is rethrown as InterruptedException("timeout"), and task exceptions are wrapped in
     * RuntimeException. The future is not cancelled, so a timed-out task keeps running and may
     * still fill the cache.
     */
    static Object getWithTimeout(ExecutorService executor, Callable callable, int timeout) throws InterruptedException {
        Future future = executor.submit(callable);

        try {
            return future.get((long)timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }
}
