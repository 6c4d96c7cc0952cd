/*
 * Checks CCEventBus delivery for each thread mode using Receiver, whose methods record the thread
 * each subscriber ran on. When the test thread posts, POSTING and MAIN subscribers are expected on
 * that thread, while BACKGROUND and ASYNC subscribers must run elsewhere; the offMain latch counts
 * those two so the test can wait for them. When another thread posts, the MAIN delivery is queued
 * until the Robolectric main looper is idled, and unregistering must drop that queued delivery.
 * Every test unregisters its receiver because the bus is a shared default instance.
 */
package com.bokecc.sdk.mobile.live.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.bokecc.sdk.mobile.live.message.NetMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CCEventBusTest {

    static class Receiver {
        /**
         * A concurrent map, because the background and async subscribers write to it from other
         * threads.
         */
        final Map<String, Thread> threads = new ConcurrentHashMap<>();
        /**
         * Counted down once by background and once by async, so a successful await means both
         * off-main deliveries happened.
         */
        final CountDownLatch offMain = new CountDownLatch(2);

        @Subscribe
        public void posting(NetMsg msg) {
            threads.put("posting", Thread.currentThread());
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void main(NetMsg msg) {
            threads.put("main", Thread.currentThread());
        }

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void background(NetMsg msg) {
            threads.put("background", Thread.currentThread());
            offMain.countDown();
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void async(NetMsg msg) {
            threads.put("async", Thread.currentThread());
            offMain.countDown();
        }

        /**
         * Subscribes to a different event type, so it must stay silent when only a NetMsg is
         * posted.
         */
        @Subscribe
        public void error(ErrorMsg msg) {
            threads.put("error", Thread.currentThread());
        }
    }

    @Test
    public void eachThreadModeDeliversOnItsThreadAndOnlyMatchingTypes() throws Exception {
        Receiver receiver = new Receiver();
        CCEventBus.getDefault().register(receiver);
        CCEventBus.getDefault().post(new NetMsg(1));
        assertTrue(receiver.offMain.await(5, TimeUnit.SECONDS));
        CCEventBus.getDefault().unregister(receiver);

        // Under Robolectric the test thread is the main looper's thread, so it serves as the main
        // thread here.
        Thread main = Thread.currentThread();
        assertSame(main, receiver.threads.get("posting"));
        assertSame(main, receiver.threads.get("main"));
        // When the main thread posts, background delivery moves to another thread; the next test
        // shows that a non-main poster keeps it on its own thread.
        assertNotSame(main, receiver.threads.get("background"));
        assertNotSame(main, receiver.threads.get("async"));
        assertFalse(receiver.threads.containsKey("error"));
    }

    @Test
    public void mainDeliveryFromAnotherThreadWaitsForTheMainLooperAndBackgroundStaysThere() throws Exception {
        final Receiver receiver = new Receiver();
        CCEventBus.getDefault().register(receiver);
        final Thread[] poster = new Thread[1];
        poster[0] = new Thread(new Runnable() {
            @Override
            public void run() {
                CCEventBus.getDefault().post(new NetMsg(1));
            }
        });
        poster[0].start();
        poster[0].join();
        // Background delivery runs directly on a non-main posting thread. The join above
        // guarantees that both writes happened before these checks.
        assertSame(poster[0], receiver.threads.get("posting"));
        assertSame(poster[0], receiver.threads.get("background"));
        // The MAIN delivery is still queued on the main looper until idle runs it.
        assertFalse(receiver.threads.containsKey("main"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Thread.currentThread(), receiver.threads.get("main"));
        CCEventBus.getDefault().unregister(receiver);
    }

    @Test
    public void unregisteredObjectGetsNothingNotEvenAQueuedDelivery() throws Exception {
        final Receiver receiver = new Receiver();
        CCEventBus.getDefault().register(receiver);
        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                CCEventBus.getDefault().post(new NetMsg(1));
            }
        });
        poster.start();
        poster.join();
        // Waiting on the latch makes sure the off-main deliveries are done, so only the queued
        // MAIN delivery is still pending.
        assertTrue(receiver.offMain.await(5, TimeUnit.SECONDS));
        CCEventBus.getDefault().unregister(receiver);
        assertFalse(CCEventBus.getDefault().isRegistered(receiver));
        // Idling after unregister runs the queued MAIN delivery, which must now be skipped for
        // this receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(receiver.threads.containsKey("main"));

        receiver.threads.clear();
        // A post from the main thread after unregister must reach no subscriber of any mode.
        CCEventBus.getDefault().post(new NetMsg(1));
        assertEquals(0, receiver.threads.size());
    }
}
