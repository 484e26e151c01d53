/*
 * Enumerates device model identifiers, with all listed alongside the specific models; constants
 * are lowercase, so each name() string matches exactly as written.
 */
package com.welvirel.am.api

enum class DeviceModel{
    all,
    imw257,
    imw258,
    imw269,
    imw279,
    imw389,
    imw448,
    imw458,
    imw478,
    imw489,
    imw578,
    imw580,
    imw678,
    imw778,
    imw789,
    imw888,
    imt802,
    imw888s
}
