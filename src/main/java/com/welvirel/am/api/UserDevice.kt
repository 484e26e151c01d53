/*
 * Flat record combining a person's contact details with a product's model, serial number and
 * purchase time.
 */
package com.welvirel.am.api

import com.welvirel.am.data.Device

data class UserDevice(
        var fullName: String,
        var address: String,
        var email: String,
        var phone: String,
        var productModel: String,
        var speakerSN: String,
        var dateOfPurchase: Long
) {
    /**
     * Maps model to productModel, serial to speakerSN, purchaseTimestamp to dateOfPurchase.
     */
    constructor(device: Device): this(
        device.personalData.fullName,
        device.personalData.address,
        device.personalData.email,
        device.personalData.phone,
        device.model,
        device.serial,
        device.purchaseTimestamp
    )
}
