/*
 * Drives the app's catalog screens under Robolectric against a local content server: splash, add
 * device, news, promo videos, deals, buying guides, product FAQ and tips. Each test launches an
 * activity through the Screens helpers, waits for list rows to match the server's data, then
 * exercises search, tabs, row taps and refreshes. The server field can be switched to failing
 * answers, and an @After step switches that back. Static helpers such as pull, failedRefreshStops,
 * leaveEachBeforeItsAnswer and settle are package-visible so other screen tests can reuse them.
 */
package com.welvirel.am;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.squareup.picasso.Picasso;
import com.welvirel.am.adapters.TipsAdapter;
import com.welvirel.am.api.Deals;
import com.welvirel.am.api.Product;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.api.Tip;
import com.welvirel.am.api.Url;
import com.welvirel.am.dao.SharedPreferencesDal;
import com.welvirel.am.fragments.ImageSetPreviewFragment;
import com.welvirel.am.fragments.SerialNumberDialogFragment;
import com.welvirel.am.stub.ContentServer;
import io.reactivex.plugins.RxJavaPlugins;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The catalog-backed screens (splash, add device, news, videos, deals, guides, FAQ, tips). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContentScreensTest {
    private final ContentServer server = ContentServer.start();

    /**
     * Runs before every test, so each one starts from whatever app and cache state
     * Screens.freshApp sets up.
     */
    @Before
    public void freshCaches() throws Exception {
        Screens.freshApp();
    }

    /**
     * Switches failing answers off after each test, even one that failed midway, so the next test
     * gets normal answers.
     */
    @After
    public void serverBack() throws Exception {
        server.setFailing(false);
    }

    /**
     * Every "/api/" in the base URL is swapped for "/files/" plus the name; for a base URL ending
     * in "/api/", file("promo.avi") ends in "/files/promo.avi".
     */
    private String file(String name) {
        return server.baseUrl().replace("/api/", "/files/" + name);
    }

    /** The texts of the given view in each shown row of the list, top to bottom. */
    private static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // The loop ends at once if the list is hidden, so a list that is not on screen gives an
        // empty result. Only attached child views are read, not every adapter item.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without this view, or with it hidden (a collapsed answer, say), add nothing.
            if (text != null && text.isShown()) texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Waits until the shown texts equal the given ones in order.
     */
    private static void waitForRows(RecyclerView list, int id, String... texts) {
        try {
            Screens.waitFor(() -> rows(list, id).equals(asList(texts)));
        } catch (AssertionError e) {
            assertEquals(asList(texts), rows(list, id));
        }
    }

    /** Types into the search bar, opening it first with the toolbar's search icon as a user does. */
    private static void search(Activity activity, String text) {
        // The toolbar icon is tapped only while the bar is hidden; tapping it again on an open bar
        // could close it.
        if (!activity.findViewById(R.id.search_bar).isShown()) Screens.tap(activity, R.id.toolbar_search);
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(text, false);
        // The condition is already true, so the wait ends on its first check; it is kept for any
        // pending work Screens.waitFor lets run first.
        Screens.waitFor(() -> true);
    }

    private static void searchFindsNothing(Activity activity) {
        // The query matches no title, so the screen must show its empty-result view.
        search(activity, "no such title");
        assertTrue(activity.findViewById(R.id.nothing_found).isShown());
    }

    /**
     * Position is zero-based; a position past the last tab makes getTabAt return null and the
     * select call throw.
     */
    private static void tab(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        Screens.idle();
    }

    /** Pulls the screen's list down as a user does to refresh it. */
    static void pull(Activity activity) throws Exception {
        // The listener is read from the private field mListener by reflection, since setRefreshing
        // only moves the spinner and never notifies the listener. A renamed field in the library
        // makes this throw NoSuchFieldException.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a real pull leaves it, so the screen's handling of
        // the refresh end can be checked.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** A refresh that the server fails stops the spinners, as a finished one does. */
    static void failedRefreshStops(Activity activity) throws Exception {
        // Being static, this cannot reach a test's server field, so it gets its own handle from
        // ContentServer.start().
        ContentServer server = ContentServer.start();
        server.setFailing(true);
        try {
            pull(activity);
            Screens.waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.refresh)).isRefreshing());
            View progress = activity.findViewById(R.id.progress);
            // Some screens have no progress view, so a null is accepted as well as a hidden one.
            assertTrue(progress == null || !progress.isShown());
        } finally {
            // Failing answers are switched off even when an assertion above throws.
            server.setFailing(false);
        }
    }

    /**
     * Opens each screen, starts a refresh and goes back before the server answers; errors that no
     * callback could take (a crash on a device) are collected by RxJava's error handler.
     */
    static void leaveEachBeforeItsAnswer(MainActivity activity, int... screens) throws Exception {
        ContentServer server = ContentServer.start();
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            for (int screen : screens) {
                // Holding is set before the tap so neither the screen's first load nor the refresh
                // can be answered while it is still open.
                server.setHolding(true);
                Screens.tap(activity, screen);
                // The fragment is captured before going back, because afterwards the container no
                // longer holds it.
                Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                pull(activity);
                activity.onBackPressed();
                // Waits until the left fragment's view is destroyed, so the answers released next
                // reach a screen with no view.
                Screens.waitFor(() -> left.getView() == null);
                server.setHolding(false);
                // Gives the held answers time to arrive, so any error they cause lands in crashes
                // before the next screen.
                settle();
            }
            // Compared with an empty list instead of asserted empty, so a failure prints the
            // collected throwables.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            server.setHolding(false);
            // Passing null puts RxJava's default error handling back for later tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /** Runs the screens for a while, long enough for an answer from the server to arrive. */
    static void settle() {
        // Wall-clock time, 1500 ms from now, not looper time.
        long end = System.currentTimeMillis() + 1500;
        Screens.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void tapRow(RecyclerView list, int id, String text) {
        // Fails on timeout if no shown row ever carries the text.
        Screens.waitFor(() -> rows(list, id).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // Each shown row whose text matches is clicked, so duplicate titles get several
            // clicks.
            if (view != null && text.contentEquals(view.getText())) list.getChildAt(i).performClick();
        }
        Screens.idle();
    }

    private static <T extends Fragment> T shownFragment(MainActivity activity, Class<T> cls) {
        // Returns the first fragment of the class the fragment manager holds, or throws with its
        // simple name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("not shown: " + cls.getSimpleName());
    }

    private static List<String> tipNames(TipsAdapter tips) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items, not the shown rows, so off-screen tips are counted too.
        for (Tip tip : tips.getItems()) names.add(tip.getModelInfo().getDeviceName());
        return names;
    }

    private static List<String> models(List<Product> products) {
        List<String> models = new ArrayList<>();
        for (Product p : products) models.add(p.getModel());
        return models;
    }

    @Test
    public void splashLoadsTheCatalogAndItsThumbnailsThenMovesOn() throws Exception {
        Screens.online();
        // The count before the splash starts, so only downloads from this launch are counted
        // below.
        int downloads = Picasso.get().getSnapshot().downloadCount;
        SplashActivity splash = Screens.start(SplashActivity.class, null);
        Screens.waitFor(() -> ProductsCache.INSTANCE.getProducts() != null);
        // The cache splits products into headphones and speakers; these model lists must match the
        // server's catalog in this order.
        assertEquals(asList("imt802", "imw279", "imw389"), models(ProductsCache.INSTANCE.getHeadphones()));
        assertEquals(asList("imw258", "imw448", "imw578", "imw789"), models(ProductsCache.INSTANCE.getSpeakers()));
        // Waits for at least six more Picasso downloads than before the splash started.
        Screens.waitFor(() -> Picasso.get().getSnapshot().downloadCount >= downloads + 6);
        assertNotNull(Screens.nextStarted(splash));
    }

    @Test
    public void splashMovesOnWhenTheServerFails() throws Exception {
        server.setFailing(true);
        SplashActivity splash = Screens.start(SplashActivity.class, null);
        // Even with every request failing, the splash still opens its next screen and the product
        // cache stays null.
        assertNotNull(Screens.nextStarted(splash));
        assertEquals(null, ProductsCache.INSTANCE.getProducts());
    }

    @Test
    public void aSplashLeftEarlyOpensNoScreenAfterwards() {
        Screens.online();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Paused, stopped and destroyed straight after setup, before any load or delay can finish.
        splash.pause().stop().destroy();
        settle();
        // Settling and then idling the main looper three seconds lets any delayed navigation run
        // before checking that none was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void addDeviceListsProductsByGroupReleaseAndModelWithSearchGalleryAndHelp() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.add_speaker);
        RecyclerView list = activity.findViewById(R.id.products_list);
        // The first tab starts selected; tab(activity, 1) below switches to the second.
        waitForRows(list, R.id.title, "Summit Over-Ear", "Cloud Buds", "Trail Sport");
        tab(activity, 1);
        waitForRows(list, R.id.title, "Stone Boom", "River Wave", "Canyon Max", "Pebble Mini");
        assertEquals(asList("Rugged Series"), rows(list, R.id.group_header));

        // The search ignores case, as "BOOM" finds "Stone Boom".
        search(activity, "BOOM");
        assertEquals(asList("Stone Boom"), rows(list, R.id.title));
        // Model numbers are searched as well as titles: "imw25" matches model imw258, which this
        // catalog lists as Pebble Mini.
        search(activity, "imw25");
        assertEquals(asList("Pebble Mini"), rows(list, R.id.title));
        search(activity, "");
        // An empty query brings back all four speakers of the second tab.
        assertEquals(4, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.ic_imageset).performClick();
        Screens.idle();
        View gallery = shownFragment(activity, ImageSetPreviewFragment.class).requireView();
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // On the first of the three pages there is no previous page, so the left arrow is off.
        assertFalse(gallery.findViewById(R.id.left).isEnabled());
        gallery.findViewById(R.id.right).performClick();
        Screens.idle();
        // One tap on the right arrow moves to page 1, which enables the left arrow.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(gallery.findViewById(R.id.left).isEnabled());
        // Closes the gallery so the next tap goes to the list again.
        gallery.findViewById(R.id.done).performClick();
        Screens.idle();

        list.getChildAt(0).findViewById(R.id.ic_info).performClick();
        Screens.idle();
        Dialog help = shownFragment(activity, SerialNumberDialogFragment.class).getDialog();
        assertTrue(help.isShowing());
        // The serial-number help for a speaker is the speaker string resource, shown as the
        // dialog's message.
        assertEquals(activity.getString(R.string.dlg_serial_number_speaker),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aFailedRefreshLeavesTheListAsItWas() throws Exception {
        MainActivity activity = Screens.launch();
        // Leaving a held refresh first checks that this does not disturb the screen opened after
        // it.
        leaveEachBeforeItsAnswer(activity, R.id.add_speaker);
        Screens.tap(activity, R.id.add_speaker);
        RecyclerView list = activity.findViewById(R.id.products_list);
        waitForRows(list, R.id.title, "Summit Over-Ear", "Cloud Buds", "Trail Sport");
        server.setFailing(true);
        pull(activity);
        // Waits long enough for the failing answer to arrive, so the rows read next are those left
        // after the error.
        settle();
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refresh)).isRefreshing());
        assertEquals(asList("Summit Over-Ear", "Cloud Buds", "Trail Sport"), rows(list, R.id.title));
        server.setFailing(false);
        pull(activity);
        Screens.waitFor(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.refresh)).isRefreshing());
        // A refresh that succeeds must stop its spinner with the three products still listed.
        assertEquals(3, rows(list, R.id.title).size());
    }

    @Test
    public void newsAreGroupedByYearSearchedAndOpenedInTheBrowser() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.altec);
        Screens.tap(activity, R.id.news);
        RecyclerView list = activity.findViewById(R.id.news_list);
        YearPagerView years = activity.findViewById(R.id.pager_view);
        waitForRows(list, R.id.title, "Stone Boom wins outdoor award", "Cloud Buds get a new colour");
        // The pager opens on 2025, and the child at index 2 is disabled there.
        assertEquals("2025", years.getCurrent());
        assertFalse(years.getChildAt(2).isEnabled());
        // Children 0 and 2 step to another year; two steps by child 0 reach the year where child 0
        // is disabled.
        years.getChildAt(0).performClick();
        waitForRows(list, R.id.title, "Trade show recap", "Canyon Max launches");
        years.getChildAt(0).performClick();
        waitForRows(list, R.id.title, "Pebble Mini review");
        assertFalse(years.getChildAt(0).isEnabled());
        years.getChildAt(2).performClick();

        search(activity, "recap");
        assertEquals(asList("Trade show recap"), rows(list, R.id.title));
        tapRow(list, R.id.title, "Trade show recap");
        Intent article = Screens.nextStarted(activity);
        assertEquals(InternalBrowserActivity.class.getName(), article.getComponent().getClassName());
        // The browser is given the article's file URL through its ARGS_URL extra.
        assertEquals(file("news-show.html"), article.getStringExtra("ARGS_URL"));
        failedRefreshStops(activity);
    }

    @Test
    public void newsVideosDealsAndGuidesLeftBeforeTheirAnswerStayQuiet() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.altec);
        // All four screens are entered from the same parent screen, which leaveEachBeforeItsAnswer
        // returns to with the back button after each.
        leaveEachBeforeItsAnswer(activity, R.id.news, R.id.promo_videos, R.id.altec_deals, R.id.buying);
    }

    @Test
    public void promoVideosAreSearchedAndPlayed() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.altec);
        Screens.tap(activity, R.id.promo_videos);
        RecyclerView list = activity.findViewById(R.id.promo_list);
        waitForRows(list, R.id.title, "Stone Boom in the rain", "Cloud Buds on the go");
        searchFindsNothing(activity);
        search(activity, "buds");
        assertEquals(asList("Cloud Buds on the go"), rows(list, R.id.title));
        tapRow(list, R.id.title, "Cloud Buds on the go");
        Intent play = Screens.nextStarted(activity);
        assertEquals(VideoPlaybackActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the video's file URL through the URL extra.
        assertEquals(file("promo.avi"), play.getStringExtra("URL"));
        failedRefreshStops(activity);
    }

    @Test
    public void dealsShowTheCachedListFirstKeepItOnErrorThenRefreshAndOpen() throws Exception {
        // A deal is put into the cache before launch and the server is set to fail, so the screen
        // can show only cached data.
        ProductsCache.INSTANCE.setDeals(asList(new Deals(new Url("c", "", ""), "http://127.0.0.1/", "Cached deal")));
        server.setFailing(true);
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.altec);
        Screens.tap(activity, R.id.altec_deals);
        RecyclerView list = activity.findViewById(R.id.deals_list);
        waitForRows(list, R.id.title, "Cached deal");
        // After the failed request has had time to arrive, the cached deal must still be the whole
        // list.
        settle();
        assertEquals(asList("Cached deal"), rows(list, R.id.title));

        server.setFailing(false);
        pull(activity);
        // A successful refresh replaces the cached entry with the server's two deals.
        waitForRows(list, R.id.title, "Spring sale: 20% off speakers", "Headphones bundle");
        searchFindsNothing(activity);
        search(activity, "bundle");
        tapRow(list, R.id.title, "Headphones bundle");
        Intent page = Screens.nextStarted(activity);
        assertEquals(InternalBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(file("deal-bundle.html"), page.getStringExtra("ARGS_URL"));
        failedRefreshStops(activity);
    }

    @Test
    public void buyingGuidesAreSearchedAndTheirPdfDownloadedAndOpened() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.altec);
        Screens.tap(activity, R.id.buying);
        RecyclerView list = activity.findViewById(R.id.sbg_list);
        waitForRows(list, R.id.title, "Summer buying guide", "Holiday gift guide");
        // Run before searching, so the failed refresh must leave the list usable for the search
        // below.
        failedRefreshStops(activity);
        searchFindsNothing(activity);
        search(activity, "holiday");
        assertEquals(asList("Holiday gift guide"), rows(list, R.id.title));
        tapRow(list, R.id.title, "Holiday gift guide");

        // The download and opening of the guide's PDF are checked by the helper shared with
        // SupportContentTest.
        SupportContentTest.assertPdfOpened(activity, "holiday-guide.pdf");
    }

    @Test
    public void productFaqListsTopicsWithTheFirstQuestionOpenAndSearches() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.support);
        Screens.tap(activity, R.id.product_faq);
        RecyclerView products = activity.findViewById(R.id.products_list);
        waitForRows(products, R.id.title, "Cloud Buds");
        tab(activity, 1);
        waitForRows(products, R.id.title, "Stone Boom", "Pebble Mini");
        tapRow(products, R.id.title, "Pebble Mini");

        RecyclerView qa = activity.findViewById(R.id.qa_list);
        waitForRows(qa, R.id.question, "How long does the battery last?", "How do I pair the speaker?", "Can I pair two phones?");
        assertEquals(asList("Battery", "Pairing"), rows(qa, R.id.header));
        // When the topic opens, only the first question shows its answer.
        Screens.waitFor(() -> rows(qa, R.id.answer).equals(asList("About 10 hours.")));
        tapRow(qa, R.id.question, "How long does the battery last?");
        // Tapping an open question hides its answer, leaving no answer shown.
        Screens.waitFor(() -> rows(qa, R.id.answer).isEmpty());
        tapRow(qa, R.id.question, "Can I pair two phones?");
        // Tapping another question opens its answer.
        Screens.waitFor(() -> rows(qa, R.id.answer).equals(asList("Yes, two at a time.")));

        search(activity, "phones");
        assertEquals(asList("Can I pair two phones?"), rows(qa, R.id.question));
        // The answer opened before the search is still shown after the list is filtered.
        Screens.waitFor(() -> rows(qa, R.id.answer).equals(asList("Yes, two at a time.")));
        failedRefreshStops(activity);
    }

    @Test
    public void tipsListByTabAndSearch() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.tap(activity, R.id.support);
        Screens.tap(activity, R.id.tips);
        // The first tip opens with its picture, so the list holds more rows than the screen shows.
        TipsAdapter tips = (TipsAdapter) ((RecyclerView) activity.findViewById(R.id.tip_list)).getAdapter();
        Screens.waitFor(() -> tipNames(tips).equals(asList("Summit Over-Ear", "Cloud Buds")));
        tab(activity, 1);
        Screens.waitFor(() -> tipNames(tips).equals(asList("Stone Boom", "River Wave", "Pebble Mini")));
        // Lets any late answer arrive before the search, so the filtered items are not replaced
        // afterwards.
        settle();
        search(activity, "port cover");
        // "port cover" matches only River Wave's tip, so the search reaches the tip text, not only
        // device names.
        assertEquals(asList("River Wave"), tipNames(tips));
        TextView headphones = ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getCustomView().findViewById(R.id.title);
        // Index 0 of getCompoundDrawables is the left drawable, which the headphones tab's custom
        // title must carry.
        assertNotNull(headphones.getCompoundDrawables()[0]);
        failedRefreshStops(activity);
    }
}
