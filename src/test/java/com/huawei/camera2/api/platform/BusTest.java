/*
 * Checks that the Bus wrapper hands otto events to a registered subscriber and lets a duplicate
 * register or unregister pass without throwing, so exactly one event arrives.
 */
package com.huawei.camera2.api.platform;

import static org.junit.Assert.assertEquals;

import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusTest {
    /**
     * A subscriber that records every String posted, so the test can count deliveries.
     */
    static class Receiver {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void onEvent(String event) {
            got.add(event);
        }
    }

    @Test
    public void postReachesRegisteredReceiverUntilUnregistered() {
        // ThreadEnforcer.ANY lets posts run on the test thread without a main-thread check.
        Bus bus = new Bus(new com.squareup.otto.Bus(ThreadEnforcer.ANY));
        Receiver receiver = new Receiver();
        bus.register(receiver);
        bus.register(receiver); // otto refuses a second registration; the wrapper only logs it
        bus.post("first");
        bus.unregister(receiver);
        bus.unregister(receiver); // not registered any more: swallowed as well
        bus.post("second");
        // A single entry shows that the double register did not deliver twice and that the post
        // after unregistering reached nothing.
        assertEquals(1, receiver.got.size());
        assertEquals("first", receiver.got.get(0));
    }
}
