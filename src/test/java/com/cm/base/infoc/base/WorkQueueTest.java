/*
 * Checks that a WorkQueue keeps handling items after its handler throws on one of them.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class WorkQueueTest {

    @Test
    public void aHandlerThatThrowsDoesNotStopLaterItems() throws Exception {
        final List<String> consumed = new CopyOnWriteArrayList<>();
        final AtomicReference<Thread> failed = new AtomicReference<>();
        WorkQueue.Config<String> config = new WorkQueue.Config<>();
        config.handler = new WorkQueue.Consumer<String>() {
            @Override
            public void consume(String item) {
                if (item.equals("bad")) {
                    failed.set(Thread.currentThread());
                    throw new IllegalStateException("bad item");
                }
                consumed.add(item);
            }
        };
        WorkQueue<String> queue = new WorkQueue<>(config);
        queue.enqueue("bad");
        // The handler records the thread that threw. Joining it waits up to 5 seconds for that
        // thread to die, so the next item is queued only after the failure has played out.
        while (failed.get() == null) {
            Thread.sleep(10);
        }
        failed.get().join(5000);

        queue.enqueue("next");
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds. consumed must hold only next, because bad threw before it
        // could be added.
        while (consumed.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("[next]", consumed.toString());
    }
}
