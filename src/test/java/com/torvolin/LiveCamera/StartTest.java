package com.torvolin.LiveCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: with -Dseconds=N it keeps LiveCamera running N seconds on the default port.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheMainScreenBoundToTheStreamingService() throws Exception {
        long seconds = Long.getLong("seconds", 0);
        Phone.boot(seconds > 0 ? null : Phone.freePort());
        MainActivity activity = Phone.start();
        main_fragment home = (main_fragment) Phone.screen(activity);
        Phone.await(() -> home.service != null && home.service.streaming);
        assertTrue(home.isVisible());
        assertEquals("URL- http://192.168.43.1:" + home.port, home.urlText.getText().toString());
        System.out.println(home.urlText.getText() + " (on this machine: http://127.0.0.1:" + home.port + "/)");
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
    }
}
