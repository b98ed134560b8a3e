package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.Purpose

/**
 * Data Access Object for Purpose entities
 */
@Dao
internal interface PurposeDao {
    /**
     * The whole list is written in one call. A purpose that conflicts with a stored row on a
     * unique key replaces that row.
     */
    @Insert
    suspend fun insert(purposes: List<Purpose>)

    /**
     * No filter: every row in purposes is removed.
     */
    @Query("DELETE FROM purposes")
    suspend fun deleteAll()

    @Query("SELECT * FROM purposes")
    suspend fun getAllPurposes(): MutableList<Purpose>
}
