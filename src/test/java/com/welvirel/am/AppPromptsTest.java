/*
 * Every test starts after Screens.freshApp and drives MainActivity inside Robolectric, reading
 * dialogs through ShadowDialog. The prompt tests move the stored prompt time back by whole days
 * instead of waiting. The preview test reads ProductsCache to tell which catalog was loaded.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.welvirel.am.api.Product;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.dao.SharedPreferencesDal;
import com.welvirel.am.fragments.SupportFragment;
import com.welvirel.am.stub.ContentServer;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The newsletter prompt, the test dialog's preview switch and the dashboard without network. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppPromptsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86_400_000L;

    @Before
    public void freshSingletons() throws Exception {
        Screens.freshApp();
    }

    /**
     * Depth-first search for the first EditText in a view tree, or null when there is none. It
     * finds the email field, which the prompt builds in code without an id.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Starts the ContentServer and sets the last prompt time to three days and one minute ago.
     * That is just past the point where isTimeToPromoteAgain turns true; the next test checks the
     * other side of that point.
     */
    static SharedPreferencesDal dueForThePrompt() {
        ContentServer.start();
        SharedPreferencesDal dal = new SharedPreferencesDal(RuntimeEnvironment.getApplication());
        dal.lastPromotionTime(System.currentTimeMillis() - 3 * DAY - 60_000);
        return dal;
    }

    @Test
    public void newsletterPromptPostsTheAddressAndIsNotAskedAgain() {
        SharedPreferencesDal dal = dueForThePrompt();
        Screens.start(MainActivity.class, null);
        // Starting MainActivity while the prompt is due shows it, so the latest dialog is the
        // prompt.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = editText(prompt.getWindow().getDecorView());

        email.setText("not an address");
        // An address that fails the email pattern keeps the dialog open and puts an error on the
        // field.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(prompt.isShowing());
        assertNotNull(email.getError());

        email.setText("listener@example.com");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the reply lands, since isSubscribed is set only in the request's success
        // callback.
        Screens.waitFor(dal::isSubscribed);
        assertFalse(prompt.isShowing());
        // The body posted to subscribers/add must carry the address as Subscription's JSON.
        assertTrue(ContentServer.start().posted("subscribers/add").contains("{\"email\":\"listener@example.com\"}"));

        // Four days after the last prompt it would be due again, but the latest dialog is still
        // the first prompt: a subscribed user gets no new one.
        dal.lastPromotionTime(System.currentTimeMillis() - 4 * DAY);
        Screens.start(MainActivity.class, null);
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void promptIsDueThreeDaysAfterTheLastOneAndNotNowPostponesIt() {
        SharedPreferencesDal dal = new SharedPreferencesDal(RuntimeEnvironment.getApplication());
        // With no prompt time stored yet, the prompt is not due.
        assertFalse(dal.isTimeToPromoteAgain());
        dal.lastPromotionTime(System.currentTimeMillis() - 3 * DAY + 60_000);
        // One minute short of three days is still not due.
        assertFalse(dal.isTimeToPromoteAgain());

        dueForThePrompt();
        assertTrue(dal.isTimeToPromoteAgain());
        Screens.start(MainActivity.class, null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Not now dismisses the dialog, and onDismiss stamps the current time, so the prompt is no
        // longer due.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(dal.isTimeToPromoteAgain());
    }

    /**
     * True only when the speakers list is loaded and holds the given model.
     */
    static boolean cached(String model) {
        return ProductsCache.INSTANCE.getSpeakers() != null
                && ProductsCache.INSTANCE.getSpeakers().stream().map(Product::getModel).anyMatch(model::equals);
    }

    /** Holds the more-menu button for the eight seconds that open the test dialog, then switches. */
    static void switchPreview(MainActivity activity) {
        View button = activity.findViewById(R.id.more_menu_button);
        long now = SystemClock.uptimeMillis();
        // The finger goes down and the main looper runs eight seconds with no up event, so the
        // press counts as one continuous hold.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The dialog is found under the "Test" tag after the hold, before the finger lifts.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Test");
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 8000, MotionEvent.ACTION_UP, 1, 1, 0));
        dialog.requireView().findViewById(R.id.txt_switch_preview).performClick();
        Screens.idle();
    }

    @Test
    public void previewSwitchReloadsTheCatalogFromThePreviewRoutesAndBack() throws Exception {
        MainActivity activity = Screens.launch();
        // The default catalog has no imw888.
        assertFalse(cached("imw888"));

        // The first switch loads a catalog with imw888. The second switch drops imw888 and has
        // imw448, so the switch toggles between the two catalogs.
        switchPreview(activity);
        Screens.waitFor(() -> cached("imw888"));
        switchPreview(activity);
        Screens.waitFor(() -> !cached("imw888") && cached("imw448"));
    }

    @Test
    public void offlineDashboardTilesShowTheNoNetworkAlert() {
        ContentServer.start();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Wi-Fi and mobile are both set to disconnected, so neither type reports a connection.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        MainActivity activity = Screens.start(MainActivity.class, null);
        Screens.tap(activity, R.id.support);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.no_network_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The tap must not open SupportFragment; the no-network alert shows instead.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof SupportFragment));
    }
}
