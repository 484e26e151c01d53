/*
 * Holds contact details that Device embeds as columns and serializes along with itself.
 */
package com.welvirel.am.data

import java.io.Serializable

data class PersonalData(
    var fullName: String,
    var email: String,
    var phone: String,
    var address: String
) : Serializable
