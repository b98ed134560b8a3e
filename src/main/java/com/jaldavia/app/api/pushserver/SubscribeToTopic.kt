/*
 * Posts topic subscriptions for the current subscriber and service, and reads back the topics with
 * their resolved locations. Both ids in the URL are read when the request is built. Request and
 * response use different classes, so their JSON keys differ.
 */
package com.jaldavia.app.api.pushserver

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.jaldavia.app.util.PushServerSubscriber
import com.jaldavia.app.volley.GsonRequest

class SubscribeToTopic(
        val items: List<Item>,
        listener: Response.Listener<Array<SubscribeToTopic.ResponseItem>>,
        errorListener: Response.ErrorListener
) : GsonRequest<Array<SubscribeToTopic.ResponseItem>>(
        Request.Method.POST,
        "https://alerts.forecast.example/api/user/${PushServerSubscriber.guid}/service/${PushServerSubscriber.serviceId}/topic",
        Array<SubscribeToTopic.ResponseItem>::class.java,
        listener,
        errorListener
) {
    /**
     * Serialized with the keys topicid, name and locations, where locations holds geo id strings.
     */
    class Item(val topicid: String, val name: String, val locations: List<String>)

    /**
     * Gson fills these from the keys topicId, name and location, with each entry of location
     * becoming a ResponseLocations.
     */
    data class ResponseItem(
            val topicId: String,
            val name: String,
            val location: Array<ResponseLocations>
    )

    data class ResponseLocations(
            val geoId: String,
            val cityName: String,
            val latitude: Double,
            val longitude: Double,
            val countryCode: String
    )

    /**
     * The whole list is sent as a JSON array with one object per Item.
     */
    override fun getBody(): ByteArray {
        return Gson().toJson(items).toByteArray()
    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
