package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.SpecialPurpose

@Dao
internal interface SpecialPurposeDao {
    /**
     * Each method is a Kotlin suspend function; its Object return may be the suspension marker
     * rather than a result.
     */
    @Query("SELECT * FROM special_purposes")
    suspend fun getAll(): MutableList<SpecialPurpose>

    @Insert
    suspend fun insertAll(specialPurposes: List<SpecialPurpose>)

    /**
     * Removes every row in one statement; no filter is applied.
     */
    @Query("DELETE FROM special_purposes")
    suspend fun deleteAll()
}
