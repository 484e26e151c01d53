/*
 * Wraps an RxAndroidBle client to find, connect to and talk to one BLE device at a time. scan
 * filters advertisements by name, records matches in a shared LiveData list, and reconnects to the
 * MAC address saved in shared preferences. connectTo keeps the link only while the phone's headset
 * profile is connected, and stores it in rxBleConnection. sendCommand and the read methods work
 * only once that field is set; each read subscribes to a notification characteristic first, then
 * writes a hex command and filters replies by hex prefix. teardown undoes scan and link state and
 * posts a disconnect event, and static helpers convert between bytes, ints and hex text.
 */
package com.welvirel.am.ble;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.welvirel.am.Event;
import com.welvirel.am.R;
import com.welvirel.am.dao.BleLinksDaoImpl;
import com.welvirel.am.dao.SharedPreferencesDal;
import com.welvirel.am.data.Singletons;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class RxBleUtils {
    /**
     * Location dialog, built the first time it is needed and reused by later calls to
     * showLocationDialog.
     */
    Dialog dialog;
    private static final String TAG = RxBleUtils.class.getSimpleName();
    public static final String BLE_DEVICE_CONNECTED = "BLE_DEVICE_CONNECTED";
    private final Context context;
    private RxBleClient rxBleClient;
    /**
     * Set only after a successful connection backed by a headset link, and reset to null by
     * teardown; every send and read method does nothing while it is null.
     */
    RxBleConnection rxBleConnection;
    Disposable testConnection = null;

    Disposable disposableConnection;
    Disposable scanSubscription;
    /**
     * Hold the battery and version notification listeners so that a repeated read can dispose the
     * previous one before subscribing again.
     */
    Disposable batteryNotification;
    Disposable versionNotification;
    /**
     * Lowercase name fragments; isAltecDevice lowercases the advertised name and accepts it if it
     * contains any of them.
     */
    private static final List<String> deviceNames = Arrays.asList("al hydrajolt", "al hydrablast", "al hydraboom", "al hydrashock", "lifejacket", "mini lifejacket jolt");

    private boolean connected;

    /**
     * Setting this to true from outside blocks scan just as a real connection does; teardown sets
     * it back to false.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public RxBleUtils(Context context) {
        this.context = context;
        this.rxBleClient = RxBleClient.create(context);
    }

    /**
     * Starts an unfiltered scan unless already connected; activityContext is used only to build
     * the location dialog.
     */
    public void scan(Context activityContext) {
        if (connected) {
            return;
        }
        try {
            scanSubscription = rxBleClient.scanBleDevices(
                    new ScanSettings.Builder()
                            .build()
            )
                    .subscribe(
                            scanResult -> {
                                Log.d(TAG, scanResult.getBleDevice().getMacAddress() + " :::: " + scanResult.getBleDevice().getName());
                                // Devices without a name, or whose name matches no fragment, are
                                // ignored and the scan keeps running.
                                if (scanResult.getBleDevice().getName() == null || !isAltecDevice(scanResult.getBleDevice().getName())) {
                                    return;
                                }
                                // Disposes the scan at the first matching device, so later
                                // advertisements from this scan are not processed.
                                scanSubscription.dispose();
                                // Counts list entries with the same MAC address, and the device is
                                // added only when the count is zero, so a repeat sighting across
                                // scans does not duplicate it. The list returned by getValue()
                                // must already be non-null.
                                int count = Singletons.INSTANCE.getScannedDevicesLD().getValue().stream().filter(device -> device.getMacAddress().equals(scanResult.getBleDevice().getMacAddress())).collect(Collectors.toList()).size();
                                if (count < 1) {
                                    Singletons.INSTANCE.getScannedDevicesLD().getValue().add(scanResult.getBleDevice());
                                    // Posting the same list instance back makes the LiveData
                                    // notify its observers, which adding to the list alone does
                                    // not do.
                                    Singletons.INSTANCE.getScannedDevicesLD().postValue(Singletons.INSTANCE.getScannedDevicesLD().getValue());
                                }

                                // Auto-connects only when the found device's MAC equals the one
                                // saved in shared preferences; a missing or empty saved value
                                // skips this step.
                                String prevConnectedDevice = new SharedPreferencesDal(context).getBLEConnectedDevice();
                                if (prevConnectedDevice != null && !prevConnectedDevice.isEmpty()) {
                                    if(scanResult.getBleDevice().getMacAddress().equals(prevConnectedDevice))
                                        connectTo(scanResult.getBleDevice(), b -> {
                                            if (b) {
                                                // On success, both the main-device event and the
                                                // general connected event carry the device, each
                                                // wrapped in a new Event.
                                                Singletons.INSTANCE.getDeviceMainConnectedEvent().postValue(new Event<>(scanResult.getBleDevice()));
                                                Singletons.INSTANCE.getDeviceConnectedEvent().postValue(new Event<>(scanResult.getBleDevice()));
                                            }
                                            return null;
                                        });
                                }
                            },
                            throwable -> {
                                Log.d(TAG, throwable.getLocalizedMessage());
                                // Location errors are detected by a case-insensitive match on the
                                // error message text; other scan errors are only logged.
                                if (throwable.getLocalizedMessage().toLowerCase().contains("Location Services disabled".toLowerCase())) {
                                    showLocationDialog(activityContext);
                                }
                            }
                    );
        } catch (BleScanException bse) {
            // A BleScanException thrown synchronously by the scan call also opens the location
            // dialog, whatever its reason.
            showLocationDialog(activityContext);
        }
    }

    private void showLocationDialog(Context activityContext) {
        // Tears down the scan and the link first, which also posts a disconnected event, before
        // asking the user to enable location.
        teardown();
        if (null == dialog) {
            dialog = new AlertDialog.Builder(activityContext)
                    .setTitle(R.string.location_disabled_title)
                    .setMessage(R.string.location_disabled_message)
                    .setNegativeButton(R.string.cancel, (di, i) -> di.dismiss())
                    .setPositiveButton(R.string.open_settings, (di, i) -> {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the system location settings using the constructor context, not
                        // activityContext.
                        context.startActivity(intent);
                        di.dismiss();
                    })
                    .create();
        }
        // The cached dialog is shown only if it is not already on screen, so repeated scan errors
        // do not stack dialogs.
        if (!dialog.isShowing())
            dialog.show();
    }

    public void stopScan() {
    }

    private boolean isAltecDevice(String name) {
        for (String deviceName : deviceNames) {
            // Matching is substring containment after lowercasing, so an advertised name in any
            // capitalization, with extra words around a listed fragment, still matches.
            if (name.toLowerCase().contains(deviceName))
                return true;
        }
        return false;
    }

    /**
     * Connects to device unless a link is already stored; onConnected may be null, and is called
     * with true when the link is kept and with false when it is dropped or fails. A call made
     * while rxBleConnection is set does nothing and never calls onConnected.
     */
    public void connectTo(RxBleDevice device, Function1<Boolean, Unit> onConnected) {
        if (this.rxBleConnection == null) {
            // establishConnection(false) asks for a direct connection rather than an auto-connect
            // that waits for the device to appear.
            this.disposableConnection = device
                    .establishConnection(false)
                    .subscribe(
                            rxBleConnection -> {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                // The BLE link is kept only when the default adapter reports the
                                // headset profile as connected at that moment; any other state
                                // releases it.
                                int con = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                                if (con == BluetoothProfile.STATE_CONNECTED) {
                                    this.rxBleConnection = rxBleConnection;
                                    Log.d(TAG, "Connected to " + device.getName());

                                    connected = true;
                                    // Records the device name as the current device, which
                                    // teardown later clears.
                                    BleLinksDaoImpl.INSTANCE.setCurrentDevice(device.getName());

                                    if (onConnected != null) {
                                        onConnected.invoke(true);
                                    }

                                    // A local broadcast lets in-app receivers registered for
                                    // BLE_DEVICE_CONNECTED react to the new link.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BLE_DEVICE_CONNECTED));
                                    // Any scan still running is stopped once a link is in place.
                                    if (scanSubscription != null)
                                        scanSubscription.dispose();
                                } else {
                                    // The unused link is released at once.
                                    if (disposableConnection != null)
                                        disposableConnection.dispose();
                                    if (onConnected != null) {
                                        onConnected.invoke(false);
                                    }
                                }
                            }, throwable -> {
                                Log.d(TAG, throwable.getLocalizedMessage());
                                // A link that was up and dropped is cleared, so the device can be
                                // scanned and connected again.
                                if (this.rxBleConnection != null)
                                    teardown();
                                if (onConnected != null) {
                                    onConnected.invoke(false);
                                }
                            }
                    );
        }
    }

    // async
    public void sendCommand(String commandHex, Consumer<String> onFinish) {
        // Does nothing without a connection; after a write error onFinish gets an empty reply.
        if (rxBleConnection != null) {
            // The hex text is turned into bytes and written to this fixed characteristic; on
            // success, onFinish receives the bytes passed to the callback as uppercase hex.
            rxBleConnection.writeCharacteristic(
                    UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5"),
                    UtilsKt.hexStringToByteArray(commandHex))
                    .subscribe(bytes -> {
                        Log.d(TAG, "OK " + bytesToHex(bytes));
                        String resp = bytesToHex(bytes);
                        onFinish.accept(resp);
                    }, throwable -> {
                        Log.d(TAG, throwable.getLocalizedMessage());
                        onFinish.accept("");
                    });
        }
    }

    //async
    public void readBatteryLevel(Consumer<String> onFinish) {
        if (rxBleConnection != null) {
            // The command is sent only after the notification is set up, so the reply cannot
            // arrive before the listener exists. An earlier read's listener is disposed first.
            if (batteryNotification != null)
                batteryNotification.dispose();
            // doOnNext fires once when the notification is ready and sends the battery command;
            // flatMap then turns each notification into a byte array.
            batteryNotification = rxBleConnection.setupNotification(UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5"))
                    .doOnNext(notificationObservable -> {
                        // wait for response on this port
                        sendCommand("000A0302", s -> {
                            // do nothing
                        });
                    }).flatMap(notificationObservable -> notificationObservable)
                    .subscribe(bytes -> {
                        String response = bytesToHex(bytes);
                        // Only notifications with this prefix are taken as battery replies, and
                        // others on the shared characteristic are ignored. The subscription stays
                        // open, so every later matching notification updates the level and calls
                        // onFinish again.
                        if (response.startsWith("000A8302")) {
                            Log.d(TAG, "Battery level " + response);
                            // The percentage text is derived from the full reply, then both stored
                            // in BleLinksDaoImpl and passed to the caller.
                            String percent = com.welvirel.am.UtilsKt.getBatteryPercentByHex(response);
                            BleLinksDaoImpl.INSTANCE.setBatteryLevel(percent);
                            onFinish.accept(percent);
                        }
                    }, throwable -> {
                        Log.d(TAG, throwable.getLocalizedMessage());
                    });
        }
    }

    public void readHWVersion(Consumer<String> onFinish) {
        if (rxBleConnection != null) {
            if (versionNotification != null)
                versionNotification.dispose();
            versionNotification = rxBleConnection.setupNotification(UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5"))
                    .doOnNext(notificationObservable -> {
                        // wait for response on this port
                        sendCommand("4150505F4745545F564552", s -> {
                            // do nothing
                        });
                    }).flatMap(notificationObservable -> notificationObservable)
                    .subscribe(bytes -> {
                        String response = bytesToHex(bytes);
                        // Replies with the battery or slave-name prefixes arrive on the same
                        // characteristic and are skipped; any other notification is read as the
                        // version text.
                        if (response.startsWith("000A8302") || response.startsWith("000A021F")) {
                            // do nothing
                        } else {
                            Log.d(TAG, "HW Version " + bytesToHex(bytes));
                            //ASCII
                            StringBuilder output = new StringBuilder();
                            int i;
                            // Each pair of hex digits becomes one character; for example, "4142"
                            // gives "AB".
                            for (i = 0; i < response.length(); i += 2) {
                                String str = response.substring(i, i + 2);
                                output.append((char) Integer.parseInt(str, 16));
                            }
                            onFinish.accept(output.toString());
                        }
                    }, throwable -> {
                        Log.d(TAG, throwable.getLocalizedMessage());
                    });
        }
    }

    public void readSlaveName(Consumer<String> onFinish) {
        if (rxBleConnection != null) {
            // Sends the command once notifications are ready and logs replies with the matching
            // prefix; the subscription is not stored, so nothing in this class disposes it.
            rxBleConnection.setupNotification(UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5"))
                    .doOnNext(notificationObservable -> {
                        Log.d(TAG, "Listening for response endpoint");
                        // wait for response on this port
                        sendCommand("000A021F49", System.out::println);
                    }).flatMap(notificationObservable -> notificationObservable)
                    .subscribe(bytes -> {
                        if (bytesToHex(bytes).startsWith("000A021F")) {
                            Log.d(TAG, "Slave name " + bytesToHex(bytes));
                        }
                    }, throwable -> {
                        Log.d(TAG, throwable.getLocalizedMessage());
                    });
        }
    }

    /**
     * Reads the first four bytes as a big-endian int, so the array needs at least four elements;
     * for example, {0x00, 0x00, 0x01, 0x02} gives 258. Each byte is masked with 0xff first so that
     * negative bytes do not sign-extend into the higher bits.
     */
    public static int byteArrayToInt(byte[] b) {
        return (b[3] & 0xff) | ((b[2] & 0xff) << 8) | ((b[1] & 0xff) << 16) | ((b[0] & 0xff) << 24);
    }

    /**
     * Inverse of byteArrayToInt, high byte first: 258 gives {0x00, 0x00, 0x01, 0x02}, and -1 gives
     * four 0xFF bytes.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) ((value >> 24) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) (value & 0xff)
        };
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte with no separators. For byte 0xA5 (-91 as a Java
     * byte), v is 165; 165 >>> 4 is 10, giving 'A', and 165 & 0x0F is 5, giving "A5". An empty
     * array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Stops any scan and releases the link, then clears the connection state so that scan and
     * connectTo work again. The disconnected event is posted on every call, even when nothing was
     * connected.
     */
    public void teardown() {
        Log.d(TAG, "Teardown");
        if (scanSubscription != null)
            scanSubscription.dispose();
        if (disposableConnection != null)
            disposableConnection.dispose();
        Singletons.INSTANCE.getDeviceDisconnectedEvent().postValue(new Event<>(true));
        // Resetting this lets a later connectTo start a new connection, and makes send and read
        // calls do nothing until then.
        rxBleConnection = null;
        connected = false;
        BleLinksDaoImpl.INSTANCE.setCurrentDevice("");
    }
}
