/*
 * Checks the more menu and what it leads to. A long hold on the more button opens a hidden test
 * dialog, and the help and about entries show text or open pages in InternalBrowserActivity.
 * Several full-screen activities watch connectivity while started and close when the network is
 * lost. Time is moved forward on the main looper with waitSeconds rather than waited for, and
 * tearDown resets preview mode and the product cache, which live outside any activity.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.welvirel.am.api.AltecManagerApi;
import com.welvirel.am.api.Product;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.dao.SharedPreferencesDal;
import com.welvirel.am.fragments.InternalBrowserFragment;
import com.welvirel.am.stub.ContentServer;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MoreMenuTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshApp();
        ContentServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Both are held by companion and singleton objects rather than by an activity, so the
        // preview switch in the first test would otherwise carry into later tests.
        AltecManagerApi.Companion.setPreviewMode(false);
        ProductsCache.INSTANCE.setProducts(null);
    }

    private static void touch(View view, int action) {
        // Zero down and event times and the point (1,1) suffice; dispatchTouchEvent hands the
        // event straight to the view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static void waitSeconds(int seconds) {
        // Advances the main looper's clock and runs every task falling due in that span, so a
        // timed hold plays out without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String browsedUrl(Activity activity) {
        Intent next = Screens.nextStarted(activity);
        // Fails unless the next recorded start is the internal browser, then returns the address
        // it was given.
        assertEquals(InternalBrowserActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("ARGS_URL");
    }

    /** The help menu, opened from the more menu's Help. */
    private static Dialog helpMenu(MainActivity activity) {
        Screens.tap(activity, R.id.more_menu_button);
        Screens.tap(activity, R.id.help_button);
        // Choosing Help must also hide the more menu.
        assertFalse(activity.findViewById(R.id.more_menu).isShown());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void holdingMoreForEightSecondsOpensTheTestDialogWhoseSwitchAndResetWork() {
        MainActivity activity = Screens.start(MainActivity.class, null);
        assertTrue(activity.findViewById(R.id.preview_mode).isShown());
        View more = activity.findViewById(R.id.more_menu_button);
        // A 2-second hold ended by lifting, then another ended by cancel, must each stop the hold
        // timer: eight seconds later no dialog tagged Test exists.
        touch(more, MotionEvent.ACTION_DOWN);
        waitSeconds(2);
        touch(more, MotionEvent.ACTION_UP);
        touch(more, MotionEvent.ACTION_DOWN);
        waitSeconds(2);
        // A parent (a scroll, say) taking the gesture cancels it, as lifting the finger does.
        touch(more, MotionEvent.ACTION_CANCEL);
        waitSeconds(8);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Test"));

        touch(more, MotionEvent.ACTION_DOWN);
        // A fresh hold shows nothing at 7 seconds and the dialog at 8, so the threshold lies after
        // 7 and by 8 seconds.
        waitSeconds(7);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Test"));
        waitSeconds(1);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("Test");
        SharedPreferencesDal dal = new SharedPreferencesDal(activity);
        // All three tutorial flags are set so reset has something to clear; after it each reads
        // false and the dialog is gone.
        dal.setConnectTutorialShowed(true);
        dal.setControlsTutorialShowed(true);
        dal.setDeviceTutorialShowed(true);
        dialog.requireView().findViewById(R.id.txy_reset_tut).performClick();
        Screens.idle();
        assertEquals("Tutorial reset", ShadowToast.getTextOfLatestToast());
        assertFalse(dal.isConnectTutorialShowed() || dal.isControlsTutorialShowed() || dal.isDeviceTutorialShowed());
        assertTrue(dialog.isRemoving() || !dialog.isAdded());

        touch(more, MotionEvent.ACTION_DOWN);
        waitSeconds(8);
        // Lifting after the dialog has opened does not close it, so it can still be found.
        touch(more, MotionEvent.ACTION_UP);
        dialog = activity.getSupportFragmentManager().findFragmentByTag("Test");
        dialog.requireView().findViewById(R.id.txt_switch_preview).performClick();
        Screens.idle();
        assertTrue(AltecManagerApi.Companion.getPreviewMode());
        int orange = ContextCompat.getColor(activity, R.color.preview_mode);
        // The icon must carry a filter equal to one in the preview colour with SRC_IN.
        assertEquals(new PorterDuffColorFilter(orange, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.preview_mode)).getColorFilter());
        Screens.waitFor(() -> ProductsCache.INSTANCE.getProducts() != null);
        boolean previewOnly = false;
        // The loop ORs one check per product, so a single imw888 entry anywhere in the reloaded
        // cache is enough.
        for (Product p : ProductsCache.INSTANCE.getProducts()) previewOnly |= p.getModel().equals("imw888");
        assertTrue(previewOnly);

        // The menu labels are capitalised word by word.
        assertEquals("My Headphones", ((TextView) ((ViewGroup) activity.findViewById(R.id.m_my_headphones)).getChildAt(1)).getText().toString());
        // Runs of spaces are kept as they are, and each word only gains a capital first letter:
        // "ar" becomes "Ar".
        assertEquals("  View  In Ar", UtilsKt.capitalizeWords("  view  in ar"));
    }

    @Test
    public void helpAboutAndSocialIconsShowTheTextAndOpenPagesInTheInternalBrowser() {
        SharedPreferencesDal dal = new SharedPreferencesDal(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) dal.incrementRunCounter();
        MainActivity activity = Screens.start(MainActivity.class, null);
        // Compared for both the help menu's About and the more menu's About button.
        String about = activity.getString(R.string.copyright) + "\nVersion 1.0";

        Dialog menu = helpMenu(activity);
        menu.findViewById(R.id.about).performClick();
        Screens.idle();
        // Choosing About closes the help menu before its own dialog shows.
        assertFalse(menu.isShowing());
        assertEquals(about, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Help and License each reopen the help menu and open the matching string resource's
        // address in the internal browser.
        for (int item : new int[]{R.id.help, R.id.license}) {
            helpMenu(activity).findViewById(item).performClick();
            assertEquals(activity.getString(item == R.id.help ? R.string.url_help : R.string.url_license), browsedUrl(activity));
        }
        menu = helpMenu(activity);
        menu.findViewById(R.id.close).performClick();
        assertFalse(menu.isShowing());

        Screens.tap(activity, R.id.more_menu_button);
        Screens.tap(activity, R.id.about_button);
        assertEquals(about, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Each social icon opens its page in the internal browser too.
        Screens.tap(activity, R.id.facebook);
        assertEquals("https://www.facebook.com/examplebrand", browsedUrl(activity));
        Screens.tap(activity, R.id.instagram);
        assertEquals("https://www.instagram.com/examplebrand/", browsedUrl(activity));

        activity.navigateTo(InternalBrowserFragment.Companion.create("http://127.0.0.1/page"), true, false);
        Screens.idle();
        // The WebView is looked up inside the fragment container so the embedded fragment's view
        // is the one checked.
        WebView embedded = activity.findViewById(R.id.fragment_container).findViewById(R.id.browser);
        assertEquals("http://127.0.0.1/page", shadowOf(embedded).getLastLoadedUrl());
    }

    /** The screen's own receivers of connectivity changes (libraries it shows may add theirs). */
    private static long connectivityReceivers(Class<?> screen) {
        // Inner and anonymous classes are named with the outer class name and a dollar sign, so
        // the prefix keeps only receivers declared inside the screen class.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getName().startsWith(screen.getName() + "$")
                        && r.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }

    @Test
    public void screensThatCloseOnLostNetworkWatchItOnlyWhileStarted() {
        Intent intent = new Intent().putExtra("ARGS_URL", "http://127.0.0.1/help").putExtra("URL", "http://127.0.0.1/files/promo.avi")
                .putExtra("model", "imw258");
        for (Class<? extends Activity> screen : Arrays.asList(InternalBrowserActivity.class, VideoPlaybackActivity.class,
                YoutubePlaybackActivity.class, RTActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            // After a stop and restart exactly one receiver must be registered: one left from the
            // first start would make two, and none re-registered would make zero.
            controller.pause().stop().restart().resume();
            assertEquals(screen.getSimpleName(), 1, connectivityReceivers(screen));
            // After destroy none remains; the screen's simple name labels any failure.
            controller.pause().stop().destroy();
            assertEquals(screen.getSimpleName(), 0, connectivityReceivers(screen));
        }
    }

    @Test
    public void internalBrowserLoadsItsUrlKeepsLinksAndClosesOnDoneOrLostNetwork() {
        Intent intent = new Intent().putExtra("ARGS_URL", "http://127.0.0.1/help");
        InternalBrowserActivity browser = Screens.start(InternalBrowserActivity.class, intent);
        WebView web = browser.findViewById(R.id.browser);
        assertEquals("http://127.0.0.1/help", shadowOf(web).getLastLoadedUrl());
        // false from shouldOverrideUrlLoading lets the WebView load a followed link itself,
        // keeping it in this screen.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/other"));
        Screens.tap(browser, R.id.done);
        assertTrue(browser.isFinishing());

        Screens.online();
        browser = Screens.start(InternalBrowserActivity.class, intent);
        Context app = RuntimeEnvironment.getApplication();
        // A connectivity broadcast while the network is up leaves the screen open; only after the
        // shadow reports Wi-Fi disconnected does the same broadcast finish it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle();
        assertFalse(browser.isFinishing());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle();
        assertTrue(browser.isFinishing());
    }
}
