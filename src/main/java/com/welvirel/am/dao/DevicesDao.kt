/*
 * Room DAO over the devices table, where type 0 rows are speakers and type 1 rows are headphones,
 * matching the type filters used for products.
 */
package com.welvirel.am.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.welvirel.am.data.Device

@Dao
interface DevicesDao {
    @Query("SELECT * FROM devices")
    fun getAll(): List<Device>

    @Query("SELECT * FROM devices WHERE type = 0")
    fun getSpeakers(): List<Device>

    @Query("SELECT * FROM devices WHERE type = 1")
    fun getHeadphones(): List<Device>

    /**
     * Returns null when no row has that serial.
     */
    @Query("SELECT * FROM devices WHERE serial = :serial LIMIT 1")
    fun getDeviceBySerialNumber(serial: String): Device?

    @Query("DELETE FROM devices")
    fun deleteAll()

    @Insert
    fun insert(device: Device)

    @Update
    fun updateDevice(device: Device)

    @Delete
    fun delete(device: Device)

}
