/*
 * Drives the device screens against a local content server and checks both what they show and the
 * Room rows behind them. Each test seeds rows with insert and device, then opens MainActivity with
 * startMain and taps through its fragments. It then reads the database back through db and dao.
 * Tests share two fields: main, which startMain sets and field reads, and server, whose recorded
 * posts let save prove that each add reached the backend.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;
import com.welvirel.am.adapters.TipsAdapter;
import com.welvirel.am.api.AltecManagerApi;
import com.welvirel.am.api.Product;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.api.Tip;
import com.welvirel.am.api.Url;
import com.welvirel.am.dao.DevicesDao;
import com.welvirel.am.data.Device;
import com.welvirel.am.data.PersonalData;
import com.welvirel.am.fragments.AddDeviceDetailsFragment;
import com.welvirel.am.fragments.AddSpeakerFragment;
import com.welvirel.am.fragments.ContactSupport;
import com.welvirel.am.fragments.DashboardFragment;
import com.welvirel.am.fragments.DeviceSettingsFragment;
import com.welvirel.am.fragments.FirmwareUpdateFragment;
import com.welvirel.am.fragments.ImageSetPreviewFragment;
import com.welvirel.am.fragments.ProductFaqFragment;
import com.welvirel.am.fragments.SerialNumberDialogFragment;
import com.welvirel.am.fragments.SpeakerDetailFragment;
import com.welvirel.am.fragments.SpeakersFragment;
import com.welvirel.am.stub.ContentServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's speakers and headphones: added, listed, shown, edited and deleted through the screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DevicesTest {
    /**
     * Started in setUp; save counts the bodies posted to its userdevices/add path, and the
     * detail-links test builds a guide address from its base URL.
     */
    private ContentServer server;
    /**
     * Set only by startMain, and field reads from it, so field must not run before startMain;
     * Field.getInt on a null instance throws NullPointerException, which field does not catch.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Screens.freshApp();
        server = ContentServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.online();
        // Drops the instance the companion holds so the first dao() call of the test builds a new
        // one; the last test shows rows written before such a drop are still read back afterwards.
        AltecManagerDatabase.Companion.destroyInstance();
    }

    /**
     * Asks the companion on every call instead of keeping the result, so after destroyInstance the
     * next call reaches the rebuilt database.
     */
    private static DevicesDao dao() {
        return AltecManagerDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).devicesDao();
    }

    /** Runs a query off the main thread, as Room requires. */
    private static <T> T db(Callable<T> query) {
        // get() blocks the test thread until the new thread finishes, so callers see the result
        // synchronously; a failing query surfaces as ExecutionException and an interrupt as
        // InterruptedException, and both become an AssertionError that keeps the cause.
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void insert(Device... devices) {
        // All given devices go in on one background thread, in argument order; null is returned
        // only because a Callable must return something.
        db(() -> {
            for (Device d : devices) dao().insert(d);
            return null;
        });
    }

    /**
     * Title is Mine plus the serial and the product name is Name plus the model, so device("S1",
     * "imw258", ...) lists as Mine S1. The type code picks the list: the queries test shows 0
     * under getSpeakers, 1 under getHeadphones and 2 under neither.
     */
    private static Device device(String serial, String model, int type, boolean hasFaq, String qsgUrl) {
        return new Device(0, "Mine " + serial, model, "", "Name " + model, type, serial, hasFaq, qsgUrl, false, false, 0,
                new PersonalData("Ann", "ann@mail.test", "555", "Street 1"));
    }

    private MainActivity startMain(int speakers, int headphones) {
        main = Screens.start(MainActivity.class, null);
        // Waits on MainActivity's private counters rather than on views, so a test begins only
        // once the seeded rows are counted; startMain(2, 1) waits for two speakers and one
        // headphone set.
        Screens.waitFor(() -> field("speakersCount") == speakers && field("headphonesCount") == headphones);
        return main;
    }

    private int field(String name) {
        try {
            // getDeclaredField sees only fields declared on MainActivity itself, not inherited
            // ones, and setAccessible lets a private one be read; a missing field ends as an
            // AssertionError.
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment shown(androidx.fragment.app.FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private void tapText(Activity activity, String text) {
        // A one-element array holds the match because the lambda may only capture effectively
        // final locals; the wait stores the view and the click uses it once the text appears.
        View[] v = new View[1];
        Screens.waitFor(() -> (v[0] = Screens.withText(activity.getWindow().getDecorView(), text)) != null);
        v[0].performClick();
        Screens.idle();
    }

    /**
     * Sets the text straight on the EditText with no key events; an id naming another kind of view
     * fails with ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        // Fails unless the most recent dialog is still showing, then reads the framework message
        // view that AlertDialog fills.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> rowTitles(Activity activity) {
        // Only rows currently attached to the RecyclerView are read, in screen order, so a row not
        // laid out or scrolled away is missing from the result.
        RecyclerView list = activity.findViewById(R.id.speakers_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void save(Activity activity, String serial, String toast) {
        // The count before the tap marks where the new request lands: with no earlier adds it is
        // 0, and this save's request is then get(0).
        int before = server.posted("userdevices/add").size();
        type(activity, R.id.device_serial, serial);
        type(activity, R.id.full_name, "Ann Lee");
        Screens.tap(activity, R.id.add);
        // The toast is awaited first, then the post; the last check looks for the serial as a JSON
        // pair in the body this save sent.
        Screens.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        Screens.waitFor(() -> server.posted("userdevices/add").size() == before + 1);
        assertTrue(server.posted("userdevices/add").get(before).contains("\"speakerSN\":\"" + serial + "\""));
    }

    @Test
    public void addSpeakerFromTheSideMenuAndHeadphonesFromTheEmptyList() {
        startMain(0, 0);
        Screens.tap(main, R.id.menu_button);
        Screens.tap(main, R.id.m_add_speaker);
        tapText(main, "Pebble Mini");
        assertTrue(shown(main, R.id.fragment_container) instanceof AddDeviceDetailsFragment);
        assertEquals("Add your speaker's details", ((TextView) main.findViewById(R.id.add_header_text)).getText().toString());
        DatePicker picker = main.findViewById(R.id.date_picker);
        // getIdentifier looks up the framework's own day spinner id; finding it as the first child
        // of its parent asserts the picker puts the day first.
        ViewGroup spinners = (ViewGroup) ((NumberPicker) picker.findViewById(
                android.content.res.Resources.getSystem().getIdentifier("day", "id", "android"))).getParent();
        assertEquals(android.content.res.Resources.getSystem().getIdentifier("day", "id", "android"), spinners.getChildAt(0).getId());
        // Months are zero-based in both DatePicker.updateDate and GregorianCalendar, so the same
        // three numbers give the same day in the timestamp check below.
        picker.updateDate(2020, 0, 15);
        save(main, "SN-1", "Speaker saved");
        assertTrue(shown(main, R.id.fragment_container) instanceof DashboardFragment);
        Device saved = db(() -> dao().getDeviceBySerialNumber("SN-1"));
        assertEquals("Pebble Mini", saved.getTitle());
        // Title and model come from the product picked in the list, not from the typed fields.
        assertEquals("imw258", saved.getModel());
        assertEquals("Ann Lee", saved.getPersonalData().getFullName());
        assertEquals(new GregorianCalendar(2020, 0, 15).getTimeInMillis(), saved.getPurchaseTimestamp());
        Screens.waitFor(() -> field("speakersCount") == 1);

        // With no headphones saved, the headphones tile opens the add list instead of a device
        // list. That list offers only headphones, so the speaker seen earlier is absent.
        Screens.tap(main, R.id.my_headphones);
        assertTrue(shown(main, R.id.fragment_container) instanceof AddSpeakerFragment);
        tapText(main, "Cloud Buds");
        assertNull(Screens.withText(main.getWindow().getDecorView(), "Pebble Mini"));
        save(main, "SN-2", "Headphones saved");
        Screens.waitFor(() -> field("headphonesCount") == 1);
        assertEquals(1, db(() -> dao().getHeadphones()).size());
        Screens.tap(main, R.id.my_headphones);
        assertTrue(shown(main, R.id.fragment_container) instanceof SpeakersFragment);
    }

    @Test
    public void addRefusesAnEmptyNameAnEmptySerialAndASavedSerial() {
        insert(device("SN-1", "imw448", 0, true, ""));
        startMain(1, 0);
        Screens.tap(main, R.id.add_speaker);
        tapText(main, "Cloud Buds");
        // Checks run name, then serial, then stored serial; each step fills the fields the earlier
        // checks need, so exactly one rule fails at a time.
        type(main, R.id.device_name, "");
        type(main, R.id.device_serial, "SN-9");
        Screens.tap(main, R.id.add);
        assertEquals("Please enter a device name.", dialogMessage());
        type(main, R.id.device_name, "Buds");
        type(main, R.id.device_serial, "");
        Screens.tap(main, R.id.add);
        assertEquals("Please enter the serial number.", dialogMessage());
        type(main, R.id.device_serial, "SN-1");
        Screens.tap(main, R.id.add);
        // The stored-serial check needs the database, so its dialog comes later and is waited for;
        // one row in the table and the still-open form show nothing was saved.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && dialogMessage().startsWith("A device with this serial"));
        assertEquals(1, db(() -> dao().getAll()).size());
        assertTrue(shown(main, R.id.fragment_container) instanceof AddDeviceDetailsFragment);
    }

    @Test
    public void myListShowsItsTypeSortedByModelAndItsAddActionsOpenTheAddFlow() {
        // S1 is inserted before S2, yet S2 lists first because imw258 sorts before imw578; H1 has
        // type 1 and stays off the speakers list.
        insert(device("S1", "imw578", 0, false, ""));
        insert(device("S2", "imw258", 0, false, ""));
        insert(device("H1", "imw279", 1, false, ""));
        startMain(2, 1);
        Screens.tap(main, R.id.my_speakers);
        Screens.waitFor(() -> rowTitles(main).size() == 2);
        assertEquals(List.of("Mine S2", "Mine S1"), rowTitles(main));
        assertTrue(main.findViewById(R.id.my_speakers_header).isShown());
        assertFalse(main.findViewById(R.id.no_devices).isShown());

        Screens.tap(main, R.id.toolbar_plus);
        assertTrue(shown(main, R.id.fragment_container) instanceof AddSpeakerFragment);
        tapText(main, "Stone Boom");
        // The first back closes the details form for the picked product and the second the add
        // list, returning to the speakers list, whose rows are awaited before the menu action is
        // tried.
        main.onBackPressed();
        main.onBackPressed();
        Screens.idle();
        Screens.waitFor(() -> rowTitles(main).size() == 2);
        shadowOf(main).clickMenuItem(R.id.action_add);
        Screens.idle();
        assertTrue(shown(main, R.id.fragment_container) instanceof AddSpeakerFragment);
        tapText(main, "River Wave");
    }

    private void openDetail(String title) {
        Screens.tap(main, R.id.my_speakers);
        // The row to click is found by its title's position among the attached rows, so it must be
        // on screen.
        Screens.waitFor(() -> rowTitles(main).contains(title));
        ((RecyclerView) main.findViewById(R.id.speakers_list)).getChildAt(rowTitles(main).indexOf(title)).performClick();
        Screens.idle();
        assertTrue(shown(main, R.id.fragment_container) instanceof SpeakerDetailFragment);
    }

    @Test
    public void detailLinksFollowTheCatalogOrTheStoredFields() {
        insert(device("S1", "imw258", 0, false, ""));
        // S1's model is in the catalog the server returns; S2's is not, and it carries its own
        // guide address on the server's files path.
        insert(device("S2", "zz100", 0, false, server.baseUrl().replace("/api/", "/files/guide.pdf")));
        // Filling the cache before the screen starts gives the detail screen catalog data to match
        // models against.
        ProductsCache.INSTANCE.setProducts(AltecManagerApi.Companion.getInstance().getProducts().blockingFirst().getData().getCollection());
        startMain(2, 0);
        openDetail("Mine S1");
        // S1 was stored with hasFaq false, so this wait passes only once opening the detail writes
        // the catalog's answer back to the row.
        Screens.waitFor(() -> db(() -> dao().getDeviceBySerialNumber("S1")).getHasFaq());
        assertFalse(main.findViewById(R.id.firmware_update).isShown());
        assertTrue(main.findViewById(R.id.product_manual).isShown());
        // Clearing recorded starts first makes nextStarted return the intent from this tap, not an
        // earlier one.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        Screens.tap(main, R.id.product_qsg);
        Intent pdf = Screens.nextStarted(main);
        assertEquals("application/pdf", pdf.getType());
        Screens.tap(main, R.id.product_faq);
        assertTrue(shown(main, R.id.fragment_container) instanceof ProductFaqFragment);
        main.onBackPressed();
        Screens.idle();
        Screens.tap(main, R.id.product_tips);
        TipsAdapter tips = (TipsAdapter) ((RecyclerView) main.findViewById(R.id.tip_list)).getAdapter();
        Screens.waitFor(() -> !tips.getItems().isEmpty());
        // The tip list fills after a request, hence the wait; every loaded tip must carry S1's
        // model.
        for (Tip tip : tips.getItems()) assertEquals("imw258", tip.getModelInfo().getModel());
        assertFalse(main.findViewById(R.id.tabs).isShown());

        Screens.tap(main, R.id.toolbar_home);
        openDetail("Mine S2");
        // With no catalog entry and hasFaq false, the FAQ button is dimmed to 0.4 alpha, while the
        // guide still opens from the stored address.
        assertEquals(0.4f, main.findViewById(R.id.product_faq).getAlpha(), 0.01);
        assertFalse(main.findViewById(R.id.firmware_update).isShown());
        shadowOf(main.getApplication()).clearNextStartedActivities();
        Screens.tap(main, R.id.product_qsg);
        assertEquals("application/pdf", Screens.nextStarted(main).getType());
        Screens.tap(main, R.id.contact_support);
        assertTrue(shown(main, R.id.fragment_container) instanceof ContactSupport);
    }

    @Test
    public void deleteAfterConfirmingEmptiesTheListAndTheCount() {
        // One device of each type, so deleting the speaker empties its list while the headphone
        // set remains for the second half.
        insert(device("S1", "imw258", 0, true, ""), device("H1", "imw279", 1, true, ""));
        startMain(1, 1);
        openDetail("Mine S1");
        // Delete asks first; only the dialog's positive button removes the row.
        Screens.tap(main, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> "Speaker removed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(db(() -> dao().getDeviceBySerialNumber("S1")));
        Screens.waitFor(() -> main.findViewById(R.id.no_devices).isShown());
        assertEquals("No speakers added yet. Tap + to add one.", ((TextView) main.findViewById(R.id.no_devices)).getText().toString());
        Screens.waitFor(() -> field("speakersCount") == 0);

        Screens.tap(main, R.id.toolbar_home);
        Screens.tap(main, R.id.my_headphones);
        Screens.waitFor(() -> rowTitles(main).equals(List.of("Mine H1")));
        ((RecyclerView) main.findViewById(R.id.speakers_list)).getChildAt(0).performClick();
        Screens.idle();
        Screens.tap(main, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> "Headphones removed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(db(() -> dao().getAll()).isEmpty());
    }

    @Test
    public void screensTheSystemRecreatesKeepWhatTheyWereOpenedWith() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Product product = AltecManagerApi.Companion.getInstance().getProducts().blockingFirst().getData().getCollection().get(0);
        for (Fragment screen : List.of(DeviceSettingsFragment.Companion.create(device("S1", "imw258", 0, true, "")),
                FirmwareUpdateFragment.Companion.create(product, 0))) {
            // recreate destroys the activity and builds a new one, and the fragment manager
            // rebuilds each screen from saved state and arguments. A screen keeping its inputs
            // only in fields would throw or lose them, so the first two pass by not throwing.
            controller.get().navigateTo(screen, true, false);
            Screens.idle();
            controller.recreate();
            Screens.idle();
        }
        ImageSetPreviewFragment.Companion.create(List.of("http://127.0.0.1/a.png", "http://127.0.0.1/b.png"))
                .show(controller.get().getSupportFragmentManager(), "gallery");
        Screens.idle();
        controller.recreate();
        Screens.idle();
        ImageSetPreviewFragment gallery = (ImageSetPreviewFragment) controller.get().getSupportFragmentManager().findFragmentByTag("gallery");
        // The rebuilt gallery still has both image addresses it was created with, seen as two
        // pages.
        assertEquals(2, ((ViewPager) gallery.requireView().findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void editKeepsItsRowAndSerialButRefusesAnotherSavedSerial() {
        insert(device("S1", "imw258", 0, true, ""));
        insert(device("S2", "imw448", 0, true, ""));
        // The id is read before editing so the final check can show the edit updated this row
        // rather than adding one.
        long id = db(() -> dao().getDeviceBySerialNumber("S1")).getId();
        startMain(2, 0);
        openDetail("Mine S1");
        Screens.tap(main, R.id.settings);
        assertTrue(shown(main, R.id.fragment_container) instanceof DeviceSettingsFragment);
        assertEquals("Mine S1", ((TextView) main.findViewById(R.id.title)).getText().toString());
        Screens.tap(main, R.id.ic_info);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SerialNumberDialogFragment));
        ShadowDialog.getLatestDialog().dismiss();
        Screens.tap(main, R.id.edit);
        assertEquals("Mine S1", ((EditText) main.findViewById(R.id.device_name)).getText().toString());
        assertEquals("S1", ((EditText) main.findViewById(R.id.device_serial)).getText().toString());

        // Taking S2, which the other row holds, is refused, and S1's row keeps its title.
        type(main, R.id.device_serial, "S2");
        Screens.tap(main, R.id.add);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogMessage().startsWith("A device with this serial"));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Mine S1", db(() -> dao().getDeviceBySerialNumber("S1")).getTitle());

        // Keeping its own serial is allowed, so the duplicate check must skip the row being
        // edited; the table still holds two rows afterwards.
        type(main, R.id.device_serial, "S1");
        type(main, R.id.device_name, "Kitchen");
        Screens.tap(main, R.id.add);
        Screens.waitFor(() -> shown(main, R.id.fragment_container) instanceof DeviceSettingsFragment);
        Device edited = db(() -> dao().getDeviceBySerialNumber("S1"));
        assertEquals(id, edited.getId());
        assertEquals("Kitchen", edited.getTitle());
        assertEquals(2, db(() -> dao().getAll()).size());
    }

    @Test
    public void addDeviceDetailsActivitySavesTheProductItWasStartedWithOrClosesOnCancel() {
        Url none = new Url("", "", "");
        Product product = new Product("", "imw279", "", none, "Cloud Buds", "", "", 1, true, true, true, false, false,
                none, none, Collections.emptyList(), Collections.emptyList(), 0, "Regular", "2023-11-05");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceDetailsActivity.class).putExtra("product", product);
        // Writing the intent to a Parcel and reading it back sends the product extra through its
        // parcel round trip, as when the system delivers an intent; setDataPosition(0) rewinds,
        // without which createFromParcel would read from the end.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        AddDeviceDetailsActivity cancelled = Screens.start(AddDeviceDetailsActivity.class, intent);
        // Cancel only finishes the screen; the second start on the same intent is the one that
        // saves.
        Screens.tap(cancelled, R.id.cancel);
        assertTrue(cancelled.isFinishing());
        AddDeviceDetailsActivity activity = Screens.start(AddDeviceDetailsActivity.class, intent);
        assertEquals("Cloud Buds", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        save(activity, "SN-7", "Headphones saved");
        Screens.waitFor(activity::isFinishing);
        // The saved model comes from the product in the intent, not from the form.
        assertEquals("imw279", db(() -> dao().getDeviceBySerialNumber("SN-7")).getModel());
    }

    @Test
    public void queriesFilterByTypeAndSerialAndTheRowsSurviveReopening() {
        insert(device("S1", "imw258", 0, true, ""));
        insert(device("H1", "imw279", 1, true, ""));
        insert(device("X1", "imw999", 2, true, ""));
        // Type 0 lands in getSpeakers and type 1 in getHeadphones; X1 with type 2 is in neither
        // but still counted by getAll below.
        assertEquals("S1", db(() -> dao().getSpeakers()).get(0).getSerial());
        assertEquals(1, db(() -> dao().getSpeakers()).size());
        assertEquals("H1", db(() -> dao().getHeadphones()).get(0).getSerial());
        assertEquals(1, db(() -> dao().getHeadphones()).size());
        assertNull(db(() -> dao().getDeviceBySerialNumber("nope")));

        // Closing and dropping the instance makes the next dao() open the database anew, so the
        // rows and nested personal data read afterwards come from storage.
        AltecManagerDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).close();
        AltecManagerDatabase.Companion.destroyInstance();
        Device h1 = db(() -> dao().getDeviceBySerialNumber("H1"));
        assertNotNull(h1);
        assertEquals("Street 1", h1.getPersonalData().getAddress());
        assertEquals(3, db(() -> dao().getAll()).size());
    }
}
