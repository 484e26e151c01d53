/*
 * One promo video: a title plus the video and thumbnail Urls.
 */
package com.welvirel.am.api

data class PromoVideo (
    var title: String,
    var video: Url,
    var thumb: Url
)
