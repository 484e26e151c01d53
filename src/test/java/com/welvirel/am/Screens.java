package com.welvirel.am;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.google.firebase.FirebaseApp;
import com.karumi.dexter.Dexter;
import com.squareup.picasso.Picasso;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.stub.ContentServer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app's screens in tests as a user would: start, wait, find, tap. */
public final class Screens {
    private Screens() {
    }

    /**
     * Picasso's singleton, Dexter's pending request, FileProvider's paths and the product cache
     * outlive Robolectric's per-test application; cleared before the application is made (tests
     * make it lazily), as a new process would have them. Firebase is then started as its init provider does.
     */
    public static void freshApp() throws Exception {
        // Nulling these static fields makes the next call build fresh instances bound to the new
        // application.
        for (Field field : new Field[]{Picasso.class.getDeclaredField("singleton"), Dexter.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider's per-authority path cache would otherwise point into an earlier
        // application's directories.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // With the cache empty, screens fetch from the content server again.
        ProductsCache.INSTANCE.setProducts(null);
        ProductsCache.INSTANCE.setDeals(null);
        ProductsCache.INSTANCE.setPromos(null);
        ProductsCache.INSTANCE.setSbg(null);
        ProductsCache.INSTANCE.setTips(null);
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** A connected Wi-Fi network: the app counts a network by its type name, which Robolectric's lack. */
    public static void online() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Without the type name, the app does not count the network as connected.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** The app as a user opens it on Wi-Fi: the splash loads the catalog, the licence is agreed to, then the main screen. */
    public static MainActivity launch() {
        ContentServer.start();
        online();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The splash goes either to the licence screen, on first run, or straight to the main
        // screen.
        Intent next = nextStarted(start(SplashActivity.class, null));
        if (next.getComponent().getClassName().equals(LicenceAgreementActivity.class.getName())) {
            Activity licence = start(LicenceAgreementActivity.class, next);
            tap(licence, R.id.agree_and_continue);
            next = nextStarted(licence);
        }
        return start(MainActivity.class, next);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or 20 s pass. */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline: looper time is advanced artificially and does not bound real
        // waiting.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            // Advancing the paused looper by 50 ms runs delayed posts. The sleep gives background
            // threads, such as network calls, real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Drains whatever the step that met the condition posted.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity through its whole start-up, as the system would. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The intent the activity asked the system to start next, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        // An array, because the lambda cannot assign a local. getNextStartedActivity removes the
        // intent from the queue, so the one it returned must be kept.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The first shown view under root whose text equals the given text, or null. */
    public static View withText(View root, String text) {
        // Hidden subtrees are skipped entirely. The search is depth-first, in child order.
        if (!root.isShown()) return null;
        // contentEquals also matches styled text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a shown view of the activity by its id. */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with the view's resource name rather than tapping a missing or hidden view.
        if (view == null || !view.isShown()) throw new AssertionError("not shown: " + activity.getResources().getResourceName(id));
        view.performClick();
        idle();
    }
}
