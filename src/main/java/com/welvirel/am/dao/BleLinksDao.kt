/*
 * Tracks which model names are linked to a product, plus one current device.
 */
package com.welvirel.am.dao

import com.welvirel.am.api.Product

interface BleLinksDao {
    fun isLinked(modelName: String): Boolean
    fun linkDevice(modelName: String, product: Product)
    fun unlinkDevice(modelName: String)

    fun isCurrentLinked(): Boolean
    fun unlinkCurrent()
}
