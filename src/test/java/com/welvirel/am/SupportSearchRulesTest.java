package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;
import com.welvirel.am.adapters.FirmwareUpdatesAdapter;
import com.welvirel.am.adapters.ProductChooseAdapter;
import com.welvirel.am.adapters.ProductManualsAdapter;
import com.welvirel.am.adapters.QuickStartGuidesAdapter;
import com.welvirel.am.adapters.Searchable;
import com.welvirel.am.adapters.TutorialsListAdapter;
import com.welvirel.am.api.Product;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.api.Tutorial;
import com.welvirel.am.api.Url;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The search filters of the support lists and the YouTube id taken from a tutorial's link. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SupportSearchRulesTest {
    private final boolean[] empty = {false};

    @Before
    public void freshSingletons() throws Exception {
        Screens.freshApp();
    }

    private Unit reportEmpty(boolean isEmpty) {
        empty[0] = isEmpty;
        return Unit.INSTANCE;
    }

    private void assertFinds(Searchable adapter, String query, int count) {
        adapter.filter(query);
        assertEquals(query, count, ((RecyclerView.Adapter<?>) adapter).getItemCount());
        assertEquals(query, count == 0, empty[0]);
    }

    @Test
    public void productListsMatchNameOrModelAndReportAnEmptyResult() throws Exception {
        Screens.launch();
        List<Product> products = ProductsCache.INSTANCE.getProducts();
        ProductChooseAdapter chooser = new ProductChooseAdapter(null, new ArrayList<>(), p -> Unit.INSTANCE, this::reportEmpty);
        QuickStartGuidesAdapter guides = new QuickStartGuidesAdapter(new ArrayList<>(), p -> Unit.INSTANCE, this::reportEmpty);
        FirmwareUpdatesAdapter firmware = new FirmwareUpdatesAdapter(null, new ArrayList<>(), p -> Unit.INSTANCE, this::reportEmpty);
        chooser.updateData(products);
        guides.updateData(products);
        firmware.updateData(products);
        for (Searchable adapter : new Searchable[]{chooser, guides, firmware}) {
            assertFinds(adapter, "boom", 1);
            assertFinds(adapter, "imw7", 1);
            assertFinds(adapter, "imw", products.size() - 1);
            assertFinds(adapter, "nothing like it", 0);
            assertFinds(adapter, "", products.size());
        }
    }

    @Test
    public void tutorialsAndManualsMatchTheirTitle() {
        Url none = new Url("", "", "");
        TutorialsListAdapter tutorials = new TutorialsListAdapter(null, t -> Unit.INSTANCE, this::reportEmpty);
        tutorials.updateData(Arrays.asList(
                new Tutorial(none, none, "Pairing your speaker", "pairing", Collections.singletonList("imw448")),
                new Tutorial(none, none, "Party mode", "speaker", Collections.singletonList("imw448"))));
        assertFinds(tutorials, "pa", 2);
        assertFinds(tutorials, "mode", 1);
        assertFinds(tutorials, "speaker", 1);
        assertFinds(tutorials, "imw448", 0);

        ProductManualsAdapter manuals = new ProductManualsAdapter(new ArrayList<>(), u -> Unit.INSTANCE, this::reportEmpty);
        manuals.updateData(Arrays.asList(new Url("m1", "u1", "Quick manual"), new Url("m2", "u2", "Safety sheet")));
        assertFinds(manuals, "sheet", 1);
        assertFinds(manuals, "u1", 0);
        assertFinds(manuals, "", 2);
    }

    @Test
    public void youtubeIdIsTheLinksVParameter() {
        YoutubePlaybackActivity player = Robolectric.buildActivity(YoutubePlaybackActivity.class).get();
        assertEquals("_8ewzpPX94Q", player.extractYTId(YoutubePlaybackActivity.TEST_URL));
        assertEquals("abc-123", player.extractYTId("https://www.youtube.com/watch?feature=share&v=abc-123#t=30"));
        assertNull(player.extractYTId("https://www.youtube.com/embed/abc-123"));
        assertEquals("x1", player.extractYTId("https://m.youtube.com/watch?v=x1?list=y"));
    }
}
