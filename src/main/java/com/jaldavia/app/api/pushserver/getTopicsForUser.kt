/*
 * Fetches the push-server topics for this install as a GSON request whose URL carries the
 * subscriber guid and service id, and parses the reply into an array of
 * SubscribeToTopic.ResponseItem.
 */
package com.jaldavia.app.api.pushserver

import com.android.volley.Response
import com.jaldavia.app.util.PushServerSubscriber
import com.jaldavia.app.volley.GsonRequest

/**
 * The guid and serviceId are read once, when the request is constructed, so they must be set
 * before then.
 */
class getTopicsForUser(
    listener: Response.Listener<Array<SubscribeToTopic.ResponseItem>>,
    errorListener: Response.ErrorListener
) : GsonRequest<Array<SubscribeToTopic.ResponseItem>>(
    "https://alerts.forecast.example/api/" +
        "user/" + PushServerSubscriber.guid +
        "/service/" + PushServerSubscriber.serviceId +
        "/topic",
    Array<SubscribeToTopic.ResponseItem>::class.java,
    listener,
    errorListener
)
