package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.Purpose;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data Access Object for Purpose entities
 */
@Dao
public interface PurposeDao {
    /**
     * The whole list is written in one call. A purpose that conflicts with a stored row on a
     * unique key replaces that row.
     */
    @Insert
    @Nullable
    Object insert(@NotNull List<Purpose> purposes, @NotNull Continuation<? super Unit> continuation);

    /**
     * No filter: every row in purposes is removed.
     */
    @Query("DELETE FROM purposes")
    @Nullable
    Object deleteAll(@NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * FROM purposes")
    @Nullable
    Object getAllPurposes(@NotNull Continuation<? super List<Purpose>> continuation);
}
