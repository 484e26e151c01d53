/*
 * Stores user flags and counters in one private SharedPreferences file, reading it afresh on every
 * call and writing through apply, which commits asynchronously. Boolean flags default to false,
 * the run counter to 0, and the promotion timestamp to -1, meaning never set. isTimeToPromoteAgain
 * combines the timestamp with the subscription flag. The extra BLE methods keep a single saved MAC
 * address alongside the interface's flags.
 */
package com.welvirel.am.dao

import android.content.Context
import android.content.Context.MODE_PRIVATE

class SharedPreferencesDal(private val context: Context) : PreferencesDal {
    companion object {
        private const val PREFERENCES_NAME             = "PREFERENCES_NAME"
        private const val AGREEMENT_PREFERENCE_KEY     = "LICENSE_AGREEMENT_KEY"
        private const val SUBSCR_PREFERENCE_TIMESTAMP  = "SUBSCR_PREFERENCE_TIMESTAMP"
        private const val SUBSCR_PREFERENCE_SUBSCRIBED = "SUBSCR_PREFERENCE_SUBSCRIBED"
        private const val RUN_COUNTER_PREFERENCE       = "RUN_COUNTER_PREFERENCE"
        private const val MAC_ADDRESS                   = "MAC_ADDRESS"
        private const val IS_CONNECT_TUT_SHOWED         = "IS_CONNECT_TUT_SHOWED"
        private const val IS_DEVICE_TUT_SHOWED          = "IS_DEVICE_TUT_SHOWED"
        private const val IS_CONTROLS_TUT_SHOWED        = "IS_CONTROLS_TUT_SHOWED"
        /**
         * Equals three times DAY_IN_MILLIS; it is the promotion interval used by
         * isTimeToPromoteAgain.
         */
        private const val THREE_DAYS_MILLIS             = 259200000L
        private const val DAY_IN_MILLIS                 = 86400000L
    }

    /**
     * Counts from 0 when nothing has been stored; incrementRunCounter adds one to this value.
     */
    override fun getRunCounter(): Long = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getLong(RUN_COUNTER_PREFERENCE, 0L)
    override fun incrementRunCounter() {
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putLong(RUN_COUNTER_PREFERENCE, getRunCounter() + 1)
        editor.apply()
    }


    override fun isDeviceTutorialShowed(): Boolean = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(IS_DEVICE_TUT_SHOWED, false)
    override fun setDeviceTutorialShowed(value: Boolean) {
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putBoolean(IS_DEVICE_TUT_SHOWED, value)
        editor.apply()
    }

    override fun isControlsTutorialShowed(): Boolean = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(IS_CONTROLS_TUT_SHOWED, false)
    override fun setControlsTutorialShowed(value: Boolean) {
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putBoolean(IS_CONTROLS_TUT_SHOWED, value)
        editor.apply()
    }

    override fun isConnectTutorialShowed(): Boolean = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(IS_CONNECT_TUT_SHOWED, false)
    override fun setConnectTutorialShowed(value: Boolean) {
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putBoolean(IS_CONNECT_TUT_SHOWED, value)
        editor.apply()
    }



    override fun userDidSubscribe() {
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putBoolean(SUBSCR_PREFERENCE_SUBSCRIBED, true)
        editor.apply()
    }

    override fun isSubscribed(): Boolean = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(SUBSCR_PREFERENCE_SUBSCRIBED, false)

    override fun lastPromotionTime(timestamp: Long) {
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putLong(SUBSCR_PREFERENCE_TIMESTAMP, timestamp)
        editor.apply()
    }

    override fun getLastPromotionTime(): Long {
        return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getLong(SUBSCR_PREFERENCE_TIMESTAMP, -1L)
    }

    override fun isTimeToPromoteAgain(): Boolean {
        val lastPromotionTime = getLastPromotionTime()
        // On the first check nothing is stored, so the time is seeded to now minus three days and
        // false is returned. Because the stored time is then already three days old, a later check
        // after any further time passes returns true unless the user has subscribed.
        if (lastPromotionTime == -1L){
            lastPromotionTime(System.currentTimeMillis() - THREE_DAYS_MILLIS)
            return false
        }
        // Example: a stored time of 1,000,000 and a current time of 260,200,001 give a gap of
        // 259,200,001, which exceeds three days, so the result is true if not subscribed; a gap of
        // exactly 259,200,000 gives false.
        return !isSubscribed() && System.currentTimeMillis() - lastPromotionTime > THREE_DAYS_MILLIS
    }

    /**
     * True until accept has stored the agreement flag.
     */
    override fun needAgreement(): Boolean {
        return !loadAgreement()
    }

    override fun accept() {
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putBoolean(AGREEMENT_PREFERENCE_KEY, true)
        editor.apply()
    }

    /**
     * Public helper outside the interface; it returns false until accept is called.
     */
    fun loadAgreement(): Boolean = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(AGREEMENT_PREFERENCE_KEY, false)

    /**
     * Overwrites any previously saved address, so only one device is remembered.
     */
    fun saveBLEConnectedDevice(mac : String){
        val editor = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
        editor.putString(MAC_ADDRESS,mac)
        editor.apply()
    }
    /**
     * Nullable only because the SharedPreferences getString signature allows it; the default value
     * is supplied here.
     */
    fun getBLEConnectedDevice() : String? {
        return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString(MAC_ADDRESS,"")
    }
    /**
     * Clears the address by writing the same value that getBLEConnectedDevice falls back to,
     * rather than removing the key.
     */
    fun removeBLESavedDevice(){
        context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putString(MAC_ADDRESS,"").apply()
    }
}
