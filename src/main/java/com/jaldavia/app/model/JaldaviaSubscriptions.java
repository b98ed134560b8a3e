/*
 * Request body with two lists of Subscription, serialized under the keys splash and warning.
 */
package com.jaldavia.app.model;

import java.util.List;

import nl.littlerobots.squadleader.Keep;

/**
 * The body POSTed to .../subscriber/{pushId}/subscriptions.
 */
@Keep
public class JaldaviaSubscriptions {

    public List<Subscription> splash;

    public List<Subscription> warning;
}
