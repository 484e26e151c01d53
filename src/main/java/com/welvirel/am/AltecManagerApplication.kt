/*
 * Sets up the application at start: it publishes itself through the companion, probes ARCore
 * support, installs a process-wide Picasso and creates the shared RxBleUtils. Both instance and
 * rxBleUtils are set only once onCreate has run.
 */
package com.welvirel.am

import android.content.Context
import android.os.Handler
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.ar.core.ArCoreApk
import com.welvirel.am.ble.RxBleUtils
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

class AltecManagerApplication : MultiDexApplication() {

    lateinit var rxBleUtils: RxBleUtils
    var arSupported = false

    override fun onCreate() {

        super.onCreate()
        instance = this
        checkArSupport()
        val builder = Picasso.Builder(this)
        // The second argument is the disk cache size in bytes, and Int.MAX_VALUE leaves it
        // practically unbounded.
        builder.downloader(OkHttp3Downloader(this, Int.MAX_VALUE.toLong()))
        Picasso.setSingletonInstance(builder.build())
        rxBleUtils = RxBleUtils(this)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {

        lateinit var instance: AltecManagerApplication
            private set
    }

    fun checkArSupport() {
        val availability = ArCoreApk.getInstance().checkAvailability(this);
        // While ARCore reports a transient state, arSupported takes that interim value, and the
        // check runs again every 200 ms on this thread's looper until a final answer comes.
        if (availability.isTransient) {
            // Availability not known yet, check again shortly
            Handler().postDelayed(
                {
                    checkArSupport()
                },
                200
            );
        }
        arSupported = availability.isSupported
    }
}
