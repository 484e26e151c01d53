/*
 * Each test launches the app through the splash and licence screens with Screens.launch, opens the
 * support page and walks one support flow against the stub content server. Rows are found by their
 * shown text. Product lists are checked for which products appear on each tab. Taps are followed
 * to the intent the screen starts: a YouTube or video player, a PDF viewer for a file saved in the
 * cache, a store page, or the internal browser. Checks that a failed refresh stops, and that
 * screens left early stay quiet, are handed to ContentScreensTest.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.welvirel.am.adapters.ProductManualsAdapter;
import com.welvirel.am.dao.SharedPreferencesDal;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.stub.ContentServer;
import com.google.firebase.FirebaseApp;
import com.karumi.dexter.Dexter;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.experimental.LazyApplication;

/** Support screens that read the content server: tutorials, guides, manuals, firmware, contact. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SupportContentTest {

    @Before
    public void freshSingletons() throws Exception {
        // Runs before launch: the application is made lazily, so clearing singletons here lets
        // launch build them from scratch.
        Screens.freshApp();
    }

    static MainActivity openSupport() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.support);
        return activity;
    }

    static View shown(Activity activity, String text) {
        // Searches the activity's whole view tree but skips hidden views, since withText stops at
        // any view that is not shown.
        return Screens.withText(activity.getWindow().getDecorView(), text);
    }

    /** Waits for a row showing the text and taps it. */
    static void tapRow(Activity activity, String text) {
        Screens.waitFor(() -> shown(activity, text) != null);
        // Lets a refresh still on its way land and be laid out: rows ignore taps until then.
        long settled = System.currentTimeMillis() + 500;
        Screens.waitFor(() -> System.currentTimeMillis() > settled);
        View view = shown(activity, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Screens.idle();
    }

    static void speakersTab(Activity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Screens.idle();
    }

    /** The PDF viewer intent PdfDownloader starts, checked against the file it saved. */
    static void assertPdfOpened(Activity activity, String fileName) throws Exception {
        // nextStarted waits for the next intent the activity starts; the loop discards any intent
        // that is not a view action.
        Intent view = Screens.nextStarted(activity);
        // Skips the location permission request the BLE controls may have made meanwhile.
        while (!Intent.ACTION_VIEW.equals(view.getAction())) view = Screens.nextStarted(activity);
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().endsWith("/" + fileName));
        // The file is expected in the pdf folder of the cache directory, under the name that ends
        // the viewer's URI.
        File file = new File(new File(activity.getCacheDir(), "pdf"), fileName);
        // ISO-8859-1 maps each byte to one char, so the first four chars are the file's raw
        // header, which for a PDF is "%PDF".
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").substring(0, 4));
    }

    @Test
    public void tutorialsOfAProductPlayYoutubeLinksInTheYoutubePlayer() throws Exception {
        MainActivity activity = openSupport();
        Screens.tap(activity, R.id.tutorials);
        speakersTab(activity);
        // Stone Boom is listed on the speakers tab but Canyon Max is not.
        Screens.waitFor(() -> shown(activity, "Stone Boom") != null);
        assertNull(shown(activity, "Canyon Max"));
        tapRow(activity, "Stone Boom");

        tapRow(activity, "Pairing your speaker");
        Intent youtube = Screens.nextStarted(activity);
        assertEquals(YoutubePlaybackActivity.class.getName(), youtube.getComponent().getClassName());
        // Built without setup, so no lifecycle runs; only extractYTId is used, to pull the video
        // id out of the passed YouTube URL.
        YoutubePlaybackActivity player = Robolectric.buildActivity(YoutubePlaybackActivity.class).get();
        assertEquals("k3Wq9ZpL2xY", player.extractYTId(youtube.getStringExtra("URL")));

        tapRow(activity, "Party mode");
        Intent video = Screens.nextStarted(activity);
        assertEquals(VideoPlaybackActivity.class.getName(), video.getComponent().getClassName());
        // A link not on YouTube goes to the plain video player. The expected URL is the stub
        // server's base with its /api/ part replaced by the file path.
        assertEquals(ContentServer.start().baseUrl().replace("/api/", "/files/promo.avi"), video.getStringExtra("URL"));
        ContentScreensTest.failedRefreshStops(activity);
    }

    @Test
    public void quickStartGuidesListOnlyProductsWithAGuideAndOpenItsPdf() throws Exception {
        MainActivity activity = openSupport();
        Screens.tap(activity, R.id.product_qsg);
        Screens.waitFor(() -> shown(activity, "Cloud Buds") != null);
        // Summit Over-Ear is left out on the first tab. On the speakers tab River Wave is left
        // out, and the first tab's Cloud Buds no longer shows.
        assertNull(shown(activity, "Summit Over-Ear"));
        speakersTab(activity);
        Screens.waitFor(() -> shown(activity, "Canyon Max") != null);
        assertNull(shown(activity, "River Wave"));
        assertNull(shown(activity, "Cloud Buds"));
        ContentScreensTest.failedRefreshStops(activity);

        tapRow(activity, "Stone Boom");
        // Stone Boom's guide is saved as imw448.pdf, the same code the firmware screen shows for
        // that speaker.
        assertPdfOpened(activity, "imw448.pdf");
    }

    @Test
    public void manualsAreOfferedForProductsWithAManualLinkAndSortedByName() throws Exception {
        MainActivity activity = openSupport();
        Screens.tap(activity, R.id.product_manuals);
        Screens.waitFor(() -> shown(activity, "Trail Sport") != null);
        assertNull(shown(activity, "Summit Over-Ear"));
        speakersTab(activity);
        Screens.waitFor(() -> shown(activity, "Pebble Mini") != null);
        assertNull(shown(activity, "River Wave"));
        ContentScreensTest.failedRefreshStops(activity);
        tapRow(activity, "Pebble Mini");

        RecyclerView list = activity.findViewById(R.id.manuals_list);
        // The manuals are sorted by name, so "Pebble Mini manual" comes before the safety sheet.
        assertEquals("Pebble Mini manual", ((ProductManualsAdapter) list.getAdapter()).getItems().get(0).getName());
        tapRow(activity, "Pebble Mini safety sheet");
        assertPdfOpened(activity, "pebble_mini_safety_sheet.pdf");
    }

    @Test
    public void firmwareUpdatesListSpeakersWithOtaGroupedAndLinkToTheUpdater() throws Exception {
        MainActivity activity = openSupport();
        // Clears the product cache that launch filled, so the firmware screen must fetch products
        // itself rather than reuse them.
        ProductsCache.INSTANCE.setProducts(null);
        Screens.tap(activity, R.id.firmware_updates);
        Screens.waitFor(() -> shown(activity, "River Wave") != null);
        assertNotNull(shown(activity, "Canyon Max"));
        assertNull(shown(activity, "Pebble Mini"));
        // Speakers are grouped under series headers: Rugged Series has a header and Regular has
        // none.
        assertNull(shown(activity, "Regular"));
        assertNotNull(shown(activity, "Rugged Series"));
        ContentScreensTest.failedRefreshStops(activity);

        tapRow(activity, "Stone Boom");
        // The detail screen shows the tapped speaker's model code.
        assertNotNull(shown(activity, "imw448"));
        Screens.tap(activity, R.id.firmware_updater);
        Intent store = Screens.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the action and the data path are checked: the updater opens a store app-details
        // page.
        assertEquals("/store/apps/details", store.getData().getPath());
    }

    @Test
    public void supportScreensLeftBeforeTheirAnswerStayQuiet() throws Exception {
        MainActivity activity = openSupport();
        // Each listed support entry is handed to ContentScreensTest, which leaves the screen
        // before its answer arrives.
        ContentScreensTest.leaveEachBeforeItsAnswer(activity,
                R.id.tutorials, R.id.product_qsg, R.id.firmware_updates, R.id.tips, R.id.product_faq);
    }

    @Test
    public void chatOpensInTheInternalBrowserAndContactShowsTheSupportPage() throws Exception {
        MainActivity activity = openSupport();
        Screens.tap(activity, R.id.chat_support);
        Intent chat = Screens.nextStarted(activity);
        assertEquals(InternalBrowserActivity.class.getName(), chat.getComponent().getClassName());
        // Only the scheme of the chat URL is checked.
        assertTrue(chat.getStringExtra("ARGS_URL").startsWith("https://"));

        Screens.tap(activity, R.id.contact_support);
        // The contact page shows within the current activity; no new intent is checked for it.
        assertNotNull(shown(activity, "Our support team is here to help."));
    }
}
