package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.LogData

/**
 * Data Access Object for SDK log events
 */
@Dao
internal interface LogDataDao {
    /**
     * Suspending call: the Long result arrives through the continuation, and the returned Object
     * stands in for it until then.
     */
    @Insert
    suspend fun insert(logData: LogData): Long

    @Query("SELECT * FROM log_data")
    suspend fun getAllLogData(): MutableList<LogData>

    /**
     * Rows are matched on timestamp alone, so one call removes every stored log entry that shares
     * this timestamp.
     */
    @Delete
    suspend fun delete(logData: LogData)
}
