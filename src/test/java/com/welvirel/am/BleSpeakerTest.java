/*
 * Drives MainActivity's BLE speaker flows in Robolectric: scanning, connecting and remembering a
 * speaker, the panel's controls and the commands they write, disconnecting, assigning the speaker
 * to a saved device, the warm-up service and the hex conversions. Each test creates StandInSpeaker
 * objects and sets the phone's state through StandInSpeaker.phone. It then acts through taps and
 * polls with Screens.waitFor until the UI and the speaker reach the expected state. The connected
 * helper goes through the BLE screen and picks the single listed speaker. Singletons' LiveData and
 * BleLinksDaoImpl are reset before each test because they outlive it.
 */
package com.welvirel.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import com.skydoves.colorpickerview.ColorPickerView;
import com.welvirel.am.api.Product;
import com.welvirel.am.api.ProductsCache;
import com.welvirel.am.api.Url;
import com.welvirel.am.dao.BleLinksDaoImpl;
import com.welvirel.am.data.Device;
import com.welvirel.am.data.PersonalData;
import com.welvirel.am.fragments.BleSettings;
import com.welvirel.am.fragments.SpeakerDetailFragment;
import com.welvirel.am.services.MediaPlayerService;
import com.welvirel.am.dao.SharedPreferencesDal;
import com.welvirel.am.data.Singletons;
import com.welvirel.am.stub.StandInSpeaker;
import java.lang.reflect.Field;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import smartdevelop.ir.eram.showcaseviewlib.GuideView;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BleSpeakerTest {
    /**
     * MAC of the speaker the tests connect to; other speakers differ in the last byte.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /** Statics outlive a test in the sandbox: forget earlier tests' screens, speakers and singletons. */
    @Before
    public void forgetEarlierTests() throws Exception {
        Screens.freshApp();
        // LiveData keeps its observers in the private mObservers map. It is read by reflection,
        // because removeObservers needs the owning lifecycle and earlier tests' owners are gone.
        Field observers = LiveData.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        for (LiveData<?> data : Arrays.asList(Singletons.INSTANCE.getBluetoothEnabledLD(), Singletons.INSTANCE.getScannedDevicesLD(),
                Singletons.INSTANCE.getDeviceMainConnectedEvent(), Singletons.INSTANCE.getDeviceConnectedEvent(), Singletons.INSTANCE.getDeviceDisconnectedEvent())) {
            List<androidx.lifecycle.Observer> old = new ArrayList<>();
            // Each entry's key is the Observer. Keys are copied out first so that removing them
            // doesn't change the map while it is being iterated.
            for (Object e : (Iterable<?>) observers.get(data)) old.add((androidx.lifecycle.Observer) ((Map.Entry<?, ?>) e).getKey());
            old.forEach(((LiveData) data)::removeObserver);
        }
        // Each LiveData gets an empty or already-handled value, so a new observer gets nothing
        // stale: a handled Event returns null from getContentIfNotHandled.
        Singletons.INSTANCE.getScannedDevicesLD().setValue(new ArrayList<>());
        Singletons.INSTANCE.getDeviceMainConnectedEvent().setValue(handled(null));
        Singletons.INSTANCE.getDeviceConnectedEvent().setValue(handled(null));
        Singletons.INSTANCE.getDeviceDisconnectedEvent().setValue(handled(true));
        // Clears the current speaker name and the links, which are keyed by speaker name.
        BleLinksDaoImpl.INSTANCE.setCurrentDevice("");
        BleLinksDaoImpl.INSTANCE.getLinks().clear();
    }

    /**
     * True while a GuideView overlay sits directly in the decor view, which is where the tutorials
     * appear.
     */
    private static boolean guideShown(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof GuideView) return true;
        return false;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Presses a button on the latest dialog, whichever AlertDialog class built it, then runs the
     * main looper so the click's effects land.
     */
    private static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        Screens.idle();
    }

    /**
     * An Event already consumed once, so any observer that receives it gets null.
     */
    private static <T> Event<T> handled(T content) {
        Event<T> event = new Event<>(content);
        event.getContentIfNotHandled();
        return event;
    }

    /**
     * Kept so a test can pause and resume MainActivity around another screen.
     */
    private ActivityController<MainActivity> mainScreen;

    /** Opens the BLE screen, waits for its one listed speaker, picks it and taps connect. */
    private static RecyclerView connectToTheListedSpeaker(MainActivity main) {
        Screens.tap(main, R.id.ble_button);
        RecyclerView list = main.findViewById(R.id.ble_connection_list);
        // Rows appear only after the scan reports, so the count is polled instead of read once.
        Screens.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Picking the row first is what enables the connect card, as the first test checks.
        main.findViewById(R.id.crd_connect_device).performClick();
        return list;
    }

    /** MainActivity connected to the speaker through the BLE screen. */
    private MainActivity connected(StandInSpeaker speaker) {
        StandInSpeaker.phone(true, true);
        // Built through Robolectric and kept in mainScreen rather than through Screens.start, so a
        // test can drive its lifecycle later.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        Screens.idle();
        connectToTheListedSpeaker(main);
        // Waits for both the panel and the speaker's own state, because the UI and the link change
        // at different times.
        Screens.waitFor(() -> shown(main, R.id.ble_controls) && speaker.isConnected());
        return main;
    }

    @Test
    public void connectListsTheSpeakerOnceConnectsRemembersAndRestoresTheHeader() {
        StandInSpeaker.phone(true, true);
        StandInSpeaker speaker = new StandInSpeaker(MAC, "AL HydraBoom");
        // A second speaker that must stay off the list; the wait for exactly one row checks that.
        new StandInSpeaker("00:11:22:33:44:66", "Kitchen Radio");
        MainActivity main = Screens.start(MainActivity.class, null);
        Screens.tap(main, R.id.ble_button);
        // The header hides while the BLE screen is open.
        assertFalse(shown(main, R.id.local_header));
        RecyclerView list = main.findViewById(R.id.ble_connection_list);
        // On first use the connect tutorial overlay appears together with the list, and its shown
        // flag is checked at the end.
        Screens.waitFor(() -> list.getChildCount() == 1 && guideShown(main));
        assertNotNull(Screens.withText(list, "AL HydraBoom"));
        View connect = main.findViewById(R.id.crd_connect_device);
        // Connect stays disabled until a row is picked.
        assertFalse(connect.isEnabled());
        list.getChildAt(0).performClick();
        assertTrue(connect.isEnabled());
        ((CheckBox) main.findViewById(R.id.remember_connect_checkbox)).setChecked(true);
        connect.performClick();
        // After connecting, the controls show and the header, shadow and bottom bar come back.
        Screens.waitFor(() -> shown(main, R.id.ble_controls) && shown(main, R.id.local_header)
                && shown(main, R.id.toolbar_shadow) && shown(main, R.id.bottom_bar));
        assertTrue(speaker.isConnected());
        // The current device is kept by name and the remembered one by MAC.
        assertEquals("AL HydraBoom", BleLinksDaoImpl.INSTANCE.getCurrentDevice());
        assertEquals(MAC, new SharedPreferencesDal(main).getBLEConnectedDevice());
        assertTrue(new SharedPreferencesDal(main).isConnectTutorialShowed());
    }

    @Test
    public void withoutAHeadsetTheSpeakerIsTakenAndCancelRestoresTheHeader() {
        // phone(true, false) here instead of phone(true, true): this connect ends with the speaker
        // let go.
        StandInSpeaker.phone(true, false);
        StandInSpeaker speaker = new StandInSpeaker(MAC, "AL HydraJolt");
        // The connect tutorial is already marked seen, so no overlay appears in this test.
        new SharedPreferencesDal(RuntimeEnvironment.getApplication()).setConnectTutorialShowed(true);
        MainActivity main = Screens.start(MainActivity.class, null);
        RecyclerView list = connectToTheListedSpeaker(main);
        // The app shows the toast for a speaker connected to another phone, then drops the link
        // and keeps no current or remembered device.
        Screens.waitFor(() -> main.getString(R.string.device_connected_to_another_phone).equals(ShadowToast.getTextOfLatestToast()));
        Screens.waitFor(() -> !speaker.isConnected());
        assertEquals("", BleLinksDaoImpl.INSTANCE.getCurrentDevice());
        assertEquals("", new SharedPreferencesDal(main).getBLEConnectedDevice());
        // Rescan empties the list and disables connect until a row is picked. The same speaker is
        // then listed again.
        main.findViewById(R.id.rescan).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(main.findViewById(R.id.crd_connect_device).isEnabled());
        Screens.waitFor(() -> list.getChildCount() == 1);
        // Cancel closes the BLE screen and restores the header, shadow and bottom bar, with no
        // controls shown.
        Screens.tap(main, R.id.cancel);
        Screens.waitFor(() -> shown(main, R.id.local_header) && shown(main, R.id.toolbar_shadow) && shown(main, R.id.bottom_bar));
        assertFalse(shown(main, R.id.ble_controls));
    }

    @Test
    public void cancellingWhileTheSpeakerConnectsLeavesNothingToCrash() {
        StandInSpeaker.phone(true, true);
        StandInSpeaker speaker = new StandInSpeaker(MAC, "AL HydraBlast");
        // acceptDelay holds back the speaker's accept, so Cancel lands while the connection is
        // still pending.
        speaker.acceptDelay = 1000;
        new SharedPreferencesDal(RuntimeEnvironment.getApplication()).setConnectTutorialShowed(true);
        List<Throwable> crashes = new ArrayList<>();
        // RxJava sends errors it can't deliver to this plugin handler. Collecting them turns a
        // crash after Cancel into a failed equality check.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            MainActivity main = Screens.start(MainActivity.class, null);
            connectToTheListedSpeaker(main);
            Screens.tap(main, R.id.cancel);
            // The pending connection still completes after Cancel, and the speaker becomes the
            // current device.
            Screens.waitFor(() -> speaker.isConnected() && "AL HydraBlast".equals(BleLinksDaoImpl.INSTANCE.getCurrentDevice()));
            // Half a second more lets any late callbacks run before the crash list is checked.
            long settled = System.currentTimeMillis() + 500;
            Screens.waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Resets the global handler so later tests get RxJava's default behaviour.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void bluetoothOffShowsItsPromptHidesTheListAndTheTutorialsShowOnlyOnce() {
        // phone(false, false): in this test the BLE screen shows the Bluetooth prompt.
        StandInSpeaker.phone(false, false);
        SharedPreferencesDal dal = new SharedPreferencesDal(RuntimeEnvironment.getApplication());
        // Both tutorials are marked seen, so the check that no guide shows is about the
        // Bluetooth-off path alone.
        dal.setConnectTutorialShowed(true);
        dal.setDeviceTutorialShowed(true);
        MainActivity main = Screens.start(MainActivity.class, null);
        Screens.tap(main, R.id.ble_button);
        // The Bluetooth prompt appears after the tap, so it is polled until showing.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.bluetooth_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With Bluetooth off, the list hides and the description says Bluetooth is off.
        assertFalse(shown(main, R.id.ble_connection_list));
        assertEquals(main.getString(R.string.bluetooth_is_turned_off), ((TextView) main.findViewById(R.id.connection_description)).getText().toString());
        assertFalse(guideShown(main));
        // Back leaves the BLE screen and brings back the header and bottom bar.
        main.onBackPressed();
        Screens.waitFor(() -> shown(main, R.id.local_header) && shown(main, R.id.bottom_bar));
    }

    @Test
    public void aRememberedSpeakerReconnectsAfterAnAclConnect() {
        StandInSpeaker.phone(true, false);
        StandInSpeaker speaker = new StandInSpeaker(MAC, "Mini LifeJacket JOLT");
        // A remembered MAC is what lets the app reconnect without going through the BLE screen.
        new SharedPreferencesDal(RuntimeEnvironment.getApplication()).saveBLEConnectedDevice(MAC);
        MainActivity main = Screens.start(MainActivity.class, null);
        // The phone's state changes only after MainActivity has started, so the reconnect comes
        // from the broadcast below.
        StandInSpeaker.phone(true, true);
        // An ACL connect broadcast with no device extra is enough to start the reconnect.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        Screens.waitFor(() -> shown(main, R.id.ble_controls) && speaker.isConnected());
        assertEquals("Mini LifeJacket JOLT", BleLinksDaoImpl.INSTANCE.getCurrentDevice());
        // The found-devices badge stays hidden after a reconnect made this way.
        assertFalse(shown(main, R.id.crd_found_device_count));
    }

    @Test
    public void aSpeakerThatDropsTheLinkIsForgottenAndConnectsAgain() {
        StandInSpeaker speaker = new StandInSpeaker(MAC, "AL HydraShock");
        MainActivity main = connected(speaker);
        // dropLink ends the link from the speaker's side. The app then closes the panel and clears
        // the current name.
        speaker.dropLink();
        Screens.waitFor(() -> !shown(main, R.id.ble_controls));
        assertEquals("", BleLinksDaoImpl.INSTANCE.getCurrentDevice());
        // After the drop, connecting again through the list works.
        connectToTheListedSpeaker(main);
        Screens.waitFor(() -> shown(main, R.id.ble_controls) && speaker.isConnected());
    }

    @Test
    public void bluetoothTurningOnScansAndTheBadgeCountsOnlyMatchingSpeakers() {
        StandInSpeaker.phone(true, false);
        MainActivity main = Screens.start(MainActivity.class, null);
        new StandInSpeaker("00:11:22:33:44:66", "Kitchen Radio");
        new StandInSpeaker("00:11:22:33:44:77", "HYDRABOOM");
        new StandInSpeaker(MAC, "my al HydraShock 2");
        StandInSpeaker.phone(true, true);
        // A STATE_ON change makes the app scan, with the three speakers created after MainActivity
        // started.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Screens.waitFor(() -> shown(main, R.id.crd_found_device_count));
        // Only one of the three names counts: the badge reads 1, and the scanned list's first
        // entry is the MAC speaker. "Kitchen Radio" and "HYDRABOOM" are left out.
        assertEquals("1", ((TextView) main.findViewById(R.id.txt_found_devices_count)).getText().toString());
        assertEquals(MAC, Singletons.INSTANCE.getScannedDevicesLD().getValue().get(0).getMacAddress());
        assertFalse(shown(main, R.id.ble_controls));
    }

    @Test
    public void controlsSendTheirCommandsAndShowBatteryAndVersion() {
        StandInSpeaker speaker = new StandInSpeaker(MAC, "AL HydraBoom");
        MainActivity main = connected(speaker);
        TextView battery = main.findViewById(R.id.battery_lvl);
        TextView version = main.findViewById(R.id.txt_sw_version);
        // Battery and version come from the speaker's replies, so both are polled.
        Screens.waitFor(() -> "60%".equals(battery.getText().toString()));
        Screens.waitFor(() -> "V1.0.7".equals(version.getText().toString()));
        // The controls tutorial shows once connected and is recorded as seen.
        Screens.waitFor(() -> guideShown(main));
        assertTrue(new SharedPreferencesDal(main).isControlsTutorialShowed());
        assertEquals(main.getResources().getColor(R.color.battery_full, null),
                ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.battery_lvl_indicator).getBackground()).getColor());
        // Full alpha on the TWS tile for this model; the Jolt test below expects 0.4.
        assertEquals(1.0f, main.findViewById(R.id.lyt_tws).getAlpha(), 0f);
        // Clearing the log drops whatever was written while connecting, so only the taps below are
        // counted.
        speaker.written.clear();
        for (int id : new int[]{R.id.volumeup, R.id.volumedown, R.id.prev, R.id.next, R.id.play, R.id.pause, R.id.crd_tws, R.id.crd_light}) {
            main.findViewById(id).performClick();
        }
        RecyclerView lights = main.findViewById(R.id.rcl_lights);
        lights.getChildAt(3).performClick();
        // Eight taps plus the fourth light row give nine writes.
        Screens.waitFor(() -> speaker.written.size() == 9);
        // The list pins the exact strings and their order, so any change to a command, or to when
        // it is sent, fails here.
        assertEquals(Arrays.asList("000A020100", "000A020101", "000A021F4C", "000A021F4B", "000A021F44", "000A021F46",
                "000A021F4A", "5807000000000788", "5801FF0000000088"), speaker.written);
        // Row 0 opens the colour picker, a dialog in the controls fragment's child fragment
        // manager.
        lights.getChildAt(0).performClick();
        Screens.idle();
        Fragment controls = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ColorPickerView picker = controls.getChildFragmentManager().findFragmentByTag("ColorPickerDialogFragment").requireView().findViewById(R.id.colorPickerView);
        // The same colour is fired twice. The wait only needs the command carrying FF8000 to have
        // been written at least once.
        picker.fireColorListener(0xFFFF8000, true);
        picker.fireColorListener(0xFFFF8000, true);
        Screens.waitFor(() -> speaker.written.contains("5801FF800000" + "80" + "88"));

        // The panel offers pause while the phone plays music, play otherwise.
        assertTrue(shown(main, R.id.play) && !shown(main, R.id.pause));
        ShadowAudioManager audio = shadowOf(main.getSystemService(AudioManager.class));
        // Music is marked active before play is tapped, so the panel ends on pause. The reverse
        // below ends on play.
        audio.setIsMusicActive(true);
        Screens.tap(main, R.id.play);
        Screens.waitFor(() -> shown(main, R.id.pause) && !shown(main, R.id.play));
        audio.setIsMusicActive(false);
        Screens.tap(main, R.id.pause);
        Screens.waitFor(() -> shown(main, R.id.play) && !shown(main, R.id.pause));
    }

    @Test
    public void aLowBatteryReplyTurnsTheBarToEmptyAndJoltModelsDimTws() {
        // A lowercase name still gets the Jolt handling (TWS dimmed to 0.4), so the model match
        // here ignores case.
        StandInSpeaker speaker = new StandInSpeaker(MAC, "mini lifejacket jolt");
        // batteryReply replaces the reply that gives 60% in the controls test; this one gives 10%
        // and the empty colour.
        speaker.batteryReply = "000A830200042C";
        MainActivity main = connected(speaker);
        TextView battery = main.findViewById(R.id.battery_lvl);
        Screens.waitFor(() -> "10%".equals(battery.getText().toString()));
        assertEquals(main.getResources().getColor(R.color.battery_empty, null),
                ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.battery_lvl_indicator).getBackground()).getColor());
        assertEquals(0.4f, main.findViewById(R.id.lyt_tws).getAlpha(), 0f);
    }

    @Test
    public void disconnectForgetsTheSpeakerTearsDownAndClosesThePanel() {
        StandInSpeaker speaker = new StandInSpeaker(MAC, "AL HydraBlast");
        MainActivity main = connected(speaker);
        // The arrow is tapped before the disconnect button, which the test reaches only after it.
        Screens.tap(main, R.id.up_down_arrow);
        Screens.tap(main, R.id.disconnectd_ble_device);
        // Only confirming the dialog disconnects. The link, the remembered MAC and the current
        // name all end empty.
        press(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> !shown(main, R.id.ble_controls) && !speaker.isConnected());
        assertEquals("", new SharedPreferencesDal(main).getBLEConnectedDevice());
        assertEquals("", BleLinksDaoImpl.INSTANCE.getCurrentDevice());
    }

    /**
     * A product whose getModel is IMW1400, which the assign test matches later; the other
     * arguments are blanks, zeros and false.
     */
    private static Product product() {
        Url none = new Url("", "", "");
        return new Product("", "IMW1400", "", none, "AL HydraBoom", "", "", 0, false, false, false, false, true,
                none, none, new ArrayList<>(), new ArrayList<>(), 0, "", "");
    }

    /**
     * A saved device named Patio holding that product; the assign list and the detail screen show
     * it.
     */
    private static Device saved() {
        return new Device("Patio", "SN1", product(), 0L, new PersonalData("", "", "", ""));
    }

    @Test
    public void assignLinksTheSpeakerWhoseSettingsThenUnlinkItOnlyAfterConfirm() throws Exception {
        StandInSpeaker speaker = new StandInSpeaker(MAC, "al hydraboom");
        MainActivity main = connected(speaker);
        // The catalog holds only this product.
        ProductsCache.INSTANCE.setProducts(Arrays.asList(product()));
        // The database insert runs on its own thread and is joined, so the row exists before the
        // assign screen queries it.
        Thread insert = new Thread(() -> AltecManagerDatabase.Companion.getInstance(main).devicesDao().insert(saved()));
        insert.start();
        insert.join();
        Screens.tap(main, R.id.up_down_arrow);
        // Settings stay hidden while the speaker has no link, so the alert is tapped instead.
        assertFalse(shown(main, R.id.ble_settings));
        Screens.tap(main, R.id.alert);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent next;
        // Skips any other activities MainActivity started until it finds the assign screen's
        // intent.
        do next = Screens.nextStarted(main); while (!AssignScreenActivity.class.getName().equals(next.getComponent().getClassName()));
        // MainActivity is paused while the assign screen is in front and resumed below so the new
        // link shows.
        mainScreen.pause();
        // A first assign screen shows that Cancel just finishes it.
        AssignScreenActivity cancelled = Screens.start(AssignScreenActivity.class, next);
        Screens.tap(cancelled, R.id.cancel);
        assertTrue(cancelled.isFinishing());
        AssignScreenActivity assign = Screens.start(AssignScreenActivity.class, next);
        RecyclerView list = assign.findViewById(R.id.speakers_list);
        Screens.waitFor(() -> Screens.withText(list, "Patio") != null);
        // Nothing is linked before a row is picked.
        assertFalse(BleLinksDaoImpl.INSTANCE.isCurrentLinked());
        View row = Screens.withText(list, "Patio");
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        Screens.idle();
        assertTrue(assign.isFinishing());
        // The link is stored under the speaker's name as the speaker reports it, lowercase here.
        assertEquals("IMW1400", BleLinksDaoImpl.INSTANCE.getLinks().get("al hydraboom").getModel());

        mainScreen.resume();
        Screens.idle();
        // Once linked, the alert is gone and the settings button can be tapped.
        assertFalse(shown(main, R.id.alert));
        Screens.tap(main, R.id.ble_settings);
        assertFalse(shown(main, R.id.ble_controls));
        // Settings open in fragment_container, and the controls fragment in controls_container
        // shows the linked model with its header hidden.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BleSettings);
        View controls = main.getSupportFragmentManager().findFragmentById(R.id.controls_container).requireView();
        assertEquals(View.GONE, controls.findViewById(R.id.header).getVisibility());
        assertEquals("IMW1400", ((TextView) controls.findViewById(R.id.device_model)).getText().toString());
        Screens.tap(main, R.id.unlink_device);
        // Declining keeps the link. Only the positive button unlinks, which also closes
        // BleSettings.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(BleLinksDaoImpl.INSTANCE.isCurrentLinked());
        Screens.tap(main, R.id.unlink_device);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(BleLinksDaoImpl.INSTANCE.isCurrentLinked());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BleSettings);
        Screens.tap(main, R.id.ble_button);
        // Back on the BLE panel, the alert returns and settings hide.
        assertTrue(shown(main, R.id.alert) && !shown(main, R.id.ble_settings));
    }

    @Test
    public void warmUpNeedsAHeadsetThenLoopsTheWarmUpSoundUntilStoppedOrLeft() {
        StandInSpeaker.phone(true, false);
        // No catalog is cached, so the detail screen must open from the saved device alone.
        ProductsCache.INSTANCE.setProducts(null);
        MainActivity main = Screens.start(MainActivity.class, null);
        main.navigateTo(SpeakerDetailFragment.Companion.create(saved()), true, false);
        Screens.idle();
        Screens.tap(main, R.id.warm_up);
        Screens.tap(main, R.id.start_warm_up);
        // Before any A2DP connection, start shows the warm-up alert and starts no service.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.warm_up_dialog_m), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(main.getApplication()).getNextStartedService());
        // A speaker that only streams audio (A2DP) is enough.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // With A2DP connected, start begins MediaPlayerService and the label switches to stop.
        Screens.tap(main, R.id.start_warm_up);
        TextView text = main.findViewById(R.id.start_warm_up_text);
        assertEquals(main.getString(R.string.stop_warm_up), text.getText().toString());
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
        // A second tap stops the service and restores the start label.
        Screens.tap(main, R.id.start_warm_up);
        assertEquals(main.getString(R.string.start_warm_up), text.getText().toString());
        assertNotNull(shadowOf(main.getApplication()).getNextStoppedService());
        // Leaving the screen while warming up also stops the service.
        Screens.tap(main, R.id.start_warm_up);
        main.onBackPressed();
        Screens.idle();
        assertNotNull(shadowOf(main.getApplication()).getNextStoppedService());

        // ShadowMediaPlayer's MediaInfo(1000, 0) gives every data source a 1000 ms duration and no
        // preparation delay, so the player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service is built from the intent captured above and started once.
        ServiceController<MediaPlayerService> started = Robolectric.buildService(MediaPlayerService.class, service).create().startCommand(0, 1);
        MediaPlayerService player = started.get();
        Screens.idle();
        assertTrue(player.getPlayback().getPlayer().isLooping());
        assertTrue(player.getPlayback().getPlayer().isPlaying());
        // Started again, or restarted by the system with no intent: one player plays, the old one is released.
        MediaPlayer first = player.getPlayback().getPlayer();
        player.onStartCommand(null, 0, 2);
        Screens.idle();
        // The first player ends in END, meaning it was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(player.getPlayback().getPlayer().isPlaying());
        // Destroying the service releases the current player as well.
        started.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.getPlayback().getPlayer()).getState());
    }

    @Test
    public void theCodesAndConversionsTheSpeakerSpeaks() {
        // hexToColorCommand accepts upper- and lowercase digits.
        assertEquals("5801FFFFFF00FE88", com.welvirel.am.ble.UtilsKt.hexToColorCommand("FFFFFF"));
        assertEquals("5801FF7F00007F88", com.welvirel.am.ble.UtilsKt.hexToColorCommand("ff7f00"));
        assertEquals("5801010203000788", com.welvirel.am.ble.UtilsKt.hexToColorCommand("010203"));
        assertEquals("100", UtilsKt.getBatteryPercentByHex("000A8302001068"));
        // A reply one digit short gives an empty percent instead of a number.
        assertEquals("", UtilsKt.getBatteryPercentByHex("000A830200106"));
        // hexStringToByteArray and bytesToHex round-trip, and bytesToHex prints uppercase.
        assertEquals("00FF7F80", com.welvirel.am.ble.RxBleUtils.bytesToHex(com.welvirel.am.ble.UtilsKt.hexStringToByteArray("00FF7F80")));
        // Bytes are read big-endian: 1 × 256 + 2 = 258.
        assertEquals(258, com.welvirel.am.ble.RxBleUtils.byteArrayToInt(new byte[]{0, 0, 1, 2}));
        // intToByteArray and byteArrayToInt round-trip a negative value.
        assertEquals(-2, com.welvirel.am.ble.RxBleUtils.byteArrayToInt(com.welvirel.am.ble.RxBleUtils.intToByteArray(-2)));
    }
}
