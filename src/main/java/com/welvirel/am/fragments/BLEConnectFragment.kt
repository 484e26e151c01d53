/*
 * A screen for choosing a scanned Bluetooth LE device and connecting to it, with a first-run
 * tutorial layered on top. Scans start from onResume and the rescan button, and results reach the
 * list only through the Singletons.scannedDevicesLD observer, which feeds BLEConnectionsAdapter.
 * Picking a row enables the connect card, which calls rxBleUtils.connectTo and handles the Boolean
 * result on the UI thread. The cancel button, back press, a successful connect and a
 * deviceConnectedEvent each set an empty "BLEConnectFragment" result and pop the back stack. The
 * tutorial runs in order: mainTut, then deviceConnectTut once devices exist, then the
 * Bluetooth-off popup.
 */
package com.welvirel.am.fragments

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.app.AlertDialog

import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.text.bold
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.polidea.rxandroidble2.RxBleDevice
import com.welvirel.am.AltecManagerApplication
import com.welvirel.am.AppTutorial
import com.welvirel.am.Event
import com.welvirel.am.R
import com.welvirel.am.disable
import com.welvirel.am.enable
import com.welvirel.am.getTutNextCard
import com.welvirel.am.getTutSkipCard
import com.welvirel.am.hide
import com.welvirel.am.postDelayedSafe
import com.welvirel.am.show
import com.welvirel.am.adapters.BLEConnectionsAdapter
import com.welvirel.am.dao.SharedPreferencesDal
import com.welvirel.am.data.Singletons

class BLEConnectFragment : Fragment() {

    /**
     * The toolbar-then-device-list tutorial from setupMainTutorial; the back handler and the
     * deviceConnectedEvent observer close it before leaving.
     */
    var mainTut: AppTutorial? = null
    /**
     * Built only when the stored device-tutorial flag is unset, and it highlights the first row of
     * the device list.
     */
    var deviceConnectTut: AppTutorial? = null
    /**
     * Becomes true once the main tutorial is finished, now or on an earlier visit. Until then,
     * scan results do not start the device tutorial.
     */
    var isConnectTutShowed = false
    /**
     * Kept so the scan observer can reset its label to "next" after the tutorial's step callback
     * set it to "done" for an empty list.
     */
    var nextCardMain: MaterialCardView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_b_l_e_connect, container, false)
    }

    var bluetoothStateReceiver: BroadcastReceiver? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup for ble_connection_list RecyclerView
        view.findViewById<RecyclerView>(R.id.ble_connection_list).layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            )
        // Starts empty; later contents come only from adapter.updateData in the scan observer.
        val list = ArrayList<RxBleDevice>()
        // The connect card later reads the chosen device from adapter.selectedItem, not from this
        // callback's argument.
        val adapter = BLEConnectionsAdapter(list) {
            // Called with a device from the list; enables the connect card
            val crdConnectDevice = view.findViewById<View>(R.id.crd_connect_device)
            enable(crdConnectDevice)
        }
        view.findViewById<RecyclerView>(R.id.ble_connection_list).adapter = adapter

        val crdConnectDevice = view.findViewById<View>(R.id.crd_connect_device)
        // Disabled until a row is picked, so connectTo is not reached with no selection.
        disable(crdConnectDevice)
        view.findViewById<ImageView>(R.id.rescan).setOnClickListener {
            // Setting an empty list first clears devices from the previous scan before the new scan
            // adds to it. The observer then disables the connect card until new results arrive.
            Singletons.scannedDevicesLD.value = arrayListOf()
            // The scan's output is not read here; the list changes only through the
            // scannedDevicesLD observer below.
            AltecManagerApplication.instance.rxBleUtils.scan(
                requireContext()
            )
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            // The bundle is empty, so only the arrival of the result, not its content, tells a
            // listener this screen closed.
            setFragmentResult("BLEConnectFragment", bundleOf())
            requireActivity().supportFragmentManager.popBackStack()
        }

        // Tied to viewLifecycleOwner, so the callback is removed with the view. Unlike the cancel
        // button, it also closes both tutorials.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    mainTut?.close()
                    deviceConnectTut?.close()
                    setFragmentResult("BLEConnectFragment", bundleOf())
                    requireActivity().supportFragmentManager.popBackStack()
                }
            }
        )

        // Returning users get the Bluetooth check at once. On a first visit the popup waits until
        // a tutorial's last step calls showEnableBluetoothPopup.
        if (SharedPreferencesDal(requireActivity()).isConnectTutorialShowed()) {
            isConnectTutShowed = true
            // Odmah proveri da li je Bluetooth uključen i prikaži dijalog
            showEnableBluetoothPopup()
        } else {
            // U suprotnom, prikaži tutorijal nakon kratkog delay-a
            view.postDelayedSafe({
                setupMainTutorial()
            }, 500L)
        }

        view.findViewById<ImageView>(R.id.remember_info)
            .setOnClickListener {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(builder.context.getString(R.string.remember_my_choice))
                builder.setMessage(builder.context.getString(R.string.remember_my_choice_description))
                builder.setPositiveButton(builder.context.getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            }

        view.findViewById<MaterialCardView>(R.id.crd_connect_device).setOnClickListener {
            try {
                // Shown before connectTo and hidden at the end of the callback, whichever way it
                // ends.
                val lytProgress = view.findViewById<View>(R.id.lyt_connection_progress);
                lytProgress.show()
                AltecManagerApplication.instance.rxBleUtils.connectTo(
                    adapter.selectedItem
                ) { isConnected ->
                    // Dropped when the user has already left this screen.
                    activity?.runOnUiThread {
                        if (isConnected) {
                            // The checkbox is read when the result arrives, not when the card was
                            // tapped, so toggling it during the connect still counts.
                            if (view.findViewById<CheckBox>(R.id.remember_connect_checkbox).isChecked) {
                                SharedPreferencesDal(requireContext()).saveBLEConnectedDevice(
                                    adapter.selectedItem?.macAddress ?: ""
                                )
                            }
                            setFragmentResult("BLEConnectFragment", bundleOf())
                            // popBackStack is asynchronous, so the event on the next line is still
                            // posted.
                            requireActivity().supportFragmentManager.popBackStack()
                            Singletons.deviceMainConnectedEvent.postValue(Event(adapter.selectedItem!!))
                        } else {
                            // Every false result shows this same message.
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.device_connected_to_another_phone),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        lytProgress.hide()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Bluetooth Enabled Observer
        Singletons.bluetoothEnabledLD.observe(viewLifecycleOwner) { isBluetoothEnabled ->
            handleBluetoothEnabledUI(isBluetoothEnabled)
        }

        // Scanned devices observer
        Singletons.scannedDevicesLD.observe(viewLifecycleOwner) {
            adapter.updateData(it)
            // An empty list, such as the one rescan posts, disables the connect card; only the
            // adapter's selection callback enables it again.
            if (it.isEmpty()) {
                val crd = view.findViewById<View>(R.id.crd_connect_device)
                disable(crd)
            } else {
                nextCardMain?.let {
                    (it.getChildAt(0) as TextView).text = getString(R.string.next)
                }
                // Each non-empty emission schedules setupDeviceConnectTutorial. Repeats are
                // stopped by the stored flag inside it. findViewHolderForAdapterPosition(0) is
                // null for a row not yet laid out, and the 500 ms delay leaves room for a layout
                // pass after updateData.
                if (isConnectTutShowed) {
                    view.findViewById<MaterialCardView>(R.id.crd_connect_device).postDelayed({
                        setupDeviceConnectTutorial()
                    }, 500)
                }
            }
        }

        // Reacts only when getContentIfNotHandled returns content, then leaves the screen the same
        // way back press does.
        Singletons.deviceConnectedEvent.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let {
                mainTut?.close()
                deviceConnectTut?.close()
                setFragmentResult("BLEConnectFragment", bundleOf())
                requireActivity().supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Does nothing if Bluetooth is on. Otherwise, after 100 ms, it offers the system Bluetooth
     * settings. No onActivityResult is handled here: on return, onResume rechecks the adapter and
     * starts a scan.
     */
    fun showEnableBluetoothPopup() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!bluetoothAdapter.isEnabled) {
            view?.postDelayedSafe({
                val enableBtBuilder = AlertDialog.Builder(context)
                enableBtBuilder.setTitle(enableBtBuilder.context.getString(R.string.bluetooth_dialog_title))
                enableBtBuilder.setMessage(enableBtBuilder.context.getString(R.string.bluetooth_dialog_description))
                enableBtBuilder.setPositiveButton(enableBtBuilder.context.getString(R.string.settings)) { dialog, _ ->
                    startActivityForResult(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0)
                    dialog.dismiss()
                }
                enableBtBuilder.setNegativeButton(enableBtBuilder.context.getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
                enableBtBuilder.create().show()
            }, 100L)
        }
    }

    /**
     * The step callback branches on the id of the view it receives. The toolbar step moves to
     * list_of_supported_devices. The list step closes the tutorial, sets isConnectTutShowed, and
     * starts the device tutorial if rows exist, or the Bluetooth popup if not.
     */
    private fun setupMainTutorial() {
        nextCardMain = getTutNextCard(requireActivity())
        (nextCardMain?.getChildAt(0) as TextView).text = getString(R.string.next)

        val skipCard = getTutSkipCard(requireActivity(), 36, 13)

        // Saved before the tutorial is shown, so leaving mid-tutorial still counts as shown and it
        // will not return.
        SharedPreferencesDal(requireActivity()).setConnectTutorialShowed()
        // Create and start the tutorial
        mainTut = AppTutorial(
            requireActivity(),
            view?.findViewById(R.id.toolbar),
            SpannableStringBuilder().bold {
                append(getString(R.string.connect_tut_desc_1))
            }.append(getString(R.string.connect_tut_desc_2)),
            12,
            nextCardMain,
            skipCard,
            { view ->
                if (view?.id == R.id.toolbar) {
                    mainTut?.let {
                        it.showNext(
                            this.view?.findViewById(R.id.list_of_supported_devices),
                            SpannableStringBuilder().append(getString(R.string.connect_tut_desc_3)),
                            15
                        )
                    }
                    // Counted when the second step opens. With 0 devices no device tutorial
                    // follows, so the button reads "done". The scan observer sets it back to
                    // "next" if results arrive later.
                    val count = this.view?.findViewById<RecyclerView>(R.id.ble_connection_list)
                        ?.adapter?.itemCount ?: 0
                    if (count == 0) {
                        (nextCardMain?.getChildAt(0) as TextView).text = getString(R.string.done)
                    }
                } else if (view?.id == this.view?.findViewById<TextView>(R.id.list_of_supported_devices)?.id) {
                    mainTut?.close()
                    isConnectTutShowed = true
                    val count =
                        this.view?.findViewById<RecyclerView>(R.id.ble_connection_list)?.adapter?.itemCount
                            ?: 0
                    // Same count check as above, made again at close time so devices found during
                    // the second step lead to the device tutorial.
                    if (count > 0) {
                        setupDeviceConnectTutorial()
                    } else {
                        showEnableBluetoothPopup()
                    }
                }
            }
        )
        mainTut?.show()
    }

    /**
     * Sets the stored flag before building, so it runs at most once while that flag stays set,
     * even if several scan emissions call it.
     */
    private fun setupDeviceConnectTutorial() {
        val dal = SharedPreferencesDal(requireActivity())
        if (!dal.isDeviceTutorialShowed()) {
            dal.setDeviceTutorialShowed()

            val doneCard = getTutNextCard(requireActivity())
            (doneCard.getChildAt(0) as TextView).text = getString(R.string.done)

            val skipCard = getTutSkipCard(requireActivity(), 36, 13)

            // Create and start the tutorial
            deviceConnectTut = AppTutorial(
                requireActivity(),
                view?.findViewById<RecyclerView>(R.id.ble_connection_list)
                    ?.findViewHolderForAdapterPosition(0)?.itemView,
                SpannableStringBuilder().bold {
                    append(getString(R.string.connect_tut_desc_1))
                }.append(getString(R.string.connect_tut_desc_4)),
                12,
                doneCard,
                skipCard,
                { view ->
                    if (view?.id == this.view?.findViewById<RecyclerView>(R.id.ble_connection_list)
                            ?.findViewHolderForAdapterPosition(0)?.itemView?.id
                    ) {
                        deviceConnectTut?.close()
                        // Ends the tutorial chain with the same Bluetooth check that returning
                        // users get in onViewCreated.
                        showEnableBluetoothPopup()
                    }
                }
            )
            deviceConnectTut?.show()
        }
    }


    /**
     * Runs on first display and on return from Bluetooth settings. When Bluetooth is off, nothing
     * happens here; the off state is shown only through the bluetoothEnabledLD observer.
     */
    override fun onResume() {
        super.onResume()
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter.isEnabled) {
            handleBluetoothEnabledUI(true)
            AltecManagerApplication.instance.rxBleUtils.scan(
                requireContext()
            )
        }
    }

    /**
     * Uses view?. throughout, so a call after the view is gone changes nothing. getText keeps any
     * styling in the enabled description; getString gives the off message as plain text.
     */
    private fun handleBluetoothEnabledUI(isBluetoothEnabled: Boolean) {
        if (isBluetoothEnabled) {
            view?.findViewById<View>(R.id.ble_connection_list)?.show()
            view?.findViewById<TextView>(R.id.connection_description)?.text =
                getText(R.string.ble_connection_description)
        } else {
            view?.findViewById<View>(R.id.ble_connection_list)?.hide()
            view?.findViewById<TextView>(R.id.connection_description)?.text =
                getString(R.string.bluetooth_is_turned_off)
        }
    }

}
