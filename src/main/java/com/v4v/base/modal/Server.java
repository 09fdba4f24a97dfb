/*
 * Gson fills the private fields by name without setters, and the getters only read them, so a
 * parsed Server never changes.
 */
package com.v4v.base.modal;

/**
 * One row of the account server's server list, read from JSON with Gson.
 */
public class Server {
    private String id;
    private String name;
    private String country;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }
}
