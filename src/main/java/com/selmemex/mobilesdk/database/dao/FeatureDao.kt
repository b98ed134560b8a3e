package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.Feature

/**
 * Data Access Object for Feature entities
 */
@Dao
internal interface FeatureDao {
    /**
     * The whole list is written in one call. A feature that conflicts with a stored row on a
     * unique key replaces that row.
     */
    @Insert
    suspend fun insert(features: List<Feature>)

    /**
     * No filter: every row in features is removed.
     */
    @Query("DELETE FROM features")
    suspend fun deleteAll()

    @Query("SELECT * FROM features")
    suspend fun getAllFeatures(): MutableList<Feature>
}
