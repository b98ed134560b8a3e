package com.jaldavia.app.model;

import nl.littlerobots.squadleader.Keep;

/**
 * The body POSTed to the subscriber endpoint; the field names are the JSON keys.
 */
@Keep
public class PushRegistration {

    public String device;

    public String app;

    public String language;

    public String os;

    public String platform;

    public String timezone;

    public String token;

    public String id;

    public int metric;

    public String version;
}
