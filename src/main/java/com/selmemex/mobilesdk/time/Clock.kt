package com.selmemex.mobilesdk.time

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date

/**
 * The SDK's time source: device time, corrected by the offset of the last NTP sync.
 */
object Clock {
    private const val NTP_HOST = "pool.ntp.org"
    private const val NTP_PORT = 123
    private const val NTP_EPOCH_OFFSET_SECONDS = 2208988800L

    @Volatile
    private var offsetMillis: Long = 0

    fun currentDate(): Date = Date(System.currentTimeMillis() + offsetMillis)

    fun now(): Date = currentDate()

    /** Asks an NTP server for the time (SNTP) and keeps the offset to the device clock. */
    @Throws(IOException::class)
    fun syncTime() {
        DatagramSocket().use { socket ->
            socket.soTimeout = 5000
            val request = ByteArray(48)
            request[0] = 0x1B // version 3, client mode
            val address = InetAddress.getByName(NTP_HOST)
            val sentAt = System.currentTimeMillis()
            socket.send(DatagramPacket(request, request.size, address, NTP_PORT))
            val response = DatagramPacket(ByteArray(48), 48)
            socket.receive(response)
            val receivedAt = System.currentTimeMillis()
            val data = response.data
            var seconds = 0L
            var fraction = 0L
            for (i in 40..43) seconds = (seconds shl 8) or (data[i].toLong() and 0xFF)
            for (i in 44..47) fraction = (fraction shl 8) or (data[i].toLong() and 0xFF)
            val serverMillis = (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L
            offsetMillis = serverMillis + (receivedAt - sentAt) / 2 - receivedAt
        }
    }
}
