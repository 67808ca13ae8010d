package jp.dorvotro.ptot_core;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part and no more. It starts the exam server replacement from
 * stubs/, launches the manifest's launcher activity (SplashActivity) in Robolectric, lets the app's
 * own flow run (the master.db copy, the 5-second wait) and prints the screen the app reaches and
 * the texts it shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The stub server is started before the splash runs, so any request the flow makes reaches
        // it.
        AppTestSupport.server();
        Intent next = AppTestSupport.runSplash();
        Activity screen = AppTestSupport.start(next);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // Prints every text found under the window's decor view, one per line and indented.
        for (String text : AppTestSupport.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
