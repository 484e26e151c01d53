package com.welvirel.am

/**
 * App-specific general use constants
 */
object Constants {
    /**
     * Keys for the color picker's input argument and its returned result.
     */
    const val COLOR_PICKER_ARG = "COLOR_PICKER_ARG"
    const val COLOR_PICKER_RESULT = "COLOR_PICKER_RESULT"
}
