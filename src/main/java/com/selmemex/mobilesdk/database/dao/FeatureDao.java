package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.Feature;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data Access Object for Feature entities
 */
@Dao
public interface FeatureDao {
    /**
     * The whole list is written in one call. A feature that conflicts with a stored row on a
     * unique key replaces that row.
     */
    @Insert
    @Nullable
    Object insert(@NotNull List<Feature> features, @NotNull Continuation<? super Unit> continuation);

    /**
     * No filter: every row in features is removed.
     */
    @Query("DELETE FROM features")
    @Nullable
    Object deleteAll(@NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * FROM features")
    @Nullable
    Object getAllFeatures(@NotNull Continuation<? super List<Feature>> continuation);
}
