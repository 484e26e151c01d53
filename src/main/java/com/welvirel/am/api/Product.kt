/*
 * Holds a product's text details, picture and manual links, feature flags and grouping in a
 * mutable data class marked Serializable.
 */
package com.welvirel.am.api

import java.io.Serializable

/**
 * No property has a default, so construction needs every value.
 */
data class Product(
    var supportInfo: String,
    var model: String,
    var justAsk: String,

    var picture: Url,
    var deviceName: String,
    var supportType: String,
    var pairingType: String,
    var type: Int,

    var hasFAQ: Boolean,
    var hasTuts: Boolean,
    var hasTips: Boolean,
    var hasFWOTA: Boolean,
    var hasLights: Boolean,

    var qsg: Url,
    var manual: Url,

    var productManuals: List<Url>,
    var gallery: List<Url>,

    var productGroup: Int,
    var productGroupUF: String,
    var releasedAt: String

): Serializable
