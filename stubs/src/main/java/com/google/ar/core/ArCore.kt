// Stand-in for ARCore's availability check, hit results, planes and anchors, written from this app's calls; not the library's code. There is no AR device here.
package com.google.ar.core

import android.content.Context

class ArCoreApk private constructor() {
    enum class Availability(val isTransient: Boolean, val isSupported: Boolean) {
        UNKNOWN_CHECKING(true, false),
        UNKNOWN_ERROR(false, false),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false, false),
        SUPPORTED_NOT_INSTALLED(false, true),
        SUPPORTED_INSTALLED(false, true)
    }

    /** Reports [availability], as no AR service can be asked here. */
    @Suppress("UNUSED_PARAMETER")
    fun checkAvailability(context: Context): Availability = availability

    companion object {
        /** What checkAvailability reports: a supported device unless a test sets otherwise. */
        @JvmStatic
        var availability = Availability.SUPPORTED_INSTALLED

        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** A fixed point in the world that nodes can hang from. */
class Anchor

/** A detected surface. */
class Plane

/** Where a tap met a plane. */
class HitResult {
    /** A new anchor at the hit point. */
    fun createAnchor() = Anchor()
}
