/*
 * Fetches the topic list for the push service as an array of Topic. The URL is keyed only by the
 * service id, with no user guid in it.
 */
package com.jaldavia.app.api.pushserver

import com.android.volley.Response
import com.jaldavia.app.model.Topic
import com.jaldavia.app.util.PushServerSubscriber
import com.jaldavia.app.volley.GsonRequest

class getTopics(
        listener: Response.Listener<Array<Topic>>,
        errorListener: Response.ErrorListener
) : GsonRequest<Array<Topic>>(
        "https://alerts.forecast.example/api/service/${PushServerSubscriber.serviceId}/topic",
        Array<Topic>::class.java,
        listener,
        errorListener
)
