package com.jaldavia.app.model;

import nl.littlerobots.squadleader.Keep;

/**
 * The subscriber endpoint's reply: the push id to store.
 */
@Keep
public class PushRegistrationResponse {

    public String id;
}
