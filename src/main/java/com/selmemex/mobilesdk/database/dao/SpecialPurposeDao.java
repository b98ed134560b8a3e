/*
 * Declares the Room access for the special_purposes table: read every row, insert a list and
 * delete every row. Each method is a Kotlin suspend function seen from Java, taking a Continuation
 * last and returning Object, and SpecialPurposeDaoImpl carries out the SQL.
 */
package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.SpecialPurpose;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface SpecialPurposeDao {
    @Nullable
    @Query("SELECT * FROM special_purposes")
    Object getAll(@NotNull Continuation<? super List<SpecialPurpose>> $completion);

    @Nullable
    @Insert
    Object insertAll(@NotNull List<SpecialPurpose> specialPurposes, @NotNull Continuation<? super Unit> $completion);

    @Nullable
    @Query("DELETE FROM special_purposes")
    Object deleteAll(@NotNull Continuation<? super Unit> $completion);
}
