/*
 * Keeps device links only in a process-wide singleton map keyed by model name. The current-device
 * calls apply the same map lookups to whatever name currentDevice holds, so callers set it first.
 */
package com.welvirel.am.dao

import com.welvirel.am.api.Product

object BleLinksDaoImpl : BleLinksDao {
    var links: MutableMap<String, Product> = HashMap()
    var currentDevice: String = ""
    var batteryLevel: String = ""

    override fun isLinked(modelName: String): Boolean {
        return links.containsKey(modelName)
    }

    override fun linkDevice(modelName: String, product: Product) {
        links[modelName] = product
    }

    override fun unlinkDevice(modelName: String) {
        links.remove(modelName)
    }

    override fun isCurrentLinked(): Boolean {
        return isLinked(currentDevice)
    }

    override fun unlinkCurrent() {
        links.remove(currentDevice)
    }
}
