/*
 * Opens the SDK's Room database, which holds the ad-cap table, once per process on first use,
 * built from the application context.
 */
package com.moloco.sdk.internal.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.moloco.sdk.xenoss.sdkdevkit.android.core.ApplicationContext

/**
 * The SDK's database.
 */
public interface MolocoDatabase {
    public fun adCapDao(): AdCapDao
}

@Database(entities = [AdCap::class], version = 1)
public abstract class MolocoRoomDatabase : RoomDatabase(), MolocoDatabase {
    abstract override fun adCapDao(): AdCapDao
}

/**
 * With lazy's default synchronized mode, the database is built on first access and only once, even
 * across threads.
 */
private val Instance: MolocoDatabase by lazy {
    Room.databaseBuilder(ApplicationContext(), MolocoRoomDatabase::class.java, "moloco_sdk.db").build()
}

/**
 * One database per process, in the application's context.
 */
internal fun MolocoDatabase(): MolocoDatabase = Instance
