package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.Stack

@Dao
internal interface StackDao {
    /**
     * Each method is a Kotlin suspend function, so it takes a Continuation and returns Object.
     */
    @Query("SELECT * FROM stacks")
    suspend fun getAll(): MutableList<Stack>

    @Insert
    suspend fun insertAll(stacks: List<Stack>)

    /**
     * Clears the whole stacks table in a single statement.
     */
    @Query("DELETE FROM stacks")
    suspend fun deleteAll()
}
