/*
 * Posts a ServiceSubscription as JSON to the subscriber's service endpoint and parses the reply as
 * a ServiceSubscription. The whole object is serialized by Gson from its fields, and the guid in
 * the URL is read when the request is built.
 */
package com.jaldavia.app.api.pushserver

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.jaldavia.app.model.ServiceSubscription
import com.jaldavia.app.util.PushServerSubscriber
import com.jaldavia.app.volley.GsonRequest

class SubscribeToAlertService(
        val serviceSubscription: ServiceSubscription,
        listener: Response.Listener<ServiceSubscription>,
        errorListener: Response.ErrorListener
) : GsonRequest<ServiceSubscription>(
        Request.Method.POST,
        "https://alerts.forecast.example/api/user/${PushServerSubscriber.guid}/service",
        ServiceSubscription::class.java,
        listener,
        errorListener
) {

    override fun getBody(): ByteArray {
        return Gson().toJson(serviceSubscription).toByteArray()
    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
