package com.welvirel.am

/**
 * Actions of the main menu and toolbar, implemented by MainActivity.
 */
interface OnMenuClick {
    /**
     * One method per menu or toolbar entry; a new entry has to be added to every implementer.
     */
    fun homeClick()
    fun speakersClick()
    fun headphonesClick()
    fun altecClick()
    fun supportClick()
    fun rtClick()
    fun helpClick()
}
