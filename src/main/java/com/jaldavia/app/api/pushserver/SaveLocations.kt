/*
 * Posts the given location ids to the alert server under the subscriber's guid, and expects an
 * array of PushServerLocation back. The guid is read when the request object is built.
 */
package com.jaldavia.app.api.pushserver

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.jaldavia.app.model.PushServerLocation
import com.jaldavia.app.util.PushServerSubscriber
import com.jaldavia.app.volley.GsonRequest

class SaveLocations(
        val geoIds : List<String>,
        listener: Response.Listener<Array<PushServerLocation>>,
        errorListener: Response.ErrorListener
) : GsonRequest<Array<PushServerLocation>>(
        Request.Method.POST,
        "https://alerts.forecast.example/api/user/${PushServerSubscriber.guid}/location",
        Array<PushServerLocation>::class.java,
        listener,
        errorListener
) {
    /**
     * Gson takes the JSON key from the field name, so ids "a" and "b" become
     * [{"geoid":"a"},{"geoid":"b"}].
     */
    private class GeoId(val geoid: String)

    override fun getBody(): ByteArray {
        val list = geoIds.map { GeoId(it) }
        return Gson().toJson(list).toByteArray()
    }

    /**
     * Declares the body as JSON so it matches what getBody sends.
     */
    override fun getBodyContentType(): String {
        return "application/json"
    }
}
