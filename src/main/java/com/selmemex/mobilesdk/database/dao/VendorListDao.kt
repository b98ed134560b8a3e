package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.VendorList

@Dao
internal interface VendorListDao {
    /**
     * Each method is a Kotlin suspend function taking a Continuation.
     */
    @Query("SELECT * FROM vendor_list")
    suspend fun getAll(): MutableList<VendorList>

    @Insert
    suspend fun insert(vendorList: VendorList)

    /**
     * Removes every row from vendor_list in one statement.
     */
    @Query("DELETE FROM vendor_list")
    suspend fun deleteAll()
}
