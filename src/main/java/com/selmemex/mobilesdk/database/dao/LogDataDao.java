package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.LogData;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data Access Object for SDK log events
 */
@Dao
public interface LogDataDao {
    /**
     * Suspending call: the Long result arrives through the continuation, and the returned Object
     * stands in for it until then.
     */
    @Insert
    @Nullable
    Object insert(@NotNull LogData logData, @NotNull Continuation<? super Long> continuation);

    @Query("SELECT * FROM log_data")
    @Nullable
    Object getAllLogData(@NotNull Continuation<? super List<LogData>> continuation);

    /**
     * Rows are matched on timestamp alone, so one call removes every stored log entry that shares
     * this timestamp.
     */
    @Delete
    @Nullable
    Object delete(@NotNull LogData logData, @NotNull Continuation<? super Unit> continuation);
}
