package com.welvirel.am.fragments

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvirel.am.R
import com.welvirel.am.services.MediaPlayerService
import org.jetbrains.anko.alert

class WarmUpFragment : Fragment() {

    /**
     * Set only through create() and not saved in arguments, so a fragment recreated by the system
     * falls back to 0. Values other than 0 and 1 show neither header.
     */
    var type: Int = 0
    var warmingUp: Boolean = false

    companion object {

        val TAG = "WarmUpFragment"

        /**
         * A factory method for building new instances of this fragment with the given type.
         *
         * @param type The type for which this fragment is being created.
         * @return A new instance of this fragment
         */
        fun create(type: Int): WarmUpFragment {
            val fragment = WarmUpFragment()
            fragment.type = type
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_warmup, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Set the correct header based on the speaker type
        when (type) {
            // The layout is inflated in onCreateView, so view is expected to be non-null here.
            0 -> view?.findViewById<LinearLayout>(R.id.my_speakers_header)!!.visibility = View.VISIBLE
            1 -> view?.findViewById<LinearLayout>(R.id.my_headphones_header)!!.visibility = View.VISIBLE
        }

        // If the warm-up button is pressed, start or stop the media player service
        view?.findViewById<LinearLayout>(R.id.start_warm_up)!!.setOnClickListener {
            // warmingUp tracks whether this fragment started MediaPlayerService. It only turns
            // true after the headset check passes, so a failed check leaves the button text and
            // state unchanged.
            if (!warmingUp) {
                if (isBluetoothHeadsetConnected()) {
                    view?.findViewById<TextView>(R.id.start_warm_up_text)!!.text = getString(R.string.stop_warm_up)
                    val intent = Intent(context, MediaPlayerService::class.java)
                    context?.startService(intent)
                    warmingUp = !warmingUp
                } else {
                    // With no connected headset the service is never started; the dialog is only
                    // shown on the "start" path.
                    requireActivity().alert(R.string.warm_up_dialog_m, R.string.warm_up) {
                        positiveButton(R.string.ok) { it.dismiss() }
                    }.show()
                }
            } else {
                view?.findViewById<TextView>(R.id.start_warm_up_text)!!.text = getString(R.string.start_warm_up)
                val intent = Intent(context, MediaPlayerService::class.java)
                context?.stopService(intent)
                warmingUp = !warmingUp
            }
        }
    }

    /**
     * Method to check if Bluetooth is turned on and a headset is connected
     */
    private fun isBluetoothHeadsetConnected(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // False when the device has no Bluetooth adapter, Bluetooth is off, or neither the HEADSET
        // nor the A2DP (audio streaming) profile is in STATE_CONNECTED.
        return (adapter != null
                && adapter.isEnabled
                && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED))
    }

    /**
     * After the fragment is destroyed, try to stop the audio media player
     */
    override fun onDestroy() {
        // Stopping the service here covers leaving the screen while warmingUp is still true;
        // stopService does nothing when the service is not running.
        val intent = Intent(context, MediaPlayerService::class.java)
        context?.stopService(intent)
        super.onDestroy()
    }
}
