package com.calnovex.watchappstore;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone app's start under Robolectric, its host here (see README): it does only the Android
 * system's part, then writes what the screen shows to target/phone.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        Devices.start(HandheldService.class);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        Devices.await(() -> System.currentTimeMillis() > end);
        System.out.println("Screen: " + Devices.screenshot(main, "phone.png").getAbsolutePath());
    }
}
