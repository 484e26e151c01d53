/*
 * Declares persisted user flags: licence acceptance, subscription and promotion timing, a run
 * counter, and whether each of three tutorials has been shown. The setters default to true.
 */
package com.welvirel.am.dao

interface PreferencesDal {
    fun needAgreement(): Boolean
    fun accept()

    fun userDidSubscribe()
    fun isSubscribed(): Boolean
    fun lastPromotionTime(timestamp: Long)
    fun getLastPromotionTime(): Long
    fun isTimeToPromoteAgain(): Boolean
    fun incrementRunCounter()
    fun getRunCounter(): Long

    fun isConnectTutorialShowed(): Boolean
    fun isDeviceTutorialShowed(): Boolean
    fun isControlsTutorialShowed(): Boolean
    fun setConnectTutorialShowed(value: Boolean = true)
    fun setDeviceTutorialShowed(value: Boolean = true)
    fun setControlsTutorialShowed(value: Boolean = true)
}
