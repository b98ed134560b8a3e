package com.selmemex.mobilesdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.selmemex.mobilesdk.model.Vendor

@Dao
internal interface VendorDao {
    /**
     * Each method is a Kotlin suspend function exposed as a Continuation parameter with an Object
     * return.
     */
    @Query("SELECT * FROM vendors")
    suspend fun getAll(): MutableList<Vendor>

    @Insert
    suspend fun insertAll(vendors: List<Vendor>)

    @Query("DELETE FROM vendors")
    suspend fun deleteAll()

    /**
     * The bound is exclusive: an id of 9999 is returned and an id of 10000 is not. Rows with
     * larger ids stay in the table but are left out of this list.
     */
    @Query("SELECT vendors.id FROM vendors WHERE vendors.id < 10000")
    suspend fun getVendorIds(): MutableList<Int>
}
