package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.SpecialFeature

/**
 * Data Access Object for special feature entities. Insert takes a whole list, and deleteAll
 * removes every row in special_features.
 */
@Dao
internal interface SpecialFeatureDao {
    @Insert
    suspend fun insert(specialFeatures: List<SpecialFeature>)

    @Query("DELETE FROM special_features")
    suspend fun deleteAll()

    @Query("SELECT * FROM special_features")
    suspend fun getAllSpecialFeatures(): MutableList<SpecialFeature>
}
