package com.welvirel.am.dao

import com.welvirel.am.data.Device

/**
 * Storage for known devices, with lookups by category and serial number.
 */
interface DevicesDao {
    fun getAll(): List<Device>

    fun getSpeakers(): List<Device>

    fun getHeadphones(): List<Device>

    /**
     * Returns null when no device has that serial.
     */
    fun getDeviceBySerialNumber(serial: String): Device?

    fun deleteAll()

    fun insert(device: Device)

    fun updateDevice(device: Device)

    fun delete(device: Device)

}
