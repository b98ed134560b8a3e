package com.selmemex.mobilesdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName keeps the capitalised JSON keys PartitionKey and Data on the wire.
 */
@Serializable
internal data class DauLog(
    @SerialName("PartitionKey")
    var partitionKey: String,

    @SerialName("Data")
    var data: DauData
)
