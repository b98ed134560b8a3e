/*
 * Fetches the subscriber's saved locations from the same URL that SaveLocations posts to. It uses
 * GsonRequest's constructor without a method argument and parses the reply as an array of
 * PushServerLocation.
 */
package com.jaldavia.app.api.pushserver

import com.android.volley.Response
import com.jaldavia.app.model.PushServerLocation
import com.jaldavia.app.util.PushServerSubscriber
import com.jaldavia.app.volley.GsonRequest

class getSavedLocations(
        listener: Response.Listener<Array<PushServerLocation>>,
        errorListener: Response.ErrorListener
) : GsonRequest<Array<PushServerLocation>>(
        "https://alerts.forecast.example/api/user/${PushServerSubscriber.guid}/location",
        Array<PushServerLocation>::class.java,
        listener,
        errorListener
)
