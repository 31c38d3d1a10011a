/*
 * Runs the whole app from a JUnit test so its screens can be watched and captured by hand.
 */
package com.torvalix.xlapp;

import com.torvalix.xlapp.hosts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as the Android launcher would: the stand-in server and the radio are switched
 * on, StarterActivity is launched, the main looper runs, and each activity the app starts is
 * followed. Every screen reached is printed (class and visible texts) and the last one is saved
 * as target/screen.png. Run with
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlocale=en-US]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp") // a common phone screen
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The locale comes from the locale system property, or zh-CN when it is not set.
        Phone phone = Phone.withLocale(System.getProperty("locale", "zh-CN")).printingScreens();
        // Launches the app and keeps the main looper running for five seconds so that later
        // screens have time to appear.
        phone.launch().run(Duration.ofSeconds(5));
        // The SCREENSHOT prefix marks the saved file's absolute path in the test output.
        System.out.println("SCREENSHOT " + phone.screenshot(new File("target/screen.png")).getAbsolutePath());
    }
}
