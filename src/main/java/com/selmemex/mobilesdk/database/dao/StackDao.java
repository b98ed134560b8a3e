/*
 * Declares the Room access for the stacks table as three suspending calls: read all, insert a list
 * and delete all. Each takes a Continuation and returns Object, as Kotlin suspend functions do
 * when seen from Java.
 */
package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.Stack;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface StackDao {
    @Nullable
    @Query("SELECT * FROM stacks")
    Object getAll(@NotNull Continuation<? super List<Stack>> $completion);

    @Nullable
    @Insert
    Object insertAll(@NotNull List<Stack> stacks, @NotNull Continuation<? super Unit> $completion);

    @Nullable
    @Query("DELETE FROM stacks")
    Object deleteAll(@NotNull Continuation<? super Unit> $completion);
}
