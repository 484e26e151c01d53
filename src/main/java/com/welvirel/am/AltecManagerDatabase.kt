package com.welvirel.am

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.welvirel.am.dao.DevicesDao
import com.welvirel.am.data.Device

/**
 * The Room database for this app
 */
@Database(entities = [Device::class], version = 1, exportSchema = false)
abstract class AltecManagerDatabase : RoomDatabase() {

    abstract fun devicesDao(): DevicesDao



    companion object {

        // For Singleton instantiation
        @Volatile
        private var INSTANCE: AltecManagerDatabase? = null

        /**
         * Returns the one shared database. It is built on the first call from the application
         * context, so no Activity is held.
         */
        fun getInstance(context: Context): AltecManagerDatabase? {
            if (INSTANCE == null) {
                synchronized(AltecManagerDatabase::class) {
                    // Checked again under the lock, so two first callers build one database.
                    // A schema version change without a migration drops all stored data.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(context.applicationContext,
                            AltecManagerDatabase::class.java, "altec_mm.db")
                            .fallbackToDestructiveMigration()
                            .build()
                }
            }
            return INSTANCE
        }

        /**
         * The next getInstance call then builds a new database.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
