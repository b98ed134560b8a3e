/*
 * Declares the Room database that holds the consent log, the vendor list and its vendors,
 * purposes, features, special features, special purposes and stacks, with the listed converter
 * classes registered for field types Room cannot store directly. Room generates each abstract
 * accessor, and each one returns the DAO for one entity. The companion builds one shared instance
 * on the first getDatabase call and returns that same object on every later call.
 */
package com.selmemex.mobilesdk.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.selmemex.mobilesdk.database.dao.FeatureDao
import com.selmemex.mobilesdk.database.dao.LogDataDao
import com.selmemex.mobilesdk.database.dao.PurposeDao
import com.selmemex.mobilesdk.database.dao.SpecialFeatureDao
import com.selmemex.mobilesdk.database.dao.SpecialPurposeDao
import com.selmemex.mobilesdk.database.dao.StackDao
import com.selmemex.mobilesdk.database.dao.VendorDao
import com.selmemex.mobilesdk.database.dao.VendorListDao
import com.selmemex.mobilesdk.model.Feature
import com.selmemex.mobilesdk.model.LogData
import com.selmemex.mobilesdk.model.Purpose
import com.selmemex.mobilesdk.model.SpecialFeature
import com.selmemex.mobilesdk.model.SpecialPurpose
import com.selmemex.mobilesdk.model.Stack
import com.selmemex.mobilesdk.model.Vendor
import com.selmemex.mobilesdk.model.VendorList

/**
 * Raising the version without a migration wipes the stored data, because the builder uses
 * fallbackToDestructiveMigration, which drops and recreates the tables.
 */
@Database(
    entities = [LogData::class, VendorList::class, Vendor::class, Purpose::class, Feature::class, SpecialFeature::class, SpecialPurpose::class, Stack::class],
    version = 6,
    exportSchema = true
)
@TypeConverters(value = [IntegerListConverter::class, StackMapConverter::class, TranslationMapConverter::class
    , TCStringDataRequestConverter::class])
internal abstract class LRPrivacyManagerDatabase : RoomDatabase() {
    abstract fun specialPurposeDao(): SpecialPurposeDao
    abstract fun stackDao(): StackDao
    abstract fun specialFeatureDao(): SpecialFeatureDao
    abstract fun vendorDao(): VendorDao
    abstract fun vendorListDao(): VendorListDao
    abstract fun logDataDao(): LogDataDao
    abstract fun featureDao(): FeatureDao
    abstract fun purposeDao(): PurposeDao

    companion object {
        /**
         * Null until the first getDatabase call, then kept for the life of the process.
         */
        private var instance: LRPrivacyManagerDatabase? = null

        fun getDatabase(context: Context): LRPrivacyManagerDatabase {
            // Only the first call builds the database, and later calls ignore the context they
            // pass. allowMainThreadQueries lets DAO calls run on the main thread instead of
            // throwing.
            if (instance == null) {
                // Create an instance of the database.
                instance = Room.databaseBuilder(
                    context,
                    LRPrivacyManagerDatabase::class.java,
                    "LRPrivacyManager.db"
                ).allowMainThreadQueries().fallbackToDestructiveMigration().build()
            }
            return instance!!
        }

    }

}
