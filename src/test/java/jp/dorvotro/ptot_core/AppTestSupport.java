package jp.dorvotro.ptot_core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.dorvotro.stubserver.ExamServer;
import jp.zentara.kokunavi.model.MasterDataHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: the exam server replacement, the app's singletons reset between tests
 * (Robolectric makes a new application for each test, the helpers would keep the old one), the
 * fresh-install copy of master.db done by SplashActivity itself, and waiting for AsyncTasks.
 */
public class AppTestSupport {
    public static ExamServer server() {
        try {
            // The checked exception is wrapped so tests need no throws clause.
            ExamServer server = ExamServer.start();
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Call from each test's @Before: a fresh app, and the server back to its data files. */
    public static ExamServer fresh() {
        // The singletons are reset before anything opens a helper, so the helpers bind to this
        // test's application.
        resetSingletons();
        ExamServer server = server();
        server.reset();
        return server;
    }

    /** Copies master.db from the assets with the app's own MasterDataHelper, as a first start does. */
    public static void installMaster() {
        try {
            MasterDataHelper.getInstance(context()).copyDataBaseFromAsset();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Forgets the database helpers that the previous test's application opened. */
    public static void resetSingletons() {
        for (String name : new String[]{"MasterDataHelper", "UserDataHelper", "ExamDataHelper", "ProgressStatusDataHelper"}) {
            try {
                // Each helper needs a static field named "instance"; renaming it makes every test
                // fail here.
                Field f = Class.forName("jp.zentara.kokunavi.model." + name).getDeclaredField("instance");
                f.setAccessible(true);
                // A static field takes a null target; the value null forgets the instance.
                f.set(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        Context c = context();
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Stores the sample account as a finished activation does. */
    public static void registerUser() {
        // apply writes to memory at once, so reads in the same process see the account
        // immediately.
        prefs().edit().putString("user_id", ExamServer.USER_ID).putString("password", ExamServer.PASSWORD).apply();
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // Waits at most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                // The short sleep gives the AsyncTask threads time to run between idles.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs SplashActivity as a first start does: master.db copied, then its 5-second wait. */
    public static Intent runSplash() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        // The copy and the master_version preference are both needed before the splash goes on.
        waitFor(() -> splash.getDatabasePath("master.db").length() > 0
                && prefs().contains("master_version"));
        // This advances Robolectric's clock instead of really waiting.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // peek leaves the intent queued, so the caller can still take it.
        return shadowOf(splash).peekNextStartedActivity();
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The intent needs an explicit component. A caller expecting the wrong type gets a
            // ClassCastException where it assigns the result.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Every text the screen shows, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Views that are not visible are skipped with all their children; buttons are TextViews,
        // so their labels are included.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    /** The text of the TextView with that id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The button whose tag is the given one. */
    public static View tagged(Activity a, String tag) {
        // Returns the first view whose tag equals the string, or null.
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }
}
