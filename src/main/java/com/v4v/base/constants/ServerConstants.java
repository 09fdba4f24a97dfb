/*
 * Server address pieces: a base URL, endpoint paths, and query or form field names.
 */
package com.v4v.base.constants;

public class ServerConstants {
    /**
     * The endpoint paths below begin with a slash, so they append directly to BASE_URL.
     */
    public static final String BASE_URL = "https://api.vpn-service.example/i";
    public static final String SERVER_LIST = "/serverlist";
    public static final String LOGIN_URL = "/login";
    public static final String SIGNUP_URL = "/signup";
    public static final String FORGOT_URL = "/forgot_password";
    public static final String LOGIN_PING = "?qtype=user_authentication";
    public static final String USER_AUTH_UNAME = "user_name";
    public static final String USER_AUTH_PASSWORD = "user_password";
}
