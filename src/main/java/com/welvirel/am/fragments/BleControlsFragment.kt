/*
 * Shows the connected speaker's control panel: playback and volume buttons, light presets, a
 * custom colour picker, TWS, battery level, firmware version and linking state. onActivityCreated
 * wires the panel's listeners and calls setupAndConnect, which takes the application-wide
 * RxBleUtils, builds a connection receiver, checks location permission and binds the media buttons
 * to fixed command strings. onStart registers the receiver with LocalBroadcastManager and onStop
 * removes it. While registered, each connection broadcast refreshes the name, linking, playback,
 * battery and version views; onResume refreshes the first three. Every command goes through rxBle,
 * so setupAndConnect must run before any button or the receiver uses it.
 */
package com.welvirel.am.fragments

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvirel.am.AltecManagerApplication
import com.welvirel.am.Constants
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.adapters.LightsAdapter
import com.welvirel.am.ble.RxBleUtils
import com.welvirel.am.ble.hexToColorCommand
import com.welvirel.am.dao.BleLinksDaoImpl
import com.welvirel.am.dao.SharedPreferencesDal
import com.welvirel.am.getDeviceModelByBLE
import com.welvirel.am.getDeviceNameByBLE
import com.welvirel.am.getPixelsFromDp
import com.welvirel.am.hide
import com.welvirel.am.navigateTo
import com.welvirel.am.postDelayedSafe
import com.welvirel.am.selector
import com.welvirel.am.show
import com.welvirel.am.slideDown
import com.welvirel.am.tint
import kotlinx.android.synthetic.main.fragment_ble_controls.*

class BleControlsFragment : Fragment() {

    // Built in setupAndConnect and null until then, so onStart and onStop register or unregister
    // nothing if setup never ran.
    private var connectionBroadcastReceiver: BroadcastReceiver? = null
    // Set only through create before the fragment is attached; read once in setupAndConnect to
    // hide the header view.
    private var hideHeader = false
    // Assigned in setupAndConnect; start dereferences it with !!, so start must not run before
    // setup.
    private var mBluetoothAdapter: BluetoothAdapter? = null

    // Holds the shared instance from AltecManagerApplication, assigned in setupAndConnect. Any
    // click handler or broadcast that reaches it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var rxBle: RxBleUtils
    private val PERMISSION_LOCATION_REQUEST_CODE = 1

    companion object {

        /**
         * Factory that sets hideHeader on the new instance; passing true makes setupAndConnect
         * hide the header.
         */
        fun create(hideHeader: Boolean = false): BleControlsFragment {
            return BleControlsFragment().apply { this.hideHeader = hideHeader }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ble_controls, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Clicks the host activity's voice button first, then opens the assign-speaker dialog on
        // the activity's fragment manager.
        alert.setOnClickListener {
            activity?.findViewById<View>(R.id.voiceFabBtn)?.performClick()
            AssignSpeakerDialogFragment.show(requireFragmentManager())
        }

        // Offered in place of the assign prompt once the speaker is linked; the panel closes.
        ble_settings.setOnClickListener {
            activity.hide(R.id.ble_controls, R.id.overlay)
            activity.navigateTo(BleSettings())
        }

        // Runs setup only while attached; if skipped, rxBle stays uninitialized and the connection
        // receiver is never created.
        activity?.let { setupAndConnect(it) }

        // The arrow icon tracks the panel state: down while the panel is shown, up while hidden.
        // onStop resets both to hidden and up so they stay in sync.
        up_down_arrow.setOnClickListener {
            if (side_panel.visibility == View.VISIBLE) {
                hide(side_panel)
                img_up_down_arrow.setImageResource(R.drawable.arrow_up)
            } else {
                show(side_panel)
                img_up_down_arrow.setImageResource(R.drawable.arrow_down)
            }
        }

        disconnectd_ble_device.setOnClickListener {

            // On confirm, the saved device is cleared from preferences before the shared
            // RxBleUtils is torn down. The teardown acts on the application instance, so it
            // affects every user of that object, not just this panel.
            val builder = AlertDialog.Builder(context)
            builder.setTitle(builder.context.getString(R.string.disconnect))
            builder.setMessage(builder.context.getString(R.string.disconnect_description))
            builder.setPositiveButton(
                builder.context.getString(R.string.disconnect)
            ) { dialog, _ ->
                SharedPreferencesDal(requireContext()).removeBLESavedDevice()

                AltecManagerApplication.instance.rxBleUtils.teardown()
                dialog.dismiss() }
            builder.setNegativeButton(
                builder.context.getString(R.string.cancel)
            ) { dialog, _ ->
                dialog.dismiss() }
            builder.create().show()
        }

        rcl_lights.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

        // An empty command string from the adapter opens the colour picker. Any other string is
        // sent unchanged with a no-op callback.
        rcl_lights.adapter = LightsAdapter { command ->
            if(command.isEmpty()){
                ColorPickerDialogFragment().show(childFragmentManager, "ColorPickerDialogFragment")
            }else {
                rxBle.sendCommand(command) {}
            }
        }

        // Bound to childFragmentManager, where the picker is shown, and to the view lifecycle, so
        // the listener goes away with the view. The first two characters of the colour string are
        // dropped before conversion: "FF12AB34" becomes "12AB34".
        childFragmentManager.setFragmentResultListener(Constants.COLOR_PICKER_RESULT, viewLifecycleOwner) { _, bundle ->
            val colorHex = bundle.getString(Constants.COLOR_PICKER_ARG)
            rxBle.sendCommand(hexToColorCommand((colorHex?.subSequence(2, colorHex.length).toString()))){}
        }

        // Drag the panel down to dismiss it
        view?.setOnTouchListener(object : View.OnTouchListener {
            // Holds rawY from ACTION_DOWN; during a move the view's y becomes the distance dragged
            // below that point. Example: down at 300 and moved to 420 gives y = 120. Upward drags
            // are ignored, so the panel never rises above its resting place.
            private var _yDelta = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val rawY = event.rawY.toInt()
                Log.d(MainActivity.TAG, "OnTouch y=$rawY")

                // Masking removes the pointer-index bits from the action, so only the base action
                // type is compared.
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        val layoutParams = v.layoutParams as LinearLayout.LayoutParams
                        _yDelta = rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (rawY - _yDelta > 0)
                            view?.y = (rawY - _yDelta).toFloat()
                    }
                    MotionEvent.ACTION_UP -> {
                        val layoutParams = v.layoutParams as LinearLayout.LayoutParams
                        // Dismisses once the view has been dragged past half its measured height.
                        // With a height of 800, y = 401 slides the parent down, while y = 400
                        // snaps back. The slide-down callback also hides the dark overlay, tints
                        // the voice button black, and resets the top margin and translation.
                        if ((view?.y ?: 0.0f) > v.measuredHeight * 0.5){
                            slideDown(view?.parent as View) {
                                activity?.findViewById<View>(R.id.black)?.alpha = 0.5f
                                activity?.let {it.hide(R.id.black)}
                                activity?.findViewById<ImageView>(R.id.voiceFabBtn)?.let {tint(it, R.color.black)}
                                layoutParams.topMargin = 0 // resets the margins
                                v.layoutParams = layoutParams
                                v.invalidate()
                                view?.animate()?.translationY(0f)
                            }
                        } else {
                            view?.animate()?.translationY(0f)
                            activity?.findViewById<View>(R.id.black)?.alpha = 0.5f

                            layoutParams.topMargin = 0 // resets the margins
                            v.layoutParams = layoutParams
                            v.invalidate()
                        }
                    }
                }
                v.rootView.invalidate()
                // Consuming every event keeps MOVE and UP events coming to this listener after the
                // DOWN.
                return true
            }
        })
    }

    fun setupAndConnect(context: Context) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Stored for start, which checks whether Bluetooth is enabled before scanning.
        mBluetoothAdapter = bluetoothManager.adapter

        rxBle = AltecManagerApplication.instance.rxBleUtils

        // On each connection broadcast, the receiver refreshes the device name, linking and
        // playback views. The battery is read at once and once more 180000 ms later through
        // postDelayedSafe on the view.
        connectionBroadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                invalidateDeviceName()
                invalidateLinking()
                invalidatePlayback()

                // run() executes the Runnable synchronously on the receiver's thread; it is not
                // posted anywhere.
                Runnable {
                    readBattery()
                    view?.postDelayedSafe({ readBattery() }, 180000)
                }.run()

                // Because the text is cleared to "" rather than "N/A", the first version received
                // is appended to an empty string, and any later callbacks append after it.
                txt_sw_version.text = ""

                rxBle.readHWVersion { version ->
                    requireActivity().runOnUiThread {
                        if(txt_sw_version.text.toString() == "N/A")
                            txt_sw_version.text = version
                        else
                            txt_sw_version.append(version)
                    }
                }
            }
        }

        // Requests location permission, or starts scanning if it is already granted and a headset
        // is connected.
        checkLocationPermission(context)

        if (hideHeader) hide(header)

        // Each media button sends a fixed command string with a no-op callback; selector gives the
        // button its pressed colour. toUpperCase normalizes the letter case of the lowercase
        // literals.
        volumeup.selector(R.color.list_selector_b, android.R.color.transparent).setOnClickListener {
            rxBle.sendCommand("000A020100"){}
        }
        volumedown.selector(R.color.list_selector_b, android.R.color.transparent).setOnClickListener {
            rxBle.sendCommand("000A020101"){}
        }
        prev.selector(R.color.list_selector_b, android.R.color.transparent).setOnClickListener {
            rxBle.sendCommand("000A021f4c".toUpperCase()){}
        }
        next.selector(R.color.list_selector_b, android.R.color.transparent).setOnClickListener {
            rxBle.sendCommand("000A021f4b".toUpperCase()){}
        }
        pause.selector(R.color.list_selector_b, android.R.color.transparent).setOnClickListener {
            rxBle.sendCommand("000A021f46".toUpperCase()){}
            // Play and pause recheck the audio state 1000 ms after sending, rather than
            // immediately, before switching which of the two buttons is visible.
            pause.postDelayed({invalidatePlayback() }, 1000)
        }
        play.selector(R.color.list_selector_b, android.R.color.transparent).setOnClickListener {
            rxBle.sendCommand("000A021f44".toUpperCase()){}
            play.postDelayed({invalidatePlayback() }, 1000)
        }
        crd_light.setOnClickListener {
            rxBle.sendCommand("5807000000000788"){}
        }
        crd_tws.setOnClickListener {
            rxBle.sendCommand("000A021f4a".toUpperCase()){}
        }

        // Shows a one-button informational dialog about TWS.
        tws_info.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.tws))
            builder.setMessage(context.getString(R.string.tws_info))
            builder.setPositiveButton(
                context.getString(R.string.ok)
            ) { dialog, which -> dialog.dismiss() }
            builder.create().show()
            }
    }

    private fun checkLocationPermission(context: Context) {
        // Without coarse location, both coarse and fine location are requested and no scan starts
        // from here. The scan starts only when permission is already granted and the headset
        // profile is connected. The context is cast to Activity, which holds here because
        // onActivityCreated passes the host activity.
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ), PERMISSION_LOCATION_REQUEST_CODE
            )
        } else if (isBluetoothHeadsetConnected()) start(context)
    }

    // The level arrives as a string; an empty one leaves the battery views untouched. The bar
    // width is 40 dp scaled by the percentage, so "50" gives 20 dp in pixels. Levels below 25 use
    // the empty colour: "24" is drawn empty, "25" is drawn full. lyt_battery appears only after
    // the first non-empty reading.
    fun readBattery() {
        rxBle.readBatteryLevel { level ->
            requireActivity().runOnUiThread {
                if (level.isNotEmpty()) {
                    battery_lvl.text = level + "%"
                    val params = battery_lvl_indicator.layoutParams as FrameLayout.LayoutParams
                    params.width = (requireContext().getPixelsFromDp(40) * (level.toFloat() / 100)).toInt()
                    battery_lvl_indicator.layoutParams = params
                    if (level.toInt() < 25)
                        battery_lvl_indicator.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.battery_empty
                            )
                        )
                    else
                        battery_lvl_indicator.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.battery_full
                            )
                        )

                    show(lyt_battery)
                }
            }
        }
    }

    private fun isBluetoothHeadsetConnected(): Boolean {
        // Returns true only when a default adapter exists, it is enabled, and the headset profile
        // reports STATE_CONNECTED.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled && bluetoothAdapter.getProfileConnectionState(
            BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
    }

    private fun isPlaybackRunning(): Boolean {
        // isMusicActive reports whether any music stream is playing on the phone, not on the
        // speaker specifically.
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.isMusicActive
    }

    override fun onResume() {
        super.onResume()

        // Refreshes on every resume, which covers connection broadcasts missed while stopped. The
        // battery and version views are not refreshed here.
        invalidateDeviceName()
        invalidateLinking()
        invalidatePlayback()
    }

    override fun onStart() {
        super.onStart()

        // The receiver listens only for RxBleUtils.BLE_DEVICE_CONNECTED, and only between onStart
        // and onStop.
        connectionBroadcastReceiver?.let {
            if (context != null)
                LocalBroadcastManager.getInstance(requireContext())
                    .registerReceiver(it, IntentFilter(RxBleUtils.BLE_DEVICE_CONNECTED))
        }
    }

    override fun onStop() {
        super.onStop()

        // Collapses the side panel so it reopens collapsed, with the arrow matching.
        hide(side_panel)
        img_up_down_arrow.setImageResource(R.drawable.arrow_up)

        connectionBroadcastReceiver?.let {
            if (context != null)
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    // Shows a toast if Bluetooth is off; otherwise scans through the shared rxBle, passing the
    // activity, which may be null.
    fun start(context: Context){
        if (!mBluetoothAdapter!!.isEnabled) {
            Toast.makeText(context, "BLE disabled", Toast.LENGTH_SHORT).show()
        } else {
            rxBle.scan(activity)
        }
    }

    private fun invalidateDeviceName() {
        device_name.isSelected = true
        // The name is rendered from currentDevice through a string template. The TWS card is
        // dimmed (alpha 0.4, asphalt) for the two named jolt models and shown at full alpha on
        // cloud for every other value.
        device_name.text = getString(R.string.controls_device_name, getDeviceNameByBLE(BleLinksDaoImpl.currentDevice))
        if(BleLinksDaoImpl.currentDevice != "lifejacket jolt" &&
            BleLinksDaoImpl.currentDevice != "mini lifejacket jolt"){
            lyt_tws.alpha = 1.0f
            crd_tws.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.cloud))
        }else{
            lyt_tws.alpha = 0.4f
            crd_tws.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.asphalt))
        }

        device_name.text = getString(R.string.controls_device_name, getDeviceNameByBLE(BleLinksDaoImpl.currentDevice))
        device_model.text = getDeviceModelByBLE(BleLinksDaoImpl.currentDevice)
    }

    fun invalidateLinking() {
        // Exactly one of alert and ble_settings is visible, chosen by whether the current device
        // is linked.
        if (BleLinksDaoImpl.isCurrentLinked()) {
            hide(alert)
            show(ble_settings)
        } else {
            show(alert)
            hide(ble_settings)
        }
    }

    fun invalidatePlayback() {
        // Exactly one of play and pause is visible: pause while music is active on the phone, play
        // otherwise.
        if (isPlaybackRunning()) {
            hide(play)
            show(pause)
        } else {
            show(play)
            hide(pause)
        }
    }

}
