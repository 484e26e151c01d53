/*
 * Hosts the app's single fragment container and its toolbar, and keeps the toolbar buttons, the
 * slide-out menu (b_menu), the more menu, the BLE control panel and the shared overlay in step,
 * with each button's tint following its panel's visibility. onCreate wires every click listener,
 * an ACL receiver and observers on the Singletons LiveData for scanned devices, main-device
 * connects and disconnects. onStart registers the network, local BLE-connected and adapter-state
 * receivers, and onStop unregisters the same three, so those receivers are live only while the
 * activity is started. Navigation runs through navigateTo, and homeClick resets the stack to a
 * fresh DashboardFragment. Device counts loaded by updateDevicesList decide whether the speakers
 * and headphones menu entries open a list or the add screen.
 */
package com.welvirel.am

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResultListener
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.makeramen.roundedimageview.RoundedImageView
import com.welvirel.am.ble.RxBleUtils
import com.welvirel.am.dao.BleLinksDaoImpl
import com.welvirel.am.dao.SharedPreferencesDal
import com.welvirel.am.data.Singletons
import com.welvirel.am.fragments.AddSpeakerFragment
import com.welvirel.am.fragments.AltecFragment
import com.welvirel.am.fragments.BLEConnectFragment
import com.welvirel.am.fragments.DashboardFragment
import com.welvirel.am.fragments.RTDevicesFragment
import com.welvirel.am.fragments.SpeakersFragment
import com.welvirel.am.fragments.SubscriptionDialogFragment
import com.welvirel.am.fragments.SupportFragment
import com.welvirel.am.fragments.TestDialogFragment
import kotlin.concurrent.thread
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.okButton
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity(), OnMenuClick {

    companion object {
        /**
         * Log tag for this activity; the !! asserts that the simple class name is non-null.
         */
        val TAG = MainActivity::class.java.simpleName!!
    }

    /**
     * Filled by updateDevicesList on a worker thread and read by speakersClick and
     * headphonesClick. While they are still 0, before the load finishes or when the table is
     * empty, those clicks open AddSpeakerFragment instead of the list.
     */
    private var speakersCount: Int = 0
    private var headphonesCount: Int = 0

    /**
     * Registered in onStart and unregistered in onStop. On a connectivity change that arrives
     * while registered, it resets navigation to the dashboard through homeClick.
     */
    var networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        var handler: Handler = Handler()
        private fun connectivityAction(intent: Intent): Boolean =
            intent.action == ConnectivityManager.CONNECTIVITY_ACTION


        // The filter used in onStart holds only CONNECTIVITY_ACTION, so the action check passes
        // for every delivered intent; intent!! throws if the system passes a null intent.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (connectivityAction(intent!!))
                // registerReceiver replays the last sticky connectivity intent at once, so without
                // this check each onStart would also reset navigation. onStart handles the offline
                // case itself with isNetworkAvailable.
                if (!isInitialStickyBroadcast) { // Skip the initial sticky broadcast
                    homeClick()
                }
        }
    }

/**
 * Tutorial created by setupControlsTutorial. Kept in a field so the tutorial's own callback and
 * onBackPressed can close it; it stays null until the tutorial is first built.
 */
var controlsTut :AppTutorial? = null;

    /**
     * Both receivers are built in onCreate and registered and unregistered in onStart and onStop;
     * the null checks there only skip them if onCreate has not assigned them.
     */
    private var connectionBroadcastReceiver: BroadcastReceiver? = null
    private var bluetoothStateReceiver: BroadcastReceiver? = null


    /**
     * Looks up views inside the fragment currently in R.id.container; each !! throws if no
     * fragment is there. The tutorial is anchored on controlsView with the controls_tut_desc_1
     * text centred. The last lambda closes it through controlsTut, which is assigned before show()
     * so that the lambda finds the instance when it is invoked.
     */
    private fun setupControlsTutorial() {
        val controlsView = supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById<RelativeLayout>(R.id.cotrols_master_view)
        val btnPower = supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById<MaterialCardView>(R.id.btn_power)
        val volumeControlsView = supportFragmentManager.findFragmentById(R.id.container)?.view?.findViewById<LinearLayout>(R.id.lyt_volumes)
        val mainControlsView = supportFragmentManager.findFragmentById(R.id.container)?.view?.findViewById<LinearLayout>(R.id.lyt_main_controls)
        val volumeMinusView = supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById<MaterialCardView>(R.id.btn_vminus)
        val volumePlusView = supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById<MaterialCardView>(R.id.btn_vplus)
        val lightControlsView = supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById<RecyclerView>(R.id.colors_list)
        // Null when the colors list has not yet bound a view holder for position 0.
        val collapseView = lightControlsView?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<MaterialCardView>(R.id.crd_light_item);

        val nextCard = getTutNextCard(this@MainActivity, 50);
        val skipCard = getTutSkipCard(this@MainActivity);

        controlsTut = AppTutorial(
            this@MainActivity,
            controlsView,
            SpannableStringBuilder().append(getString(R.string.controls_tut_desc_1)),
            Gravity.CENTER,
            nextCard,
            skipCard,
            { _: View ->
                controlsTut?.close()
            }
        );

        controlsTut?.show();

    }

    /**
     * Tint for ble_button: m_ble_icon only when isBluetoothHeadsetConnected holds, otherwise
     * black. Every handler that changes the BLE panel re-tints through this method, so the icon
     * reflects the connection state.
     */
    fun getBleColor() = if(isBluetoothHeadsetConnected()) R.color.m_ble_icon else R.color.black

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so that the layout is inflated with the forced font scale of
        // 1.
        adjustFontScale(resources.configuration)

        Log.d(TAG, "onCreate")
        setContentView(R.layout.app_bar_main)

        // The search view starts invisible; the toolbar search button reveals its bar and expands
        // it.
        findViewById<SearchView>(R.id.searchView).apply {
            visibility = View.INVISIBLE;
        }


        setStatusBarColor(this, R.color.black)


        // The dashboard is the root screen and is not put on the back stack, so pressing back
        // there reaches the exit dialog in onBackPressed.
        navigateTo(DashboardFragment(), false)
        updateDevicesList()

        // Closes an open BLE panel first and restores its icon tint, then toggles b_menu and the
        // overlay together so the overlay follows the menu.
        findViewById<ImageView>(R.id.menu_button).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.ble_controls)?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ble_controls)?.toggleWithSlide()
                findViewById<ImageView>(R.id.ble_button)?.let { tint(it, getBleColor()) }
            }

            findViewById<LinearLayout>(R.id.b_menu).toggleWithSlide()

            findViewById<View>(R.id.overlay).toggleVisibility()
        }

        // Closes the more menu and b_menu first. With a headset and BLE device connected, it
        // toggles the BLE panel and re-tints the button once the slide completes; otherwise it
        // opens BLEConnectFragment with the header, shadow and bottom bar hidden.
        findViewById<ImageView>(R.id.ble_button).setOnClickListener {
            if(findViewById<LinearLayout>(R.id.more_menu)?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.more_menu)?.toggleVisibility()
            }
            if (findViewById<LinearLayout>(R.id.b_menu)?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.b_menu)?.toggleVisibility()
            }

            if(isBluetoothHeadsetConnected()) {

                findViewById<LinearLayout>(R.id.ble_controls ).toggleWithSlide {
                    findViewById<ImageView>(R.id.ble_button)?.let { tint(it, getBleColor()) }
                }
                findViewById<View>(R.id.overlay ).toggleVisibility()

            } else {
                val bleFragment = BLEConnectFragment()
                navigateTo(bleFragment);
                // The fragment result under key "BLEConnectFragment" brings the hidden header
                // views back through ShowHeaderListener and refreshes the BLE icon colour.
                bleFragment.setFragmentResultListener("BLEConnectFragment") { key, bundle ->
                    ShowHeaderListener(this).invoke(key, bundle)
                    findViewById<ImageView>(R.id.ble_button)?.let { tint(it, getBleColor()) }
                }

                findViewById<View>(R.id.toolbar_shadow).hide()
                findViewById<LinearLayout>(R.id.local_header).hide()
                findViewById<CardView>(R.id.bottom_bar).hide()

            }
        }

        // ACL link events for any Bluetooth device: a disconnect tears down the BLE helper and a
        // connect starts a new scan. This receiver is registered once here, not in onStart.
        val aclFilter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        aclFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent!!.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                    AltecManagerApplication.instance.rxBleUtils.teardown()
                } else if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED) {
                    AltecManagerApplication.instance.rxBleUtils.scan(this@MainActivity)
                }
            }
        }, aclFilter)

        // Reacts to the local RxBleUtils.BLE_DEVICE_CONNECTED broadcast, which onStart subscribes
        // to, by refreshing the BLE icon colour.
        connectionBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                findViewById<ImageView>(R.id.ble_button)?.let { tint(it, getBleColor()) }
            }
        }

        // The tag stores the last seen visibility. Global layout callbacks fire on every layout
        // pass, so the comparison re-tints menu_button only when visibility really changed, for
        // example from GONE to VISIBLE, which gives it the m_altec_b tint.
        findViewById<LinearLayout>(R.id.b_menu).apply {
            tag = visibility
            viewTreeObserver.addOnGlobalLayoutListener {
                if (tag != visibility) {
                    tag = visibility
                    if (visibility == View.VISIBLE)
                        tint(this@MainActivity.findViewById<ImageView>(R.id.menu_button), R.color.m_altec_b)
                    else
                        tint(this@MainActivity.findViewById<ImageView>(R.id.menu_button), R.color.black)

                }
            }
        }
        initMenu()

        // This touch listener returns false, so the click listener below still receives taps.
        // Holding the button for the listener's duration opens the test dialog.
        findViewById<ImageView>(R.id.more_menu_button).setOnTouchListener(TouchLongPressListener(this))


        findViewById<ImageView>(R.id.more_menu_button).setOnClickListener {
            // The BLE panel is closed before the more menu opens so that only one panel shares the
            // overlay.
            if(findViewById<LinearLayout>(R.id.ble_controls )?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ble_controls )?.toggleWithSlide()
                findViewById<ImageView>(R.id.ble_button)?.let { tint(it, getBleColor()) }
            }

            // Visibility is read before the toggle. A menu that is visible now is about to close
            // and gets black; a hidden one is about to open and gets m_altec_b.
            findViewById<ImageView>(R.id.more_menu_button)?.let { tint(it, if(findViewById<LinearLayout>(R.id.more_menu)?.visibility == View.VISIBLE) R.color.black else R.color.m_altec_b ) }

            findViewById<LinearLayout>(R.id.more_menu).toggleWithSlide()

            findViewById<View>(R.id.overlay).toggleVisibility()
        }

        // Tapping the overlay closes every open panel, resets the more-menu icon and hides the
        // overlay itself.
        findViewById<View>(R.id.overlay).setOnClickListener {
            if(findViewById<LinearLayout>(R.id.more_menu).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.more_menu)?.toggleVisibility()
            }
            if (findViewById<LinearLayout>(R.id.b_menu).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.b_menu).toggleVisibility()
            }
            if (findViewById<LinearLayout>(R.id.ble_controls).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ble_controls)?.toggleVisibility()
            }

            findViewById<ImageView>(R.id.more_menu_button)?.let { tint(it, R.color.black) }

            findViewById<View>(R.id.overlay).hide()
        }

        // Returns to the dashboard and closes the overlay and both menus so that nothing stays
        // open over the new screen.
        findViewById<ImageView>(R.id.toolbar_home).setOnClickListener {
            homeClick()
            findViewById<View>(R.id.overlay).hide()
            findViewById<LinearLayout>(R.id.more_menu).hide()
            findViewById<LinearLayout>(R.id.b_menu).hide()
        }

        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            onBackPressed();
        }

        // Closes each open panel and restores its button tint, then toggles the search bar.
        // Setting isIconified to false expands the search view as the bar appears.
        findViewById<ImageView>(R.id.toolbar_search).setOnClickListener {
            if(findViewById<LinearLayout>(R.id.more_menu)?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.more_menu).hide();
                findViewById<ImageView>(R.id.more_menu_button)?.let { tint(it, R.color.black) }
            }
            if(findViewById<LinearLayout>(R.id.ble_controls)?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ble_controls).hide();
                findViewById<ImageView>(R.id.ble_button)?.let { tint(it, getBleColor()) }
            }
            if(findViewById<LinearLayout>(R.id.b_menu)?.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.b_menu).hide();
                findViewById<ImageView>(R.id.menu_button)?.let { tint(it, R.color.black) }
            }
            findViewById<LinearLayout>(R.id.search_bar).toggleVisibility()
            findViewById<SearchView>(R.id.searchView).isIconified = false;
        }



        // The three social buttons open their pages inside InternalBrowserActivity through open.
        findViewById<RoundedImageView>(R.id.facebook).setOnClickListener {

            open("https://www.facebook.com/examplebrand")

        }
        findViewById<RoundedImageView>(R.id.twitter).setOnClickListener {
            open("https://www.twitter.com/@ExampleBrand")
        }
        findViewById<RoundedImageView>(R.id.instagram).setOnClickListener {
            open("https://www.instagram.com/examplebrand/")
        }


        // Help and about run their action, then close the more menu and overlay they were opened
        // from.
        findViewById<TextView>(R.id.help_button).setOnClickListener {
            helpClick();

            findViewById<LinearLayout>(R.id.more_menu).hide()
            findViewById<View>(R.id.overlay).hide()
        }

        findViewById<TextView>(R.id.about_button).setOnClickListener {
            aboutClick();

            findViewById<LinearLayout>(R.id.more_menu).hide()
            findViewById<View>(R.id.overlay).hide()
        }

        // Capitalize the words of the menu item labels
        val ids = listOf(
                R.id.m_altec, R.id.m_my_headphones, R.id.m_my_speakers, R.id.m_add_speaker, R.id.m_rt, R.id.m_support
        )
        // Only direct TextView children are changed; rows missing from the layout are skipped
        // through the safe call.
        for (id in ids) {
            findViewById<ViewGroup>(id)?.apply {
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child is TextView) {
                        child.text = child.text.toString().capitalizeWords()
                    }
                }
            }
        }


        // Asks for external storage write permission through Dexter. Grant and denial are ignored,
        // and in the rationale case the request simply continues so the system prompt appears
        // without extra explanation.
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                }

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    token?.continuePermissionRequest()
                }
            })
            .check()


        // The subscription dialog is shown when the preferences report it is time to promote
        // again; it is shown with an empty fragment tag.
        val dal = SharedPreferencesDal(this)
        if (dal.isTimeToPromoteAgain()) {
            SubscriptionDialogFragment().show(supportFragmentManager, "")
        }

        // Tapping the media popup hides it, and hideMediaPopup does the same from outside.
        findViewById<LinearLayout>(R.id.media_popup).setOnClickListener {
            it.hide()
        }


        val cnt = dal.getRunCounter()
        Log.d(TAG, "Run counter $cnt")
        // The popup is shown only when the run counter equals exactly 3, so it appears on a single
        // launch.
        if (cnt == 3L) {
            findViewById<LinearLayout>(R.id.media_popup).show()

        }

        //check BLE state
        val adapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, and that is published as disabled.
        Singletons.bluetoothEnabledLD.postValue(adapter != null && adapter.isEnabled);

        //track Bluetooth adapter state changes

        bluetoothStateReceiver =   object : BroadcastReceiver() {
            // Attached to ACTION_STATE_CHANGED in onStart. A missing state extra falls back to
            // ERROR, which matches neither branch and is ignored.
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    val stateExtra = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )
                    when (stateExtra) {
                        // TURNING_ON is treated as on, but reconnectBle checks isEnabled, which is
                        // true only in STATE_ON, so the scan normally starts on the later STATE_ON
                        // broadcast.
                        BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON -> {
                            //Reconnect BLE
                            Singletons.bluetoothEnabledLD.postValue(true);
                            reconnectBle()
                        }
                        // Going off tears down the BLE helper, closes the panel and overlay, and
                        // empties the scanned list so the scanned-devices observer hides the
                        // found-device badge.
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                            Singletons.bluetoothEnabledLD.postValue(false);
                            AltecManagerApplication.instance.rxBleUtils.teardown()

                            findViewById<View>(R.id.overlay ).hide()

                            if(findViewById<LinearLayout>(R.id.ble_controls)?.visibility == View.VISIBLE) {
                                findViewById<LinearLayout>(R.id.ble_controls)?.toggleVisibility()
                            }

                            Singletons.scannedDevicesLD.postValue(arrayListOf())
                        }

                    }
                }
            }
        }




        // Keeps the found-device badge in step with the scan results: an empty list hides it, and
        // for example three devices show "3".
        Singletons.scannedDevicesLD.observe(this@MainActivity, {

            if(it.isEmpty()) {
                findViewById<MaterialCardView>(R.id.crd_found_device_count).hide();
            }
            else {
                findViewById<MaterialCardView>(R.id.crd_found_device_count).show();
                findViewById<TextView>(R.id.txt_found_devices_count).apply {
                    text = it.count().toString();
                }
            }

        });


        // Handles a main-device connect only when contentIfNotHandled yields a device. The BLE
        // panel opens with the overlay, and the connected device leaves the scanned list and the
        // badge.
        Singletons.deviceMainConnectedEvent.observe(this@MainActivity, {
            it.contentIfNotHandled?.let { device ->
                findViewById<LinearLayout>(R.id.ble_controls ).toggleWithSlide {
                    findViewById<ImageView>(R.id.ble_button)?.let { tint(it, getBleColor()) }
                }

                // remove mutates the list in place, so the same list is posted again to make
                // observers run.
                Singletons.scannedDevicesLD.value?.remove(device)

                Singletons.scannedDevicesLD.postValue(Singletons.scannedDevicesLD.value)

                findViewById<View>(R.id.overlay ).toggleVisibility()

                findViewById<MaterialCardView>(R.id.crd_found_device_count).hide();

                val dal = SharedPreferencesDal(this)

                // Only the first time, per the preference flag: after 500 ms the fragment's
                // wordmark and collapse arrow are set up, and the tutorial is built 200 ms after
                // that so its anchor views have been laid out. The flag is saved at once, before
                // those delayed steps run.
                if(!dal.isControlsTutorialShowed())
                {
                    findViewById<LinearLayout>(R.id.ble_controls).postDelayed({
                        supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById<LinearLayout>(R.id.speaker_wordmark_layout)
                            ?.show()

                        supportFragmentManager.findFragmentById(R.id.container)!!.view?.findViewById<ImageView>(R.id.speaker_collapse_btn)
                            ?.setImageResource(R.drawable.arrow_down)

                        findViewById<SearchView>(R.id.searchView).postDelayed({
                            setupControlsTutorial();
                        }, 200)

                    }, 500)

                    dal.setControlsTutorialShowed()

                }

            }
        });

        // On disconnect the BLE icon colour is refreshed, the panel and overlay close, and the
        // badge returns if scanned devices remain.
        Singletons.deviceDisconnectedEvent.observe(this@MainActivity, {
            it.contentIfNotHandled?.let { _ ->

                tint(findViewById<ImageView>(R.id.ble_button), getBleColor())

                if(findViewById<LinearLayout>(R.id.ble_controls)?.visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.ble_controls)?.toggleVisibility()
                }

                findViewById<View>(R.id.overlay ).hide()

                if(Singletons.scannedDevicesLD.value?.isNotEmpty() == true) {
                    findViewById<MaterialCardView>(R.id.crd_found_device_count).show();
                }

            }
        });


    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * True only when the adapter is on, the headset profile reports STATE_CONNECTED and
     * BleLinksDaoImpl holds a non-empty current device.
     */
    private fun isBluetoothHeadsetConnected(): Boolean = BluetoothAdapter.getDefaultAdapter()
        .run { isEnabled && getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED }
            && BleLinksDaoImpl.currentDevice.isNotEmpty()

    /**
     * Scans only in the gap case: the headset profile is connected but no current BLE device is
     * recorded yet.
     */
    private fun reconnectBle() {
        BluetoothAdapter.getDefaultAdapter().run {
            if (isEnabled && getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                && BleLinksDaoImpl.currentDevice.isEmpty())
                AltecManagerApplication.instance.rxBleUtils.scan(this@MainActivity)
        }
    }

    /**
     * Forces fontScale to 1 and sets scaledDensity equal to density, so sp units equal dp. For
     * example, at density 2.75 text uses 2.75 even if the user chose larger system text. Called
     * from onCreate and onConfigurationChanged.
     */
    private fun adjustFontScale(configuration: Configuration) {
        configuration.fontScale = 1f
        val metrics: DisplayMetrics = resources.displayMetrics
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }


    fun hideMediaPopup() {
        if (findViewById<LinearLayout>(R.id.media_popup).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.media_popup).hide()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart()")
        registerReceiver(
            networkChangeReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )

        // The sticky connectivity broadcast is skipped by the receiver, so the offline case on
        // start is handled here.
        if (!isNetworkAvailable()) {
            homeClick();
        }

        // Local broadcasts go through LocalBroadcastManager and must be unregistered through it as
        // well, as onStop does.
        connectionBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                it,
                IntentFilter(RxBleUtils.BLE_DEVICE_CONNECTED)
            )
        }

        bluetoothStateReceiver?.let {
            registerReceiver(
                it,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
        }



    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        adjustFontScale(newConfig)
    }


    /**
     * Mirrors onStart: each receiver registered there is unregistered here, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        unregisterReceiver(networkChangeReceiver)
        // Clears the selected device on an Anko background thread.
        doAsync {
            Singletons.selectedDevice = null;
        }

        connectionBroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }

        bluetoothStateReceiver?.let {
            unregisterReceiver(it)
        }

    }

    /**
     * Closes b_menu and the overlay before running the chosen action, so the new screen opens with
     * the menu closed.
     */
    private fun openMenuItem(activity: MainActivity, function: () -> Unit) {
        activity.findViewById<LinearLayout>(R.id.b_menu).hide()
        activity.findViewById<View>(R.id.overlay).hide()
        function()
    }

    private fun initMenu() {
        findViewById<LinearLayout>(R.id.m_my_headphones).setOnClickListener {
            openMenuItem(this) { headphonesClick() }
        }

        findViewById<LinearLayout>(R.id.m_my_speakers).setOnClickListener {
            openMenuItem(this) { speakersClick() }
        }

        findViewById<LinearLayout>(R.id.m_add_speaker).setOnClickListener {
            // The menu entry passes type 0, the type counted as speakers in updateDevicesList.
            openMenuItem(this) { onAddSpeaker(0) }
        }

        findViewById<LinearLayout>(R.id.m_support).setOnClickListener {
            openMenuItem(this) { supportClick() }
        }

        findViewById<LinearLayout>(R.id.m_rt).setOnClickListener {
            openMenuItem(this) { rtClick() }
        }

        // The row and its label both route to rtClick.
        findViewById<TextView>(R.id.m_rt_text).setOnClickListener {
            openMenuItem(this) { rtClick() }
        }

        findViewById<LinearLayout>(R.id.m_altec).setOnClickListener {
            openMenuItem(this) { altecClick() }
        }
    }

    private fun open(url : String) {
        InternalBrowserActivity.start(this, url)
    }

    /**
     * Shows every menu row except those in filterIds, and always hides m_rt when AR is
     * unsupported. The fold then walks the visible rows in order. When a row's first child has the
     * same class as the previous row's first child, that row is reversed with rotate, so
     * neighbouring rows alternate their layout. The fold's final value is discarded; only the
     * rotations matter.
     */
    fun filterMenu(vararg filterIds: Int) {
        val ids = listOf(
            R.id.m_my_headphones, R.id.m_my_speakers, R.id.m_add_speaker, R.id.m_support, R.id.m_rt, R.id.m_altec
        )

        ids.forEach {
            if (it in filterIds)
                hide(it)
             else
                show(it)
        }

        if(!AltecManagerApplication.instance.arSupported)
            findViewById<LinearLayout>(R.id.m_rt).hide()

        ids.map { findViewById<ViewGroup>(it) }.filter { it.visibility == View.VISIBLE }.fold(null, { v: View?, vg: ViewGroup ->
            val r = vg.getChildAt(0)
            if (v == null) r
            else {
                if (r.javaClass.simpleName == v.javaClass.simpleName)
                    rotate(vg)
                else
                    r
            }
        }
        )
    }

    /**
     * Expects the group to hold exactly three children. It reverses them, for example A, B, C
     * becoming C, B, A, and returns the new first child so the fold in filterMenu compares against
     * it.
     */
    fun rotate(viewGroup: ViewGroup): View {
        val v = listOf(viewGroup.getChildAt(0), viewGroup.getChildAt(1), viewGroup.getChildAt(2))
        viewGroup.removeAllViews()
        v.reversed().forEach {
            viewGroup.addView(it)
        }
        return viewGroup.getChildAt(0)
    }


    /**
     * Counts devices on a plain thread: type 0 as speakers and type 1 as headphones. The !! throws
     * on that thread if the database or DAO is null.
     */
    fun updateDevicesList() {
        thread {
            val dao =
                AltecManagerDatabase.getInstance(this)?.devicesDao()
            val l = dao?.getAll()
            speakersCount = (l?.filter { it.type == 0 })?.size!!
            headphonesCount = (l?.filter { it.type == 1 })?.size!!

            Log.d(TAG, "Speakers $speakersCount Headphones $headphonesCount")
        }
    }

    /**
     * Defaults to type 1, the headphones type; menu callers pass 0 for speakers.
     */
    fun onAddSpeaker(type : Int = 1) {
        navigateTo(AddSpeakerFragment.create(type))
    }

    /**
     * Pops the whole back stack, including the first entry, then puts a fresh dashboard in without
     * a back-stack entry.
     */
    override fun homeClick()  {
        Log.d(TAG, "homeClick")
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        navigateTo(DashboardFragment(), false)
    }

    override fun speakersClick() {
        Log.d(TAG, "speakersClick")
        // Opens the list only when the background count found speakers; otherwise it goes straight
        // to adding one.
        if (speakersCount > 0) {
            navigateTo(SpeakersFragment.create())
        } else {
            onAddSpeaker(0)
        }
    }

    override fun headphonesClick() {
        Log.d(TAG, "headphonesClick")
        // Same rule as speakersClick, using type 1.
        if (headphonesCount > 0) {
            navigateTo(SpeakersFragment.create(1))
        } else {
            onAddSpeaker(1)
        }

    }

    override fun altecClick() {
        Log.d(TAG, "altecClick")
        navigateTo(AltecFragment())
    }

    override fun supportClick() {
        Log.d(TAG, "supportClick")
        navigateTo(SupportFragment())
    }

    override fun rtClick() {
        navigateTo(RTDevicesFragment())
    }

    override fun helpClick() {
        HelpDialog(this).showDialog()
    }

    fun aboutClick() {
        var version = getString(R.string.copyright)
        try {
            val info = packageManager?.getPackageInfo(packageName, 0)
            version += "\n${getString(R.string.version)} ${info?.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
        }
        alert(version, getString(R.string.app_name)) { okButton { } }.show()
    }

    /**
     * The fragment's tag is used as the back-stack name, which is null for a fragment that has not
     * been added yet. commitAllowingStateLoss lets the transaction run from receivers and
     * observers even after state is saved. doNotReplace stacks the fragment over the current one
     * instead of replacing it.
     */
    fun navigateTo(
        fragment: Fragment, saveToBackstack: Boolean = true, doNotReplace : Boolean = false
    ) {
        val transaction = supportFragmentManager.beginTransaction()
        if (saveToBackstack)
            transaction.addToBackStack(fragment.tag)

        // The dashboard gets no slide animations and a GONE bottom bar; every other fragment
        // slides in and shows the bar.
        val visible = fragment is DashboardFragment
        if (!visible)
            transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )

        if(doNotReplace)
            transaction.add(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
        else
            transaction.replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()

        findViewById<View>(R.id.bottom_bar)?.visibility = if(visible) View.GONE else View.VISIBLE
    }


    /**
     * Closes the tutorial if one exists, then handles back in this order: b_menu, the BLE panel,
     * the more menu, the back stack, and finally an exit confirmation.
     */
    override fun onBackPressed() {
        val backStackCount: Int = supportFragmentManager.backStackEntryCount
        controlsTut?.close();

        if (findViewById<LinearLayout>(R.id.b_menu).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.b_menu).toggleVisibility()
            findViewById<View>(R.id.overlay).hide()
        }
        else if(findViewById<LinearLayout>(R.id.ble_controls ).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.ble_controls ).toggleVisibility()
            tint(findViewById<ImageView>(R.id.ble_button), getBleColor())
            findViewById<View>(R.id.overlay ).hide()
        }
        else if(findViewById<LinearLayout>(R.id.more_menu)?.visibility == View.VISIBLE) {

            findViewById<LinearLayout>(R.id.more_menu)?.toggleVisibility()
            findViewById<ImageView>(R.id.more_menu_button)?.let { tint(it, R.color.black ) }
            findViewById<View>(R.id.overlay )?.hide()
        } else if (backStackCount > 0) {
            super.onBackPressed()
        } else {
            AlertDialog.Builder(this).setMessage(R.string.going_to_exit)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { dialogInterface: DialogInterface, i: Int -> closeApp() }
                .create().show()
        }
    }

    /**
     * From Lollipop on, finishAndRemoveTask drops the task from recents and System.exit(0) ends
     * the process; older versions only finish.
     */
    private fun closeApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
            System.exit(0)
        } else {
            finish()
        }

    }

    /**
     * Function objects that each forward to one activity method and keep a strong reference to the
     * activity.
     */
    class RtMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.rtClick()
        }
    }

    class RtMenuActionAlt(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.rtClick()
        }
    }

    /**
     * Calls onAddSpeaker with its default type 1, unlike the add-speaker menu row, which passes 0.
     */
    class AddSpeakerMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.onAddSpeaker()
        }
    }

    class AltecMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.altecClick()
        }
    }

    class HeadphonesMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.headphonesClick()
        }
    }

    /**
     * Ignores every Dexter callback; unlike the listener in onCreate, it does not continue the
     * request in the rationale case.
     */
    class PermissionNoOpListener : PermissionListener {
        override fun onPermissionDenied(response: PermissionDeniedResponse?) {
        }

        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
        }

        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
        }
    }

    /**
     * Ignores the key and bundle, and after 100 ms shows again the header, shadow and bottom bar
     * that the ble_button handler hides.
     */
    class ShowHeaderListener(private val activity: MainActivity) : (String, Bundle) -> Unit {
        override fun invoke(s: String, b: Bundle) {
            val shadow = activity.findViewById<View>(R.id.toolbar_shadow)
            shadow.postDelayedSafe(ShowHeaderAction(activity), 100)
        }

        private class ShowHeaderAction(private val activity: MainActivity) : () -> Unit {
            override fun invoke() {
                activity.findViewById<LinearLayout>(R.id.local_header).show()
                activity.findViewById<View>(R.id.toolbar_shadow).show()
                activity.findViewById<CardView>(R.id.bottom_bar).show()
            }
        }
    }

    class EmptyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    /**
     * Gives an Anko alert an OK button that dismisses the dialog.
     */
    object AboutClickAlert : (AlertBuilder<out DialogInterface>) -> Unit {
        override fun invoke(alert: AlertBuilder<out DialogInterface>) {
            alert.positiveButton(android.R.string.ok, DismissButton)
        }

        private object DismissButton : (DialogInterface) -> Unit {
            override fun invoke(it: DialogInterface) {
                it.dismiss()
            }
        }
    }

    /**
     * While the BLE panel is visible the button gets the pressed colour; otherwise it gets the
     * connection colour from getBleColor.
     */
    class BleTintPressedAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            if (activity.findViewById<LinearLayout>(R.id.ble_controls).visibility == View.VISIBLE) {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(R.color.m_altec_b_pressed)
                }
            } else {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(activity.getBleColor())
                }
            }
        }
    }

    /**
     * Same as BleTintPressedAction, but while the panel is open it also resets the more-menu icon
     * to black.
     */
    class BleTintAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            if (activity.findViewById<LinearLayout>(R.id.ble_controls).visibility == View.VISIBLE) {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(R.color.m_altec_b_pressed)
                }
                activity.findViewById<ImageView>(R.id.more_menu_button)?.apply {
                    tint(R.color.black)
                }
            } else {
                activity.findViewById<ImageView>(R.id.ble_button).apply {
                    tint(activity.getBleColor())
                }
            }
        }
    }

    // Opens the test dialog when the view is held down for longClickDuration ms
    class TouchLongPressListener(private val activity: MainActivity) : View.OnTouchListener {
        /**
         * Hold time in milliseconds: 8000 ms, so only an 8-second press opens the dialog.
         */
        private var longClickDuration = 8000L
        var handler = Handler(Looper.getMainLooper())
        /**
         * One runnable shared across touches, so removeCallbacks on release cancels exactly the
         * pending one.
         */
        val run = LongPressRunnable(this, activity)
        /**
         * Cleared on release as a second guard, so a callback that runs after a release does
         * nothing.
         */
        var isLongPress: Boolean = false

        override fun onTouch(v: View, event: MotionEvent?): Boolean {
            when(event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    isLongPress=true;
                    handler.postDelayed(run, longClickDuration);
                }
                // ACTION_UP, or ACTION_CANCEL when a parent takes the gesture, cancels the
                // pending callback; ACTION_MOVE leaves it posted.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isLongPress=false;
                    handler.removeCallbacks(run);
                }
            }
            // Returning false leaves the event unconsumed, so the view's click listener still gets
            // taps.
            return false
        }

        class LongPressRunnable(
            private val listener: TouchLongPressListener,
            private val activity: MainActivity
        ) :
            Runnable {
            /**
             * Shows TestDialogFragment under tag "Test" only if the finger is still down.
             */
            override fun run() {
                if(listener.isLongPress) {
                    TestDialogFragment().show(activity.supportFragmentManager, "Test")
                }
            }
        }
    }

    class SpeakersMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.speakersClick()
        }
    }

    class SupportMenuAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.supportClick()
        }
    }

    /**
     * Runs an empty block through Anko's uiThread for the given async context.
     */
    object StopAsyncTask : (AnkoAsyncContext<MainActivity>) -> Unit {
        override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
            ctx.uiThread { }
        }
    }
}
