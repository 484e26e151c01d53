package com.welvirel.am;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a user's first launch, with the content server stand-in up:
 * the application, the launcher SplashActivity, then the screen it opens; from the licence screen
 * it taps on as a user would to the dashboard, the product list and the news. Prints each screen's visible text and writes a
 * screenshot of it under target/screens/. Run with the README's start command; it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started first so the app's first requests find it running.
        com.welvirel.am.stub.ContentServer.start();
        // Started as Firebase's init provider does on a device, on Wi-Fi.
        com.google.firebase.FirebaseApp.initializeApp(org.robolectric.RuntimeEnvironment.getApplication());
        Screens.online();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "1-splash");
        Intent next = Screens.nextStarted(splash);
        // The splash chooses the next screen itself, so its class is read from the started intent.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity licence = Robolectric.buildActivity(cls, next).setup().get();
        show(licence, "2-" + cls.getSimpleName());
        // Only the licence screen leads on to the later steps; any other first screen ends the run
        // here.
        if (!(licence instanceof LicenceAgreementActivity)) return;

        // Then as the user goes on: agrees, looks at the dashboard, the product list and the news.
        Screens.tap(licence, R.id.agree_and_continue);
        MainActivity main = Screens.start(MainActivity.class, Screens.nextStarted(licence));
        show(main, "3-dashboard");
        Screens.tap(main, R.id.add_speaker);
        settle();
        show(main, "4-add-device");
        // Back leaves the add-device screen before the next taps.
        main.onBackPressed();
        Screens.tap(main, R.id.altec);
        Screens.tap(main, R.id.news);
        settle();
        show(main, "5-news");
    }

    /** Runs the screens for two seconds, long enough for the content server's answers to land. */
    private static void settle() {
        // Measured in wall-clock time, because the answers arrive on background threads.
        long end = System.currentTimeMillis() + 2000;
        Screens.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void show(Activity activity, String name) throws Exception {
        // Runs pending main-thread work so the screen is drawn in its latest state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printText(root);
        // At least 1x1, because createBitmap rejects a zero size, which is what an unmeasured view
        // reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens, relative to the working directory, on the first run.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }

    private static void printText(View view) {
        // isShown also checks ancestors, so hidden branches are skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are left out.
            if (text.toString().trim().length() > 0) System.out.println("   " + text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}
