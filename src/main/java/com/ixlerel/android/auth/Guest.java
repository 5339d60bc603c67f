/*
 * Public fields whose names become the JSON keys of a guest token request.
 */
package com.ixlerel.android.auth;

public class Guest {
    public String application_id;
    public String name;
    public String device_unique_identifier;
    public String platform;
    public String environment;
    public String locale;
}
