/*
 * Holds process-wide LiveData for Bluetooth state, scan results and connection events, with the
 * connection events wrapped in Event.
 */
package com.welvirel.am.data

import androidx.lifecycle.MutableLiveData
import com.polidea.rxandroidble2.RxBleDevice
import com.welvirel.am.Event
import java.util.ArrayList

object Singletons {
    val bluetoothEnabledLD: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * postValue sets the empty list later on the main thread, so reading it right after creation
     * can still give null.
     */
    val scannedDevicesLD: MutableLiveData<ArrayList<RxBleDevice>> = MutableLiveData<ArrayList<RxBleDevice>>().apply {
        postValue(ArrayList())
    }
    val deviceMainConnectedEvent: MutableLiveData<Event<RxBleDevice>> = MutableLiveData<Event<RxBleDevice>>()
    val deviceConnectedEvent: MutableLiveData<Event<RxBleDevice>> = MutableLiveData<Event<RxBleDevice>>()
    val deviceDisconnectedEvent: MutableLiveData<Event<Boolean>> = MutableLiveData<Event<Boolean>>()
    // Cleared from a background thread in MainActivity.onStop.
    @Volatile
    var selectedDevice: RxBleDevice? = null

}
