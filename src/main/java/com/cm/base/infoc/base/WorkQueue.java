/*
 * A single-consumer FIFO queue that runs a handler on its own thread. enqueue adds an item under
 * the queue lock and starts a worker if none exists. The worker takes items one at a time and
 * passes them to the Consumer. After 17,000 ms with an empty queue it clears worker and exits, and
 * the next enqueue creates a new one. All reads and writes of queue and worker are synchronized on
 * queue.
 */
package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

public final class WorkQueue<E> {

    final Consumer<E> handler;
    final Queue<E> queue = new LinkedList<E>();
    boolean running = true;
    int timeout = 17 * 1000;
    Thread worker = null;

    WorkQueue(Config<E> config) {
        this.handler = config.handler;
    }

    public final void enqueue(E e) {
        // Null items are ignored, so the handler never receives a null from this queue.
        if (e != null) {
            synchronized (queue) {
                queue.offer(e);
                if (worker == null) {
                    // 队列空闲超时后工作线程退出，下次入队时重新创建
                    worker = new Thread() {
                        @Override
                        public void run() {
                            while (running) {
                                E item;
                                synchronized (queue) {
                                    if (queue.isEmpty()) {
                                        try {
                                            // enqueue's notify wakes this wait; a wake, timeout or
                                            // interrupt that still finds the queue empty ends the
                                            // worker.
                                            queue.wait(timeout);
                                        } catch (InterruptedException ignored) {
                                        }
                                        if (queue.isEmpty()) {
                                            worker = null;
                                            return;
                                        }
                                    }
                                    item = queue.poll();
                                }
                                // Items are consumed outside the lock, so enqueue never waits for
                                // a slow handler. Order is kept because only one thread consumes.
                                // A handler that throws ends this thread, so it clears itself and
                                // the next enqueue starts a fresh worker for what is queued.
                                try {
                                    handler.consume(item);
                                } catch (RuntimeException e) {
                                    synchronized (queue) {
                                        worker = null;
                                    }
                                    throw e;
                                }
                            }
                        }
                    };
                    worker.start();
                }
                // Called on every enqueue under the lock, to wake a worker blocked in wait.
                queue.notify();
            }
        }
    }

    public interface Consumer<E> {
        void consume(E e);
    }

    /**
     * 配置构造器
     */
    static final class Config<E> {
        Consumer<E> handler = null;
    }

}
