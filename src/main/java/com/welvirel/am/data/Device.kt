/*
 * Describes a registered device as a Room row in the devices table. Product details are copied
 * into flat columns, and the PersonalData fields are embedded as extra columns of the same row. It
 * is Serializable, so PersonalData must be Serializable too.
 */
package com.welvirel.am.data

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.welvirel.am.api.Product
import java.io.Serializable

@Entity(tableName = "devices")
data class Device(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var title: String,
    var model: String,
    var pictureUrl: String,
    var deviceName: String,
    var type: Int,
    var serial: String,
    var hasFaq: Boolean,
    var qsgUrl: String,
    var hasTuts: Boolean,
    var hasTips: Boolean,
    var purchaseTimestamp: Long,
    @Embedded
    var personalData: PersonalData
) : Serializable {
    /**
     * Room ignores this constructor and uses the primary one. It reads the picture and quick start
     * guide URLs from nested Product objects and leaves id at 0, so Room generates the key on
     * insert.
     */
    @Ignore
    constructor(title: String,serial: String, product: Product, purchaseTimestamp: Long, personalData: PersonalData)
            : this(
        model = product.model,
        title = title,
        pictureUrl = product.picture.url,
        deviceName = product.deviceName,
        type = product.type,
        serial = serial,
        hasFaq = product.hasFAQ,
        qsgUrl = product.qsg.url,
        hasTuts = product.hasTuts,
        hasTips = product.hasTips,
        purchaseTimestamp = purchaseTimestamp,
        personalData = personalData
    )
}
