package com.calnovex.watchappstore;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The watch app's start under Robolectric, its host here (see README): it does only the Android
 * system's part, the phone's listener service included, then writes what the screen shows to
 * target/watch.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {
    @Test
    public void start() throws Exception {
        Devices.start(HandheldService.class);
        Devices.watch();
        Activity launcher = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        Devices.await(() -> System.currentTimeMillis() > end);
        System.out.println("Screen: " + Devices.screenshot(launcher, "watch.png").getAbsolutePath());
    }
}
