/*
 * Declares the suspending Room access for the vendors table: read every vendor, insert a list,
 * delete every row, and fetch only the ids below 10000. Each method returns Object and takes a
 * Continuation last, the Kotlin suspend form seen from Java, with VendorDaoImpl carrying out the
 * SQL.
 */
package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.Vendor;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface VendorDao {
    @Nullable
    @Query("SELECT * FROM vendors")
    Object getAll(@NotNull Continuation<? super List<Vendor>> $completion);

    @Nullable
    @Insert
    Object insertAll(@NotNull List<Vendor> vendors, @NotNull Continuation<? super Unit> $completion);

    @Nullable
    @Query("DELETE FROM vendors")
    Object deleteAll(@NotNull Continuation<? super Unit> $completion);

    @Nullable
    @Query("SELECT vendors.id FROM vendors WHERE vendors.id < 10000")
    Object getVendorIds(@NotNull Continuation<? super List<Integer>> continuation);
}
