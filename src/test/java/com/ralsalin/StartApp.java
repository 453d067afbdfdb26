/*
 * Runs the app's start path under Robolectric with native graphics, against the backend that
 * useBackendStandIn sets up. It builds SplashActivity and then each activity whose start intent
 * nextStarted reports, until it reaches MainActivity or nothing more is started. Along the way it
 * prints each screen's visible texts. Once MainActivity shows more than 12 texts, it draws the
 * window and writes it as a PNG.
 */
package com.ralsalin;

import static com.ralsalin.AppTestSupport.draw;
import static com.ralsalin.AppTestSupport.nextStarted;
import static com.ralsalin.AppTestSupport.shownTexts;
import static com.ralsalin.AppTestSupport.useBackendStandIn;
import static com.ralsalin.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralsalin.activities.MainActivity;
import com.ralsalin.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): launches the app from its launcher activity under Robolectric,
 * against the stand-in backend, follows the activities it starts into MainActivity, prints each screen's texts and
 * writes a screenshot of MainActivity to target/screen.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        useBackendStandIn();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One-element arrays hold the current activity and the next intent, because the lambdas
        // below may only capture effectively final variables but must update both.
        final Activity[] current = {activity};
        final Intent[] next = {null};
        // The assignment inside the condition saves the started intent for the loop body; the loop
        // also ends when waitFor reports that no intent was started.
        while (!(current[0] instanceof MainActivity) && waitFor(() -> (next[0] = nextStarted(current[0])) != null)) {
            System.out.println("Screen: " + current[0].getClass().getSimpleName() + " " + shownTexts(current[0].getWindow().getDecorView()));
            System.out.println("Started: " + next[0]);
            @SuppressWarnings("unchecked")
            Class<Activity> started = (Class<Activity>) Class.forName(next[0].getComponent().getClassName());
            // Building with the captured intent hands its extras to the new activity as if the
            // system had started it.
            current[0] = Robolectric.buildActivity(started, next[0]).setup().get();
        }
        // Waiting for more than 12 texts gives the main screen time to fill in; the result is not
        // checked, so the screenshot is taken anyway.
        waitFor(() -> shownTexts(current[0].getWindow().getDecorView()).size() > 12);
        System.out.println("Screen: " + current[0].getClass().getSimpleName() + " " + shownTexts(current[0].getWindow().getDecorView()));
        Bitmap screen = draw(current[0]);
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 does not change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
