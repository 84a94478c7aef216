/*
 * Runs the whole app start in one long test. It starts the content server and TwitterStandIn,
 * resets storage and opens the launcher activity from the manifest. The loop advances 100 ms of
 * looper time and 10 ms of real time per step, clicks the download popup once and opens each newly
 * started activity in turn. It stops the server and returns when Main opens, and throws after 3000
 * steps (300 s of app time).
 */
package com.en.oniontech.CDGAutoGuide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's start, hosted by Robolectric (run by the README's start command, not by the test
 * run): Robolectric creates the manifest's application; with the content server and Twitter
 * stand-ins running, this starts the launcher activity, runs the main looper, answers the
 * first-start download popup with "download" and reports every screen that opens, until Main.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        stubs.TwitterStandIn.start();
        AppTestSupport.resetStorage();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(intent);
        boolean answered = false;
        // 5 min of app time at most; background threads get real time between steps
        for (int step = 0; step < 3000; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Dialog popup = ShadowDialog.getLatestDialog();
            View download = popup == null ? null : popup.findViewById(R.id.btn_popup_down_action);
            // answered keeps the click to one, since the same popup stays the latest dialog over
            // many steps.
            if (!answered && download != null && popup.isShowing()) {
                System.out.println("download popup: download");
                download.performClick();
                answered = true;
            }
            // Only the current screen is asked, because each open replaces it with the activity it
            // started.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
                if (screen instanceof com.en.oniontech.CDGAutoGuide.scene.Main) {
                    System.out.println("Main reached");
                    // The server is stopped on both exits so its ports are freed.
                    AppTestSupport.stopServer();
                    return;
                }
            }
        }
        AppTestSupport.stopServer();
        throw new AssertionError("Main not reached");
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent only names a class, so it is loaded by name; the cast is unchecked because
        // forName returns Class<?>.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println(cls.getSimpleName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
