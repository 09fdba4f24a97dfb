/*
 * Holds integer connection status codes and string keys for saved values and files.
 */
package com.v4v.base.constants;

public class GeneralConstants {
    public static final int STATUS_PRELOADER = 0;
    public static final int STATUS_CONNECTED_WITH_V4V_SERVER = 1;
    public static final int STATUS_VPN_CONNECTED_WITH_V4V_SERVER = 2;
    public static final int STATUS_DISCONNECTED_FROM_V4V_SERVER = 3;

    /**
     * LoginPage writes these two keys through Prefs after a successful login and reads them back
     * to prefill its fields.
     */
    public static final String SAVED_USER_ID = "SAVED_USER_ID";
    public static final String SAVED_PASSWORD = "SAVED_PASSWORD";
    public static final String SELECTED_SERVER_POSITION_IN_LIST = "SELECTED_SERVER_POSITION_IN_LIST";
    public static final String SAVED_OVPN_FILE_NAME = "do.ovpn";
    public static final String PARAMS = "parameters";
}
