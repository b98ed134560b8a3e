/*
 * Subscription payload naming the service, target, platform and OS, with defaults for endpoint
 * type and service id.
 */
package com.jaldavia.app.model

class ServiceSubscription(
        val serviceName: String,
        val endpointType: String = "Android",
        val target: String,
        val platform: String,
        val os: String,
        val serviceId: String = "")
