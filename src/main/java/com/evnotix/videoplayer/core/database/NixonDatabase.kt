/*
 * Holds the app's single Room database of videos and songs and hands out its DAO. getInstance
 * builds it lazily under a lock, so concurrent first calls share one instance.
 */
package com.evnotix.videoplayer.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evnotix.videoplayer.models.ModelMusic
import com.evnotix.videoplayer.models.ModelVideo

/**
 * With fallbackToDestructiveMigration, raising the version without a migration wipes both tables
 * instead of failing.
 */
@Database(entities = [ModelVideo::class, ModelMusic::class], version = 1, exportSchema = false)
abstract class NixonDatabase : RoomDatabase() {

    abstract fun getDAO(): DatabaseDAO

    companion object {
        /**
         * This field is public and lateinit, so reading it before getInstance has run throws.
         */
        lateinit var instance: NixonDatabase

        /** Builds the one shared database on first use, with the application context. */
        @Synchronized
        fun getInstance(context: Context): NixonDatabase {
            if (!this::instance.isInitialized) {
                instance = Room.databaseBuilder(context.applicationContext, NixonDatabase::class.java, "NixonDb")
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return instance
        }
    }
}
