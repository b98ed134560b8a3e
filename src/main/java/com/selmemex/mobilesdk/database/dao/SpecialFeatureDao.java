package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.SpecialFeature;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data Access Object for special feature entities. Insert takes a whole list, and deleteAll
 * removes every row in special_features.
 */
@Dao
public interface SpecialFeatureDao {
    @Insert
    @Nullable
    Object insert(@NotNull List<SpecialFeature> specialFeatures, @NotNull Continuation<? super Unit> continuation);

    @Query("DELETE FROM special_features")
    @Nullable
    Object deleteAll(@NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * FROM special_features")
    @Nullable
    Object getAllSpecialFeatures(@NotNull Continuation<? super List<SpecialFeature>> continuation);
}
