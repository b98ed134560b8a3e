/*
 * Declares the Room access for the vendor_list table as suspending calls: read every row into a
 * list, insert one VendorList and delete every row. Each takes a Continuation last and returns
 * Object, the Kotlin suspend form seen from Java.
 */
package com.selmemex.mobilesdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.selmemex.mobilesdk.model.VendorList;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface VendorListDao {
    @Nullable
    @Query("SELECT * FROM vendor_list")
    Object getAll(@NotNull Continuation<? super List<VendorList>> $completion);

    @Nullable
    @Insert
    Object insert(@NotNull VendorList vendorList, @NotNull Continuation<? super Unit> $completion);

    @Nullable
    @Query("DELETE FROM vendor_list")
    Object deleteAll(@NotNull Continuation<? super Unit> $completion);
}
